/*
 * Builds RealmConversation records for the two supported conversation kinds, filling only the
 * fields that kind uses and leaving the rest at their constructor defaults. The stored type code
 * comes from the matching Conversation.Type, so getConversationType and toConversation map the
 * record back to the right Conversation subclass.
 */
package io.utk.ui.features.messaging.model

import io.realm.RealmList
import io.utk.ui.features.messaging.group.RealmParticipant

object RealmConversationFactory {

    @JvmStatic
    fun createPersonalConversation(
        meUid: Long,
        recipientUid: Long,
        recipientName: String,
        recipientAvatarUrl: String,
        lastMessage: Message?
    ): RealmConversation {
        // The id is meUid minus recipientUid, so meUid 10 and recipientUid 3 give id 7.
        return RealmConversation(
            type = Conversation.Type.PERSONAL.type,
            id = meUid - recipientUid,
            meUid = meUid,
            lastMessage = lastMessage,
            recipientUid = recipientUid,
            recipientName = recipientName,
            recipientAvatarUrl = recipientAvatarUrl
        )
    }

    @JvmStatic
    fun createGroupConversation(
        meUid: Long,
        groupUid: Long,
        groupName: String,
        groupAvatarUrl: String,
        groupParticipants: List<RealmParticipant>,
        lastMessage: Message?
    ): RealmConversation {
        // Copies the plain list into a RealmList, the type the stored field holds.
        val participants: RealmList<RealmParticipant> = RealmList()
        participants.addAll(groupParticipants)
        return RealmConversation(
            type = Conversation.Type.GROUP.type,
            id = groupUid,
            meUid = meUid,
            lastMessage = lastMessage,
            groupName = groupName,
            groupAvatarUrl = groupAvatarUrl,
            groupParticipants = participants
        )
    }
}
