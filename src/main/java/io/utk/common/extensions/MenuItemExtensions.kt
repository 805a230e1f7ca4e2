/*
 * Widens a menu item's action view to the full width of its row once the view is attached.
 */
package io.utk.common.extensions

import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

/**
 * Lets the item's action view take the whole width of its row. The menu adds the view to a row
 * only when it shows the item, so the widths are set once the view is attached.
 */
fun MenuItem.fillActionView() {
    // An item without an action view is left alone.
    val view = actionView ?: return
    // The listener stays registered, so the widths are set again each time the view is attached.
    view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(attached: View) {
            attached.layoutParams?.let { it.width = ViewGroup.LayoutParams.MATCH_PARENT }
            (attached.parent as? View)?.layoutParams?.let { it.width = ViewGroup.LayoutParams.MATCH_PARENT }
            // The layout params are changed in place, so requestLayout is needed for the new width
            // to take effect.
            attached.requestLayout()
        }

        override fun onViewDetachedFromWindow(detached: View) {
        }
    })
}
