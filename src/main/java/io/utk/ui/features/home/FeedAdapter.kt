/*
 * Shows a fixed list of Content items as feed cards in a RecyclerView, each with a title, a
 * details line built from the creator name and a readable view count, and a screenshot background.
 * onCreateViewHolder inflates a card, and onBindViewHolder fills it and stores the item on the
 * holder. The holder's click handler then passes that stored item to clickListener. Item ids come
 * from the content ids, and the init blocks work out a target image size from the screen width and
 * span count.
 */
package io.utk.ui.features.home

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.utk.android.R
import io.utk.common.glide.GlideApp
import io.utk.content.model.Content
import io.utk.ui.activity.UTKActivity
import io.utk.util.NumberUtils
import io.utk.util.PreferenceUtils

class FeedAdapter(context: Context, private val feedItems: List<Content>) :
    RecyclerView.Adapter<FeedAdapter.ViewHolder>() {
    init {
        // Called in the constructor, before any RecyclerView registers as an observer, because
        // RecyclerView.Adapter rejects this change once observers exist.
        setHasStableIds(true)

        // Image quality setting; read but not applied to the feed images
        val imageQuality =
            if (context is UTKActivity) context.imageQuality else PreferenceUtils.getSavedInt(
                context,
                "image_quality",
                1
            )
    }


    /** Content click listener */
    var clickListener: (Content) -> Unit = {}


    /**
     * Kotlin runs property initialisers and init blocks in source order, so both sizes are 0 when
     * the second init block reads and overwrites them.
     */
    private var optimalImageWidth = 0
    private var optimalImageHeight = 0

    /** Get item at given position */
    fun getItem(position: Int) = if (position < feedItems.size) feedItems[position] else null

    /**
     * A position past the list end gets null from getItem and so the id 0L.
     */
    override fun getItemId(position: Int): Long {
        val item = getItem(position)
        return item?.id ?: 0L
    }

    override fun getItemCount() = feedItems.size

    /**
     * We initialise the max view width.
     */
    init {
        // Get window metrics
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        // The safe cast yields null when no WindowManager is returned; both sizes then stay 0 and
        // the fallback below applies.
        if (windowManager != null) {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val feedSpanCount = context.resources.getInteger(R.integer.feed_span_count)

            // Derive the image size from the screen width and the feed span count
            optimalImageWidth = displayMetrics.widthPixels / feedSpanCount
            // Integer division at each step: with a 1080 px wide screen and a span count of 2, the
            // width is 540 and the height is 540 / 16 = 33, times 9 = 297, divided by 2 = 148.
            optimalImageHeight = optimalImageWidth / 16 * 9 / feedSpanCount
        }

        // If default size is empty, assign default dimensions
        if (optimalImageWidth == 0 || optimalImageHeight == 0) {
            // Reached when no window manager was found or the divisions rounded down to 0, for
            // example when a width under 16 px makes the height 0.
            optimalImageWidth = 450
            optimalImageHeight = 800
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflate home content item view
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_feed, parent, false)
        return ViewHolder(v)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Get item
        val contentItem = getItem(position) ?: return

        // Set title and details
        holder.tvTitle.text = contentItem.name
        holder.tvDescription.text =
            holder.tvDescription.context.getString(
                R.string.home_feed_content_details,
                contentItem.creatorName,
                NumberUtils.getHumanReadableCount(contentItem.views)
            )

        // Kept on the holder so the click handler can hand the bound item to clickListener without
        // looking up its position again.
        holder.content = contentItem

        // Load image in the background
        if (!TextUtils.isEmpty(contentItem.mainScreenshot)) {
            // Glide ties the request to the image view, showing the placeholder while the
            // screenshot loads and cropping it to fill the view.
            GlideApp.with(holder.ivBackground)
                .load(contentItem.mainScreenshot)
                .dontAnimate()
                .centerCrop()
                .placeholder(R.drawable.bg_blur_1_small)
                .into(holder.ivBackground)
        } else {
            // Setting the placeholder directly also replaces any image a recycled holder still
            // shows from an earlier bind.
            holder.ivBackground.setImageResource(R.drawable.bg_blur_1_small)
        }
    }


    /**
     * Declared inner so the click handler can reach the adapter's clickListener.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var content: Content? = null

        // Binding views
        val ivBackground: ImageView =
            itemView.findViewById(R.id.list_item_content_slim_iv_background)
        val tvTitle: TextView = itemView.findViewById(R.id.list_item_content_slim_tv_title)
        val tvDescription: TextView =
            itemView.findViewById(R.id.list_item_content_slim_tv_description)

        init {
            // Content click listener
            itemView.setOnClickListener {
                // A holder that has been removed or is awaiting layout reports NO_POSITION, and
                // such clicks are ignored.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    content?.apply {
                        clickListener(this)
                    }
                }
            }
        }
    }
}
