/*
 * Builds an achievement notification from the message extras: a fixed title, a body naming the
 * achievement, and the receiving user's name and id.
 */
package io.utk.fcm.parser

import android.content.Context
import android.os.Bundle

import io.utk.android.R

class AchievementNotification(context: Context, data: Bundle) : BaseNotification(context, data) {


    override fun getTitle(): String {
        return context.getString(R.string.notification_achievement_title)
    }

    override fun getText(): String {
        val name = data.getString("achievement_name", "")
        return context.getString(R.string.notification_achievement_body, name)
    }

    override fun getReceiverName(): String {
        return data.getString("achievement_user_name", "")
    }

    override fun getReceiverUid(): Long {
        // A missing id falls back to "0", giving uid 0; a non-numeric value throws
        // NumberFormatException.
        return data.getString("achievement_user_id", "0").toLong()
    }

    /**
     * Each notification class shown returns a different code: 300, 244, 245, 247 or 248.
     */
    override fun getIntentRequestCode(): Int {
        return 300
    }
}
