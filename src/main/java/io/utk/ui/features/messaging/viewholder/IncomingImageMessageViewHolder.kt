/*
 * Shows an image message received from another user and adds a sender avatar to what
 * ImageMessageViewHolder already binds. bind runs the parent binding first, then asks
 * shouldShowAvatar whether this row starts a run of messages from one sender. If it does, the
 * avatar is loaded with Picasso; otherwise it is hidden. A tap on the avatar reaches the adapter's
 * click listener together with the row position.
 */
package io.utk.ui.features.messaging.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.squareup.picasso.Picasso

import io.utk.Constants
import io.utk.android.R
import io.utk.common.setInvisible
import io.utk.common.setVisible
import io.utk.ui.features.messaging.MessagesAdapter
import io.utk.ui.features.messaging.model.Message
import io.utk.ui.features.messaging.model.MessageType
import io.utk.util.API

class IncomingImageMessageViewHolder(
        itemView: View,
        clickListener: MessagesAdapter.InternalClickListener
) : ImageMessageViewHolder(itemView, clickListener) {

    companion object {
        fun create(
                parent: ViewGroup,
                clickListener: MessagesAdapter.InternalClickListener
        ): IncomingImageMessageViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_message_image_incoming, parent, false)
            return IncomingImageMessageViewHolder(view, clickListener)
        }
    }

    private val ivAvatar: ImageView = itemView.findViewById(R.id.list_item_message_iv_avatar)

    init {
        // Taps are forwarded only while the avatar is visible and has a drawable, so a hidden
        // avatar on a grouped row never triggers the listener.
        ivAvatar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (
                    ivAvatar.drawable != null
                            && ivAvatar.visibility == View.VISIBLE
                ) {
                    clickListener.onViewClick(view, adapterPosition)
                }
            }
        })
    }

    override fun bind(adapter: MessagesAdapter, position: Int, message: Message) {
        super.bind(adapter, position, message)

        if (shouldShowAvatar(adapter, message, position)) {
            ivAvatar.setVisible()

            // Load avatar
            Picasso.get()
                    .load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, message.senderUid))
                    .centerCrop()
                    .fit()
                    .placeholder(R.drawable.ic_blank_avatar)
                    .into(ivAvatar)

        } else {
            ivAvatar.setInvisible()
        }
    }

    /**
     * This returns true for the first row, for a previous row from a different sender, or for a
     * previous row that is neither TEXT nor IMAGE, because && binds tighter than ||. Example: if
     * the previous row is TEXT from the same uid, the result is false and the avatar is hidden, so
     * only the first of consecutive messages shows it.
     */
    private fun shouldShowAvatar(
            adapter: MessagesAdapter,
            message: Message,
            position: Int
    ): Boolean = position <= 0 || (
            adapter.getItem(position - 1).senderUid != message.senderUid
                    || adapter.getItem(position - 1).type != MessageType.TEXT
                    && adapter.getItem(position - 1).type != MessageType.IMAGE
            )
}
