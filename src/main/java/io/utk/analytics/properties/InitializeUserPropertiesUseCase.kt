/*
 * Copies every UserProperties field into Firebase Analytics as a user property under a snake_case
 * name, then sets the user id. Build the properties first, for example with
 * GetUserPropertiesUseCase.
 */
package io.utk.analytics.properties

import com.google.firebase.analytics.FirebaseAnalytics

class InitializeUserPropertiesUseCase(
    private val firebaseAnalytics: FirebaseAnalytics
) {
    operator fun invoke(properties: UserProperties) = with(firebaseAnalytics) {
        setUserProperty("notifications", properties.notifications)
        setUserProperty("uploader", properties.uploader)
        setUserProperty("total_uploads", properties.totalUploads)
        setUserProperty("total_downloads", properties.totalDownloads)
        setUserProperty("texture_packs_created", properties.texturePacksCreated)
        setUserProperty("skins_created", properties.skinsCreated)
        setUserProperty("likes_given", properties.likesGiven)
        setUserProperty("is_logged_in", properties.isLoggedIn)
        setUserProperty("minecraft_version", properties.minecraftVersion)
        setUserProperty("is_tablet", properties.isTablet)

        // userId is passed through unchanged, so a logged-out snapshot passes null here.
        setUserId(properties.userId)
    }
}
