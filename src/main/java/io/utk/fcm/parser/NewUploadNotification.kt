/*
 * Builds an alert for a new upload from a followed user. The title combines the uploader's name
 * with a content-type label, the body shows the upload's title, and the icon is the uploader's
 * avatar.
 */
package io.utk.fcm.parser

import android.content.Context
import android.os.Bundle
import io.utk.Constants
import io.utk.android.R
import io.utk.ui.features.upload.AddContentTabs
import io.utk.util.API

/**
 * Notifications for new uploads.
 */
class NewUploadNotification(context: Context, data: Bundle) : BaseNotification(context, data) {
    override fun getTitle(): String {
        // "upload_type" is 1-based into CONTENT_TITLES; the "0" default indexes -1 and throws. A blog (7,
        // msg_type_id 27) has no upload tab, so no entry there.
        val typePosition = data.getString("upload_type", "0").toInt()
        val uploaderName = data.getString("uploader_name", "")
        // For example, upload_type "3" picks CONTENT_TITLES[2], while "7" bypasses the array and
        // uses the blog string.
        val contentName = if (typePosition == 7) context.getString(R.string.notification_new_upload_blog)
                else AddContentTabs.CONTENT_TITLES[typePosition - 1]
        return context.getString(R.string.notification_new_upload_title, uploaderName, contentName)
    }

    override fun getText(): String {
        val contentTitle = data.getString("upload_name", "")
        return context.getString(R.string.notification_new_upload_body, contentTitle)
    }

    override fun getReceiverName(): String {
        // No receiver fields are read from the bundle. Every upload alert reports an empty name
        // and uid 0.
        return ""
    }

    override fun getReceiverUid(): Long {
        return 0
    }

    override fun getIconUrl(): String {
        // The uploader id is formatted into the avatar URL template with the app's fixed locale.
        return String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR,
                data.getString("uploader_id", "0").toLong())
    }

    override fun getIntentRequestCode(): Int {
        return 260
    }
}
