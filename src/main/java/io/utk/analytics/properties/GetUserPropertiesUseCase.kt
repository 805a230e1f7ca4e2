/*
 * Builds a UserProperties snapshot for a user id. Counters come from UserTracker, the
 * notifications flag from preferences, and device facts from the Minecraft-version and tablet use
 * cases. Every value is turned into a string.
 */
package io.utk.analytics.properties

import android.content.SharedPreferences

class GetUserPropertiesUseCase(
    private val tracker: UserTracker,
    private val prefs: SharedPreferences,
    private val getMinecraftVersion: GetMinecraftVersionUseCase,
    private val isTablet: IsTabletUseCase
) {
    operator fun invoke(userId: Long?): UserProperties {
        val totalUploads = tracker.totalUploads
        // uploader is "true" only when at least one upload has been counted; zero gives "false".
        val hasUploads = totalUploads > 0
        // A null userId means logged out, so isLoggedIn is "false" and userId stays null.
        val isLoggedIn = userId != null

        return UserProperties(
            notifications = notificationsOn().toString(),
            uploader = hasUploads.toString(),
            totalUploads = totalUploads.toString(),
            totalDownloads = tracker.totalDownloads.toString(),
            texturePacksCreated = tracker.texturePacksCreated.toString(),
            skinsCreated = tracker.skinsCreated.toString(),
            likesGiven = tracker.likesGiven.toString(),
            isLoggedIn = isLoggedIn.toString(),
            minecraftVersion = getMinecraftVersion().toString(),
            isTablet = isTablet().toString(),
            userId = userId?.toString()
        )
    }

    /**
     * Defaults to true when the "show_notifications" key has never been written.
     */
    private fun notificationsOn() = prefs
        .getBoolean("show_notifications", true)
}
