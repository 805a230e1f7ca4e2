/*
 * Makes a TextView focusable, and lets its text be selected only if UserPermissions.canSelectText
 * allows the activity's current user.
 */
package io.utk.util

import android.widget.TextView
import io.utk.ui.activity.UTKActivity

fun TextView.makeSelectable(
    activity: UTKActivity
) {
    isFocusable = true
    isFocusableInTouchMode = true
    setTextIsSelectable(
        UserPermissions.canSelectText(
            activity.currentUser
        )
    )
}
