package io.utk.ui.features.messaging.group.info

/**
 * A group chat as its info screen shows it; status 1 is an active group.
 */
data class Group(val id: Long, val name: String, val avatar: String, val status: Int, val createdAt: Long)
