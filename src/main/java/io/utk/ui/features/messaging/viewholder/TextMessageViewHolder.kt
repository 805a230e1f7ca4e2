/*
 * Shared base for incoming and outgoing text rows. bind sets the message body as HTML and picks
 * the bubble background, and getMessageText is the hook that subclasses override to change the
 * displayed text.
 */
package io.utk.ui.features.messaging.viewholder

import android.view.View
import android.widget.TextView

import io.utk.android.R
import io.utk.ui.features.messaging.MessagesAdapter
import io.utk.ui.features.messaging.model.Message
import io.utk.util.ViewUtils

abstract class TextMessageViewHolder
    (itemView: View,
     clickListener: MessagesAdapter.InternalClickListener
) : BaseMessageViewHolder(itemView, clickListener) {

    private val tvMessage: TextView = itemView.findViewById(R.id.list_item_message_tv_message)

    override fun bind(adapter: MessagesAdapter, position: Int, message: Message) {
        super.bind(adapter, position, message)

        // The text comes from the overridable hook, so the group-chat name header is rendered in
        // the same HTML pass as the body.
        ViewUtils.setTextViewHTML(tvMessage, getMessageText(adapter, position, message))
        tvMessage.setBackgroundResource(
                getItemBackground(adapter, message, adapterPosition)
        )
    }

    open fun getMessageText(
            adapter: MessagesAdapter,
            position: Int,
            message: Message
    ): String = message.text
}
