/*
 * Checks the notifications drawer opened by the toolbar bell. Logged in, pushes sent in a known
 * order must be listed newest first, and tapping a row must start the activity again with an
 * intent that opens the liked upload. Logged out, the drawer must show its register text, and its
 * button must start the authenticator activity. openDrawer() is shared by both tests and waits for
 * the drawer to be fully open before returning it.
 */
package io.utk.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.authentication.SystemAccountManager;
import io.utk.authentication.UTKAuthenticatorActivity;
import io.utk.fcm.PushTest;
import io.utk.ui.activity.UTKActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The toolbar's bell opens the right drawer, NotificationListFragment: the notifications that pushes left, newest
 * first; a row opens its screen. Logged out, it asks to log in and leads there.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationDrawerTest {

    private static View openDrawer(UTKActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_notifications);
        // The right drawer has to finish opening before its rows are laid out and counted.
        assertTrue(AppRunner.waitForDrawer(activity.drawerLayout, Gravity.END, true));
        return activity.findViewById(R.id.fragment_drawer_right);
    }

    @Test
    public void theBellListsTheNotificationsNewestFirstAndARowOpensItsScreen() throws Exception {
        UTKActivity activity = PushTest.startAsAlice();
        // A follow push. These keys are the data fields the push handler reads to build the
        // notification text.
        PushTest.deliver("msg_type_id", "2", "followed_by_id", "4", "followed_by_name", "bob", "me_id", "3", "me_name", "alice");
        // The short sleep gives the second push a later time than the first, and the newest-first
        // order below relies on that.
        Thread.sleep(2);
        // A like push of type 3 on upload 101 of content type 1, which is shown as a Map.
        PushTest.deliver("msg_type_id", "3", "liker_id", "5", "liker_name", "carol", "liked_who_id", "3",
                "liked_who_name", "alice", "liked_what_type", "1", "liked_what_id", "101");

        View drawer = openDrawer(activity);

        RecyclerView rows = drawer.findViewById(R.id.layout_notification_list_rv);
        // Two rows: both pushes, with nothing else in the list.
        assertEquals(2, rows.getChildCount());
        List<String> first = AppRunner.texts(rows.getChildAt(0));
        assertTrue(first.toString(), first.contains("carol liked your Map") && first.contains("alice"));
        assertTrue(AppRunner.texts(rows.getChildAt(1)).contains("bob follows you now"));

        // A row does not navigate in place; it starts the main activity with an intent, which the
        // test then hands back through onNewIntent.
        rows.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UTKActivity.class.getName(), started.getComponent().getClassName());
        activity.onNewIntent(started);
        assertTrue(AppRunner.waitForText(activity.findViewById(R.id.fragment_content), "Sky Castle"));
        // Opening the target also closes the drawer.
        assertTrue(AppRunner.waitForDrawer(activity.drawerLayout, Gravity.END, false));
    }

    @Test
    @Config(shadows = SystemAccountManager.class)
    public void loggedOutItAsksToLogIn() {
        UTKActivity activity = AppRunner.start();

        View drawer = openDrawer(activity);
        List<String> texts = AppRunner.texts(drawer);

        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.notification_list_register_label)));
        // its button leads to the login
        drawer.findViewById(R.id.layout_notification_list_btn_login).performClick();
        // Started intents are taken from the queue one per poll until the authenticator shows up,
        // with a 5 second limit.
        assertTrue(AppRunner.waitFor(() -> {
            // the start's permission request comes first
            Intent started = shadowOf(activity).getNextStartedActivity();
            return started != null && started.getComponent() != null
                    && UTKAuthenticatorActivity.class.getName().equals(started.getComponent().getClassName());
        }, 5_000));
    }
}
