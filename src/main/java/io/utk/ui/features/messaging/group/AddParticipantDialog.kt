/*
 * Builds and shows a dialog for finding users to add to a group. The constructor inflates the
 * layout and wires the list to a ParticipantAdapter. It forwards each trimmed query to the caller
 * and opens the dialog at once, listing the suggestions. After that, the caller pushes results
 * through showMatches and showLoading, and closes the dialog with dismiss.
 */
package io.utk.ui.features.messaging.group

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.utk.android.R
import io.utk.ui.features.messaging.group.info.Participant

/**
 * The search for a user to add to a group: a query field (each change goes to onQueryChanged), a
 * progress bar and the matches, first the suggestions. A tap on a match goes to onPicked.
 */
class AddParticipantDialog(
        context: Context,
        suggestions: List<Participant>,
        onQueryChanged: (String) -> Unit,
        onPicked: (Participant) -> Unit
) {
    /**
     * Inflated with no parent because the AlertDialog hosts the view.
     */
    private val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_add_participant, null)
    private val progressBar: ProgressBar = view.findViewById(R.id.dialog_add_participant_progress_bar)
    private val adapter = ParticipantAdapter(onPicked)
    private val dialog: AlertDialog

    init {
        view.findViewById<RecyclerView>(R.id.dialog_add_participant_recycler_view).also {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
        view.findViewById<EditText>(R.id.dialog_add_participant_et).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Runs after every edit, including each keystroke, with surrounding spaces
                // removed. Nothing here waits or batches, so the callback sees each intermediate
                // query.
                onQueryChanged(s.toString().trim())
            }
        })
        // The suggestions show before any query is typed. The first showMatches call replaces
        // them.
        adapter.setParticipants(suggestions)
        // show() builds and displays the dialog, so creating this object opens it. The cancel
        // button has no handler and only closes the dialog.
        dialog = AlertDialog.Builder(context)
                .setTitle(R.string.group_add_participant)
                .setView(view)
                .setNegativeButton(R.string.generic_cancel, null)
                .show()
    }

    fun showMatches(matches: List<Participant>) {
        adapter.setParticipants(matches)
    }

    /**
     * May be called off the main thread (the presenters' search runs there), so it posts.
     */
    fun showLoading(show: Boolean) {
        // Posting to the view runs the change on the main thread. INVISIBLE keeps the bar's space
        // in the layout, unlike GONE.
        progressBar.post { progressBar.visibility = if (show) View.VISIBLE else View.INVISIBLE }
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
