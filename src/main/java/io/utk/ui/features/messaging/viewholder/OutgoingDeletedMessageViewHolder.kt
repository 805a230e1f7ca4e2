/*
 * Builds the row for an outgoing deleted message. The create factory inflates the outgoing message
 * layout, which outgoing text rows also use, and DeletedMessageViewHolder supplies all the
 * binding.
 */
package io.utk.ui.features.messaging.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.utk.android.R
import io.utk.ui.features.messaging.MessagesAdapter

class OutgoingDeletedMessageViewHolder(
        itemView: View,
        clickListener: MessagesAdapter.InternalClickListener
) : DeletedMessageViewHolder(itemView, clickListener) {

    companion object {
        fun create(
                parent: ViewGroup,
                clickListener: MessagesAdapter.InternalClickListener
        ): OutgoingDeletedMessageViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_message_outgoing, parent, false)
            return OutgoingDeletedMessageViewHolder(view, clickListener)
        }
    }

}
