/*
 * A group conversation that presents its group name and avatar as the preview, built from a stored
 * RealmConversation together with its participant list.
 */
package io.utk.ui.features.messaging.model

import io.utk.ui.features.messaging.group.info.Participant

data class GroupConversation(
   override val id: Long,
   val name: String,
   private val avatarUrl: String,
   private val participants: List<Participant>,
   override val lastMessage: Message?
) : Conversation() {
    /**
     * The preview name is the group name, and the preview avatar is the group avatar URL.
     */
    override val previewName: String
        get() = name

    override val previewAvatarUrl: String
        get() = avatarUrl

    companion object {
        /**
         * The group name, group avatar URL and every participant's uid, display name and avatar
         * URL must be non-null, or the `!!` throws NullPointerException.
         */
        fun fromRealmConversation(realmConversation: RealmConversation): GroupConversation {
            return GroupConversation(
                realmConversation.id,
                realmConversation.groupName!!,
                realmConversation.groupAvatarUrl!!,
                realmConversation.groupParticipants
                        .map {
                            Participant(
                                it.uid!!,
                                it.displayName!!,
                                it.avatarUrl!!
                            )
                        },
                realmConversation.lastMessage
            )
        }
    }
}
