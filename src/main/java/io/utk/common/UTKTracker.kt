/*
 * Turns a category, an action and an optional label into one event hit; both entry points end in
 * track.
 */
package io.utk.common

import android.content.Context

import androidx.fragment.app.Fragment

import com.google.android.gms.analytics.HitBuilders

import io.utk.UTKApplication

/** One tracker event; UTKApplication.sendTrackerEvent sends it on (Google Analytics and Firebase). */
object UTKTracker {
    /**
     * JvmOverloads gives Java callers a three-argument form without the label.
     */
    @JvmStatic
    @JvmOverloads
    fun track(context: Context, category: String, action: String, label: String? = null) {
        val event = HitBuilders.EventBuilder()
            .setCategory(category)
            .setAction(action)
        // A null label is left out of the hit rather than sent as empty. If the application
        // context is not a UTKApplication, the as? cast yields null and nothing is sent.
        if (label != null) {
            event.setLabel(label)
        }
        (context.applicationContext as? UTKApplication)?.sendTrackerEvent(event.build())
    }
}

/** Tracks an event while the fragment is attached; a detached fragment sends nothing. */
fun Fragment.track(category: String, action: String, label: String) {
    context?.let { UTKTracker.track(it, category, action, label) }
}
