package io.utk.fcm.parser

import android.content.Context
import android.os.Bundle

import io.utk.Constants
import io.utk.android.R
import io.utk.util.API

/**
 * Builds a notification for received diamonds, with the amount in the title, the sender's name in
 * the body, and the receiving user as both receiver and icon.
 */
class DiamondsReceivedNotification(context: Context, data: Bundle) : BaseNotification(context, data) {


    override fun getTitle(): String {
        // The amount is inserted exactly as the string sent, with no number parsing.
        return context.getString(R.string.notification_diamonds_receive_title,
                data.getString("diamonds_amount", ""))
    }

    override fun getText(): String {
        return context.getString(R.string.notification_diamonds_receive_body,
                data.getString("diamonds_sender_name", ""))
    }

    override fun getReceiverName(): String {
        return data.getString("diamonds_receiver_name", "")
    }

    override fun getReceiverUid(): Long {
        return data.getString("diamonds_receiver_id", "0").toLong()
    }

    override fun getIconUrl(): String {
        // The avatar is looked up from diamonds_receiver_id, the same key used by getReceiverUid,
        // so it shows the receiving user rather than the sender.
        return String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, data.getString("diamonds_receiver_id", "0").toLong())
    }

    override fun getIntentRequestCode(): Int {
        return 247
    }
}
