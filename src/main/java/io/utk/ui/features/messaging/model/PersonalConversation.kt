/*
 * A one-to-one conversation whose preview shows the recipient's name and avatar, built from a
 * stored RealmConversation by copying its recipient fields.
 */
package io.utk.ui.features.messaging.model

data class PersonalConversation(
    override val id: Long,
    val recipientUid: Long,
    val recipientName: String,
    private val recipientAvatarUrl: String,
    override val lastMessage: Message?
) : Conversation() {
    override val previewName: String
        get() = recipientName

    override val previewAvatarUrl: String
        get() = recipientAvatarUrl

    companion object {
        /**
         * The recipient uid, name and avatar URL must be non-null, or the `!!` throws
         * NullPointerException; the last message is passed through and may be null.
         */
        fun fromRealmConversation(realmConversation: RealmConversation): PersonalConversation {
            return PersonalConversation(
                realmConversation.id,
                realmConversation.recipientUid!!,
                realmConversation.recipientName!!,
                realmConversation.recipientAvatarUrl!!,
                realmConversation.lastMessage
            )
        }
    }
}
