/*
 * Tests the group-info screen of group 801, "Builders", from two sides. As alice, its admin, the
 * test renames the group, promotes bob, removes and re-adds carol, and changes the picture. As
 * bob, a member, the admin actions do nothing and he leaves. openBuilders opens the chat as the
 * conversation list would, participants renders each row as "name" or "name (Admin)", and
 * participantMenu opens a row's options. serverInfo reads the group back from the service as
 * alice, so each test ends by checking the service as well as the screen.
 */
package io.utk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.messaging.MessageListFragment;
import io.utk.ui.features.messaging.group.info.GroupInfoFragment;
import io.utk.util.API;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode lets the avatar change decode and scale a real bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupInfoTest {

    /** The chat of the group "Builders" (alice its admin; bob and carol in it), as the conversation list opens it. */
    static UTKActivity openBuilders(String name) throws Exception {
        UTKActivity activity = Chat.startAs(name);
        // The fragment is registered under the tag "801", the group's id, the way the conversation
        // list opens it.
        activity.switchFragments(MessageListFragment.newGroupInstance(801, "Builders"), "801");
        Chat.waitFor(activity, MessageListFragment.class);
        // Waiting for carol's message, as sender and text appear in a group bubble, ensures the
        // chat has loaded before any menu or view is touched.
        assertTrue(Chat.waitForMessage(activity, "carol\n\nHello everyone"));
        return activity;
    }

    /** "name" or "name (Admin)" for each participant shown. */
    static List<String> participants(UTKActivity activity) {
        RecyclerView list = (RecyclerView) Chat.view(activity, R.id.layout_group_info_recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The secondary text is empty for ordinary members, so a row reads "bob"; for alice it
            // holds "Admin" and the row reads "alice (Admin)".
            String other = ((TextView) list.getChildAt(i).findViewById(R.id.list_item_user_other)).getText().toString();
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.list_item_user_name)).getText()
                    + (other.isEmpty() ? "" : " (" + other + ")"));
        }
        return rows;
    }

    /**
     * Rows are counted among the attached children, so 0 is alice, 1 bob and 2 carol while all
     * three are in the group; clicking a row opens its option dialog, whose list this returns.
     */
    static ListView participantMenu(UTKActivity activity, int row) {
        ((RecyclerView) Chat.view(activity, R.id.layout_group_info_recycler_view)).getChildAt(row).performClick();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    static JSONObject serverInfo() throws Exception {
        // alice is asked because she is the admin and still in the group at the end of both tests.
        String[] alice = Chat.session("alice");
        return Chat.call(API.URL_MESSAGING_GROUP_INFO, "groupId", "801", "me", alice[0], "token", alice[1]);
    }

    @Test
    public void theAdminRenamesChangesTheAvatarAddsRemovesAndMakesAdmins() throws Exception {
        UTKActivity activity = openBuilders("alice");
        // The conversation-info menu item of the chat is one way into GroupInfoFragment; the
        // member test uses the toolbar title instead.
        shadowOf(activity).clickMenuItem(R.id.menu_conversation_info);
        Chat.waitFor(activity, GroupInfoFragment.class);
        assertTrue(AppRunner.waitFor(() -> participants(activity).equals(List.of("alice (Admin)", "bob", "carol"))));
        // The add-participant button is shown only to admins; the member test expects GONE.
        assertEquals(View.VISIBLE, Chat.view(activity, R.id.layout_group_info_btn_add_participant).getVisibility());

        Chat.view(activity, R.id.layout_group_info_tv_name).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // findEditText walks the dialog's view tree for its first EditText, so the test does not
        // depend on the field's id.
        findEditText(rename.getWindow().getDecorView()).setText("Master builders");
        // The positive button submits the new name; the screen shows it only once it is applied,
        // hence the wait.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView name = (TextView) Chat.view(activity, R.id.layout_group_info_tv_name);
        assertTrue(AppRunner.waitFor(() -> name.getText().toString().equals("Master builders")));

        // Item 1 of bob's menu makes him an admin, as the list that follows shows.
        shadowOf(participantMenu(activity, 1)).performItemClick(1);
        assertTrue(AppRunner.waitFor(() -> participants(activity).equals(List.of("alice (Admin)", "bob (Admin)", "carol"))));
        ListView carolMenu = participantMenu(activity, 2);
        // For a member who is not an admin, the admin's menu has the remove action third, at index
        // 2.
        assertEquals("Remove from group", carolMenu.getAdapter().getItem(2).toString());
        shadowOf(carolMenu).performItemClick(2);
        assertTrue(AppRunner.waitFor(() -> participants(activity).equals(List.of("alice (Admin)", "bob (Admin)"))));

        Chat.view(activity, R.id.layout_group_info_btn_add_participant).performClick();
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.dialog_add_participant_et)).setText("car");
        RecyclerView found = search.findViewById(R.id.dialog_add_participant_recycler_view);
        // Searching "car" in the add dialog finds carol again, and choosing her appends her at the
        // end of the list.
        assertTrue(AppRunner.waitFor(() -> CreateGroupTest.names(found).equals(List.of("carol"))));
        found.getChildAt(0).performClick();
        assertTrue(AppRunner.waitFor(() -> participants(activity).equals(List.of("alice (Admin)", "bob (Admin)", "carol"))));

        Chat.view(activity, R.id.layout_group_info_btn_change_avatar).performClick();
        // The picker answer and crop are replayed as in CreateGroupTest; here success is seen from
        // the confirmation text rather than the cache file.
        CreateGroupTest.pickAndCrop(activity, CreateGroupTest.image(activity, "builders.png"));
        // AppRunner.texts gathers the texts under the window's decor view, where the confirmation
        // appears.
        assertTrue(AppRunner.waitFor(() -> AppRunner.texts(activity.getWindow().getDecorView()).contains("Group picture changed.")));

        JSONObject info = serverInfo();
        assertEquals("Master builders", info.getString("name"));
        assertEquals(512, ImageIO.read(new URL(info.getString("avatar"))).getWidth());
        JSONArray members = info.getJSONArray("participants");
        List<String> admins = new ArrayList<>();
        for (int i = 0; i < members.length(); i++) {
            admins.add(members.getJSONObject(i).getString("name") + " " + members.getJSONObject(i).getInt("admin"));
        }
        // The service keeps the rename, the promotion and the re-added carol with admin 0, and
        // lists them in this order.
        assertEquals(List.of("alice 1", "bob 1", "carol 0"), admins);
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree has
     * none.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aMemberHasNoAdminRightsButLeaves() throws Exception {
        UTKActivity activity = openBuilders("bob");
        // the chat's title opens the group's info
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Every TextView in the toolbar whose text is the group's name is clicked; the loop does
        // not stop at the first match.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView
                    && ((TextView) toolbar.getChildAt(i)).getText().toString().equals("Builders")) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Chat.waitFor(activity, GroupInfoFragment.class);
        assertTrue(AppRunner.waitFor(() -> participants(activity).equals(List.of("alice (Admin)", "bob", "carol"))));
        // As a member, bob gets no add-participant button.
        assertEquals(View.GONE, Chat.view(activity, R.id.layout_group_info_btn_add_participant).getVisibility());

        // If the name and avatar taps did anything, a new dialog would become the latest one;
        // keeping the earlier one as the latest shows that neither tap opened one.
        Dialog before = ShadowDialog.getLatestDialog();
        Chat.view(activity, R.id.layout_group_info_tv_name).performClick();
        Chat.view(activity, R.id.layout_group_info_btn_change_avatar).performClick();
        assertEquals(before, ShadowDialog.getLatestDialog());
        // Drains every activity started for a result, stopping at the first null, and checks that
        // none of them is the image picker.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals("luminous.ACTION_PICK", started.intent.getAction());
        }
        ListView carolMenu = participantMenu(activity, 2);
        // A member sees only "View profile" for another member, where the admin saw removal too.
        assertEquals(1, carolMenu.getAdapter().getCount());
        assertEquals("View profile", carolMenu.getAdapter().getItem(0).toString());
        // Dismissing the menu keeps it from being taken for the exit confirmation that follows.
        ShadowDialog.getLatestDialog().dismiss();

        Chat.view(activity, R.id.layout_group_info_btn_exit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmed exit the app returns to a MessageListFragment, which this waits for
        // before asking the service.
        Chat.waitFor(activity, MessageListFragment.class);
        JSONArray members = serverInfo().getJSONArray("participants");
        assertEquals(2, members.length());
        // With bob gone, alice stays first and carol moves up to index 1.
        assertEquals("carol", members.getJSONObject(1).getString("name"));
    }
}
