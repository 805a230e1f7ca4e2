/*
 * Keeps uploads in one growing list and gives each row to one of two delegates chosen by item
 * class: blog posts go to one delegate and everything else to the other. Each delegate provides
 * the layout, creates the holder and binds the item. This adapter keeps the items, their stable
 * ids and the base image width, and offers the delegates helpers to paint like state and to make
 * creator names open profiles. Taps go to the ClickListener passed to the constructor.
 */
package io.utk.ui.features.contentlist.adapter

import android.content.Context
import android.graphics.Typeface
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import io.utk.android.R
import io.utk.content.model.Blog
import io.utk.content.model.Content
import io.utk.ui.activity.UTKActivity
import io.utk.ui.features.authentication.JoinNowDialog
import io.utk.ui.features.contentlist.model.interaction.Interaction
import io.utk.ui.features.user.UserContentTabs
import io.utk.ui.fragment.BaseFragment

/**
 * List of uploads. Blog posts are shown by BlogAdapter, everything else by GenericContentAdapter.
 * Items are appended page by page.
 */
class ContentAdapter<T : Content>(context: Context, private val clickListener: ClickListener) :
    RecyclerView.Adapter<BaseContentViewHolder>() {

    interface ClickListener {
        fun onItemClick(content: Content)
        fun onItemLongClick(content: Content)
        fun onInteractionClick(interaction: Interaction)
    }

    /**
     * Only addItems and clear change the list, and each tells the RecyclerView.
     */
    private val items = ArrayList<T>()
    private val genericAdapter = GenericContentAdapter()
    private val blogAdapter = BlogAdapter()

    /** Screen width in pixels, the base for image sizes. */
    val width: Int

    /** Images are requested at width / resizeImageBy (rows of a two-column grid are half wide). */
    var resizeImageBy: Int = 1

    init {
        // Stable ids let the RecyclerView follow rows across notify calls; they come from
        // getItemId.
        setHasStableIds(true)
        val displayMetrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.getMetrics(displayMetrics)
        // Falls back to 720 pixels when no window manager or metrics are available.
        width = if (displayMetrics.widthPixels > 0) displayMetrics.widthPixels else 720
    }

    /**
     * Returns null instead of throwing for a position out of range.
     */
    fun getItem(position: Int): T? = items.getOrNull(position)

    fun addItems(newItems: List<T>) {
        val start = items.size
        items.addAll(newItems)
        // Only the new range is announced, so the rows already shown are not rebound; for example,
        // 24 items plus 24 more announces positions 24 to 47.
        notifyItemRangeInserted(start, newItems.size)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun getItemId(position: Int): Long {
        val item = items[position]
        // Packs type and id into one long: type 2 with id 5 gives 2000000000005, so equal ids of
        // different types get different row ids while ids stay under 10^12.
        return item.contentType * 1_000_000_000_000L + item.id
    }

    /**
     * The choice depends on the item's class, not its contentType.
     */
    override fun getItemViewType(position: Int) = if (items[position] is Blog) VIEW_TYPE_BLOG else VIEW_TYPE_GENERIC

    private fun delegate(viewType: Int): BaseContentAdapter<*, *> =
        if (viewType == VIEW_TYPE_BLOG) blogAdapter else genericAdapter

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseContentViewHolder {
        val delegate = delegate(viewType)
        val itemView = LayoutInflater.from(parent.context).inflate(delegate.getLayoutResId(), parent, false)
        return delegate.createViewHolder(itemView, this, clickListener)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: BaseContentViewHolder, position: Int) {
        val item = items[position]
        // The delegate picked here matches the one whose holder was created for this view type,
        // which the unchecked cast relies on.
        val delegate = delegate(getItemViewType(position)) as BaseContentAdapter<Content, BaseContentViewHolder>
        delegate.bindViewHolder(this as ContentAdapter<Content>, holder, item, position)
    }

    /**
     * Liked uploads show a filled heart and the count in the type's colour, others an outlined grey
     * heart.
     */
    fun setLikeStatus(content: Content, container: ViewGroup, tvRating: TextView) {
        val color = if (content.isLiked) BaseFragment.getColor(content.contentType)
        else ContextCompat.getColor(container.context, R.color.tertiary_gray)
        tvRating.setTextColor(color)
        tvRating.setTypeface(null, if (content.isLiked) Typeface.BOLD else Typeface.NORMAL)
        // Every ImageView child of the container gets the heart icon and colour; other children
        // are left as they are.
        for (i in 0 until container.childCount) {
            (container.getChildAt(i) as? ImageView)?.apply {
                setImageResource(if (content.isLiked) R.drawable.ic_heart_filled_24dp else R.drawable.ic_heart_outline_24dp)
                setColorFilter(color)
            }
        }
    }

    /**
     * A tap on the creator's name opens the creator's profile; guests are asked to join first.
     */
    fun setCreatorNameClickable(content: Content, tv: TextView) {
        tv.setOnClickListener {
            // Does nothing when the view's context is not a UTKActivity.
            val activity = tv.context as? UTKActivity ?: return@setOnClickListener
            // The join dialog shows only when there is no current account and the stored account
            // list is null or empty.
            if (activity.currentUserAccount == null && activity.utkAccounts.isNullOrEmpty()) {
                JoinNowDialog(activity).show()
            } else {
                activity.switchFragments(UserContentTabs.newInstance(content.creatorUid, content.creatorName),
                    content.creatorUid.toString())
            }
        }
    }

    companion object {
        private const val VIEW_TYPE_GENERIC = 0
        private const val VIEW_TYPE_BLOG = 1
    }
}
