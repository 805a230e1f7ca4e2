package io.utk.fcm.parser

import android.content.Context
import android.os.Bundle

import io.utk.android.R
import io.utk.ui.features.upload.AddContentTabs

/**
 * Builds a notice that a user's upload was deleted, naming the content kind in the title and the
 * deletion reason in the body.
 */
class DeletedUploadNotification(context: Context, data: Bundle) : BaseNotification(context, data) {


    override fun getTitle(): String {
        return context.getString(R.string.notification_content_deleted_title,
                AddContentTabs.CONTENT_TITLES[data.getString("deleted_what_type", "0").toInt() - 1])
    }

    override fun getText(): String {
        return context.getString(R.string.notification_content_deleted_body,
                data.getString("delete_reason", ""))
    }

    override fun getReceiverName(): String {
        return data.getString("deleted_whose_name", "")
    }

    override fun getReceiverUid(): Long {
        // The fallback here is an empty string rather than "0", so a missing id throws
        // NumberFormatException instead of giving 0.
        return data.getString("deleted_whose_id", "").toLong()
    }

    override fun getIntentRequestCode(): Int {
        return 248
    }
}
