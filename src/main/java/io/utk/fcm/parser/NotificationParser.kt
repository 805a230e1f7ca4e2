package io.utk.fcm.parser

import android.content.Context
import android.os.Bundle
import io.utk.util.LogUtils

object NotificationParser {

    /**
     * Attempt to parse the given `data` bundle as a notification. The
     * notification class to be instantiated will be determined from the
     * `msg_type_id` parameter. If the correct notification class cannot
     * be determined from that parameter, `null` will be returned
     * instead.
     *
     * @param context The context in which the notification was received.
     * @param data The message data bundle received on the intent.
     *
     * @return The Notification object or `null`.
     */
    fun parse(context: Context, data: Bundle): BaseNotification? {
        // A missing or non-numeric "msg_type_id" becomes -1 and falls to the unknown branch, so
        // malformed data yields null instead of throwing.
        val typeId = data.getString("msg_type_id")?.toIntOrNull() ?: -1
        return when (typeId) {
            2 -> FollowerNotification(context, data)
            3 -> LikeNotification(context, data)
            4 -> CommentNotification(context, data)
            5 -> CommentReplyNotification(context, data)
            6 -> MessageNotification(context, data)
            7 -> DiamondsReceivedNotification(context, data)
            8 -> DeletedUploadNotification(context, data)
            10 -> RankNotification(context, data)
            20 -> UpdateAvailableNotification(context, data)
            // Ids 21 to 27 are all new uploads; the specific content kind comes from "upload_type"
            // in the data, not from this id.
            21, 22, 23, 24, 25, 26, 27 -> NewUploadNotification(context, data)
            30 -> AchievementNotification(context, data)
            else -> {
                LogUtils.log(NotificationParser::class.java, "Unknown message type id '$typeId'.")
                null
            }
        }
    }
}
