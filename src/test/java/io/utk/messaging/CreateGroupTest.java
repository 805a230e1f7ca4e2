/*
 * Drives the group-creation screen end to end as alice under Robolectric, then checks what the
 * service stored. The static helpers read the names out of a user list, answer the picker and
 * cropper intents with a generated image, and wait for the squared avatar the screen writes to the
 * cache. GroupInfoTest reuses names, pickAndCrop and image. The test keeps a fixed order: the
 * suggestion dialog, the search dialog, removing a participant, choosing the avatar, naming and
 * creating. Only after that does it query the service for the stored group.
 */
package io.utk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.messaging.MessageListFragment;
import io.utk.ui.features.messaging.group.create.CreateGroupFragment;
import io.utk.ui.features.messaging.model.RealmConversation;
import io.utk.ui.features.messaging.model.RealmConversationFactory;
import io.utk.util.API;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode runs real bitmap code rather than shadows, so the picked PNG can be decoded
 * and resized into the square file the test waits for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateGroupTest {

    /** The names in a list of users (participants, matches). */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // getChildCount counts only the rows currently attached to the RecyclerView, not the
        // adapter's items, so this reads what is on screen; the short lists here fit entirely.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.list_item_user_name)).getText().toString());
        }
        return names;
    }

    /** Answers the picker with the image, then the cropper (which the picker's answer opens) with a copy of it. */
    static File pickAndCrop(UTKActivity activity, File image) throws Exception {
        // The avatar tap must already have started the picker, because this takes the next started
        // intent with the picker action.
        Intent pick = Chat.nextStarted(activity, "luminous.ACTION_PICK");
        // The picker's answer carries the chosen file's path in the "single_path" extra, as the
        // app reads it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("single_path", image.getPath()));
        // Receiving the picker result makes the activity start the cropper, so the next started
        // activity-for-result is the crop intent.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Nothing runs the cropper here, so the test writes its output itself by copying the
        // original to the Uri the crop intent named; Files.copy without REPLACE_EXISTING throws if
        // that file already exists.
        Files.copy(image.toPath(), new File(cropped.getPath()).toPath());
        // The cropper's answer hands back the same output Uri, which is what the screen then reads
        // the cropped image from.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        return new File(cropped.getPath());
    }

    /** Waits until the cropped image, made 512 px square, is saved where the presenters keep it. */
    static void waitForSquareAvatar(UTKActivity activity, File cropped) {
        // The square file's name is the decimal hashCode of the cropped file's absolute path, so a
        // hash of -123 would mean a file named "-123" in the cache dir; this only checks that it
        // has content, not its size.
        File square = new File(activity.getCacheDir(), Integer.toString(cropped.getAbsolutePath().hashCode()));
        // AppRunner.waitFor returns whether the condition came true, so asserting it fails the
        // test if the file never fills.
        assertTrue(AppRunner.waitFor(() -> square.length() > 0));
    }

    static File image(UTKActivity activity, String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        // A 640 by 480 image is not square, so the 512 px width checked on the service at the end
        // shows the app resized it before uploading.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void createsTheGroupWithItsParticipantsAvatarAndNameThenOpensItsChat() throws Exception {
        UTKActivity activity = NewConversationTest.openNewConversation();
        // carol is a recent chat partner, so she is suggested
        activity.realm.executeTransaction(r -> r.copyToRealmOrUpdate(
                RealmConversationFactory.createPersonalConversation(3, 5, "carol", "", null)));
        // The group selector on the new-conversation screen is the way into CreateGroupFragment.
        Chat.view(activity, R.id.layout_new_conversation_group_selector).performClick();
        Chat.waitFor(activity, CreateGroupFragment.class);
        RecyclerView participants = (RecyclerView) Chat.view(activity, R.id.layout_create_group_recycler_view);

        Chat.view(activity, R.id.layout_create_group_btn_add_participant).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView matches = dialog.findViewById(R.id.dialog_add_participant_recycler_view);
        // With an empty query the dialog lists only carol, the recent partner seeded above; bob
        // has no conversation yet, so he is not suggested.
        assertTrue(AppRunner.waitFor(() -> names(matches).equals(List.of("carol"))));
        matches.getChildAt(0).performClick();
        // Choosing a match both closes the dialog and adds that user to the participant list.
        assertTrue(AppRunner.waitFor(() -> !dialog.isShowing() && names(participants).equals(List.of("carol"))));

        Chat.view(activity, R.id.layout_create_group_btn_add_participant).performClick();
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView found = search.findViewById(R.id.dialog_add_participant_recycler_view);
        ((EditText) search.findViewById(R.id.dialog_add_participant_et)).setText("bo");
        // Typing "bo" in a fresh add dialog searches the service, which returns bob alone.
        assertTrue(AppRunner.waitFor(() -> names(found).equals(List.of("bob"))));
        found.getChildAt(0).performClick();
        // Participants keep the order they were added in, so bob follows carol.
        assertTrue(AppRunner.waitFor(() -> names(participants).equals(List.of("carol", "bob"))));

        // Tapping a participant row opens an options dialog whose first item removes that person.
        participants.getChildAt(0).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Remove from group", options.getAdapter().getItem(0).toString());
        shadowOf(options).performItemClick(0);
        assertTrue(AppRunner.waitFor(() -> names(participants).equals(List.of("bob"))));

        Chat.view(activity, R.id.layout_create_group_iv_avatar).performClick();
        // Tapping the avatar starts the picker; the generated image is picked and cropped, then
        // the test waits until the squared copy exists before creating the group.
        waitForSquareAvatar(activity, pickAndCrop(activity, image(activity, "crew.png")));

        ((EditText) Chat.view(activity, R.id.layout_create_group_et_name)).setText("Castle crew");
        Chat.view(activity, R.id.layout_create_group_btn_create).performClick();
        MessageListFragment chat = Chat.waitFor(activity, MessageListFragment.class);
        // The chat opens on the group's creation notice, written by the service in alice's name.
        assertTrue(Chat.waitForMessage(activity, "\u2795 alice created the group"));
        assertEquals("Castle crew", chat.actionBarTitle().toString());

        // the service holds the group: alice its admin, bob in it, and its picture
        long groupId = Chat.realm().where(RealmConversation.class).equalTo("type", 2).findFirst().getId();
        // Chat.session gives a pair used as the caller's id at index 0 and token at index 1, which
        // the group-info call needs.
        String[] alice = Chat.session("alice");
        JSONObject info = Chat.call(API.URL_MESSAGING_GROUP_INFO, "groupId", Long.toString(groupId), "me", alice[0],
                "token", alice[1]);
        assertEquals("Castle crew", info.getString("name"));
        JSONArray members = info.getJSONArray("participants");
        assertEquals(2, members.length());
        // Both members go into one string so a single assertion reports names and admin flags
        // together: alice, the creator, is 1 and bob is 0, in the order the service lists them.
        assertEquals("alice 1, bob 0", members.getJSONObject(0).getString("name") + " " + members.getJSONObject(0).getInt("admin")
                + ", " + members.getJSONObject(1).getString("name") + " " + members.getJSONObject(1).getInt("admin"));
        // The uploaded image was 640 px wide, so a width of 512 here means the stored avatar is
        // the resized copy.
        assertEquals(512, ImageIO.read(new URL(info.getString("avatar"))).getWidth());
    }
}
