/*
 * Shows a fixed list of comments in a RecyclerView, binding author name, relative post time, HTML
 * body and avatar into each row. Rows report taps to clickListener, which does nothing until a
 * caller replaces it. Stable ids come from Comment.id, so each comment in the list needs a
 * distinct id.
 */
package io.utk.ui.features.comments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.marlonlom.utilities.timeago.TimeAgo
import com.squareup.picasso.Picasso

import io.utk.android.R
import io.utk.ui.activity.UTKActivity
import io.utk.util.ViewUtils
import io.utk.util.makeSelectable

class CommentsAdapter(private val comments: List<Comment>) : RecyclerView.Adapter<CommentsAdapter.ViewHolder>() {
    var clickListener: (Comment) -> Unit = {}

    init {
        setHasStableIds(true)
    }

    fun getItem(i: Int) = comments[i]

    override fun getItemCount() = comments.size

    override fun getItemId(position: Int) = getItem(position).id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_comment, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val c = getItem(position)

        holder.tvAuthor.text = c.authorName
        holder.tvDate.text = TimeAgo.using(c.timePosted)
        ViewUtils.setTextViewHTML(holder.tvComment, c.comment)

        // Low priority and a blank avatar placeholder let the row show before its image arrives.
        // fit() scales the image to the ImageView's size.
        Picasso.get()
                .load(c.authorAvatar)
                .priority(Picasso.Priority.LOW)
                .centerCrop()
                .fit()
                .placeholder(R.drawable.ic_blank_avatar)
                .into(holder.ivAuthor)

        (holder.itemView.context as? UTKActivity)?.let {
            // The body is made selectable only when the row's context is a UTKActivity. Otherwise
            // this step is skipped.
            holder.tvComment.makeSelectable(it)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivAuthor: ImageView = itemView.findViewById(R.id.list_item_comment_iv_author)
        val tvAuthor: TextView = itemView.findViewById(R.id.list_item_comment_tv_author)
        val tvComment: TextView = itemView.findViewById(R.id.list_item_comment_tv_comment)
        val tvDate: TextView = itemView.findViewById(R.id.list_item_comment_tv_date)

        init {
            // adapterPosition is NO_POSITION while a row is being removed or has not been laid out
            // yet, so taps in that state are ignored.
            itemView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) clickListener(getItem(adapterPosition)) }
        }
    }
}
