/*
 * Holds one recent user's id, name, avatar and last-online time as a data class.
 */
package io.utk.ui.features.home

data class RecentUser(
    val uid: Long,
    val name: String,
    val avatar: String,
    private val lastOnline: Long
)
