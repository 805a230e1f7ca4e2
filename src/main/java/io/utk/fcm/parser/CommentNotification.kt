package io.utk.fcm.parser

import android.content.Context
import android.os.Bundle

import io.utk.Constants
import io.utk.android.R
import io.utk.ui.features.upload.AddContentTabs
import io.utk.util.API

/**
 * Builds a comment notification naming the commenter and the kind of content commented on, with
 * the comment text, the content owner as receiver, and the commenter's avatar as icon.
 */
class CommentNotification(context: Context, data: Bundle) : BaseNotification(context, data) {


    override fun getTitle(): String {
        // CONTENT_TITLES is indexed by the type minus one, so type 1 reads index 0; a missing type
        // falls back to "0", giving index -1, which is out of range and throws.
        return context.getString(R.string.notification_comment_title,
                data.getString("commenter_name", ""),
                AddContentTabs.CONTENT_TITLES[data.getString("commented_what_type", "0").toInt() - 1])
    }

    override fun getText(): String {
        return context.getString(R.string.notification_comment_body,
                data.getString("comment_msg", ""))
    }

    override fun getReceiverName(): String {
        return data.getString("commented_whose_name", "")
    }

    override fun getReceiverUid(): Long {
        return data.getString("commented_whose_id", "0").toLong()
    }

    override fun getIconUrl(): String {
        // The commenter id is formatted into the avatar URL template using the app's fixed
        // formatting locale; a missing id gives 0.
        return String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, data.getString("commenter_id", "0").toLong())
    }

    override fun getIntentRequestCode(): Int {
        return 244
    }
}
