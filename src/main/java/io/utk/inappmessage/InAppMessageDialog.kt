/*
 * Dialog fragment that shows the remote config's current in-app message text with a single OK
 * button.
 */
package io.utk.inappmessage

import android.app.Dialog
import android.content.SharedPreferences
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import io.utk.android.R
import io.utk.remoteconfig.RemoteConfig

import org.koin.android.ext.android.inject

/**
 * Shows the remote config's message and remembers it as seen.
 */
class InAppMessageDialog : DialogFragment() {

    private val remoteConfig: RemoteConfig by inject()
    private val prefs: SharedPreferences by inject()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val message = remoteConfig.getString(RemoteConfig.IN_APP_MESSAGE, "")
        // The text is stored as seen when the dialog is created, not when OK is tapped, so any
        // dismissal counts as seen. ShouldDisplayInAppMessageUseCase compares against this key, so
        // a changed text shows again.
        prefs.edit().putString(KEY_SEEN, message).apply()
        return AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton(R.string.generic_ok, null)
            .create()
    }

    companion object {
        const val TAG = "InAppMessageDialog"
        const val KEY_SEEN = "in_app_message_seen"
    }
}
