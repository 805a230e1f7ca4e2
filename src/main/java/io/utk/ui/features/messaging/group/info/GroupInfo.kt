/*
 * Group data together with its participant list, as given to showGroupInfo.
 */
package io.utk.ui.features.messaging.group.info

data class GroupInfo(val group: Group, val participants: List<Participant>)
