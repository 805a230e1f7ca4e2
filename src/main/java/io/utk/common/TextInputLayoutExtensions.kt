/*
 * Read and write the text of a TextInputLayout's inner field from Kotlin.
 */
package io.utk.common

import com.google.android.material.textfield.TextInputLayout

import io.utk.util.ViewUtils

/** Same job as ViewUtils.getTextString: the field's text, "" when it has none. */
fun TextInputLayout.getTextString(): String = ViewUtils.getTextString(this)

/**
 * A layout without an EditText ignores the call; null leaves the field empty.
 */
fun TextInputLayout.setText(text: String?) {
    editText?.setText(text)
}
