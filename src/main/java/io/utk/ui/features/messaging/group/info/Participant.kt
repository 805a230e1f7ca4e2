/*
 * A value holder compared by all five fields; rank and admin default to 0, which makes isAdmin
 * false.
 */
package io.utk.ui.features.messaging.group.info

/**
 * A member of a group chat (or a user who may be added to one); admin is 1 for a group admin.
 */
data class Participant(
    val uid: Long,
    val displayName: String,
    val avatarUrl: String,
    val rank: Int = 0,
    val admin: Int = 0
) {
    val isAdmin: Boolean
        get() = admin == 1
}
