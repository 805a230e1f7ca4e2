/*
 * Builds a like alert from the push data bundle. The title and body both name the liked content
 * type, which is looked up from the bundle. The receiver is the owner of the liked item, and the
 * icon is the liker's avatar.
 */
package io.utk.fcm.parser

import android.content.Context
import android.os.Bundle
import io.utk.Constants
import io.utk.android.R
import io.utk.ui.features.upload.AddContentTabs
import io.utk.util.API

/**
 * A notification for when someone has liked one of our content items.
 */
class LikeNotification(context: Context, data: Bundle) : BaseNotification(context, data) {

    override fun getTitle(): String {
        return context.getString(R.string.notification_like_title,
                data.getString("liker_name", ""), getContentName())
    }

    override fun getText(): String {
        return context.getString(R.string.notification_like_body, getContentName())
    }

    private fun getContentName(): String {
        // "liked_what_type" is 1-based: "1" selects CONTENT_TITLES[0]. A missing key defaults to
        // "0", which gives index -1 and an out-of-bounds exception.
        val position = data.getString("liked_what_type", "0").toInt()
        return AddContentTabs.CONTENT_TITLES[position - 1]
    }

    override fun getReceiverName(): String {
        return data.getString("liked_who_name", "")
    }

    override fun getReceiverUid(): Long {
        return data.getString("liked_who_id", "0").toLong()
    }

    override fun getIconUrl(): String {
        // The icon shows the liker, not the receiver named by getReceiverName.
        return String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, data.getString("liker_id", "0").toLong())
    }

    override fun getIntentRequestCode(): Int {
        return 243
    }
}
