package io.utk.fcm.parser

import android.content.Context
import android.os.Bundle

import io.utk.Constants
import io.utk.android.R
import io.utk.util.API

/**
 * Builds a reply notification naming the replier, with the reply text, the author of the parent
 * comment as receiver, and the replier's avatar as icon.
 */
class CommentReplyNotification(context: Context, data: Bundle) : BaseNotification(context, data) {


    override fun getTitle(): String {
        return context.getString(R.string.notification_comment_reply_title,
                data.getString("commenter_name", ""))
    }

    override fun getText(): String {
        return context.getString(R.string.notification_comment_reply_body,
                data.getString("comment_msg", ""))
    }

    override fun getReceiverName(): String {
        return data.getString("commented_parent_author_name", "")
    }

    override fun getReceiverUid(): Long {
        // The receiver is the parent comment's author, not the commenter; a missing id falls back
        // to "0".
        return data.getString("commented_parent_author_id", "0").toLong()
    }

    override fun getIconUrl(): String {
        // The icon URL comes from commenter_id, which is the replier, formatted into the avatar
        // template.
        return String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, data.getString("commenter_id", "0").toLong())
    }

    override fun getIntentRequestCode(): Int {
        return 245
    }
}
