/*
 * Builds a follow alert from the push data bundle. The title names the follower and the body is a
 * fixed string. The receiver comes from "me_name" and "me_id", and the icon is the follower's
 * avatar URL.
 */
package io.utk.fcm.parser

import android.content.Context
import android.os.Bundle
import io.utk.Constants
import io.utk.android.R
import io.utk.util.API

/**
 * A notification for when someone has followed us.
 */
class FollowerNotification(context: Context, data: Bundle) : BaseNotification(context, data) {

    override fun getTitle(): String {
        return context.getString(R.string.notification_follow_title, data.getString("followed_by_name", ""))
    }

    override fun getText(): String {
        return context.getString(R.string.notification_follow_body)
    }

    override fun getReceiverName(): String {
        return data.getString("me_name", "")
    }

    override fun getReceiverUid(): Long {
        // Ids arrive as strings. A missing key gives uid 0, and a non-numeric value makes toLong
        // throw.
        return data.getString("me_id", "0").toLong()
    }

    override fun getIconUrl(): String {
        return String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, data.getString("followed_by_id", "0").toLong())
    }

    override fun getIntentRequestCode(): Int {
        return 242
    }
}
