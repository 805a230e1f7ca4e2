/*
 * Turns one small markdown subset into styled text for a TextView.
 */
package io.utk.common.extensions

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

/**
 * The lazy .+? takes the shortest run, so "**a** and **b**" gives two bold spans, not one. The
 * text between the markers must be non-empty and on one line.
 */
private val boldMarkdown = Regex("\\*\\*(.+?)\\*\\*")

/** Renders each "**text**" as bold text, without the asterisks. */
fun String.markdownBold(): CharSequence {
    val builder = SpannableStringBuilder()
    var last = 0
    boldMarkdown.findAll(this).forEach { match ->
        builder.append(this, last, match.range.first)
        val start = builder.length
        builder.append(match.groupValues[1])
        builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // range.last is inclusive, hence the + 1 to resume after the closing asterisks.
        last = match.range.last + 1
    }
    builder.append(this, last, length)
    return builder
}
