/*
 * Turns server conversation JSON into RealmConversation objects and runs Realm queries over a
 * user's stored conversations. Both parsers read the same recipient keys and the last-message
 * fields, and throw JSONException when a required key is missing. The query extensions filter by
 * meUid and sort by last-message time, newest first. Group participant suggestions are built from
 * recent personal conversations.
 */
@file:JvmName("RealmConversationUtils")

package io.utk.ui.features.messaging

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import io.utk.ui.features.messaging.NewConversationFragment.User
import io.utk.ui.features.messaging.group.RealmParticipant
import io.utk.ui.features.messaging.group.info.Participant
import io.utk.ui.features.messaging.model.Conversation
import io.utk.ui.features.messaging.model.Message
import io.utk.ui.features.messaging.model.RealmConversation
import io.utk.ui.features.messaging.model.RealmConversationFactory
import io.utk.util.NumberUtils

import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun parsePersonalConversation(meUid: Long, conversationJsonObject: JSONObject): RealmConversation {
    val recipientUid = conversationJsonObject.getLong("recipient_id")
    val recipientName = conversationJsonObject.getString("recipient_name")
    val recipientAvatar = conversationJsonObject.getString("recipient_avatar")

    return RealmConversationFactory.createPersonalConversation(
        meUid,
        recipientUid,
        recipientName,
        recipientAvatar,
        parseLastMessage(conversationJsonObject)
    )
}

@Throws(JSONException::class)
fun parseGroupConversation(meUid: Long, conversationJsonObject: JSONObject): RealmConversation {
    val recipientUid = conversationJsonObject.getLong("recipient_id")
    val recipientName = conversationJsonObject.getString("recipient_name")
    val recipientAvatar = conversationJsonObject.getString("recipient_avatar")
    return RealmConversationFactory.createGroupConversation(
        meUid,
        recipientUid,
        recipientName,
        recipientAvatar,
        emptyList(),
        parseLastMessage(conversationJsonObject)
    )
}

@Throws(JSONException::class)
private fun parseLastMessage(jsonObject: JSONObject): Message {
    return Message(
        jsonObject.getInt("type"),
        jsonObject.getLong("last_msg_id"),
        jsonObject.getLong("last_msg_sender_uid"),
        jsonObject.getString("last_msg_sender_name"),
        jsonObject.getLong("last_msg_receiver_uid"),
        jsonObject.getString("last_msg_receiver_name"),
        jsonObject.getString("last_msg_text"),
        jsonObject.getInt("last_msg_status"),
        NumberUtils.getMillisecondsFromTimestamp(jsonObject.getString("last_msg_time"))
    )
}

/**
 * Participants without a display name are skipped. After 10 names the rest are replaced by "...",
 * so 12 names give the first ten followed by ", ...".
 */
fun joinGroupParticipantNames(conversation: RealmConversation): String {
    return conversation
        .groupParticipants
        .mapNotNull(RealmParticipant::getDisplayName)
        .joinToString(separator = ", ", limit = 10)
}

/**
 * Returns a live, sorted result, so callers see changes until the Realm is closed.
 */
fun Realm.getConversations(meUid: Long): RealmResults<RealmConversation> {
    return this
        .where(RealmConversation::class.java)
        .equalTo("meUid", meUid)
        .sort("lastMessage.time", Sort.DESCENDING)
        .findAll()
}

/**
 * The limit of 25 is applied before filtering out group conversations, so fewer than 25 partners
 * come back when some recent conversations are groups.
 */
fun Realm.getRecentConversationPartners(meUid: Long): List<User> {
    return this
        .where(RealmConversation::class.java)
        .equalTo("meUid", meUid)
        .sort("lastMessage.time", Sort.DESCENDING)
        .limit(25)
        .findAll()
        .filter { conversation ->
            conversation.getConversationType() == Conversation.Type.PERSONAL &&
                    conversation.recipientUid != null
        }
        .map { conversation ->
            User(
                conversation.recipientUid!!,
                conversation.recipientName,
                conversation.recipientAvatarUrl
            )
        }
}

/**
 * Suggests people from the user's recent personal conversations; the order is the same as
 * getRecentConversationPartners, most recent first.
 */
fun Realm.getGroupParticipantSuggestions(meUid: Long): List<Participant> {
    return this.getRecentConversationPartners(meUid)
        .map { user ->
            Participant(
                user.uid,
                user.displayName,
                user.avatarUrl
            )
        }
}
