/*
 * RecyclerView adapter for participant rows. It holds its own copy of the list and binds name,
 * admin label and avatar. The tapped participant goes to the callback given to the constructor.
 * Group creation, group info and the add dialog all use it.
 */
package io.utk.ui.features.messaging.group

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.utk.android.R
import io.utk.common.glide.GlideApp
import io.utk.ui.features.messaging.group.info.Participant

/**
 * Rows of group participants (or users to add): avatar, name, and "Admin" for group admins.
 */
class ParticipantAdapter(private val clickListener: (Participant) -> Unit) :
        RecyclerView.Adapter<ParticipantAdapter.ViewHolder>() {

    private val participants = mutableListOf<Participant>()

    /**
     * Replaces the whole list with a copy and redraws every row. An empty list clears the rows.
     */
    fun setParticipants(participants: List<Participant>) {
        this.participants.clear()
        this.participants.addAll(participants)
        notifyDataSetChanged()
    }

    override fun getItemCount() = participants.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_user, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val participant = participants[position]
        holder.tvName.text = participant.displayName
        // Non-admins get "" instead of the field being left alone, because a recycled row may
        // still show the label of an earlier admin.
        holder.tvOther.text = if (participant.isAdmin) holder.tvOther.context.getString(R.string.group_info_admin) else ""
        // The blank avatar shows while loading and on failure. centerCrop fills the square view.
        GlideApp.with(holder.ivAvatar)
                .load(participant.avatarUrl)
                .placeholder(R.drawable.ic_blank_avatar)
                .error(R.drawable.ic_blank_avatar)
                .centerCrop()
                .into(holder.ivAvatar)
    }

    /**
     * Declared inner so the click listener can read the adapter's list and callback.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivAvatar: ImageView = itemView.findViewById(R.id.list_item_user_avatar)
        val tvName: TextView = itemView.findViewById(R.id.list_item_user_name)
        val tvOther: TextView = itemView.findViewById(R.id.list_item_user_other)

        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION during a removal or full redraw. Such taps are
                // dropped, so the list is never indexed with -1.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    clickListener(participants[adapterPosition])
                }
            }
        }
    }
}
