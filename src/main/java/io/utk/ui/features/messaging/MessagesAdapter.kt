/*
 * Backs a RecyclerView with a live Realm query of chat messages, one row per message. Each row's
 * view type packs the message type and its direction into an int through MessageInfo;
 * onCreateViewHolder unpacks it to choose the holder. Incoming and outgoing are decided by
 * comparing the sender with myUid. A Realm change listener is registered while the adapter is
 * attached to a RecyclerView and removed on detach. Each holder reports clicks with a view and
 * position, and an internal listener turns that into a message-level callback for the single
 * registered MessageClickListener.
 */
package io.utk.ui.features.messaging

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmResults
import io.utk.android.R
import io.utk.ui.features.messaging.model.ImageMessageData
import io.utk.ui.features.messaging.model.Message
import io.utk.ui.features.messaging.model.MessageDirection
import io.utk.ui.features.messaging.model.MessageInfo
import io.utk.ui.features.messaging.model.MessageType
import io.utk.ui.features.messaging.viewholder.BaseMessageViewHolder
import io.utk.util.RecyclerViewUtils

/**
 * myUid decides which messages render as outgoing; messages is a live Realm result owned by the
 * caller.
 */
class MessagesAdapter(
    private val myUid: Long,
    private val messages: RealmResults<Message>
) : RecyclerView.Adapter<BaseMessageViewHolder>() {

    private var clickListener: MessageClickListener? = null

    init {
        // Row ids are Realm message ids, so updates from the change listener can keep view state
        // and animations tied to the same message.
        setHasStableIds(true)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        // Results from a closed Realm are invalid and cannot take listeners, so registration is
        // skipped instead of throwing.
        if (messages.isValid) {
            messages.addChangeListener(RecyclerViewUtils.RealmRecyclerViewAdapterListener(this))
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        if (messages.isValid) {
            // This removes every change listener on these results, including any the caller
            // registered on the same RealmResults object.
            messages.removeAllChangeListeners()
        }
    }

    fun setOnItemClickListener(clickListener: MessageClickListener) {
        this.clickListener = clickListener
    }

    override fun getItemCount(): Int {
        // Until the asynchronous query has loaded, the list reports zero rows so that size is not
        // read from incomplete results.
        return if (messages.isLoaded) messages.size else 0
    }

    fun getItem(position: Int): Message {
        // Throws if the Realm result holds null at this index; callers pass adapter positions
        // within getItemCount.
        return messages[position]!!
    }

    override fun getItemId(position: Int): Long {
        return getItem(position).id
    }

    override fun getItemViewType(position: Int): Int {
        // The int must round-trip through MessageInfo.fromInt in onCreateViewHolder, so every
        // type/direction pair needs a distinct encoding.
        val messageInfo = MessageInfo(
            getMessageType(position),
            getMessageDirection(position)
        )
        return messageInfo.toInt()
    }

    fun getMessageType(position: Int): MessageType {
        return getItem(position).type
    }

    fun getMessageDirection(position: Int): MessageDirection {
        return if (getItem(position).senderUid == myUid) MessageDirection.OUTGOING else MessageDirection.INCOMING
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseMessageViewHolder {
        val messageInfo: MessageInfo = MessageInfo.fromInt(viewType)

        return BaseMessageViewHolder.create(
            messageInfo.type,
            messageInfo.direction,
            parent,
            object : InternalClickListener {
                // Routes by the id of the clicked child view: avatar, image or anything else (the
                // message bubble). It reads the message again at click time, so the position must
                // still be valid.
                override fun onViewClick(view: View, position: Int) {
                    val message = getItem(position)
                    when (view.id) {
                        R.id.list_item_message_iv_avatar -> clickListener?.onAvatarClick(message)
                        // Image clicks also pass image metadata parsed from the message JSON.
                        R.id.list_item_message_iv_image ->
                            clickListener?.onImageClick(
                                message,
                                ImageMessageData.fromJson(message)
                            )
                        else ->
                            clickListener?.onMessageClick(message)
                    }
                }

                override fun onViewLongClick(view: View, position: Int) {
                    val message = getItem(position)
                    clickListener?.onMessageLongClick(message)
                }
            }
        )
    }

    override fun onBindViewHolder(holder: BaseMessageViewHolder, position: Int) {
        // The adapter itself is passed in so the holder can look at neighbouring positions, for
        // example their type and direction.
        holder.bind(this, position, getItem(position))
    }

    interface InternalClickListener {
        fun onViewClick(view: View, position: Int)
        fun onViewLongClick(view: View, position: Int)
    }

    interface MessageClickListener {
        fun onAvatarClick(message: Message)
        fun onMessageClick(message: Message)
        fun onMessageLongClick(message: Message)
        fun onImageClick(message: Message, imageMessageData: ImageMessageData)
    }
}
