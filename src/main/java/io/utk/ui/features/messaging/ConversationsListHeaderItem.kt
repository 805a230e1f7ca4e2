/*
 * Holds the icon, title, subtitle and date for a conversations-list header row.
 */
package io.utk.ui.features.messaging

data class ConversationsListHeaderItem(
    val icon: Int = 0,
    val title: String = "",
    val subtitle: String = "",
    val date: String = ""
)
