/*
 * Binds Blog items into list rows: createViewHolder builds a holder that looks up each row view
 * once, and bindViewHolder fills the title, subtitle, like count, avatar, screenshot or
 * description and interaction header from one Blog. Images load through Glide at a width of the
 * adapter's width divided by resizeImageBy, with 0 passed as the height. The holder's interaction
 * click reads the item at its current position instead of the blog it was last bound to.
 */
package io.utk.ui.features.contentlist.adapter

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.github.marlonlom.utilities.timeago.TimeAgo
import io.utk.Constants
import io.utk.android.R
import io.utk.common.glide.GlideApp
import io.utk.content.model.Blog
import io.utk.content.model.Content
import io.utk.util.API
import io.utk.util.ImageUtils
import io.utk.util.NumberUtils

class BlogAdapter : BaseContentAdapter<Blog, BlogAdapter.ViewHolder>() {

    override fun createViewHolder(itemView: View, adapter: ContentAdapter<*>, clickListener: ContentAdapter.ClickListener): ViewHolder {
        return ViewHolder(itemView, adapter, clickListener)
    }

    override fun bindViewHolder(adapter: ContentAdapter<Content>, holder: ViewHolder, blog: Blog, position: Int) {
        holder.content = blog
        holder.tvTitle.text = blog.name
        // The subtitle combines the creator name, a human-readable view count and the creation
        // time as a relative "time ago" string.
        holder.tvSubtitle.text = holder.tvSubtitle.context.getString(
                R.string.home_feed_content_details_long,
                blog.creatorName,
                NumberUtils.getHumanReadableCount(blog.views),
                TimeAgo.using(blog.timeCreated))
        holder.tvRating.text = NumberUtils.getHumanReadableCount(blog.rating)
        // The creator's uid is put into the avatar URL template, and the avatar loads at low
        // priority so the screenshot is favoured.
        val url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, blog.creatorUid)
        GlideApp.with(holder.ivIcon)
                .load(ImageUtils.getCroppedScreenieUrl(url, (adapter.width / adapter.resizeImageBy), 0))
                .priority(Priority.LOW)
                .placeholder(R.drawable.ic_blank_avatar)
                .centerCrop()
                .into(holder.ivIcon)
        bindScreenshot(adapter, holder, blog)
        ContentAdapterUtils.bindInteraction(holder.interactionHeader, holder.tvInteraction, blog.interaction)

        // Like state is applied last, to the like container and to the rating text set above.
        adapter.setLikeStatus(blog, holder.likeContainer, holder.tvRating)
    }

    /**
     * The CheckResult lint is suppressed because the values returned by the Glide calls here are
     * not kept.
     */
    @SuppressLint("CheckResult")
    private fun bindScreenshot(adapter: ContentAdapter<*>, holder: ViewHolder, blog: Blog) {
        // A blog with screenshots shows its main one and an empty description. Otherwise the image
        // is cleared, and the description appears only when the status is nonzero.
        if (blog.screenshots != null && blog.screenshots.size > 0) {
            holder.tvDescription.text = ""
            GlideApp.with(holder.ivScreenshot)
                    .load(ImageUtils.getCroppedScreenieUrl(blog.mainScreenshot, adapter.width / adapter.resizeImageBy, 0))
                    .priority(Priority.HIGH)
                    .thumbnail(0.01f)
                    .placeholder(R.drawable.utk_img_placeholder_small)
                    .fitCenter()
                    .into(holder.ivScreenshot)
        } else {
            // Cancels any pending load left from a blog previously bound to this recycled row, so
            // it cannot fill the image after the reset.
            GlideApp.with(holder.ivScreenshot).clear(holder.ivScreenshot)
            // Resource id 0 removes the drawable, leaving the image empty.
            holder.ivScreenshot.setImageResource(0)
            if (blog.status != 0) {
                holder.tvDescription.text = blog.description
            } else {
                holder.tvDescription.text = ""
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.list_item_blog

    inner class ViewHolder(itemView: View, adapter: ContentAdapter<*>, clickListener: ContentAdapter.ClickListener)
        : BaseContentViewHolder(itemView, adapter, clickListener) {
        val interactionHeader: Group = itemView.findViewById(R.id.list_item_blog_interaction_header)
        val tvInteraction: TextView = itemView.findViewById(R.id.list_item_blog_interaction_header_text)
        val ivIcon: ImageView = itemView.findViewById(R.id.list_item_blog_user_icon)
        val tvTitle: TextView = itemView.findViewById(R.id.list_item_blog_title)
        val tvSubtitle: TextView = itemView.findViewById(R.id.list_item_blog_subtitle)
        val tvDescription: TextView = itemView.findViewById(R.id.list_item_blog_tv_description)
        val tvRating: TextView = itemView.findViewById(R.id.list_item_content_likes)
        val ivScreenshot: ImageView = itemView.findViewById(R.id.list_item_content_iv_screenshot)
        val likeContainer: ViewGroup = itemView.findViewById(R.id.list_item_content_like_container)

        init {
            tvInteraction.setOnClickListener {
                // NO_POSITION means the holder is not tied to an adapter item, so the click is
                // ignored. The item is looked up on each click, and only a Blog with a non-null
                // interaction is reported.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    val content = adapter.getItem(adapterPosition)
                    if (content is Blog) {
                        content.interaction?.let { clickListener.onInteractionClick(it) }
                    }
                }
            }
        }
    }
}
