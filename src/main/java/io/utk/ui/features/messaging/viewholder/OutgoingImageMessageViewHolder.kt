/*
 * Builds the row for an outgoing image message. The create factory inflates the outgoing image
 * layout and all binding comes from ImageMessageViewHolder. Unlike the incoming image row, it has
 * no avatar to show or hide.
 */
package io.utk.ui.features.messaging.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.utk.android.R
import io.utk.ui.features.messaging.MessagesAdapter

class OutgoingImageMessageViewHolder(
        itemView: View,
        clickListener: MessagesAdapter.InternalClickListener
) : ImageMessageViewHolder(itemView, clickListener) {

    companion object {
        fun create(
                parent: ViewGroup,
                clickListener: MessagesAdapter.InternalClickListener
        ): OutgoingImageMessageViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_message_image_outgoing, parent, false)
            return OutgoingImageMessageViewHolder(view, clickListener)
        }
    }

}
