/*
 * Shared base for chat message rows in a RecyclerView. It sends whole-row clicks and long clicks
 * to the adapter's InternalClickListener, shows or hides a date header when a message is bound,
 * and picks a bubble background by comparing the message with the one above it. Subclasses
 * override bind and call super, so the header logic runs first; they then use getItemBackground
 * for their own views. The companion's create maps a message type and direction to a concrete
 * holder, and falls back to UnsupportedMessageViewHolder for any combination it does not handle.
 */
package io.utk.ui.features.messaging.viewholder

import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.marlonlom.utilities.timeago.TimeAgo

import io.utk.android.R
import io.utk.ui.features.messaging.MessagesAdapter
import io.utk.ui.features.messaging.model.Message
import io.utk.ui.features.messaging.model.MessageDirection
import io.utk.ui.features.messaging.model.MessageType
import io.utk.util.LogUtils

/**
 * @brief Base ViewHolder for all message types.
 */
abstract class BaseMessageViewHolder(itemView: View, clickListener: MessagesAdapter.InternalClickListener) : RecyclerView.ViewHolder(itemView) {

    /**
     * The date header above the bubble. Every layout passed to a subclass must contain this id:
     * findViewById is assigned to a non-null type, so a missing view fails while the holder is
     * being built.
     */
    private val tvDate: TextView = itemView.findViewById(R.id.list_item_message_tv_properties)

    /**
     * Initializes the click listeners used by the entire list.
     */
    init {
        // Both listeners call back with adapterPosition, which is read when the click happens, so
        // a recycled holder always reports the row it currently shows.
        this.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // adapterPosition is NO_POSITION while the item is being removed or has not been
                // laid out yet, so clicks in that window are dropped instead of reporting an
                // invalid index.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    clickListener.onViewClick(view, adapterPosition)
                }
            }
        })
        this.itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    clickListener.onViewLongClick(view, adapterPosition)
                    // Returning true consumes the long press, so it is not also handled as a plain
                    // click. Returning false below leaves the press unhandled.
                    return true
                }
                return false
            }
        })
    }

    /**
     * Binds a message to the supplied adapter with the supplied position.
     */
    open fun bind(adapter: MessagesAdapter, position: Int, message: Message) {
        if (shouldShowTimestamp(adapter, message, position)) {
            // TimeAgo turns the millisecond timestamp into relative text, which is shown
            // upper-cased.
            tvDate.text = TimeAgo.using(message.time).toUpperCase()
            tvDate.visibility = View.VISIBLE
        } else {
            tvDate.visibility = View.GONE
        }
    }

    /**
     * Returns the correct chat item background depending on whether the previous message
     * has the same sender and on the view holder type.
     */
    internal fun getItemBackground(adapter: MessagesAdapter, message: Message,
                                   position: Int): Int {
        // Position 0 has no row above it and always gets the bubble drawable. A later row whose
        // sender matches the row above gets the plain incoming or outgoing drawable instead. For
        // example, two consecutive messages from the same sender give the second one
        // bg_chat_incoming or bg_chat_outgoing.
        return if (position > 0 && adapter.getItem(position - 1).senderUid == message.senderUid) {
            when (this) {
                is IncomingTextMessageViewHolder, is IncomingImageMessageViewHolder -> {
                    R.drawable.bg_chat_incoming
                }
                is OutgoingTextMessageViewHolder, is OutgoingImageMessageViewHolder -> {
                    R.drawable.bg_chat_outgoing
                }
                else -> {
                    LogUtils.log(this.javaClass, "ViewHolder not supported by item background getter.")
                    // 0 is returned as the drawable id for any holder class other than the four
                    // listed.
                    0
                }
            }
        } else {
            when (this) {
                is IncomingTextMessageViewHolder, is IncomingImageMessageViewHolder -> {
                    R.drawable.bg_chat_bubble_incoming
                }
                is OutgoingTextMessageViewHolder, is OutgoingImageMessageViewHolder -> {
                    R.drawable.bg_chat_bubble_outgoing
                }
                else -> {
                    LogUtils.log(this.javaClass, "ViewHolder not supported by item background getter.")
                    0
                }
            }
        }
    }

    /**
     * Returns ***true*** if the message timestamp should be shown, or ***false*** if it shouldn't
     * based on the supplied adapter, message and position.
     */
    private fun shouldShowTimestamp(adapter: MessagesAdapter, message: Message,
                                    position: Int): Boolean {
        // Always show date for the first message in a list
        return if (position <= 0) {
            // For later rows, the header appears only when at least DAY_IN_MILLIS separates this
            // message from the previous one. For example, a gap of 86,400,000 ms shows it, and a
            // gap of 86,399,999 ms hides it.
            true
        } else {
            // Only show date if at least a day has passed between messages
            message.time - adapter.getItem(position - 1).time >= DateUtils.DAY_IN_MILLIS
        }
    }

    /* Companion */
    companion object {
        /** Creates the correct [BaseMessageViewHolder] with the supplied parameters.  */
        fun create(messageType: MessageType, messageDirection: MessageDirection,
                   parent: ViewGroup, clickListener: MessagesAdapter.InternalClickListener): BaseMessageViewHolder {
            // Text, image and deleted messages need a direction to choose a holder. Any direction
            // other than incoming or outgoing gives the unsupported holder.
            return when (messageType) {
                MessageType.TEXT -> {
                    when (messageDirection) {
                        MessageDirection.INCOMING -> {
                            IncomingTextMessageViewHolder.create(parent, clickListener)
                        }
                        MessageDirection.OUTGOING -> {
                            OutgoingTextMessageViewHolder.create(parent, clickListener)
                        }
                        else -> {
                            UnsupportedMessageViewHolder.create(parent, clickListener)
                        }
                    }
                }
                MessageType.IMAGE -> {
                    when (messageDirection) {
                        MessageDirection.INCOMING -> {
                            IncomingImageMessageViewHolder.create(parent, clickListener)
                        }
                        MessageDirection.OUTGOING -> {
                            OutgoingImageMessageViewHolder.create(parent, clickListener)
                        }
                        else -> {
                            UnsupportedMessageViewHolder.create(parent, clickListener)
                        }
                    }
                }
                // All group event types share one info-row holder, whatever their direction.
                MessageType.GROUP_LEAVE,
                MessageType.GROUP_JOIN,
                MessageType.GROUP_CREATE,
                MessageType.GROUP_UPDATE_NAME,
                MessageType.GROUP_UPDATE_AVATAR,
                MessageType.GROUP_NEW_ADMIN -> {
                    InfoMessageViewHolder.create(parent, clickListener)
                }
                MessageType.DELETED -> {
                    when (messageDirection) {
                        MessageDirection.INCOMING -> {
                            IncomingDeletedMessageViewHolder.create(parent, clickListener)
                        }
                        MessageDirection.OUTGOING -> {
                            OutgoingDeletedMessageViewHolder.create(parent, clickListener)
                        }
                        else -> {
                            UnsupportedMessageViewHolder.create(parent, clickListener)
                        }
                    }
                }
                else -> {
                    // Any other message type gets the unsupported holder rather than causing an
                    // error.
                    UnsupportedMessageViewHolder.create(parent, clickListener)
                }
            }
        }
    }
}
