/*
 * Defines what every notification type must supply from its message Bundle, and provides the
 * shared type id and the defaults for icon and visibility.
 */
package io.utk.fcm.parser

import android.content.Context
import android.os.Bundle

abstract class BaseNotification(protected val context: Context, val data: Bundle) {

    fun getId(): Int {
        // msg_type_id must be present and numeric; otherwise the !! or parseInt throws.
        return Integer.parseInt(data.getString("msg_type_id")!!)
    }

    abstract fun getTitle(): String

    abstract fun getText(): String

    abstract fun getReceiverName(): String

    abstract fun getReceiverUid(): Long

    /**
     * An empty string means no icon; subclasses that show an avatar override this.
     */
    open fun getIconUrl(): String {
        return ""
    }

    open fun shouldShowNotification(): Boolean {
        return true
    }

    abstract fun getIntentRequestCode(): Int
}
