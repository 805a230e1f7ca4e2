/*
 * A push announcing an app update, whose title and text come from fixed string resources instead
 * of the push data.
 */
package io.utk.fcm.parser

import android.content.Context
import android.os.Bundle

import io.utk.android.R

/**
 * A notification that a newer version of the app is available; it is meant for every account.
 */
class UpdateAvailableNotification(context: Context, data: Bundle) : BaseNotification(context, data) {

    override fun getTitle(): String {
        return context.getString(R.string.notification_update_available_title)
    }

    override fun getText(): String {
        return context.getString(R.string.notification_update_available_body)
    }

    override fun getReceiverName(): String {
        return ""
    }

    /**
     * Uid 0 makes UTKFirebaseMessagingService show this push without checking for a signed-in
     * account.
     */
    override fun getReceiverUid(): Long {
        return 0
    }

    override fun getIntentRequestCode(): Int {
        return 249
    }
}
