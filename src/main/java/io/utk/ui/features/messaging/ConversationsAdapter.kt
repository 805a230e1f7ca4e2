/*
 * Shows a live RealmResults of conversations in a RecyclerView, with an optional header row at
 * position 0 that shifts every conversation down by one. decorationItems and getItem map adapter
 * positions to result indexes. The header has its own view type and a fixed id, so stable ids
 * still hold. A Realm change listener is registered while the adapter is attached to a
 * RecyclerView and removed on detach. Clicks on conversation rows look up the conversation at
 * click time and forward it to ConversationClickListener.
 */
package io.utk.ui.features.messaging

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.marlonlom.utilities.timeago.TimeAgo
import de.hdodenhof.circleimageview.CircleImageView
import io.realm.RealmResults
import io.utk.android.R
import io.utk.common.glide.GlideApp
import io.utk.common.layoutInflater
import io.utk.ui.features.messaging.model.Conversation
import io.utk.ui.features.messaging.model.Message
import io.utk.ui.features.messaging.model.RealmConversation
import io.utk.util.RecyclerViewUtils

class ConversationsAdapter(
    private val conversations: RealmResults<RealmConversation>,
    private var headerItem: ConversationsListHeaderItem?,
    private val clickListener: ConversationClickListener,
) : RecyclerView.Adapter<ConversationsAdapter.BaseViewHolder>() {

    companion object {
        /**
         * Stable id for the header row. A conversation whose id equaled Long.MIN_VALUE would share
         * it.
         */
        private const val HEADER_ITEM_ID = Long.MIN_VALUE
    }

    init {
        // With stable ids, RecyclerView matches rows by getItemId when Realm change notifications
        // arrive.
        setHasStableIds(true)
    }

    /**
     * Starts true only when a header item is given. hideHeaderItem can turn it off, but nothing
     * here turns it back on.
     */
    private var showHeaderItem: Boolean = this.headerItem != null

    /**
     * Count of rows before the data, used as the position offset.
     */
    private val decorationItems: Int
        get() = if(this.showHeaderItem) 1 else 0

    fun hideHeaderItem() {
        if(this.showHeaderItem) {
            this.showHeaderItem = false
            // Removing position 0 moves every conversation up by one, which matches the offset
            // dropping from 1 to 0.
            this.notifyItemRemoved(0)
        }
    }

    fun getItem(position: Int): Conversation {
        // With the header shown, position 3 reads conversations[2]. Position 0 with the header
        // shown falls to the else branch, so only conversation rows should reach this method;
        // getItemId checks for the header first. A null element makes !! throw.
        return if(this.showHeaderItem && position > 0) {
            conversations[position - 1]!!.toConversation()
        } else {
            conversations[position]!!.toConversation()
        }
    }

    /**
     * Once the results are no longer valid, only the header row is counted. Example: a header plus
     * 4 conversations gives 5.
     */
    override fun getItemCount(): Int = this.decorationItems + (if(this.conversations.isValid) this.conversations.size else 0)

    override fun getItemId(position: Int): Long = if(this.showHeaderItem && position == 0) HEADER_ITEM_ID else this.getItem(position).id

    override fun getItemViewType(position: Int): Int = if(this.showHeaderItem && position == 0) {
        ViewType.HEADER
    } else {
        ViewType.CONVERSATION
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = parent.context.layoutInflater()
        return when(viewType) {
            ViewType.HEADER -> {
                HeaderViewHolder(inflater.inflate(R.layout.list_item_conversation_header, parent, false))
            }
            ViewType.CONVERSATION -> {
                ConversationViewHolder(inflater.inflate(R.layout.list_item_conversation, parent, false))
            }
            else -> throw RuntimeException("Unsupported viewType: $viewType")
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        when(holder) {
            is HeaderViewHolder -> {
                val item = this.headerItem
                // With no header item, binding is skipped and the row keeps its previous contents.
                if(item != null) {
                    holder.bind(item)
                }
            }
            is ConversationViewHolder -> {
                holder.bind(this.getItem(position))
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        if(this.conversations.isValid) {
            // The listener is only added while the results are valid, and it is given this
            // adapter.
            this.conversations.addChangeListener(RecyclerViewUtils.RealmRecyclerViewAdapterListener(this))
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // removeAllChangeListeners drops every listener on this RealmResults, including any
        // registered outside this adapter.
        this.conversations.removeAllChangeListeners()
    }

    override fun onViewRecycled(holder: BaseViewHolder) {
        super.onViewRecycled(holder)
        // Lets each holder release what it loaded before its view is reused.
        holder.freeResources()
    }

    abstract inner class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun freeResources()
    }

    inner class HeaderViewHolder(itemView: View) : BaseViewHolder(itemView) {

        private val ivIcon: CircleImageView = itemView.findViewById(R.id.list_item_conversation_header_iv_icon)
        private val tvTitle: TextView = itemView.findViewById(R.id.list_item_conversation_header_tv_title)
        private val tvSubtitle: TextView = itemView.findViewById(R.id.list_item_conversation_header_tv_subtitle)
        private val tvDate: TextView = itemView.findViewById(R.id.list_item_conversation_header_tv_date)

        init {
            // Header clicks carry no item, so they need no position lookup.
            itemView.setOnClickListener {
                clickListener.onHeaderItemClicked()
            }
        }

        fun bind(item: ConversationsListHeaderItem) {
            this.tvTitle.text = item.title
            this.tvSubtitle.text = item.subtitle
            this.tvDate.text = item.date
            GlideApp
                .with(this.ivIcon)
                .load(item.icon)
                .centerInside()
                .into(this.ivIcon)
        }

        override fun freeResources() {}
    }

    inner class ConversationViewHolder(itemView: View) : BaseViewHolder(itemView) {

        private val ivAvatar: CircleImageView = itemView.findViewById(R.id.list_item_conversation_iv_author)
        private val tvName: TextView = itemView.findViewById(R.id.list_item_conversation_tv_author)
        private val tvConversation: TextView = itemView.findViewById(R.id.list_item_conversation_tv_conversation)
        private val tvDate: TextView = itemView.findViewById(R.id.list_item_conversation_tv_date)

        init {
            itemView.setOnClickListener {
                // NO_POSITION means the row is being removed or is not laid out yet, so the click
                // is ignored. The conversation is looked up now, so it reflects current data and
                // not what was last bound.
                if(adapterPosition != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(getItem(adapterPosition))
                }
            }
            itemView.setOnLongClickListener {
                if(adapterPosition != RecyclerView.NO_POSITION) {
                    clickListener.onItemLongClick(getItem(adapterPosition))
                    // Returning true consumes the long press so that it does not also count as a
                    // click.
                    return@setOnLongClickListener true
                } else {
                    return@setOnLongClickListener false
                }
            }
            ivAvatar.setOnClickListener {
                if(adapterPosition != RecyclerView.NO_POSITION) {
                    clickListener.onAvatarClick(getItem(adapterPosition))
                }
            }
            // A long press on the avatar reports the same onItemLongClick as a long press on the
            // row.
            ivAvatar.setOnLongClickListener {
                if(adapterPosition != RecyclerView.NO_POSITION) {
                    clickListener.onItemLongClick(getItem(adapterPosition))
                    return@setOnLongClickListener true
                } else {
                    return@setOnLongClickListener false
                }
            }
        }

        fun bind(conversation: Conversation) {
            val lastMessage: Message? = conversation.lastMessage
            val lastMessageText: CharSequence? = MessageListUtilities.getPreviewText(lastMessage, tvConversation.context)
            // With no last message, TimeAgo receives 0.
            val lastMessageTs: Long = lastMessage?.time ?: 0
            this.tvName.text = conversation.previewName
            this.tvConversation.text = lastMessageText
            this.tvDate.text = TimeAgo.using(lastMessageTs)
            val placeholder = MessageListUtilities.getPlaceholderDrawableResId(conversation)
            // A null or blank URL skips loading. Otherwise the placeholder shows while loading and
            // on failure.
            if(conversation.previewAvatarUrl?.isNotBlank() == true) {
                GlideApp.with(ivAvatar)
                    .load(conversation.previewAvatarUrl)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .centerCrop()
                    .into(ivAvatar)
            } else {
                // Clearing cancels any load still running for this view's previous conversation,
                // so it cannot overwrite the placeholder set next.
                GlideApp.with(ivAvatar).clear(ivAvatar)
                ivAvatar.setImageResource(placeholder)
            }
        }

        override fun freeResources() {
            // Resource id 0 clears the avatar drawable when the row is recycled.
            ivAvatar.setImageResource(0)
        }
    }

    /**
     * The two values must stay distinct, and onCreateViewHolder throws for any other value.
     */
    object ViewType {
        const val CONVERSATION = 2
        const val HEADER = 1
    }

    interface ConversationClickListener {
        fun onAvatarClick(conversation: Conversation)
        fun onItemClick(conversation: Conversation)
        fun onItemLongClick(conversation: Conversation)
        fun onHeaderItemClicked()
    }
}
