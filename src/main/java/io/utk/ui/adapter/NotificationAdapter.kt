/*
 * Shows notifications in a RecyclerView, one row each, with title, message, meName, a relative
 * time and an optional icon, and passes the tapped row's Notification to clickListener. setItems
 * swaps the whole backing list and redraws every row. Each holder finds its views once in init,
 * and both bind and the click handler read the item from the current list by position.
 */
package io.utk.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.marlonlom.utilities.timeago.TimeAgo

import io.utk.android.R
import io.utk.common.glide.GlideApp
import io.utk.ui.features.user.model.Notification

class NotificationAdapter(private var notifications: List<Notification>) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {
    /**
     * Starts as a no-op, so taps do nothing until a caller assigns a handler.
     */
    var clickListener = { notification: Notification -> Unit }

    /**
     * Stores the given list reference in place of the old one; with notifyDataSetChanged every
     * visible row is rebound against the new list.
     */
    fun setItems(newNotifications: List<Notification>) {
        this.notifications = newNotifications
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return notifications.size
    }

    fun getItem(position: Int): Notification {
        return notifications[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_notification, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivIcon: ImageView
        private val tvTitle: TextView
        private val tvMessage: TextView
        private val tvMe: TextView
        private val tvDate: TextView

        fun bind(notification: Notification) {
            tvTitle.text = notification.title
            tvMessage.text = notification.message
            tvMe.text = notification.meName
            tvDate.text = TimeAgo.using(notification.date)

            // A blank URL takes the else branch, so rows without an icon show nothing.
            if (notification.iconUrl.isNotBlank()) {
                GlideApp.with(ivIcon)
                        .load(notification.iconUrl)
                        .centerCrop()
                        .placeholder(R.drawable.ic_blank_avatar)
                        .into(ivIcon)
            } else {
                // Clearing cancels any Glide load still pending for this view and resetting the
                // resource empties it, so a recycled row does not keep or later receive the
                // previous notification's icon.
                GlideApp.with(ivIcon).clear(ivIcon)
                ivIcon.setImageResource(0)
            }
        }

        init {
            ivIcon = itemView.findViewById(R.id.list_item_notification_icon)
            tvTitle = itemView.findViewById(R.id.list_item_notification_title)
            tvMessage = itemView.findViewById(R.id.list_item_notification_message)
            tvMe = itemView.findViewById(R.id.list_item_notification_me)
            tvDate = itemView.findViewById(R.id.list_item_notification_date)

            itemView.setOnClickListener {
                // The position is NO_POSITION while the row is being removed or the list is being
                // relaid out; such clicks are dropped instead of indexing the list with -1.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    clickListener(getItem(adapterPosition))
                }
            }
        }
    }
}
