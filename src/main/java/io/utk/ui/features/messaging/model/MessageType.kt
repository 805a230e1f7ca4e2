/*
 * Message type ids, read by MessageInfo from the bits above the lowest byte; IMAGE uses id 10.
 */
package io.utk.ui.features.messaging.model

enum class MessageType(val id: Int) {
    DELETED(0),
    TEXT(1),
    IMAGE(10),
    GROUP_UPDATE_NAME(3),
    GROUP_UPDATE_AVATAR(4),
    GROUP_JOIN(5),
    GROUP_LEAVE(6),
    GROUP_CREATE(7),
    GROUP_NEW_ADMIN(8),
    UNDEFINED(-1);

    companion object {
        @JvmStatic
        fun fromInt(value: Int): MessageType {
            // Unmatched ids, such as 2, yield UNDEFINED.
            return MessageType.values().associateBy(MessageType::id)[value] ?: UNDEFINED
        }
    }
}
