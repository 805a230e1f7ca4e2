/*
 * Builds the row for an outgoing text message from the outgoing message layout. It adds no avatar
 * and no sender-name header, so getMessageText keeps the parent's default of the raw message text.
 */
package io.utk.ui.features.messaging.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.utk.android.R
import io.utk.ui.features.messaging.MessagesAdapter

class OutgoingTextMessageViewHolder(
        itemView: View,
        clickListener: MessagesAdapter.InternalClickListener
) : TextMessageViewHolder(itemView, clickListener) {

    companion object {
        fun create(
                parent: ViewGroup,
                clickListener: MessagesAdapter.InternalClickListener
        ): OutgoingTextMessageViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_message_outgoing, parent, false)
            return OutgoingTextMessageViewHolder(view, clickListener)
        }
    }

}
