package io.utk.ui.features.messaging.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.utk.ui.features.messaging.group.RealmParticipant

/**
 *  @brief Messages Realm caching object for message related structures.
 *
 *  [Conversation] cannot be stored as-is, so conversations are stored as this object
 *  and turned back into a [Conversation] through [toConversation].
 *
 *  A factory has been created to abstract the conversation type specificity.
 *
 *  @see [RealmConversationFactory]
 *  @see [Conversation]
 */
open class RealmConversation(
    type: Int,
    id: Long,
    var meUid: Long,
    lastMessage: Message? = null,
    messages: RealmList<Message>? = null,
    /* Specifics */
    recipientUid: Long? = null,
    recipientName: String? = null,
    recipientAvatarUrl: String? = null,
    /* Group */
    groupName: String? = null,
    groupAvatarUrl: String? = null,
    groupParticipants: RealmList<RealmParticipant> = RealmList()
) : RealmObject() {

    /**
     * Raw type code as stored; values that match no known type read back as UNSUPPORTED in
     * getConversationType.
     */
    private var type: Int = type

    var id: Long = id
        private set

    var lastMessage: Message? = lastMessage
        private set

    /**
     * Kept private; only the mapped conversation built from this object reads it.
     */
    private var messages: RealmList<Message>? = messages

    var recipientUid: Long? = recipientUid
        private set

    var recipientName: String? = recipientName
        private set

    var recipientAvatarUrl: String? = recipientAvatarUrl
        private set

    var groupName: String? = groupName
        private set

    var groupAvatarUrl: String? = groupAvatarUrl
        private set

    var groupParticipants: RealmList<RealmParticipant> = groupParticipants
        private set

    /**
     * Not persisted by Realm, so it exists only on this instance and is rebuilt after a reload.
     */
    @Ignore
    private var cachedMap: Conversation? = null

    /**
     * No-arg constructor Realm needs to create instances; all ids and the type start at zero.
     */
    constructor() : this(0, 0, 0)

    /**
     * @return the type of this [RealmConversation]'s [Conversation].
     */
    fun getConversationType(): Conversation.Type {
        // Unknown codes map to UNSUPPORTED instead of throwing, so data of a newer type still
        // loads.
        return when (this.type) {
            Conversation.Type.PERSONAL.type -> Conversation.Type.PERSONAL
            Conversation.Type.GROUP.type -> Conversation.Type.GROUP
            else -> Conversation.Type.UNSUPPORTED
        }
    }

    /**
     * @return the [Conversation] from this [RealmConversation], cached after the first call.
     */
    fun toConversation(): Conversation {
        // Later changes to the stored fields are not reflected once a conversation has been
        // cached.
        if (cachedMap != null) {
            return (cachedMap as Conversation)
        }
        val conversation = when (getConversationType()) {
            Conversation.Type.PERSONAL -> PersonalConversation.fromRealmConversation(this)
            Conversation.Type.GROUP -> GroupConversation.fromRealmConversation(this)
            else -> UnsupportedConversation.fromRealmConversation(this)
        }
        // Cached whatever its type, including an unsupported placeholder.
        cachedMap = conversation
        return conversation
    }

    /**
     * Also prints the cached conversation, which is null until toConversation has run.
     */
    override fun toString(): String =
        "RealmConversation(type=$type, id=$id, meUid=$meUid, lastMessage=$lastMessage, messages=$messages, " +
            "recipientUid=$recipientUid, recipientName=$recipientName, recipientAvatarUrl=$recipientAvatarUrl, " +
            "groupName=$groupName, groupAvatarUrl=$groupAvatarUrl, groupParticipants=$groupParticipants, " +
            "cachedMap=$cachedMap)"

}
