package io.utk.ui.features.contentlist.model.interaction

/**
 * Constructor parameters are not stored, so uploader values are dropped.
 */
class UploadInteraction constructor(uploaderUid: Long,
                                    uploaderName: String,
                                    time: Long) : Interaction(time)
