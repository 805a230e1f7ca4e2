/*
 * Context helper that opens a link with a view intent.
 */
package io.utk.extensions

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import io.utk.common.Toast
import io.utk.util.LogUtils

/** Opens the url in the app that handles it; with none installed, a toast says so. */
fun Context.openUrl(url: String) {
    try {
        // Unlike OnCrossPromoTappedUseCase, this sets no NEW_TASK flag, so the receiver should be
        // an Activity context.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        LogUtils.log(javaClass, "No browser found to open url.", e)
        Toast.makeText(this, "No browser installed.", Toast.LENGTH_LONG).show()
    }
}
