/*
 * Shows recommended users in a RecyclerView, capped at ten items. Each item shows the name, a
 * mutual-followings line and an avatar that Picasso loads from a URL formatted with the user's
 * uid. Item ids are the uids, and a tap passes the user at the tapped position to clickListener.
 */
package io.utk.ui.features.user.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import io.utk.Constants
import io.utk.android.R
import io.utk.util.API

class RecommendedUsersAdapter (
        private val users: List<RecommendedUser>
) : RecyclerView.Adapter<RecommendedUsersAdapter.ViewHolder>() {

    /**
     * Defaults to a no-op, so taps do nothing until a listener is assigned.
     */
    var clickListener: (RecommendedUser) -> Unit = {}

    init {
        // Stable ids depend on getItemId returning each user's uid, so uids need to be unique
        // within the list.
        setHasStableIds(true)
    }

    // Show at most 10 users
    override fun getItemCount(): Int {
        // A list of 15 users shows 10 items, and positions 10 to 14 are never bound.
        return if (users.size < 10) users.size else 10
    }

    override fun getItemId(position: Int): Long {
        return getItem(position).uid
    }

    fun getItem(position: Int): RecommendedUser {
        return users[position]
    }

    inner class ViewHolder(
            itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        val ivAvatar: ImageView = itemView.findViewById(R.id.list_item_user_avatar)
        val tvName: TextView = itemView.findViewById(R.id.list_item_user_name)
        val tvOther: TextView = itemView.findViewById(R.id.list_item_user_other)

        init {
            itemView.setOnClickListener {
                // The adapter position is NO_POSITION while the holder is being removed or before
                // a pending layout pass runs. Skipping that case keeps getItem from indexing users
                // with -1.
                if (adapterPosition != RecyclerView.NO_POSITION)
                    clickListener.invoke(getItem(adapterPosition))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_user_square, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = getItem(position)

        holder.tvName.text = user.displayName

        holder.tvOther.text = holder.tvOther.context.getString(R.string.account_recommended_users_mutual_followings, user.mutualFollowings)

        Picasso.get()
                .load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, user.uid))
                .centerCrop()
                .fit()
                .placeholder(R.drawable.ic_blank_avatar)
                .into(holder.ivAvatar)
    }
}
