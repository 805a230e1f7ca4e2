package io.utk.ui.features.contentlist.model.interaction

/**
 * Adds liker fields that the inherited parcel code never writes.
 */
class LikedByFriendInteraction constructor(val likerUid: Long,
                                           val likerName: String,
                                           time: Long) : Interaction(time)
