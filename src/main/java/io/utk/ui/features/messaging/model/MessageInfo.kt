package io.utk.ui.features.messaging.model

/**
 * Message metadata container.
 * Stores [MessageType] and [MessageDirection] of a message.
 *
 * Provides helper methods for serialization and deserialization.
 */
data class MessageInfo(
    val type: MessageType,
    val direction: MessageDirection
) {

    /**
     * Serialize message metadata to an integer.
     * The id of the [type] is stored above the least significant byte,
     * and the id of the [direction] in the least significant byte.
     *
     * @return an integer that represents metadata of a message (type and direction).
     */
    fun toInt(): Int {
        // Example: IMAGE (10) outgoing (2) gives (10 shl 8) or 2 = 2562; a direction id above 255
        // would spill into the type bits.
        return (type.id shl 8) or direction.id
    }

    companion object {
        /**
         * Creates new [MessageInfo] from the provided message info integer.
         *
         * @param msgInfo an integer whose least significant byte holds a [MessageDirection] id
         * and whose higher bits hold a [MessageType] id.
         * An unknown type id results in an undefined message type,
         * an unknown direction id in an undefined message direction.
         *
         * @see toInt
         */
        fun fromInt(msgInfo: Int): MessageInfo {
            // Arithmetic shift keeps the sign, so a negative input yields a negative type id and
            // thus UNDEFINED.
            val type = MessageType.fromInt(msgInfo shr 8)
            // 2562 and 0xFF gives 2, OUTGOING, mirroring toInt.
            val direction = MessageDirection.fromInt(msgInfo and 0xFF)
            return MessageInfo(type, direction)
        }
    }
}
