/*
 * Stores the service's conversation list in Realm through the same parsers the app uses. The
 * stored results are bound to ConversationsAdapter in a bare RecyclerView, and its rows are read
 * after a forced layout. The adapter holds the live Realm results, so a message handled by the
 * messaging service changes the rows read by the next layout. A listener captures clicks, and the
 * captured conversation is opened in a MessageListFragment to show that it leads to the right
 * chat.
 */
package io.utk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.RealmResults;
import io.utk.android.R;
import io.utk.fcm.UTKFirebaseMessagingService;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.messaging.ConversationsAdapter;
import io.utk.ui.features.messaging.ConversationsListHeaderItem;
import io.utk.ui.features.messaging.MessageListFragment;
import io.utk.ui.features.messaging.RealmConversationUtils;
import io.utk.ui.features.messaging.model.Conversation;
import io.utk.ui.features.messaging.model.RealmConversation;
import io.utk.util.API;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The conversation list's adapter on the stored conversations (its screen is missing: see the report), and the
 * conversation ids that keep one row per conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

    /** "name: preview" of each row the list shows, the header first. */
    static List<String> rows(RecyclerView list) {
        // Measures and lays out at a fixed 360 by 2000, so the list creates child views without a
        // window, and only rows that fit that height are returned. A child that has the header
        // title is read as the header, and any other child as "author: preview".
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.list_item_conversation_header_tv_title);
            rows.add(header != null ? header.getText().toString()
                    : ((TextView) row.findViewById(R.id.list_item_conversation_tv_author)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.list_item_conversation_tv_conversation)).getText());
        }
        return rows;
    }

    @Test
    public void theStoredConversationsAreListedNewestFirstWithTheirLastMessageAndOpenTheirChat() throws Exception {
        UTKActivity activity = Chat.startAs("alice");
        // the service's conversation list, stored as RealmConversationUtils parses it; twice, still one row each
        JSONArray conversations = Chat.call(API.URL_USER_MESSAGING_CONVERSATIONS, "me", "3",
                "token", activity.currentUser.getToken()).getJSONArray("conversations");
        // Storing twice must not duplicate rows. copyToRealmOrUpdate replaces rows with an equal
        // primary key, so the ids the parsers assign decide how many rows remain.
        for (int times = 0; times < 2; times++) {
            activity.realm.executeTransaction(r -> {
                for (int i = 0; i < conversations.length(); i++) {
                    JSONObject row = conversations.optJSONObject(i);
                    try {
                        // Rows of type 1 go to the personal parser and all other rows go to the
                        // group parser, each with 3 as the logged-in uid.
                        r.copyToRealmOrUpdate(row.getInt("type") == 1 ? RealmConversationUtils.parsePersonalConversation(3, row)
                                : RealmConversationUtils.parseGroupConversation(3, row));
                    } catch (org.json.JSONException e) {
                        // The transaction lambda cannot throw a checked exception, so
                        // JSONException is wrapped. Realm cancels the transaction and rethrows.
                        throw new IllegalStateException(e);
                    }
                }
            });
        }
        RealmResults<RealmConversation> stored = RealmConversationUtils.getConversations(activity.realm, 3);
        // The expected string fixes both the ids and the order in which getConversations returns
        // the rows.
        assertEquals("801 -2 -1", stored.get(0).getId() + " " + stored.get(1).getId() + " " + stored.get(2).getId());

        List<Conversation> clicked = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The header item is passed separately and shows as the first row. Only onItemClick
        // records anything.
        list.setAdapter(new ConversationsAdapter(stored, new ConversationsListHeaderItem(0, "Messages", "", ""),
                new ConversationsAdapter.ConversationClickListener() {
                    public void onAvatarClick(Conversation conversation) {
                    }

                    public void onItemClick(Conversation conversation) {
                        clicked.add(conversation);
                    }

                    public void onItemLongClick(Conversation conversation) {
                    }

                    public void onHeaderItemClicked() {
                    }
                }));
        assertEquals(List.of("Messages", "Builders: carol: Hello everyone", "carol: Can I make a skin for your castle guards?",
                "bob: Yes! The towers are great."), rows(list));

        // a pushed message updates its conversation's row, which moves up
        Robolectric.buildService(UTKFirebaseMessagingService.class, PushTest.push("messaging_type", "1",
                "messaging_message_id", "7001", "messaging_sender_id", "4", "messaging_sender_name", "bob",
                "messaging_receiver_id", "3", "messaging_receiver_name", "alice",
                "messaging_message_text_full", "New castle?")).create().startCommand(0, 1);
        // The push from sender 4 moves that personal row to just under the header with the pushed
        // text as its preview, and the other rows shift down by one.
        assertEquals(List.of("Messages", "bob: New castle?", "Builders: carol: Hello everyone",
                "carol: Can I make a skin for your castle guards?"), rows(list));

        // Child 1 is the first conversation under the header. The click only records it, so the
        // test opens the chat itself and checks its messages and its title.
        list.getChildAt(1).performClick();
        activity.switchFragments(MessageListFragment.newInstance(clicked.get(0)), "4");
        Chat.waitFor(activity, MessageListFragment.class);
        assertTrue(Chat.waitForMessage(activity, "Yes! The towers are great."));
        assertTrue(Chat.waitForTitle(activity, "bob"));
    }
}
