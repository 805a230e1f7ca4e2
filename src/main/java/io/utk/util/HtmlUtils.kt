/*
 * Copies styled text into a SpannableString and attaches a UserMentionSpan, holding the handle
 * without '@', to each '@handle' at the start of the text or after whitespace.
 */
@file:JvmName("HtmlUtils")

package io.utk.util

import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import io.utk.common.UserMentionSpan
import java.util.regex.Pattern

private val mentionPattern = Pattern.compile("(:?^|\\s)@([a-zA-Z0-9-_]+)")

fun linkifyMentions(input: Spanned): Spannable {
    val string = SpannableString(input)

    val matcher = mentionPattern.matcher(string)
    while (matcher.find()) {
        // Skips the leading whitespace so the span starts at '@': in "hi @bob" the match starts at
        // 2, the span at 3, covering "@bob".
        val startIndex = matcher.start() + matcher.group(1).length
        val endIndex = matcher.end()
        val userHandle = matcher.group(2)

        string.setSpan(UserMentionSpan(userHandle), startIndex, endIndex, 0)
    }

    return string
}
