package io.utk.analytics.properties

/**
 * Holds user-property values already converted to strings. Only userId may be null, which it is
 * when no user is logged in.
 */
data class UserProperties(
    val notifications: String,
    val uploader: String,
    val totalUploads: String,
    val totalDownloads: String,
    val texturePacksCreated: String,
    val skinsCreated: String,
    val likesGiven: String,
    val isLoggedIn: String,
    val minecraftVersion: String,
    val isTablet: String,
    val userId: String?
)
