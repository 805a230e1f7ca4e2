/*
 * Adapts LinearSnapHelper so that scrolling settles with an item flush against the start padding.
 * findSnapView picks the item, and calculateDistanceToFinalSnap measures how far it sits from the
 * start. Both work through one OrientationHelper, cached for the layout manager it was built for.
 */
package io.utk.common

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

/** Snaps the item nearest the start edge to that edge, unless the list has reached its end. */
class StartSnapHelper : LinearSnapHelper() {
    private var helper: OrientationHelper? = null
    private var helperOwner: RecyclerView.LayoutManager? = null

    /**
     * The distance goes to whichever axis scrolls and the other entry stays 0. For example, a view
     * starting 40 px after the start padding in a horizontal list gives [40, 0].
     */
    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray =
        intArrayOf(
            if (layoutManager.canScrollHorizontally()) distanceToStart(targetView, helper(layoutManager)) else 0,
            if (layoutManager.canScrollVertically()) distanceToStart(targetView, helper(layoutManager)) else 0
        )

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? =
        if (layoutManager is LinearLayoutManager) startView(layoutManager, helper(layoutManager))
        else super.findSnapView(layoutManager)

    private fun distanceToStart(targetView: View, helper: OrientationHelper) =
        helper.getDecoratedStart(targetView) - helper.startAfterPadding

    private fun startView(layoutManager: LinearLayoutManager, helper: OrientationHelper): View? {
        val first = layoutManager.findFirstVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION) return null
        // At the end of the list nothing snaps, so the last item can be shown in full.
        if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) return null
        // findViewByPosition returns null for a position that is not laid out, and then nothing
        // snaps. For the half rule below: a 200 px item whose decorated end sits at 120 stays the
        // target, while at 90 the item at first + 1 is chosen.
        val child = layoutManager.findViewByPosition(first) ?: return null
        // The first item wins while at least half of it is on screen, else the next one.
        return if (helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 2
            && helper.getDecoratedEnd(child) > 0) child
        else layoutManager.findViewByPosition(first + 1)
    }

    /** One helper for the orientation in which the list scrolls, built again for a new layout manager. */
    private fun helper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        val cached = helper
        // The owner is compared by reference, so a new layout manager gets a fresh helper even if
        // it is of the same type.
        if (cached != null && helperOwner === layoutManager) return cached
        return (if (layoutManager.canScrollVertically()) OrientationHelper.createVerticalHelper(layoutManager)
        else OrientationHelper.createHorizontalHelper(layoutManager))
            .also { helper = it; helperOwner = layoutManager }
    }
}
