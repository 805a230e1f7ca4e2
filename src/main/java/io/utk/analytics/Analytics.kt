/*
 * One method per tracked action, so callers depend on this interface from Koin and not on
 * Firebase. The event and parameter strings come from the enums in this package.
 */
package io.utk.analytics

/** The app's own analytics events (UtkAnalytics sends them to Firebase). */
interface Analytics {
    fun trackDownload(type: ContentType)

    fun trackUpload(type: ContentType)

    fun trackServerSaved()

    fun trackRecommendedView(type: ContentType)

    fun trackHomeFeedContentClick(button: HomeFeedButton)

    fun trackSkinCreated()

    fun trackTexturePackCreated()

    fun trackSignupClick(signupButton: SignupButton)

    fun trackSignupFailed()

    fun trackSignupSuccessful()
}
