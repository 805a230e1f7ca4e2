/*
 * Lists recommended items in a RecyclerView, showing at most six, with a narrow or wide row layout
 * picked by the orientation. Each row shows the name, a line with the creator and view count, and
 * a screenshot loaded by Picasso. A row click passes its item to clickListener.
 */
package io.utk.ui.features.contentview.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import io.utk.android.R
import io.utk.util.NumberUtils

class RecommendedContentAdapter constructor(private val content: List<RecommendedContent>,
                                            private val orientation: Int)
    : RecyclerView.Adapter<RecommendedContentAdapter.ViewHolder>() {

    /**
     * Defaults to a no-op, so clicks are ignored until a caller assigns a listener.
     */
    var clickListener: (RecommendedContent) -> Unit = {}

    init {
        // Stable ids are not declared, as getItemId is not overridden here and RecyclerView would
        // receive the default NO_ID for each row.
        setHasStableIds(false)
    }

    /**
     * The count is capped at six. For example, ten items give 6 rows and four items give 4.
     */
    override fun getItemCount(): Int {
        return if (content.size < 6) {
            content.size
        } else {
            6
        }
    }

    fun getItem(position: Int): RecommendedContent {
        return content[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Orientation 0 picks the narrow layout and 1 the wide one. Any other value throws here,
        // when the first row is created, not when the adapter is constructed.
        val layoutId = when (orientation) {
            0                                  -> R.layout.list_item_content_recommendation_narrow
            1                                  -> R.layout.list_item_content_recommendation_wide
            else                               -> throw RuntimeException("Invalid orientation $orientation")
        }

        return ViewHolder(LayoutInflater.from(parent.context)
                .inflate(layoutId, parent, false))
    }

    /**
     * An empty screenshot is passed to Picasso as null, which Picasso accepts and answers by
     * showing the placeholder, whereas it rejects an empty path.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val content = getItem(position)

        holder.tvName.text = content.name
        holder.tvOther.text = holder.tvOther.context.getString(R.string.content_view_recommendation_creator_views,
                content.creatorName, NumberUtils.getHumanReadableCount(content.views))


        // Load Picasso Image Here.
        Picasso.get()
                .load(if (content.screenshot.isNullOrEmpty()) null else content.screenshot)
                .centerCrop()
                .fit()
                .placeholder(R.drawable.utk_img_placeholder_small)
                .into(holder.ivScreenshot)
    }

    /**
     * This is inner so the click handler can reach the adapter's getItem and clickListener.
     */
    inner class ViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val ivScreenshot: ImageView = itemView.findViewById(R.id.list_item_content_iv_screenshot)
        val tvName: TextView = itemView.findViewById(R.id.list_item_content_name)
        val tvOther: TextView = itemView.findViewById(R.id.list_item_content_other)

        init {

            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while the row is being removed or the layout is
                // pending, and getItem(-1) would then throw.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    clickListener(getItem(adapterPosition))
                }
            }
        }

    }

}
