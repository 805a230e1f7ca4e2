/*
 * Checks that tapping a notification opens the screen that matches its push type. Each case
 * delivers a push with PushTest.deliver. tap then pulls the saved intent out of the shown
 * notification's PendingIntent with Robolectric's shadow, passes it to the running activity's
 * onNewIntent, and idles. top reads the last fragment of the activity's fragmentStack as the
 * screen now on show. All pushes in the first test go to one activity in turn, so the final rank
 * case compares against whatever the previous tap left on top.
 */
package io.utk.fcm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import io.utk.AppRunner;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.rewards.RewardsListFragment;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.fragment.ContentViewFragmentStatic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A tap on a shown notification brings its intent to the running UTKActivity (single top), which opens the screen
 * for the notification's type.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest {

    /** Taps the shown notification with this id. */
    private static void tap(UTKActivity activity, int id) {
        // Notifications are looked up by id, and every call here uses the push's msg_type_id as
        // that id.
        Notification notification = PushTest.shown(id);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        activity.onNewIntent(intent);
        AppRunner.idle();
    }

    private static Fragment top(UTKActivity activity) {
        // Needs at least one fragment on the stack; an empty stack throws.
        return activity.fragmentStack.get(activity.fragmentStack.size() - 1);
    }

    @Test
    public void tappingANotificationOpensTheScreenForItsType() throws Exception {
        UTKActivity activity = PushTest.startAsAlice();

        PushTest.deliver("msg_type_id", "2", "followed_by_id", "4", "followed_by_name", "bob", "me_id", "3", "me_name", "alice");
        // A follow push opens the follower's profile tabs, whose bio text appears once loaded.
        tap(activity, 2);
        assertTrue(top(activity) instanceof UserContentTabs);
        assertTrue(AppRunner.waitForText(top(activity).getView(), "Redstone and mods."));

        PushTest.deliver("msg_type_id", "3", "liker_id", "4", "liker_name", "bob", "liked_who_id", "3",
                "liked_who_name", "alice", "liked_what_type", "1", "liked_what_id", "101");
        // A like opens the liked upload named by liked_what_type and liked_what_id; type 1 with id
        // 101 is the Sky Castle map page.
        tap(activity, 3);
        assertTrue(top(activity) instanceof ContentViewFragmentStatic);
        assertTrue(AppRunner.waitForText(top(activity).getView(), "Sky Castle"));

        // a comment and a reply name the content in their own keys, a new upload in its own
        PushTest.deliver("msg_type_id", "4", "commenter_id", "4", "commenter_name", "bob", "commented_whose_id", "3",
                "commented_whose_name", "alice", "commented_what_type", "2", "commented_what_id", "201", "comment_msg", "Nice");
        tap(activity, 4);
        assertTrue(top(activity) instanceof ContentViewFragmentStatic);
        assertTrue(AppRunner.waitForText(top(activity).getView(), "More Ores"));

        PushTest.deliver("msg_type_id", "23", "upload_type", "3", "upload_id", "301", "upload_name", "Mushroom Island Spawn",
                "uploader_id", "4", "uploader_name", "bob");
        // upload_type and upload_id name the new upload; type 3 with id 301 is the seed page.
        tap(activity, 23);
        assertTrue(top(activity) instanceof ContentViewFragmentStatic);
        assertTrue(AppRunner.waitForText(top(activity).getView(), "Mushroom Island Spawn"));

        // an achievement opens the profile of its user
        PushTest.deliver("msg_type_id", "30", "achievement_user_id", "3", "achievement_user_name", "alice",
                "achievement_name", "First upload");
        tap(activity, 30);
        assertTrue(top(activity) instanceof UserContentTabs);
        assertTrue(AppRunner.waitForText(top(activity).getView(), "I build castles and sky islands."));

        PushTest.deliver("msg_type_id", "7", "diamonds_amount", "50", "diamonds_sender_name", "bob",
                "diamonds_receiver_id", "3", "diamonds_receiver_name", "alice");
        tap(activity, 7);
        assertTrue(top(activity) instanceof RewardsListFragment);
        // The rewards screen shows the account's diamond total, not the amount carried by the
        // push.
        assertTrue(AppRunner.waitForText(top(activity).getView(), "You have 250 diamonds"));

        // a new rank has nothing to open: the screen stays
        PushTest.deliver("msg_type_id", "10", "rank_new_rank", "4", "rank_new_who_id", "3", "rank_new_who_name", "alice");
        // Kept from before the tap so the identity check proves no new fragment was pushed.
        Fragment before = top(activity);
        tap(activity, 10);
        assertTrue(top(activity) == before);
    }

    /** A new blog post (27) is a new upload too: its tap opens the post's page. */
    @Test
    public void tappingANewBlogNotificationOpensThePost() throws Exception {
        UTKActivity activity = PushTest.startAsAlice();
        PushTest.deliver("msg_type_id", "27", "upload_type", "7", "upload_id", "701", "upload_name", "Welcome to the new app",
                "uploader_id", "1", "uploader_name", "admin");
        tap(activity, 27);
        assertTrue(top(activity) instanceof ContentViewFragmentStatic);
        // The post's page must load its body text, not only its title.
        assertTrue(AppRunner.waitForText(top(activity).getView(), "Uploads, chat and the new skin creator are here."));
    }
}
