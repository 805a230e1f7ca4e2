/*
 * Checks pushes that arrive by the older broadcast route, from receipt to the shown notification.
 * receive() turns key/value pairs into a RECEIVE broadcast for the app's package. It then drains
 * the main looper and runs the scheduled jobs, so the job has posted its notification before the
 * assertions run. Both tests log in through PushTest and read the results from the notification
 * manager and the stored history.
 */
package io.utk.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.content.Intent;

import io.utk.AppRunner;
import io.utk.fcm.PushTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pushes of the older GCM route: the manifest's GcmBroadcastReceiver schedules GcmIntentService as a job
 * (android-job, whose creators UTKApplication registers), which shows the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {

    /**
     * Arguments alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException on
     * the last key. idle comes before runScheduledJobs because the receiver must run on the looper
     * before its job exists to be run.
     */
    private static void receive(String... data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("io.utk.android");
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        AppRunner.idle();
        AppRunner.runScheduledJobs();
    }

    @Test
    public void aGcmPushIsShownThroughItsJob() throws Exception {
        PushTest.startAsAlice();

        receive("msg_type_id", "2", "followed_by_id", "4", "followed_by_name", "bob", "me_id", "3", "me_name", "alice");

        Notification notification = PushTest.shown(2);
        assertNotNull(notification);
        assertEquals("bob follows you now", notification.extras.getString(Notification.EXTRA_TITLE));
        // The history holds the same title as the notification, so one push produced both the
        // shown notification and the stored record.
        assertEquals("bob follows you now", PushTest.history().get(0).getTitle());
    }

    @Test
    public void whatWeDidOurselvesIsNotShown() throws Exception {
        PushTest.startAsAlice();

        // The first four pushes name actor id 3, which equals me_id, and each of them must be
        // dropped. Only the fifth, whose liker is id 4, may remain.
        receive("msg_type_id", "2", "followed_by_id", "3", "followed_by_name", "alice", "me_id", "3", "me_name", "alice");
        receive("msg_type_id", "3", "liker_id", "3", "liker_name", "alice", "liked_who_id", "3", "liked_who_name", "alice",
                "liked_what_type", "1", "liked_what_id", "101");
        receive("msg_type_id", "4", "commenter_id", "3", "commenter_name", "alice", "commented_whose_id", "3",
                "commented_whose_name", "alice", "commented_what_type", "1", "commented_what_id", "101", "comment_msg", "Hi");
        receive("msg_type_id", "5", "commenter_id", "3", "commenter_name", "alice", "commented_parent_author_id", "3",
                "commented_parent_author_name", "alice", "comment_msg", "Hi");
        // and one that someone else did
        receive("msg_type_id", "3", "liker_id", "4", "liker_name", "bob", "liked_who_id", "3", "liked_who_name", "alice",
                "liked_what_type", "1", "liked_what_id", "101");

        // Counting active notifications and history entries proves the self-made pushes were
        // neither shown nor stored, not merely replaced by the later one.
        assertEquals(1, PushTest.notificationManager().getActiveNotifications().length);
        assertEquals("bob liked your Map", PushTest.history().get(0).getTitle());
        assertEquals(1, PushTest.history().size());
    }
}
