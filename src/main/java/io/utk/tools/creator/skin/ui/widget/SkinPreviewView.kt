/*
 * Shows a skin as a swipeable four-page preview (back, left, front, right) over an animated
 * background, with arrow buttons and an overlay checkbox. The init block inflates the layout and
 * wires the arrow buttons to switchPage and the checkbox to onCheckedChanged. onFinishInflate
 * attaches the inner adapter and the page indicator. setSkin and the checkbox write into the
 * adapter's observable properties, which call notifyDataSetChanged. Because getItemPosition
 * returns POSITION_NONE, every page is then rebuilt with fresh bitmaps, and until a skin is set
 * the adapter has no pages.
 */
package io.utk.tools.creator.skin.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.viewpagerindicator.UnderlinePageIndicator

import io.utk.android.R
import io.utk.tools.creator.skin.model.CreateSkin
import io.utk.tools.creator.skin.model.SkinPreview
import io.utk.tools.creator.skin.model.SkinSide
import io.utk.util.ImageUtils
import io.utk.util.LogUtils
import io.utk.widget.KenBurnsView

import kotlin.properties.Delegates

class SkinPreviewView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), CompoundButton.OnCheckedChangeListener {

    private val adapter = SkinPreviewPagerAdapter()

    private val kenBurnsView: KenBurnsView
    private val cbOverlay: CheckBox
    private val viewPager: ViewPager
    private val pageIndicator: UnderlinePageIndicator

    enum class Direction {
        LEFT, RIGHT
    }

    init {
        // ViewGroups skip their own onDraw by default; clearing the flag lets this view's drawing
        // run.
        setWillNotDraw(false)
        isFocusable = false
        inflate(context, R.layout.layout_skin_preview, this)

        kenBurnsView = findViewById<KenBurnsView>(R.id.bg_kenburns)
        cbOverlay = findViewById<CheckBox>(R.id.layout_skin_preview_checkbox_overlay)
        viewPager = findViewById<ViewPager>(R.id.layout_skin_preview_viewpager)
        pageIndicator = findViewById<UnderlinePageIndicator>(R.id.layout_skin_preview_indicator)

        findViewById<ImageButton>(io.utk.R.id.layout_skin_preview_left).setOnClickListener { switchPage(Direction.LEFT) }
        findViewById<ImageButton>(io.utk.R.id.layout_skin_preview_right).setOnClickListener { switchPage(Direction.RIGHT) }
        cbOverlay.setOnCheckedChangeListener(this)

        // isInEditMode is true in the layout editor preview, so the background images are only set
        // on a device.
        if (!isInEditMode) {
            kenBurnsView.setResourceIds(R.drawable.bg_blur_1, R.drawable.bg_blur_3);
        }
    }

    /**
     * Moves one page and wraps around. With 4 pages, LEFT from 0 gives -1 + 4 = 3 (RIGHT side),
     * and RIGHT from 3 gives 4 - 4 = 0 (BACK). Returns early while the pager has no adapter or
     * there are fewer than 2 pages, as before setSkin.
     */
    private fun switchPage(direction: Direction) {
        val adapter = viewPager.getAdapter()
        if (adapter == null) {
            LogUtils.log(SkinPreviewView::class.java, "Can't switch page because adapter is null.")
            return
        }

        if (this.adapter.getCount() < 2) {
            LogUtils.log(SkinPreviewView::class.java, "Not enough pages to support switching.")
            return
        }

        val pageCount = this.adapter.getCount()
        val currentPagePos = viewPager.currentItem

        var newPagePos = when (direction) {
            Direction.LEFT -> currentPagePos - 1
            Direction.RIGHT -> currentPagePos + 1
        }
        if (newPagePos < 0) {
            newPagePos += pageCount
        } else if (newPagePos >= pageCount) {
            newPagePos -= pageCount
        }

        val pos = newPagePos
        // Posting puts the animated move on the same message queue that setSkin posts to, so the
        // two run in the order they were requested.
        viewPager.post { viewPager.setCurrentItem(pos, true) }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // On the first inflate no adapter is attached yet, so the indicator starts at 2, the FRONT
        // page; otherwise it keeps the current item.
        val startingPos = if (viewPager.adapter == null) 2 else viewPager.currentItem
        viewPager.setAdapter(adapter)
        // The limit is read from getCount, which is 0 here unless a skin is already set.
        viewPager.setOffscreenPageLimit(adapter.getCount())

        pageIndicator.setViewPager(viewPager, startingPos)
    }

    fun setSkin(skin: CreateSkin) {
        LogUtils.log(SkinPreviewView::class.java, "setSkin called")
        // The skin assignment and the jump to page 2 (FRONT, without animation) run together in
        // one posted block, after the adapter has pages.
        viewPager.post {
            adapter.skin = skin
            viewPager.setCurrentItem(2, false)
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        LogUtils.log(SkinPreviewView::class.java, "onCheckedChanged called $isChecked")
        // The observable delegate turns this assignment into notifyDataSetChanged, which redraws
        // every page with or without the overlay.
        adapter.includeOverlay = isChecked
    }

    inner class SkinPreviewPagerAdapter(
            skin: CreateSkin? = null,
            includeOverlay: Boolean = true
    ) : PagerAdapter() {

        /**
         * Every assignment, even of the same value, calls notifyDataSetChanged.
         */
        var skin: CreateSkin? by Delegates.observable(skin) { operator, old, new ->
            notifyDataSetChanged()
        }
        var includeOverlay: Boolean by Delegates.observable(includeOverlay) { operator, old, new ->
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            // Gives 4 pages when a skin exists and 0 otherwise, matching the four positions
            // getSide maps.
            return skin?.let { 4 } ?: 0
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the page view itself as its key, so comparing the two is
            // enough.
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            LogUtils.log(SkinPreviewPagerAdapter::class.java, "Instantiating position $position")

            val itemView = ImageView(context)
            itemView.layoutParams = ViewPager.LayoutParams()
            itemView.scaleType = ImageView.ScaleType.FIT_CENTER
            // With no skin the bitmap is null and the ImageView stays empty.
            getBitmap(getSide(position))?.let {
                itemView.setImageDrawable(ImageUtils.getPixelArtDrawable(itemView.context, it))
            }

            container.addView(itemView)
            return itemView
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        // Always recreate pages so skin and overlay changes are redrawn
        override fun getItemPosition(obj: Any): Int {
            return PagerAdapter.POSITION_NONE
        }

        /**
         * Fixed page order is BACK, LEFT, FRONT, RIGHT; any other position falls back to FRONT.
         */
        private fun getSide(position: Int): SkinSide {
            return when (position) {
                0 -> SkinSide.BACK
                1 -> SkinSide.LEFT
                2 -> SkinSide.FRONT
                3 -> SkinSide.RIGHT
                else -> {
                    LogUtils.log(SkinPreviewPagerAdapter::class.java, "Invalid adapter position $position, defaulting to SkinSide.FRONT")
                    SkinSide.FRONT
                }
            }
        }

        private fun getBitmap(side: SkinSide): Bitmap? {
            if (skin == null) {
                return null
            }
            // Each branch runs with SkinPreview as receiver, so the side getters called on skin
            // resolve in that scope with the current includeOverlay.
            return when (side) {
                SkinSide.BACK -> with(SkinPreview) { skin!!.getBack(includeOverlay) }
                SkinSide.FRONT -> with(SkinPreview) { skin!!.getFront(includeOverlay) }
                SkinSide.LEFT -> with(SkinPreview) { skin!!.getLeft(includeOverlay) }
                SkinSide.RIGHT -> with(SkinPreview) { skin!!.getRight(includeOverlay) }
                else -> {
                    LogUtils.log(SkinPreviewPagerAdapter::class.java, "Invalid skin side $side, defaulting to SkinSide.FRONT")
                    getBitmap(SkinSide.FRONT)
                }
            }
        }
    }
}
