/*
 * Parses one chat JSON payload into Realm records inside a Realm write transaction. It reads the
 * recipient first, which is a friend or a group. It then builds and saves that recipient's
 * messages, then rebuilds the conversation row with its newest message. Each step needs the result
 * of the one before, so execute runs them in this fixed order and stops at the first failure. A
 * failure goes once through onError and never reaches onComplete.
 */
package io.utk.ui.features.messaging

import io.realm.Realm
import io.utk.common.extensions.isEmpty
import io.utk.common.extensions.toJSONObjectList
import io.utk.ui.features.messaging.model.Conversation
import io.utk.ui.features.messaging.model.Message
import io.utk.ui.features.messaging.model.RealmConversation
import io.utk.ui.features.messaging.model.RealmConversationFactory
import io.utk.util.LogUtils
import io.utk.util.NumberUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * onExecute receives the open Realm before any parsing, so it runs even when a later step fails.
 * myUid and myName label the current user's side of personal messages.
 */
class ChatParserTransaction(
    private val myUid: Long,
    private val myName: String,
    private val chatJsonObject: JSONObject,
    private val onExecute: (Realm) -> Unit,
    private val onComplete: () -> Unit,
    private val onError: (Throwable) -> Unit,
) : Realm.Transaction {

    override fun execute(realm: Realm?) {
        // A null or closed Realm skips every step and only reports an error.
        if(realm != null && !realm.isClosed) {
            onExecute(realm)
            val recipient = try {
                parseRecipient()
            } catch(t: Throwable) {
                publishError("Failed to parse/save recipient: ${t.localizedMessage}")
                return
            }
            // Each step catches its own exceptions, so execute returns normally after an error.
            // Messages saved here are not undone by this method if the conversation step then
            // fails.
            val messages = try {
                parseMessages(recipient).also {
                    realm.copyToRealmOrUpdate(it)
                }
            } catch(t: Throwable) {
                publishError("Failed to parse/save messages: ${t.localizedMessage}")
                return
            }
            try {
                // Must run after the messages step, because the conversation's last message is
                // chosen from the parsed list and the one stored (an older page must not replace it).
                val stored = realm.where(RealmConversation::class.java).equalTo("meUid", myUid)
                    .equalTo("id", parseConversation(messages, recipient).id).findFirst()?.lastMessage
                // The stored message is put first so that it wins a tie in time. Example: a stored
                // message at 500 with a page at 300 and 400 stays the last message, while a page
                // message at 600 replaces it.
                realm.copyToRealmOrUpdate(parseConversation(listOfNotNull(stored) + messages, recipient))
            } catch(t: Throwable) {
                publishError("Failed to parse/save conversation ${t.localizedMessage}")
                return
            }
            onComplete()
        } else {
            publishError("Can't execute transaction because Realm is in an invalid state")
        }
    }

    private fun parseRecipient(): Recipient {
        // A missing conversation_type makes getInt throw. A value matching no Conversation.Type is
        // logged and rejected. Both cases end in the recipient error in execute.
        val conversationType = this.chatJsonObject.getInt("conversation_type")
        val recipientType = Conversation.Type.values().find { it.type == conversationType }
        when(recipientType) {
            Conversation.Type.PERSONAL -> return Friend.parse(this.chatJsonObject.getJSONObject("friend"))
            Conversation.Type.GROUP -> return Group.parse(this.chatJsonObject.getJSONObject("group"))
            else -> {
                LogUtils.log(ChatParserTransaction::class.java, "Can't process unsupported recipient type $conversationType")
                throw UnsupportedRecipientException()
            }
        }
    }

    /**
     * A missing or empty array gives an empty list, and execute can still save the conversation
     * from the stored last message alone.
     */
    private fun parseMessages(recipient: Recipient): List<Message> {
        val jsonMessages = this.chatJsonObject.optJSONArray("messages") ?: JSONArray()
        if(jsonMessages.isEmpty()) {
            return emptyList()
        }
        val messages = mutableListOf<Message>()
        jsonMessages.toJSONObjectList().forEach { messageJson ->
            if(messageJson == null) {
                LogUtils.log(ChatParserTransaction::class.java, "Failed to parse message json object because it's null.")
                return emptyList()
            }
            // Missing fields make getLong or getString throw, which execute catches. Group
            // messages take the sender name from the JSON and use the group's id and name as the
            // receiver.
            when(recipient) {
                is Friend -> {
                    val senderUid = messageJson.getLong("sender_uid")
                    // Personal messages carry only uids, so whichever side equals myUid gets
                    // myName and the other side gets the friend's name. Example: myUid 7, sender 7
                    // and receiver 12 give the sender myName and the receiver the friend's name.
                    val senderName = if(senderUid == this.myUid) this.myName else recipient.name
                    val receiverUid = messageJson.getLong("receiver_uid")
                    val receiverName = if(receiverUid == this.myUid) this.myName else recipient.name
                    messages.add(
                        Message(
                            recipient.type,
                            messageJson.getLong("id"),
                            senderUid,
                            senderName,
                            receiverUid,
                            receiverName,
                            messageJson.getString("text"),
                            messageJson.getInt("status"),
                            NumberUtils.getMillisecondsFromTimestamp(messageJson.getString("time")),
                        )
                    )
                }
                is Group -> messages.add(
                    Message(
                        recipient.type,
                        messageJson.getLong("id"),
                        messageJson.getLong("sender_uid"),
                        messageJson.getString("sender_name"),
                        recipient.id,
                        recipient.name,
                        messageJson.getString("text"),
                        messageJson.getInt("status"),
                        NumberUtils.getMillisecondsFromTimestamp(messageJson.getString("time")),
                    )
                )
            }
        }
        LogUtils.logv(ChatParserTransaction::class.java, "Parsed ${messages.size} messages.")
        return messages
    }

    private fun parseConversation(messages: List<Message>, recipient: Recipient): RealmConversation {
        // sortedByDescending is stable, so among equal times the earliest-listed message wins. An
        // empty list gives a null last message.
        val lastMessage = messages.sortedByDescending { it.time }.firstOrNull()
        return when(recipient) {
            is Friend -> RealmConversationFactory.createPersonalConversation(myUid, recipient.uid, recipient.name, recipient.avatar, lastMessage)
            is Group -> RealmConversationFactory.createGroupConversation(myUid, recipient.id, recipient.name, recipient.avatar, emptyList(), lastMessage)
        }
    }

    /**
     * No caller passes a throwable, so onError always gets a new RuntimeException holding the
     * message. onError runs before the log line.
     */
    private fun publishError(message: String, throwable: Throwable? = null) {
        this.onError(throwable ?: RuntimeException(message))
        LogUtils.log(ChatParserTransaction::class.java, "Failed to parse chat: $message, $throwable")
    }
}
