/*
 * Wraps another RecyclerView adapter and mixes MREC ad rows in among its items. The first ad row
 * goes at firstAdPosition, and each later one goes adFrequency rows after the last.
 * getItemViewType reports an ad row for every recorded slot and for the next pending slot.
 * onBindViewHolder records a slot the first time it binds there. originalPosition subtracts the
 * recorded slots to find the wrapped adapter's index. adPositions is the shared state, and
 * removing a slot moves every later key down by one. List updates are posted to the main-thread
 * handler, and ads are attached only after setPaused(false).
 */
package io.utk.ads

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.torverel.ivorysdk.core.Ivory_Java
import io.utk.android.ads.R
import java.util.TreeMap
import org.koin.core.KoinComponent
import org.koin.core.inject

class MrecsWrapperAdapter<T : RecyclerView.ViewHolder>(
    private val originalAdapter: RecyclerView.Adapter<T>,
    private val firstAdPosition: Int,
    private val adFrequency: Int,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KoinComponent {

    /**
     * Maps each adapter position to the ad view placed there. Because the map is sorted, firstKey
     * is always the oldest slot.
     */
    private val adPositions: TreeMap<Int, View?> = TreeMap()
    /**
     * -1 means no slot has been recorded yet, so nextAdPosition falls back to firstAdPosition.
     */
    private var lastAdPosition = -1
    private val handler = Handler(Looper.getMainLooper())
    private val adsManager: AdsManager by inject()
    /**
     * Starts out true, so slots get recorded but no ad view is attached until setPaused(false) is
     * called.
     */
    private var paused = true

    fun setPaused(paused: Boolean){
        this.paused = paused
    }

    /**
     * Example with firstAdPosition 3 and adFrequency 5: the first slot is 3, and after that slot
     * is bound the next is 8, then 13.
     */
    private val nextAdPosition: Int
        get() = if (lastAdPosition == -1) {
            firstAdPosition
        } else {
            lastAdPosition + adFrequency
        }

    init {
        listenToSdkInit()
        adsManager.setOnSetActiveMediators {
            Handler(Looper.getMainLooper()).post {
                notifyDataSetChanged()
            }
        }
    }

    private fun listenToSdkInit() {
        Ivory_Java.Instance.Events.SystemAddRemovableListener(
            Ivory_Java.SystemEvents.ADS_AD_MEDIATOR_SDK_Initialized,
            Ivory_Java.RemovableListener { event: String, data: String ->
                if (data.contains(adsManager.getActiveMediator())) {
                    handler.post {
                        adsManager.loadMrec {
                            handler.post {
                                notifyDataSetChanged()
                            }
                        }
                    }
                    return@RemovableListener true
                }
                false
            })
    }

    override fun getItemViewType(position: Int): Int {
        return if (adPositions.keys.contains(position)) {
            AD_VIEW_TYPE
        } else if (position == nextAdPosition) {
            AD_VIEW_TYPE
        } else {
            originalAdapter.getItemViewType(originalPosition(position))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == AD_VIEW_TYPE) {
            AdHolder(getInflater(parent).inflate(R.layout.ad_container, parent, false))
        } else {
            originalAdapter.onCreateViewHolder(parent, viewType)
        }

    /**
     * Only recorded slots add rows; the pending slot takes the place of a wrapped item.
     */
    override fun getItemCount() = originalAdapter.itemCount + adPositions.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AdHolder) {
            // This is null when no slot exists here yet, and also when the slot was recorded with
            // a null view.
            var mrecView = adPositions[position]
            val mrec = adsManager.getMrecView()

            // Remove if existing view differs from the one to be placed
            if (mrecView != null && mrec != null && mrecView != mrec) {
                // Remove from parent
                (mrecView.parent as ViewGroup?)?.removeView(mrecView)
                // Clear it
                mrecView = null
            }

            // Put in new view
            if (mrecView == null) {
                // Records the slot and advances nextAdPosition; an existing identical view keeps
                // its slot without moving lastAdPosition. A new slot adds one to the count: the
                // item that the pending slot hid comes back as a row below it, which the list is
                // told of after this bind.
                if (!adPositions.containsKey(position)) handler.post { notifyItemInserted(position + 1) }
                adPositions[position] = mrec
                lastAdPosition = position
            }

            // While paused, the slot is still recorded, but the holder keeps whatever it showed
            // before.
            if (!paused) {
                holder.bind(mrec)
                // Each unpaused ad bind may drop the oldest slot once two or more exist.
                removeOldAds()
            }
        } else {
            // The type argument is erased at runtime, so this cast is unchecked. Any holder that
            // is not an AdHolder came from the wrapped adapter's onCreateViewHolder.
            @Suppress("UNCHECKED_CAST")
            originalAdapter.onBindViewHolder(
                holder as? T ?: throw IllegalArgumentException("Invalid type + $holder"),
                originalPosition(position)
            )
        }
    }

    private fun originalPosition(position: Int): Int {
        // Count the amount of ads that were added before this position
        var numAdsBeforePosition = 0
        // Counts the slots at or before the position. With slots at 3 and 8, position 10 counts 2
        // and maps to 8, while position 5 counts 1 and maps to 4.
        for (adPosition in adPositions.keys.toSortedSet()) {
            if (position >= adPosition) {
                numAdsBeforePosition++
            }
        }
        return position - numAdsBeforePosition
    }

    /**
     * Resets the state so the next ad goes back to firstAdPosition. The list itself is not
     * notified.
     */
    fun destroy() {
        adPositions.clear()
        lastAdPosition = -1
    }

    fun rebindAds() {
        for ((key) in adPositions) {
            notifyItemChanged(key)
        }
    }

    fun removeOldAds() {
        // Always keeps at least one slot, and leaves a first slot beyond itemCount in place.
        if (adPositions.size > 1) {
            val first = adPositions.firstKey()
            if (first > itemCount) {
                return
            }
            destroyAdAt(first)
        }
    }

    private fun destroyAdAt(position: Int) {
        updateAdPositions(position)
        handler.post { notifyItemRemoved(position) }
    }

    /**
     * Example: with slots {3, 8, 13}, removing 3 leaves {7, 12}. Keys are gathered first and
     * rewritten afterwards so the map is never changed while it is being iterated.
     */
    private fun updateAdPositions(position: Int) {
        adPositions.remove(position)
        val updatedPositions = arrayListOf<Pair<Int, View?>>()
        val removedPositions = arrayListOf<Int>()
        for ((pos, mrecView) in adPositions) {
            if (pos > position) {
                val newPos = pos - 1
                updatedPositions.add(Pair(newPos, mrecView))
                removedPositions.add(pos)
            }
        }
        for (pos in removedPositions) {
            adPositions.remove(pos)
        }
        for ((first, second) in updatedPositions) {
            adPositions[first] = second
        }
    }

    private fun getInflater(view: View): LayoutInflater {
        return LayoutInflater.from(view.context)
    }

    class AdHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container = itemView as ViewGroup
        /**
         * Resource dimensions are in pixels and get truncated to whole pixels here.
         */
        private val width = container.context.resources.getDimension(R.dimen.mrec_width).toInt()
        private val height = container.context.resources.getDimension(R.dimen.mrec_height).toInt()

        fun bind(mrecView: View?) {
            // Clean up
            container.findViewById<View>(R.id.mrec)?.also {
                container.removeView(it)
            }

            mrecView?.also {
                (it.parent as? ViewGroup)?.removeView(it)
                val layoutParams = FrameLayout.LayoutParams(width, height)
                layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                container.addView(it, layoutParams)
            }
        }
    }

    companion object {
        /**
         * This must not equal any view type the wrapped adapter returns, or that adapter's rows
         * would be treated as ads.
         */
        private const val AD_VIEW_TYPE = 999
    }
}
