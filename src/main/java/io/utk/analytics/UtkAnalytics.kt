/*
 * Sends app actions to Firebase Analytics as named events, some with one string parameter. Each
 * public method passes an Event constant to the private track, and some also pass a Parameters key
 * and the enum's value. track then builds the optional bundle, logs the event and writes a debug
 * line. The only state is the injected FirebaseAnalytics instance.
 */
package io.utk.analytics

import android.os.Bundle
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics

import io.utk.analytics.Event.*
import io.utk.analytics.Parameters.*

class UtkAnalytics(
    private val firebaseAnalytics: FirebaseAnalytics
) : Analytics {
    override fun trackDownload(type: ContentType) =
        track(DOWNLOAD, TYPE.value, type.value)

    override fun trackUpload(type: ContentType) =
        track(UPLOAD, TYPE.value, type.value)

    override fun trackServerSaved() {
        track(SERVER_SAVED)
    }

    override fun trackRecommendedView(type: ContentType) =
        track(RECOMMENDED_VIEW, TYPE.value, type.value)

    override fun trackHomeFeedContentClick(button: HomeFeedButton) =
        track(HOME_FEED_CONTENT_CLICK, FEED.value, button.value)

    override fun trackSkinCreated() =
        track(SKIN_CREATED)

    override fun trackTexturePackCreated() =
        track(TEXTUREPACK_CREATED)

    override fun trackSignupClick(signupButton: SignupButton) =
        track(SIGNUP_CLICK, TYPE.value, signupButton.value)

    override fun trackSignupFailed() =
        track(SIGNUP_FAILED)

    override fun trackSignupSuccessful() =
        track(SIGNUP_SUCCESSFUL)

    // key and value default to null, so parameterless events such as SIGNUP_FAILED reach logEvent
    // with a null bundle.
    private fun track(event: Event, key: String? = null, value: String? = null) {
        firebaseAnalytics.logEvent(event.value, bundle(key, value))
        Log.d("Analytics", "Firing event: $event, key: $key, value: $value")
    }

    // Returns a bundle only when both key and value are non-null. For example, key "type" with
    // value null gives null, and the event is logged without parameters.
    fun bundle(key: String?, value: String?) =
        if (key == null || value == null) null
        else with(Bundle()) {
            putString(key, value)
            this
        }
}
