/*
 * Shows a placeholder row for messages the app cannot display. It reuses the layout and HTML
 * binding of InfoMessageViewHolder and replaces only the text.
 */
package io.utk.ui.features.messaging.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.utk.android.R
import io.utk.ui.features.messaging.MessagesAdapter
import io.utk.ui.features.messaging.model.Message

class UnsupportedMessageViewHolder(
    itemView: View,
    clickListener: MessagesAdapter.InternalClickListener
) : InfoMessageViewHolder(itemView, clickListener) {

    companion object {
        fun create(parent: ViewGroup, clickListener: MessagesAdapter.InternalClickListener
        ): UnsupportedMessageViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_message_other, parent, false)
            return UnsupportedMessageViewHolder(view, clickListener)
        }
    }

    /**
     * Ignores the message content entirely and always shows the
     * conversations_chat_error_update_app string resource, whatever the message holds.
     */
    override fun getText(message: Message): String = itemView.context.getString(
        R.string.conversations_chat_error_update_app
    )

}
