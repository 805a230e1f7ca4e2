/*
 * Shows a search prompt: a single-line text field inside a padded TextInputLayout, with Search and
 * Cancel buttons. The query reaches onSearchClickAction either from the Search button or from the
 * keyboard's search action. By default the action is showSearchResults, which rejects blank input
 * with a toast and otherwise opens SearchTabsFragment. Focus and the keyboard are requested only
 * after the field is attached, through post.
 */
package io.utk.util

import android.text.InputType
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.utk.android.R
import io.utk.common.Toast
import io.utk.ui.activity.UTKActivity
import io.utk.ui.features.search.SearchTabsFragment

object SearchUtils {

    @JvmStatic
    @JvmOverloads
    fun showSearchDialog(
        activity: UTKActivity,
        type: Int,
        prepopulateQuery: String = "",
        onSearchClickAction: (String) -> Unit = { q -> showSearchResults(activity, q, type ) }
    ) {
        val input = TextInputEditText(activity)
        input.setText(prepopulateQuery)
        input.setSingleLine()
        input.inputType = InputType.TYPE_CLASS_TEXT
        input.imeOptions = EditorInfo.IME_ACTION_SEARCH

        val horizontalPadding =
            activity.resources.getDimensionPixelSize(R.dimen.dialog_padding)

        val wrapper = TextInputLayout(activity)
        wrapper.addView(input)
        wrapper.hint = activity.getString(R.string.content_view_search_input_hint)
        wrapper.isErrorEnabled = false
        wrapper.setPadding(
            horizontalPadding,
            horizontalPadding,
            horizontalPadding,
            horizontalPadding
        )

        // show() returns the dialog, which is kept so the editor listener can close it. The Search
        // button passes the text even when it is blank, and the dialog then closes on its own.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.generic_search)
            .setView(wrapper)
            .setPositiveButton(R.string.generic_search) { _, _ ->
                onSearchClickAction("${input.text}")
            }
            .setNegativeButton(R.string.generic_cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
        // Runs once the field is attached so it can take focus. The cursor goes to the end of the
        // prefilled text, e.g. position 3 for "abc".
        input.post {
            input.apply {
                isFocusableInTouchMode = true
                setSelection(text?.length ?: 0)
                requestFocus()
            }
            Helper.showKeyboard(input)
        }
        // The keyboard search fires only for non-blank text and, unlike the button, must dismiss
        // the dialog itself. Returning true consumes the action; false leaves other actions to
        // default handling.
        input.setOnEditorActionListener { view, actionId, event ->
            if (
                actionId == EditorInfo.IME_ACTION_SEARCH &&
                view.text.isNotBlank()
            ) {
                if (
                    dialog != null &&
                    dialog.isShowing
                ) {
                    dialog.dismiss()
                }
                onSearchClickAction(view.text.toString())
                true
            } else {
                false
            }
        }
    }

    private fun showSearchResults(
        activity: UTKActivity,
        query: String,
        type: Int
    ) {
        if (query.isBlank()) {
            Toast.makeText(
                activity,
                R.string.content_view_search_error_empty,
                android.widget.Toast.LENGTH_LONG
            ).show()
            return
        }
        // The fragment tag is the query's hash, so equal queries give equal tags; e.g. "a" gives
        // "97".
        activity.switchFragments(
            SearchTabsFragment.newInstance(query, type),
            query.hashCode().toString()
        )
    }
}
