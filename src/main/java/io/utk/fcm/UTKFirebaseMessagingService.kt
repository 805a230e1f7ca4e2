/*
 * Runs each push through a fixed order: the user's setting, parsing, the receiver filter, building
 * the title and text, then showing it and storing it. A failing stage ends the handling of that
 * push and is logged.
 */
package io.utk.fcm

import android.accounts.AccountManager
import android.content.Intent
import android.os.Bundle

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import io.utk.fcm.parser.NotificationParser
import io.utk.gcm.notification.NotificationHelperFactory
import io.utk.ui.activity.UTKActivity
import io.utk.ui.features.user.model.Notification
import io.utk.util.LogUtils
import io.utk.util.PreferenceUtils

/**
 * Receives the app's pushes: each message's data goes to [NotificationParser] (a chat message is
 * stored there); the result is shown as a notification that opens [UTKActivity] with the data, and
 * is kept in the notification list. A new token is sent to the server for every account.
 */
class UTKFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // With notifications turned off in settings nothing is parsed, so a chat message isn't
        // stored either.
        if (!PreferenceUtils.getSavedBoolean(this, "show_notifications", true)) {
            return
        }
        val data = Bundle()
        // Copies the payload into a Bundle, the form that the parsers and the activity's extras
        // take.
        message.data.forEach { (key, value) -> data.putString(key, value) }
        // A parse failure, which is logged, and a null parse result both end the handling here.
        val notification = try {
            NotificationParser.parse(this, data)
        } catch (e: Exception) {
            LogUtils.log(UTKFirebaseMessagingService::class.java, "Failed to parse push message $data", e)
            null
        } ?: return
        // Skips what we sent ourselves, and pushes for an account that is not signed in here.
        val receiverUid = notification.getReceiverUid()
        // A receiver uid of 0 marks a push meant for every account, as UpdateAvailableNotification
        // returns, so the sign-in check is skipped for it.
        if (!notification.shouldShowNotification() || (receiverUid != 0L && !isSignedIn(receiverUid))) {
            return
        }
        // Data that a type cannot read (e.g. a content type out of range) drops the message, as a parse failure does.
        val title: String
        val text: String
        try {
            title = notification.getTitle()
            text = notification.getText()
        } catch (e: Exception) {
            LogUtils.log(UTKFirebaseMessagingService::class.java, "Failed to build the notification of $data", e)
            return
        }
        // SINGLE_TOP hands the extras to an UTKActivity already at the top through onNewIntent,
        // instead of stacking a second copy.
        val intent = Intent(this, UTKActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(data)
        NotificationHelperFactory.create(this).showNotification(notification.getId(), title, text,
                notification.getReceiverName(), notification.getIconUrl(), intent, notification.getIntentRequestCode())
        try {
            // Saving comes after showing, so a failed save only loses the list entry and not the
            // notification already on screen.
            Notification(data, 1, notification.getId(), 0, notification.getReceiverName(), notification.getIconUrl(),
                    title, text, System.currentTimeMillis()).save(this)
        } catch (e: Exception) {
            LogUtils.log(UTKFirebaseMessagingService::class.java, "Failed to save notification", e)
        }
    }

    override fun onNewToken(token: String) {
        // Registration is scheduled rather than done inside this callback.
        TokenRegister.schedule(this)
    }

    private fun isSignedIn(uid: Long): Boolean {
        val accountManager = AccountManager.get(this)
        // Matches the uid against the USER_ID user data of each app account; an account whose
        // stored id is missing or not a number never matches.
        return accountManager.getAccountsByType("io.utk.account")
                .any { accountManager.getUserData(it, "USER_ID")?.toLongOrNull() == uid }
    }
}
