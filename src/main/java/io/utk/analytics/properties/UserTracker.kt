package io.utk.analytics.properties

import android.content.SharedPreferences

import io.utk.extensions.int

/**
 * Exposes five integer counters as read-write properties. Each is delegated to SharedPreferences
 * through the int extension, under a key matching its name.
 */
class UserTracker(preferences: SharedPreferences) {
    var totalUploads by preferences.int("totalUploads")
    var totalDownloads by preferences.int("totalDownloads")
    var texturePacksCreated by preferences.int("texturePacksCreated")
    var skinsCreated by preferences.int("skinsCreated")
    var likesGiven by preferences.int("likesGiven")
}
