/*
 * Checks the new-conversation screen as alice: the help text before anything is typed, the
 * no-result message, a search that settles on bob, and that choosing him opens his chat.
 * openNewConversation is also how CreateGroupTest reaches the group selector.
 */
package io.utk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.messaging.MessageListFragment;
import io.utk.ui.features.messaging.NewConversationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewConversationTest {

    /** Nothing in the app opens the screen yet (see the report), so it is shown as its callers would show it. */
    static UTKActivity openNewConversation() throws Exception {
        UTKActivity activity = Chat.startAs("alice");
        // The fragment is shown directly through switchFragments, then awaited before it is used.
        activity.switchFragments(NewConversationFragment.newInstance());
        Chat.waitFor(activity, NewConversationFragment.class);
        return activity;
    }

    @Test
    public void searchesAsOneTypesAndOpensTheChatWithTheOneChosen() throws Exception {
        UTKActivity activity = openNewConversation();
        TextView help = (TextView) Chat.view(activity, R.id.layout_new_conversation_tv_error);
        assertTrue(AppRunner.waitFor(() -> "Enter a username to start a conversation.".equals(help.getText().toString())));

        EditText query = (EditText) Chat.view(activity, R.id.layout_new_conversation_et);
        // A query that matches nobody replaces the help text with "No user found.".
        query.setText("zz");
        assertTrue(AppRunner.waitFor(() -> "No user found.".equals(help.getText().toString())));
        // Two edits in a row: the list must end up showing the results for the last query, "bo",
        // as exactly one row.
        query.setText("b");
        query.setText("bo");
        RecyclerView list = (RecyclerView) Chat.view(activity, R.id.layout_new_conversation_recycler_view);
        // The adapter can still be null before the first results arrive, and the row needs a
        // laid-out view holder before its name can be read.
        assertTrue(AppRunner.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1
                && list.findViewHolderForAdapterPosition(0) != null));
        assertEquals("bob", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.list_item_user_name)).getText().toString());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Chat.waitFor(activity, MessageListFragment.class);
        // Opening the chat loads its history with bob, so a known earlier message and bob's name
        // in the title confirm the right conversation.
        assertTrue(Chat.waitForMessage(activity, "Yes! The towers are great."));
        assertTrue(Chat.waitForTitle(activity, "bob"));
    }
}
