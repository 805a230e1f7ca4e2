package io.utk.ui.features.messaging.model

/**
 *  @brief Default [Conversation] type.
 */
class UnsupportedConversation(
    override val id: Long = Long.MIN_VALUE
) : Conversation() {

    /**
     * @return the text shown for an unsupported conversation.
     */
    override val previewName: String
        get() = "Unsupported conversation - update UTK.io"

    /**
     * @return an empty [String]
     */
    override val previewAvatarUrl: String
        get() = ""

    /**
     * @return a default [Message]
     */
    override val lastMessage: Message
        get() = Message()

    companion object {
        // Ignores the stored data; every unsupported conversation gets the default id
        // Long.MIN_VALUE.
        fun fromRealmConversation(conversation: RealmConversation) = UnsupportedConversation()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UnsupportedConversation) return false

        // Equality rests on id alone, so all default-built instances are equal.
        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String =
        "UnsupportedConversation(id=$id)"
}
