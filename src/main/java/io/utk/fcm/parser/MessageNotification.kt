package io.utk.fcm.parser

import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle
import hugo.weaving.DebugLog
import io.realm.Realm
import io.utk.Constants
import io.utk.android.R
import io.utk.fcm.MessageNotificationParser
import io.utk.ui.features.messaging.MessageListUtilities
import io.utk.ui.features.messaging.model.Conversation
import io.utk.ui.features.messaging.model.Message
import io.utk.util.API
import io.utk.util.LogUtils
import io.utk.util.NumberUtils

/**
 * Handles new message notifications.
 */
class MessageNotification(context: Context, data: Bundle) : BaseNotification(context, data) {

    /**
     * The chat message that was received. The message is saved when this
     * notification is created. Please note that this message may be null if an
     * error occurred or if it was an unknown message type.
     */
    private val chatMessage: Message? = saveChatMessage()

    /**
     * No notification is shown when saving or parsing failed (null message), or when the sender is
     * an account on this device, so our own messages sent from another signed-in account do not
     * notify.
     */
    override fun shouldShowNotification(): Boolean {
        return chatMessage != null && !doesMatchingAccountExist(chatMessage.senderUid)
    }

    override fun getTitle(): String {
        var title = ""

        // Any other conversation type leaves the title empty.
        when (chatMessage?.conversationType) {
            Conversation.Type.PERSONAL ->
                title = context.getString(R.string.notification_new_message_title, data.getString("messaging_sender_name", ""))
            Conversation.Type.GROUP ->
                title = context.getString(R.string.notification_new_message_group_title, data.getString("messaging_group_name", ""))
            else -> {}
        }

        return title
    }

    override fun getText(): String {
        return context.getString(R.string.notification_new_message_body,
                chatMessage?.let { MessageListUtilities.getPreviewText(it, context) })
    }

    override fun getReceiverName(): String {
        return data.getString("messaging_receiver_name", "")
    }

    override fun getReceiverUid(): Long {
        return data.getString("messaging_receiver_id", "0").toLong()
    }

    override fun getIconUrl(): String {
        // Personal chats use the sender's avatar, group chats a group avatar URL from the data
        // with a fixed fallback; other types get an empty string.
        when (chatMessage?.conversationType) {
            Conversation.Type.PERSONAL ->
                return String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, data.getString("messaging_sender_id", "0").toLong())
            Conversation.Type.GROUP ->
                return data.getString("messaging_group_avatar", "https://avatars.example/static/avatar-group.png")
            else -> {}
        }

        return ""
    }

    override fun getIntentRequestCode(): Int {
        return 246
    }

    /**
     * Parses the chat message notification and saves it to the Realm database.
     *
     * @return The message that was saved to the db, or null if parsing failed.
     */
    @DebugLog
    private fun saveChatMessage(): Message? {
        val result = try {
            // A missing "messaging_type" becomes 0 and goes to the unsupported branch; a
            // non-numeric value throws and is caught below, returning null.
            when (Conversation.Type.fromInt(data.getString("messaging_type")?.toInt() ?: 0)) {
                Conversation.Type.PERSONAL -> MessageNotificationParser.parsePersonalMessageNotification(data)
                Conversation.Type.GROUP -> MessageNotificationParser.parseGroupMessageNotification(data)
                else -> {
                    // TODO: Handle anything else here.
                    LogUtils.log(MessageNotification::class.java, "Received notification for unsupported message type.")
                    return null
                }
            }
        } catch (e: Exception) {
            LogUtils.log(MessageNotification::class.java, "Failed to parse chat message.", e)
            return null
        }

        var realm: Realm? = null
        try {
            // Realm is initialised here because this can run from a push before the app has set
            // Realm up.
            Realm.init(context)
            realm = Realm.getDefaultInstance()
            realm!!.executeTransaction {
                it.copyToRealmOrUpdate(result.message)
                // A group conversation is stored once per logged-in participant, with meUid
                // changed before each copy, so every local account gets its own conversation row.
                // The same conversation object is reused, so meUid ends up as the last uid.
                if (result.conversation.getConversationType() == Conversation.Type.GROUP) {
                    for (uid in MessageNotificationParser.findAllLoggedInParticipants(it, result.conversation.id)) {
                        result.conversation.meUid = uid
                        it.copyToRealmOrUpdate(result.conversation)
                    }
                } else {
                    it.copyToRealmOrUpdate(result.conversation)
                }
            }
        } catch (e: Throwable) {
            LogUtils.log(MessageNotification::class.java, "Failed to add message to realm database", e)
        } finally {
            if (realm != null) {
                realm.close()
            }
        }

        return result.message
    }

    /**
     * Checks whether the user has a matching account for the given UTK user id.
     * `true` is returned if one or more matching accounts were found. Otherwise,
     * `false` is returned.
     */
    private fun doesMatchingAccountExist(uid: Long): Boolean {
        val am = AccountManager.get(context)
        val accounts = am.getAccountsByType("io.utk.account")
        for (account in accounts) {
            val ud = am.getUserData(account, "USER_ID")
            // isLong guards parsing so malformed user data is skipped rather than throwing.
            if (ud != null && NumberUtils.isLong(ud) && ud.toLongOrNull() == uid) {
                return true
            }
        }
        return false
    }
}
