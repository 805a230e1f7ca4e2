/*
 * Maps stored direction ids to constants; fromInt returns UNDEFINED for unknown ids, such as 0.
 */
package io.utk.ui.features.messaging.model

enum class MessageDirection(val id: Int) {
    INCOMING(1),
    OUTGOING(2),
    UNDEFINED(3);

    companion object {
        fun fromInt(value: Int): MessageDirection {
            return MessageDirection.values().associateBy(MessageDirection::id)[value] ?: UNDEFINED
        }
    }
}
