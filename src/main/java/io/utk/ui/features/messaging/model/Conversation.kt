/*
 * Base type for entries in a conversation list: each subclass supplies an id, an optional last
 * message, and a preview name and avatar URL.
 */
package io.utk.ui.features.messaging.model

abstract class Conversation {
    abstract val id: Long
    abstract val lastMessage: Message?
    abstract val previewName: String?
    abstract val previewAvatarUrl: String?

    enum class Type(val type: Int) {
        PERSONAL(1),
        GROUP(2),
        UNSUPPORTED(-1);

        companion object {
            @JvmStatic
            fun fromInt(value: Int): Type {
                // Any other int, including negatives, yields UNSUPPORTED rather than throwing.
                return when (value) {
                    1    -> PERSONAL
                    2    -> GROUP
                    else -> UNSUPPORTED
                }
            }
        }
    }
}
