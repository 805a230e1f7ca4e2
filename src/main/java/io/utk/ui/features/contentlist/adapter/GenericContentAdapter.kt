/*
 * Binds generic content rows. Each holder first receives its Content. Then the ranked name, the
 * upper-cased creator, the relative date and compact counts are written, and featured items get a
 * title color based on the content type. Next the main screenshot is loaded or cleared. Last, the
 * interaction header, the creator link and the like state are handed to shared helpers. Row taps
 * and long presses come from BaseContentViewHolder, and the nested holder adds a tap on the
 * interaction text that finds the item by adapter position and reports its interaction.
 */
package io.utk.ui.features.contentlist.adapter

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
import io.utk.content.model.Content
import io.utk.content.model.Map
import io.utk.content.model.Mod
import io.utk.util.NumberUtils

open class GenericContentAdapter: BaseContentAdapter<Content, GenericContentAdapter.ViewHolder>() {
    override fun createViewHolder(itemView: View, adapter: ContentAdapter<*>, clickListener: ContentAdapter.ClickListener): ViewHolder {
        return ViewHolder(itemView, adapter, clickListener)
    }

    override fun getLayoutResId() = R.layout.list_item_content

    override fun bindViewHolder(adapter: ContentAdapter<Content>, holder: ViewHolder, content: Content, position: Int) {
        // This is assigned first so that the base holder's click handlers report this item.
        holder.content = content
        // Rows are numbered from one, so the item at position 0 shows as "1. name".
        holder.tvName.text = String.format(Constants.STRING_FORMAT_LOCALE, "%d. %s", position + 1, content.name)
        // This requires a creator name, and a null name throws here.
        holder.tvCreator.text = content.creatorName!!.toUpperCase()
        holder.tvDate.text = TimeAgo.using(content.timeCreated)
        holder.tvDownloads.text = NumberUtils.getHumanReadableCount(content.downloads)
        holder.tvRating.text = NumberUtils.getHumanReadableCount(content.rating)
        holder.tvViews.text = NumberUtils.getHumanReadableCount(content.views)

        // Any featured value of 1 or more counts as featured. Maps and mods get their own title
        // color, and all other featured content uses the default featured color.
        if (content.featured >= 1) {
            var titleColor = -12876154

            when (content) {
                is Map -> titleColor = -15753896
                is Mod -> titleColor = -43230
            }

            holder.tvName.setTextColor(titleColor)
        } else {
            // The color is reset on every bind because a recycled row may still have a featured
            // color from earlier.
            holder.tvName.setTextColor(-16777216)
        }

        bindScreenshot(adapter, holder, content)

        ContentAdapterUtils.bindInteraction(
            holder.interactionHeader,
            holder.tvInteraction,
            content.interaction
        )

        adapter.setCreatorNameClickable(content, holder.tvCreator)
        adapter.setLikeStatus(content, holder.likesContainer, holder.tvRating)
    }

    private fun bindScreenshot(adapter: ContentAdapter<*>, holder: ViewHolder, content: Content) {
        // Clearing the Glide request stops an earlier load for a recycled row from finishing in
        // this view, and resource 0 leaves the view empty.
        if (content.screenshots.isNullOrEmpty()) {
            GlideApp.with(holder.ivScreenshot).clear(holder.ivScreenshot)
            holder.ivScreenshot.setImageResource(0)
        } else {
            // The thumbnail shows a copy at one hundredth of the full size while the full image
            // loads. dontAnimate turns off the transition when the image appears.
            GlideApp.with(holder.ivScreenshot)
                .load(content.mainScreenshot)
                .priority(Priority.NORMAL)
                .thumbnail(0.01f)
                .placeholder(R.drawable.utk_img_placeholder_small)
                .centerCrop()
                .dontAnimate()
                .into(holder.ivScreenshot)
        }
    }

    /**
     * The holder looks up its views once at creation, so binding only writes values into them.
     */
    inner class ViewHolder(
        itemView: View,
        adapter: ContentAdapter<*>,
        clickListener: ContentAdapter.ClickListener
    ) : BaseContentViewHolder(itemView, adapter, clickListener) {
        val interactionHeader: Group = itemView.findViewById(R.id.list_item_content_interaction_header)
        val tvInteraction: TextView = itemView.findViewById(R.id.list_item_content_interaction_header_text)
        val tvName: TextView = itemView.findViewById(R.id.list_item_content_name)
        val tvCreator: TextView = itemView.findViewById(R.id.list_item_content_creator)
        val tvDate: TextView = itemView.findViewById(R.id.list_item_content_date)
        val tvDownloads: TextView = itemView.findViewById(R.id.list_item_content_downloads)
        val tvRating: TextView = itemView.findViewById(R.id.list_item_content_likes)
        val tvViews: TextView = itemView.findViewById(R.id.list_item_content_views)
        val likesContainer: ViewGroup = itemView.findViewById(R.id.list_item_content_likes_container)
        val ivScreenshot: ImageView = itemView.findViewById(R.id.list_item_content_iv_screenshot)

        init {
            tvInteraction.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    // The item is looked up through the adapter at tap time, not through the
                    // stored content field. A null item or a null interaction makes the tap do
                    // nothing.
                    val item = adapter.getItem(adapterPosition)

                    if (item != null) {
                        item.interaction?.let { clickListener.onInteractionClick(it) }
                    }
                }
            }
        }
    }
}
