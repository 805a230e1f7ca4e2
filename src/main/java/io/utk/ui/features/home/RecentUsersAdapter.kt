/*
 * Shows recent users as avatar-and-name items in a ListAdapter, with the current user placed first
 * on each submission. submitList prepends currentUser before handing the list to ListAdapter.
 * ListAdapter diffs it against the previous list on a background thread using ItemCallback, where
 * the same uid means the same item and data-class equality means unchanged contents. Clicks pass
 * the user at the holder's current position to clickListener.
 */
package io.utk.ui.features.home

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import io.utk.android.R
import io.utk.common.glide.GlideApp
import io.utk.common.layoutInflater

class RecentUsersAdapter(
    var currentUser: RecentUser,
    private val clickListener: (RecentUser) -> Unit
) : ListAdapter<RecentUser, RecentUsersAdapter.ViewHolder>(
    ItemCallback()
) {


    init {
        setHasStableIds(true)
    }

    /**
     * Insert current user at the top of list before submitting it
     */
    override fun submitList(list: List<RecentUser>?) {
        // A non-null list is cast to MutableList and gets currentUser inserted at index 0 in
        // place, so the caller's list changes too; null becomes a list holding only currentUser.
        val mList = list?.apply { (this as MutableList).add(0, currentUser) } ?: listOf(currentUser)
        super.submitList(mList)
    }

    override fun getItemId(position: Int): Long {
        // Uses the uid as the stable id, the same key ItemCallback compares.
        return getItem(position).uid
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.context.layoutInflater().inflate(R.layout.list_item_user_avatar, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }


    /**
     * View Holder class
     * @param itemView view of the list item
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAvatar = itemView.findViewById<ImageView>(R.id.list_item_user_avatar_iv)
        private val tvName = itemView.findViewById<TextView>(R.id.list_item_user_avatar_tv)

        init {
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    // Reads the user at the position current at click time, not at bind time.
                    clickListener(getItem(adapterPosition))
                }
            }
        }

        /**
         * Bind data to the view
         */
        fun bind(user: RecentUser) {
            tvName.text = user.name
            // The blank avatar drawable shows both while loading and when the load fails.
            GlideApp.with(ivAvatar).load(user.avatar)
                .placeholder(R.drawable.ic_blank_avatar)
                .error(R.drawable.ic_blank_avatar)
                .centerCrop()
                .into(ivAvatar)
        }

    }


    /**
     * DiffUtil item callback
     */
    class ItemCallback : DiffUtil.ItemCallback<RecentUser>() {
        override fun areItemsTheSame(oldItem: RecentUser, newItem: RecentUser): Boolean {
            return oldItem.uid == newItem.uid
        }

        override fun areContentsTheSame(oldItem: RecentUser, newItem: RecentUser): Boolean {
            // Data-class equality compares all four constructor properties, including the private
            // lastOnline, so a changed last-online time alone makes the item rebind.
            return oldItem == newItem
        }

    }

}
