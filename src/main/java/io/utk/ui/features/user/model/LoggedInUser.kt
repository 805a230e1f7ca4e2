/*
 * Holds the signed-in account and builds its image URLs on each read, by putting the uid, or the
 * rank for the badge, into API's format strings with the app's fixed formatting locale.
 */
package io.utk.ui.features.user.model

import io.utk.Constants
import io.utk.util.API

/** An account signed in on this device, with the auth token that its requests send. */
data class LoggedInUser(
    val uid: Long,
    val name: String,
    val token: String,
    val email: String?,
    val rank: Int
) {
    val avatarUrl: String
        get() = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, uid)

    val bannerUrl: String
        get() = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_BANNER, uid)

    /**
     * This URL is keyed by rank, not uid, so all users of one rank get the same badge URL.
     */
    val rankBadgeUrl: String
        get() = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_RANK_BADGE, rank)

    /** Leaves the token out, as this text goes to the log. */
    override fun toString() = "LoggedInUser(uid=$uid, name=$name, rank=$rank)"
}
