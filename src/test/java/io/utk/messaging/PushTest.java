/*
 * Simulates a chat-message push to alice. bob first posts a real message through the service, then
 * the intent built by push is delivered to UTKFirebaseMessagingService. The service must store the
 * message, make it the conversation's last message, and post a notification with its preview. The
 * chat opened from bob's profile must then show it.
 */
package io.utk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;

import io.utk.android.R;
import io.utk.fcm.UTKFirebaseMessagingService;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.messaging.MessageListFragment;
import io.utk.ui.features.messaging.model.Message;
import io.utk.ui.features.messaging.model.RealmConversation;
import io.utk.util.API;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** The data of the push that the service sends for a chat message (type 6). */
    static Intent push(String... data) {
        // The time is formatted in UTC so that the string does not depend on the machine's time
        // zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("msg_type_id", "6").putExtra("messaging_message_status", "1")
                .putExtra("messaging_message_time", format.format(new Date()));
        // The varargs are read as key and value pairs, so their count must be even; a key repeated
        // from the defaults above replaces its value.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        return intent;
    }

    @Test
    public void aPushedMessageIsStoredNotifiedWithItsPreviewAndShownInTheChat() throws Exception {
        UTKActivity activity = Chat.startAs("alice");
        String[] bob = Chat.session("bob");
        // Receiver 3 is alice and type 1 is a personal chat; the id the service returns lets the
        // push name a message that really exists.
        String id = Chat.call(API.URL_USER_MESSAGING_ADD, "receiver", "3", "receiverType", "1", "me", bob[0],
                "token", bob[1], "message", "Are you online?").getString("id");

        // startCommand delivers the push intent to the service; the checks below read the store
        // with no wait, so the push must be handled within this call.
        Robolectric.buildService(UTKFirebaseMessagingService.class, push("messaging_type", "1", "messaging_message_id", id,
                "messaging_sender_id", "4", "messaging_sender_name", "bob", "messaging_receiver_id", "3",
                "messaging_receiver_name", "alice", "messaging_message_text_full", "Are you online?"))
                .create().startCommand(0, 1);

        Message stored = Chat.realm().where(Message.class).equalTo("id", Long.parseLong(id)).findFirst();
        assertEquals("Are you online?", stored.getText());
        // alice is uid 3 and bob uid 4, so the stored conversation is alice's with bob.
        RealmConversation conversation = Chat.realm().where(RealmConversation.class).equalTo("meUid", 3L).findFirst();
        assertEquals(Long.valueOf(4), conversation.getRecipientUid());
        assertEquals(stored, conversation.getLastMessage());

        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("New message from bob", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Are you online?", notification.extras.getString(Notification.EXTRA_TEXT));

        // A view link to bob's profile is handed to the running activity, which opens the profile;
        // the profile text confirms that it loaded.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/user/4/bob")));
        assertTrue(Chat.waitForText(activity, "Redstone and mods."));
        Chat.view(activity, R.id.layout_account_open_chat).performClick();
        Chat.waitFor(activity, MessageListFragment.class);
        // The chat opened from the profile shows the pushed message.
        assertTrue(Chat.waitForMessage(activity, "Are you online?"));
    }
}
