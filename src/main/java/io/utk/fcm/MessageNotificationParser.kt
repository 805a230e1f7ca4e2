/*
 * Builds chat data from a push. Both public parsers use parseMessage for the message and differ
 * only in how they make the conversation row: personal rows are named after the sender, group rows
 * after the group. findAllLoggedInParticipants queries Realm for the owners of stored group rows.
 * Required keys are read with !! and toLong, so a missing or non-numeric id throws instead of
 * falling back to a default.
 */
package io.utk.fcm

import android.os.Bundle

import io.realm.Realm
import io.utk.Constants
import io.utk.ui.features.messaging.model.Conversation
import io.utk.ui.features.messaging.model.Message
import io.utk.ui.features.messaging.model.RealmConversation
import io.utk.ui.features.messaging.model.RealmConversationFactory
import io.utk.util.API
import io.utk.util.NumberUtils

/**
 * Turns the data of a chat push ("messaging_*" keys) into the message and the conversation row
 * that the chat screens read from Realm.
 */
object MessageNotificationParser {

    /**
     * Pairs the parsed message with the conversation row built from it; neither one is written to
     * Realm here.
     */
    class Result(val message: Message, val conversation: RealmConversation)

    /**
     * A personal message: the conversation belongs to the receiving account and is named after the
     * sender.
     */
    fun parsePersonalMessageNotification(data: Bundle): Result {
        val receiverUid = data.getString("messaging_receiver_id")!!.toLong()
        /**
         * In a personal chat the message's receiver is the account itself, whereas a group message
         * takes the group id and name as its receiver.
         */
        val message = parseMessage(data, Conversation.Type.PERSONAL, receiverUid, data.getString("messaging_receiver_name", ""))
        /**
         * The sender's avatar URL is formatted from its uid with the app's fixed locale, so the
         * digits come out the same on every device.
         */
        val conversation = RealmConversationFactory.createPersonalConversation(
                receiverUid,
                message.senderUid,
                message.senderName,
                String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, message.senderUid),
                message)
        return Result(message, conversation)
    }

    /**
     * A group message: it is addressed to the group ("messaging_group_id"); the conversation row is
     * given the receiving account as its owner.
     */
    fun parseGroupMessageNotification(data: Bundle): Result {
        val groupId = data.getString("messaging_group_id")!!.toLong()
        val groupName = data.getString("messaging_group_name", "")
        val message = parseMessage(data, Conversation.Type.GROUP, groupId, groupName)
        // The owner is taken from the receiver id, so one push builds a row for that account only,
        // and the member list starts empty.
        val conversation = RealmConversationFactory.createGroupConversation(
                data.getString("messaging_receiver_id")!!.toLong(),
                groupId,
                groupName,
                data.getString("messaging_group_avatar", ""),
                emptyList(),
                message)
        return Result(message, conversation)
    }

    /**
     * The accounts that already keep this group conversation (one row each, by owner uid).
     */
    fun findAllLoggedInParticipants(realm: Realm, groupId: Long): Iterable<Long> {
        // One account may hold several rows for the same group, so the owners are de-duplicated;
        // when no row matches, the result is empty.
        return realm.where(RealmConversation::class.java)
                .equalTo("type", Conversation.Type.GROUP.type)
                .equalTo("id", groupId)
                .findAll()
                .map { it.meUid }
                .distinct()
    }

    private fun parseMessage(data: Bundle, type: Conversation.Type, receiverUid: Long, receiverName: String): Message {
        // The message time goes through NumberUtils to become milliseconds; when the time key is
        // absent, an empty string is passed.
        return Message(
                type.type,
                data.getString("messaging_message_id")!!.toLong(),
                data.getString("messaging_sender_id")!!.toLong(),
                data.getString("messaging_sender_name", ""),
                receiverUid,
                receiverName,
                data.getString("messaging_message_text_full", ""),
                data.getString("messaging_message_status")!!.toInt(),
                NumberUtils.getMillisecondsFromTimestamp(data.getString("messaging_message_time", "")))
    }
}
