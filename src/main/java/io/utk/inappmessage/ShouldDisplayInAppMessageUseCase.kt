/*
 * Decides whether to show the remote in-app message by comparing it with the text last stored as
 * seen.
 */
package io.utk.inappmessage

import android.content.SharedPreferences

import io.utk.remoteconfig.RemoteConfig

/**
 * A message from the remote config shows once: until the user has seen that text.
 */
class ShouldDisplayInAppMessageUseCase(
    private val remoteConfig: RemoteConfig,
    private val prefs: SharedPreferences
) {
    operator fun invoke(): Boolean {
        val message = remoteConfig.getString(RemoteConfig.IN_APP_MESSAGE, "")
        // The null default makes any non-blank message count as unseen until a dialog has stored
        // it.
        return message.isNotBlank() && message != prefs.getString(InAppMessageDialog.KEY_SEEN, null)
    }
}
