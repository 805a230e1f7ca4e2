/*
 * Wraps text in a link built from handle; a tap opens the link inside this app rather than in a
 * browser.
 */
package io.utk.common

import android.content.Intent
import android.net.Uri
import android.provider.Browser
import android.text.style.URLSpan
import android.view.View

/**
 * Links "@handle" to the app's own deep link for that name, which UTKActivity opens as a user
 * search.
 */
class UserMentionSpan(val handle: String) : URLSpan("https://app-site.example/@$handle") {
    override fun onClick(widget: View) {
        val context = widget.context
        // url is the string passed to URLSpan. setPackage keeps the intent within this app, and
        // EXTRA_APPLICATION_ID names this app as the caller.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .setPackage(context.packageName)
            .putExtra(Browser.EXTRA_APPLICATION_ID, context.packageName)
        context.startActivity(intent)
    }
}
