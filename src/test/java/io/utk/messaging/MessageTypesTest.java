/*
 * Checks the message model without a server. ChatParserTransaction turns a chat page's JSON into
 * Message and RealmConversation rows. MessagesAdapter picks a view holder for each status and
 * direction, and MessageListUtilities.getPreviewText renders the one-line preview. Every test
 * starts from an emptied default Realm, so the parse, the adapter and the preview see only the
 * rows made here.
 */
package io.utk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import io.realm.Realm;
import io.realm.Sort;
import io.utk.android.R;
import io.utk.ui.features.messaging.ChatParserTransaction;
import io.utk.ui.features.messaging.MessageListUtilities;
import io.utk.ui.features.messaging.MessagesAdapter;
import io.utk.ui.features.messaging.model.Message;
import io.utk.ui.features.messaging.model.RealmConversation;
import io.utk.ui.features.messaging.viewholder.BaseMessageViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the chat's messages: parsing a chat page, each status's view holder, the preview texts. */
@RunWith(RobolectricTestRunner.class)
public class MessageTypesTest {

    /**
     * The application context serves Realm.init, the themed parent of the view holders and the
     * preview texts.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Realm realm;

    @Before
    public void emptyStore() {
        // Realm.init must come before getDefaultInstance.
        Realm.init(context);
        realm = Realm.getDefaultInstance();
        // Clearing both tables before each test keeps findFirst and the adapter's counts limited
        // to the current test's rows.
        realm.executeTransaction(r -> {
            r.where(Message.class).findAll().deleteAllFromRealm();
            r.where(RealmConversation.class).findAll().deleteAllFromRealm();
        });
    }

    /**
     * JUnit creates a new instance per test, so this list holds only the errors of the current
     * test's parses.
     */
    private final List<Throwable> errors = new ArrayList<>();

    private boolean parse(long myUid, String myName, String json) throws Exception {
        boolean[] completed = {false};
        // executeTransaction runs the parser synchronously, so its callbacks have run by the time
        // it returns; they return Unit.INSTANCE because the parser takes Kotlin functions, and the
        // first callback's argument is ignored.
        realm.executeTransaction(new ChatParserTransaction(myUid, myName, new JSONObject(json), r -> Unit.INSTANCE,
                () -> {
                    completed[0] = true;
                    return Unit.INSTANCE;
                }, t -> {
                    errors.add(t);
                    return Unit.INSTANCE;
                }));
        // True only when the parser's completion callback ran; a failure is reported through the
        // error callback, which records it in errors.
        return completed[0];
    }

    private static Message message(int conversationType, long id, long sender, String senderName, int status, String text) {
        // A group message (type 2) gets 801 and "Builders" as its fifth and sixth arguments,
        // otherwise 3 and "alice"; the last argument is id times 60000, e.g. 180000 for id 3, so
        // sorting by time keeps id order.
        return new Message(conversationType, id, sender, senderName, conversationType == 2 ? 801 : 3,
                conversationType == 2 ? "Builders" : "alice", text, status, id * 60_000);
    }

    @Test
    public void aChatPageIsParsedIntoItsMessagesAndConversation() throws Exception {
        // personal: the page has no names, each side is named from the reader and the friend
        parse(3, "alice", "{conversation_type: 1, friend: {uid: 4, name: 'bob', avatar: 'a.png', rank: 1}, messages: ["
                + "{id: 1, sender_uid: 3, receiver_uid: 4, text: 'Hi', status: 1, time: '2024-05-01 10:00:00'},"
                + "{id: 2, sender_uid: 4, receiver_uid: 3, text: 'Hello', status: 1, time: '2024-05-01 10:01:00'}]}");
        // The two page messages are a minute apart, so ascending time gives Hi then Hello.
        List<Message> messages = realm.where(Message.class).sort("time", Sort.ASCENDING).findAll();
        assertEquals(Arrays.asList("alice>bob Hi", "bob>alice Hello"), Arrays.asList(
                messages.get(0).getSenderName() + ">" + messages.get(0).realmGet$receiverName() + " " + messages.get(0).getText(),
                messages.get(1).getSenderName() + ">" + messages.get(1).realmGet$receiverName() + " " + messages.get(1).getText()));
        RealmConversation personal = realm.where(RealmConversation.class).equalTo("type", 1).findFirst();
        // The personal conversation is named after the friend, and its last message is id 2, the
        // later of the two.
        assertEquals("-1 bob 2", personal.getId() + " " + personal.getRecipientName() + " " + personal.getLastMessage().getId());

        // group: addressed to the group, named by the page
        parse(3, "alice", "{conversation_type: 2, group: {id: 801, name: 'Builders', avatar: 'g.png', created_at: ''},"
                + "messages: [{id: 3, sender_uid: 5, sender_name: 'carol', text: 'Hey', status: 1, time: '2024-05-01 10:02:00'}]}");
        // In a group the sender name comes from the page's sender_name and the receiver is the
        // group: id 801, name "Builders".
        Message group = realm.where(Message.class).equalTo("id", 3L).findFirst();
        assertEquals("carol 801 Builders", group.getSenderName() + " " + group.realmGet$receiverUid() + " " + group.realmGet$receiverName());
        assertEquals("Builders", realm.where(RealmConversation.class).equalTo("id", 801L).findFirst().getGroupName());

        // another kind of conversation: an error, and nothing written
        assertFalse(parse(3, "alice", "{conversation_type: 3, messages: [{id: 9, sender_uid: 4, receiver_uid: 3,"
                + " text: 'x', status: 1, time: ''}]}"));
        // The two earlier parses recorded no errors, so exactly one here means the unknown type
        // alone failed.
        assertEquals(1, errors.size());
        assertNull(realm.where(Message.class).equalTo("id", 9L).findFirst());
    }

    @Test
    public void eachStatusAndDirectionHasItsViewHolder() {
        // Picasso's content provider is set up so that binding the image holders can use Picasso
        // in the test.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Eight messages cover statuses 1, 10 and 0 both incoming and outgoing, then 5 and 2 in
        // the group; sender 3 is the reader given to the adapter below.
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(Arrays.asList(
                message(1, 1, 4, "bob", 1, "Hi"),
                message(1, 2, 3, "alice", 1, "Hello"),
                message(1, 3, 4, "bob", 10, "{url: 'http://127.0.0.1:9/a.png'}"),
                message(1, 4, 3, "alice", 10, "{url: 'http://127.0.0.1:9/b.png'}"),
                message(1, 5, 4, "bob", 0, ""),
                message(1, 6, 3, "alice", 0, ""),
                message(2, 7, 3, "alice", 5, "{uid: 5, name: 'carol'}"),
                message(2, 8, 4, "bob", 2, "?"))));
        // The first argument, 3, is the reader's uid: messages from 3 count as outgoing and all
        // others as incoming.
        MessagesAdapter adapter = new MessagesAdapter(3, realm.where(Message.class).sort("time", Sort.ASCENDING).findAll());
        // Holders are inflated in a FrameLayout that carries the app theme.
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(context, R.style.AppTheme));
        List<String> holders = new ArrayList<>();
        List<String> infos = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Creating and binding by hand runs the adapter's type choice and binding without a
            // RecyclerView layout pass.
            BaseMessageViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            // Stripping the common suffix turns, for instance, IncomingTextMessageViewHolder into
            // "IncomingText".
            holders.add(holder.getClass().getSimpleName().replace("MessageViewHolder", ""));
            TextView info = holder.itemView.findViewById(R.id.list_item_message_tv_other);
            // Only holders that have the info text view add to infos, which is why it ends with
            // two entries.
            if (info != null) {
                infos.add(info.getText().toString());
            }
        }
        assertEquals(Arrays.asList("IncomingText", "OutgoingText", "IncomingImage", "OutgoingImage", "IncomingDeleted",
                "OutgoingDeleted", "Info", "Unsupported"), holders);
        // The status-5 payload names carol (uid 5) while its sender is alice, so the line reads
        // "alice added carol"; a sender equal to the payload's uid reads "joined" instead, as the
        // preview test shows.
        assertEquals(Arrays.asList("\uD83D\uDEB6 alice added carol", "Update the app to see this message."), infos);
    }

    @Test
    public void previewTextsNameGroupSendersAndTellGroupEvents() {
        // Group previews put the sender's name first, personal ones do not. Status 5 gives
        // "joined" when the sender's uid equals the payload's and "added" otherwise, and status 6
        // "left" or "removed". Status 3 tells the rename and 8 the promotion. Invalid JSON gives
        // the unsupported text with no name, status 2 in a group gives it after the name, and a
        // null message gives "".
        assertEquals(Arrays.asList(
                "Hi",
                "\uD83D\uDCF7 Image",
                "carol: Hi",
                "carol: \uD83D\uDCF7 Image",
                "\u270F alice renamed the group from Builders to Crew",
                "\uD83D\uDEB6 bob joined",
                "\uD83D\uDEB6 alice added bob",
                "\uD83D\uDEB6 bob left",
                "\uD83D\uDEB6 alice removed bob",
                "\u2795 alice is an admin now",
                "\u26A0 Unsupported message",
                "carol: \u26A0 Unsupported message",
                ""), Arrays.asList(
                preview(message(1, 1, 4, "bob", 1, "Hi")),
                preview(message(1, 1, 4, "bob", 10, "{}")),
                preview(message(2, 1, 5, "carol", 1, "Hi")),
                preview(message(2, 1, 5, "carol", 10, "{}")),
                preview(message(2, 1, 3, "alice", 3, "{oldName: 'Builders', newName: 'Crew'}")),
                preview(message(2, 1, 4, "bob", 5, "{uid: 4, name: 'bob'}")),
                preview(message(2, 1, 3, "alice", 5, "{uid: 4, name: 'bob'}")),
                preview(message(2, 1, 4, "bob", 6, "{uid: 4, name: 'bob'}")),
                preview(message(2, 1, 3, "alice", 6, "{uid: 4, name: 'bob'}")),
                preview(message(2, 1, 3, "alice", 8, "{uid: 4, name: 'bob'}")),
                preview(message(2, 1, 3, "alice", 5, "not json")),
                preview(message(2, 1, 5, "carol", 2, "?")),
                MessageListUtilities.getPreviewText(null, context)));
    }

    /**
     * Binds the preview call to the test's context so the expected list above stays short.
     */
    private String preview(Message message) {
        return MessageListUtilities.getPreviewText(message, context);
    }
}
