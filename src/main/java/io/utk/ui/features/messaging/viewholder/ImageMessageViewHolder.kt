package io.utk.ui.features.messaging.viewholder

import android.view.View

import io.utk.android.R
import io.utk.ui.features.messaging.MessageListUtilities
import io.utk.ui.features.messaging.MessagesAdapter
import io.utk.ui.features.messaging.model.ImageMessageData
import io.utk.ui.features.messaging.model.Message
import io.utk.widget.LocalImageDownloaderView

/**
 * @brief Abstract class for image message view holders.
 */
abstract class ImageMessageViewHolder(itemView: View, clickListener: MessagesAdapter.InternalClickListener) : BaseMessageViewHolder(itemView, clickListener) {
    private val imageDownloaderView: LocalImageDownloaderView = itemView.findViewById(R.id.list_item_message_iv_image)

    /**
     * Initializes the click listener of the image.
     */
    init {
        // Unlike the item listeners, this reports the position without checking for NO_POSITION.
        this.imageDownloaderView.setOnImageClickListener { clickListener.onViewClick(imageDownloaderView, adapterPosition) }
    }

    /**
     * Binds a message to the supplied adapter with the supplied position.
     */
    override fun bind(adapter: MessagesAdapter, position: Int, message: Message) {
        // Called first so the timestamp is set before the image loads.
        super.bind(adapter, position, message)
        //Loads image for this view
        imageDownloaderView.setBackgroundResource(getItemBackground(adapter, message, adapterPosition))
        // Takes a local file path and the remote url from the message JSON, so the view can use a
        // cached file if present.
        imageDownloaderView.load(MessageListUtilities.getImageFilePath(message), ImageMessageData.fromJson(message).url)
    }
}
