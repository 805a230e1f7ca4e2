package io.utk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.content.ClipboardManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;
import io.realm.Sort;
import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.messaging.MessageListFragment;
import io.utk.ui.features.messaging.model.Message;
import io.utk.ui.features.messaging.model.RealmConversation;
import io.utk.util.API;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** alice opens bob's profile (a link to it) and taps "Message". */
    static UTKActivity openChatWithBob() throws Exception {
        UTKActivity activity = Chat.startAs("alice");
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/user/4/bob")));
        assertTrue(Chat.waitForText(activity, "Redstone and mods."));
        Chat.view(activity, R.id.layout_account_open_chat).performClick();
        Chat.waitFor(activity, MessageListFragment.class);
        assertTrue(Chat.waitForMessage(activity, "Yes! The towers are great."));
        return activity;
    }

    /** The messages between alice and bob on the service, oldest first. */
    static JSONArray serverChat() throws Exception {
        String[] bob = Chat.session("bob");
        return Chat.call(API.URL_USER_MESSAGING_GET, "friend", "3", "page", "1", "me", bob[0], "token", bob[1])
                .getJSONArray("messages");
    }

    @Test
    public void profileOpensTheChatWhichLoadsStoresAndSendsText() throws Exception {
        UTKActivity activity = openChatWithBob();
        // the title fades from the previous screen's
        assertTrue(AppRunner.waitFor(() -> "bob".equals(String.valueOf(activity.getSupportActionBar().getTitle()))));
        assertTrue(AppRunner.texts(Chat.current(activity).getView()).contains("Hi Bob, like the new castle?"));

        Realm realm = Chat.realm();
        assertEquals(2, realm.where(Message.class).findAll().size());
        RealmConversation conversation = realm.where(RealmConversation.class).equalTo("meUid", 3L).findFirst();
        assertEquals(Long.valueOf(4), conversation.getRecipientUid());
        assertEquals("Yes! The towers are great.", conversation.getLastMessage().getText());

        EditText input = (EditText) Chat.view(activity, R.id.layout_messaging_et_message);
        input.setText("See you at the castle");
        Chat.view(activity, R.id.layout_messaging_btn_send).performClick();
        assertTrue(Chat.waitForMessage(activity, "See you at the castle"));
        assertEquals("", input.getText().toString());
        JSONArray onServer = serverChat();
        assertEquals("See you at the castle", onServer.getJSONObject(onServer.length() - 1).getString("text"));
        assertEquals(3, realm.where(Message.class).findAll().size());
    }

    @Test
    public void anEmptyOrOverLongMessageIsRefusedBeforeAnyCall() throws Exception {
        UTKActivity activity = openChatWithBob();
        EditText input = (EditText) Chat.view(activity, R.id.layout_messaging_et_message);

        input.setText("   ");
        Chat.view(activity, R.id.layout_messaging_btn_send).performClick();
        assertEquals("Please enter a message.", String.valueOf(input.getError()));

        input.setText(new String(new char[513]).replace('\0', 'a'));
        Chat.view(activity, R.id.layout_messaging_btn_send).performClick();
        assertEquals("Messages have at most 512 characters.", String.valueOf(input.getError()));
        assertEquals(2, serverChat().length());
    }

    @Test
    public void aLongPressShowsTheTimeAndCopiesAText() throws Exception {
        UTKActivity activity = openChatWithBob();
        RecyclerView list = (RecyclerView) Chat.view(activity, R.id.layout_messaging_recycler_view);
        Message message = Chat.realm().where(Message.class).equalTo("senderUid", 4L).findFirst();

        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(Arrays.asList(DateFormat.getDateTimeInstance().format(new Date(message.getTime())), "Copy"),
                Arrays.asList(menu.getAdapter().getItem(0).toString(), menu.getAdapter().getItem(1).toString()));
        shadowOf(menu).performItemClick(1);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("Yes! The towers are great.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void olderPagesLoadOnScrollingUpAndTheFirstPageReplacesTheStoredOnes() throws Exception {
        UTKActivity activity = Chat.startAs("alice");
        String[] bob = Chat.session("bob");
        for (int i = 1; i <= 50; i++) {
            Chat.call(API.URL_USER_MESSAGING_ADD, "receiver", "3", "receiverType", "1", "me", bob[0], "token", bob[1],
                    "message", "Line " + i);
        }
        // a message stored earlier that the service no longer has
        activity.realm.executeTransaction(r -> r.copyToRealmOrUpdate(new Message(1, 999_999, 4, "bob", 3, "alice",
                "Gone", 1, 0)));
        activity.switchFragments(MessageListFragment.newPersonalInstance(4, "bob"), "4");
        assertTrue(Chat.waitForMessage(activity, "Line 50"));
        RecyclerView list = (RecyclerView) Chat.view(activity, R.id.layout_messaging_recycler_view);
        assertEquals(50, list.getAdapter().getItemCount());
        assertEquals(null, Chat.realm().where(Message.class).equalTo("id", 999_999L).findFirst());

        list.scrollToPosition(0);
        assertTrue(AppRunner.waitFor(() -> list.getAdapter().getItemCount() == 52));
        assertEquals("Hi Bob, like the new castle?", Chat.realm().where(Message.class).sort("time", Sort.ASCENDING)
                .findAll().get(0).getText());
        // the conversation still ends with a message of the newest page, not with one of the older page
        assertTrue(Chat.realm().where(RealmConversation.class).equalTo("meUid", 3L).findFirst().getLastMessage()
                .getText().startsWith("Line "));
    }
}
