/*
 * Renders an informational row. bind runs the base binding and then sets the HTML text returned by
 * getText, which by default is the preview text for the message. Subclasses change only what is
 * shown, by overriding getText.
 */
package io.utk.ui.features.messaging.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import io.utk.android.R
import io.utk.ui.features.messaging.MessageListUtilities
import io.utk.ui.features.messaging.MessagesAdapter
import io.utk.ui.features.messaging.model.Message
import io.utk.util.ViewUtils

open class InfoMessageViewHolder(
    itemView: View,
    clickListener: MessagesAdapter.InternalClickListener
) : BaseMessageViewHolder(itemView, clickListener) {

    companion object {
        fun create(parent: ViewGroup, clickListener: MessagesAdapter.InternalClickListener):
                InfoMessageViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_message_other, parent, false)
            return InfoMessageViewHolder(view, clickListener)
        }
    }

    private val tvInfo: TextView = itemView.findViewById(R.id.list_item_message_tv_other)

    override fun bind(adapter: MessagesAdapter, position: Int, message: Message) {
        super.bind(adapter, position, message)

        ViewUtils.setTextViewHTML(tvInfo, getText(message))
    }

    /**
     * This is open so a subclass can replace the text and still keep the same HTML rendering in
     * bind.
     */
    open fun getText(message: Message): String = MessageListUtilities.getPreviewText(
        message,
        itemView.context
    )
}
