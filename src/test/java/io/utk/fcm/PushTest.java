/*
 * Feeds pushes to UTKFirebaseMessagingService the way Firebase does and checks the notifications,
 * their channels, and the history kept for the in-app drawer. deliver packs key-value pairs into a
 * messaging-event intent and runs the service's start command. shown looks a notification up by
 * id, which the checks expect to equal the push's msg_type_id. history reads the stored entries,
 * which check treats as newest last. Every test logs in first, because pushes for accounts not
 * signed in on the device are dropped; NotificationTapTest reuses startAsAlice, deliver and shown.
 */
package io.utk.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.koushikdutta.ion.Ion;

import io.realm.Realm;
import io.utk.AppRunner;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.messaging.model.Message;
import io.utk.util.API;
import io.utk.util.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Pushes as Firebase delivers them to the app's messaging service: the notification each type builds, what is kept
 * for the notification drawer, and what is not shown.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** The started app, where Alice has logged in (the app loads its accounts again after a login). */
    public static UTKActivity startAsAlice() throws Exception {
        UTKActivity activity = AppRunner.start();
        AppRunner.login("alice", "alice-password");
        activity.initAccounts();
        // Waiting for currentUser means the pushes delivered next find the user already signed in.
        assertTrue(AppRunner.waitFor(() -> activity.currentUser != null));
        return activity;
    }

    /** Delivers a push with this data (key, value, ...) to the app's messaging service. */
    public static void deliver(String... data) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        // Arguments alternate key then value, and every value goes in as a String extra. An odd
        // count throws on the last key.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // A fresh service instance is built for every push, so anything that lasts across pushes
        // is kept outside it, such as the notification manager and the saved history.
        Robolectric.buildService(UTKFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    public static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The shown notification with this id, or null. */
    public static Notification shown(int id) {
        // Only active notifications are searched; the first one with a matching id wins, and null
        // means none was shown.
        for (StatusBarNotification n : notificationManager().getActiveNotifications()) {
            if (n.getId() == id) {
                return n.getNotification();
            }
        }
        return null;
    }

    public static List<io.utk.ui.features.user.model.Notification> history() throws Exception {
        return io.utk.ui.features.user.model.Notification.getAll(RuntimeEnvironment.getApplication());
    }

    public static String avatar(long uid) {
        // Fills the user id into the API's avatar URL pattern; saved icon URLs are compared
        // against the result.
        return String.format(API.URL_USER_AVATAR, uid);
    }

    @Test
    public void aPushIsShownAsANotificationAndKeptForTheDrawer() throws Exception {
        startAsAlice();

        deliver("msg_type_id", "2", "followed_by_id", "4", "followed_by_name", "bob", "me_id", "3", "me_name", "alice");

        Notification notification = shown(2);
        assertNotNull(notification);
        // A follow, type 2, is posted on the channel named by the package plus its type number,
        // and that channel must exist in the manager.
        assertEquals("io.utk.android2", notification.getChannelId());
        assertNotNull(notificationManager().getNotificationChannel("io.utk.android2"));
        assertEquals("bob follows you now", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to see the profile.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        io.utk.ui.features.user.model.Notification saved = history().get(0);
        assertEquals("bob follows you now", saved.getTitle());
        assertEquals("alice", saved.getMeName());
        // The saved icon URL is the avatar of user 4, the followed_by_id in the push, and the raw
        // push data is kept in the entry's Bundle.
        assertEquals(avatar(4), saved.getIconUrl());
        assertEquals("4", saved.getBundle().getString("followed_by_id"));
    }

    /**
     * Native graphics mode makes bitmaps hold real pixels, which the compress step and the colour
     * check below need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theAvatarReplacesThePlaceholderOnceLoaded() throws Exception {
        startAsAlice();
        // bob's avatar: red, as his account's edit screen uploads it
        Bitmap red = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The avatar is uploaded as a real PNG so the service later downloads an image of a known
        // colour.
        File png = File.createTempFile("avatar", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // Logging in the second account supplies the token the avatar update needs. get() waits
        // for the upload, so the image is in place before the push arrives.
        String token = accounts.peekAuthToken(AppRunner.login("bob", "bob-password"), AppRunner.TOKEN_TYPE);
        Ion.with(RuntimeEnvironment.getApplication()).load(API.URL_USER_UPDATE_AVATAR).setMultipartParameter("me", "4")
                .setMultipartParameter("token", token).setMultipartFile("avatar", "image/png", png).asString().get();

        // Firebase hands a message to the service on a worker thread, where the avatar is loaded
        UTKFirebaseMessagingService service = Robolectric.buildService(UTKFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        for (String[] pair : new String[][]{{"msg_type_id", "3"}, {"liker_id", "4"}, {"liker_name", "bob"},
                {"liked_who_id", "3"}, {"liked_who_name", "alice"}, {"liked_what_type", "1"}, {"liked_what_id", "101"}}) {
            data.putString(pair[0], pair[1]);
        }
        // onMessageReceived runs on its own thread, including the avatar fetch; join waits up to
        // ten seconds for it.
        Thread worker = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        worker.start();
        worker.join(10_000);

        Drawable icon = shown(3).getLargeIcon().loadDrawable(RuntimeEnvironment.getApplication());
        Bitmap avatar = ((BitmapDrawable) icon).getBitmap();
        // The centre pixel must be pure red, which holds only if the downloaded avatar, and not
        // the placeholder, became the large icon.
        assertEquals(Color.RED, avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2));
    }

    @Test
    public void eachTypeBuildsItsNotification() throws Exception {
        startAsAlice();
        // type, title, text, avatar's uid (0: none), data
        Object[][] pushes = {
                {3, "bob liked your Map", "Tap to see your Map.", 4L, new String[]{"liker_id", "4", "liker_name", "bob",
                        "liked_who_id", "3", "liked_who_name", "alice", "liked_what_type", "1", "liked_what_id", "101"}},
                {4, "bob commented on your Mod", "Nice ores", 4L, new String[]{"commenter_id", "4", "commenter_name", "bob",
                        "commented_whose_id", "3", "commented_whose_name", "alice", "commented_what_type", "2",
                        "commented_what_id", "202", "comment_msg", "Nice ores"}},
                {5, "carol replied to your comment", "Agreed", 5L, new String[]{"commenter_id", "5", "commenter_name", "carol",
                        "commented_parent_author_id", "3", "commented_parent_author_name", "alice", "comment_msg", "Agreed",
                        "commented_what_type", "1", "commented_what_id", "101"}},
                {6, "New message from bob", "See you later", 4L, new String[]{"messaging_type", "1",
                        "messaging_message_id", "9001", "messaging_sender_id", "4", "messaging_sender_name", "bob",
                        "messaging_receiver_id", "3", "messaging_receiver_name", "alice",
                        "messaging_message_text_full", "See you later", "messaging_message_status", "1",
                        "messaging_message_time", "2026-01-02 10:00:00"}},
                {7, "You received 50 diamonds", "From bob", 3L, new String[]{"diamonds_amount", "50",
                        "diamonds_sender_name", "bob", "diamonds_receiver_id", "3", "diamonds_receiver_name", "alice"}},
                {8, "Your Seed was removed", "Reason: Spam", 0L, new String[]{"deleted_what_type", "3",
                        "deleted_whose_id", "3", "deleted_whose_name", "alice", "delete_reason", "Spam"}},
                {10, "New rank!", "You are a Creator now.", 3L, new String[]{"rank_new_rank", "4",
                        "rank_new_who_id", "3", "rank_new_who_name", "alice"}},
                {20, "Update available", "A new version of the app is ready: update it from your app store.", 0L, new String[0]},
                {30, "New achievement!", "You unlocked First upload.", 0L, new String[]{"achievement_user_id", "3",
                        "achievement_user_name", "alice", "achievement_name", "First upload"}},
        };
        for (Object[] push : pushes) {
            // Each row runs through check, which adds the msg_type_id pair in front and verifies
            // the shown notification and the newest saved entry.
            check((Integer) push[0], (String) push[1], (String) push[2], (Long) push[3], (String[]) push[4]);
        }
        String[] kinds = {"Map", "Mod", "Seed", "Server", "Skin", "Texture Pack", "Blog"};
        for (int kind = 1; kind <= 7; kind++) {
            // Each upload kind is sent as type 20 plus the kind, with the title's word taken from
            // kinds at kind minus 1. For example, kind 3 is sent as type 23 and titled with
            // "Seed".
            check(20 + kind, "bob uploaded a new " + kinds[kind - 1], "Upload " + kind, 4L, new String[]{
                    "upload_type", Integer.toString(kind), "upload_id", "9" + kind, "upload_name", "Upload " + kind,
                    "uploader_id", "4", "uploader_name", "bob"});
        }
        // a group's message is titled and pictured by its group
        String groupAvatar = io.utk.Constants.PROTOCOL + "s.assethub.example/groups/801/avatar";
        // A group message carries the group's name and avatar; the notification's text starts with
        // the sender's name.
        deliver("msg_type_id", "6", "messaging_type", "2", "messaging_group_id", "801", "messaging_group_name", "Builders",
                "messaging_group_avatar", groupAvatar, "messaging_message_id", "9003", "messaging_sender_id", "4",
                "messaging_sender_name", "bob", "messaging_receiver_id", "3", "messaging_receiver_name", "alice",
                "messaging_message_text_full", "Meet at spawn", "messaging_message_status", "1",
                "messaging_message_time", "2026-01-02 11:00:00");
        assertEquals("New message in Builders", shown(6).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("bob: Meet at spawn", shown(6).extras.getString(Notification.EXTRA_TEXT));
        List<io.utk.ui.features.user.model.Notification> history = history();
        // The saved icon URL is the group's avatar, not the sender's.
        assertEquals(groupAvatar, history.get(history.size() - 1).getIconUrl());
        // the chat message is stored for the chat screens
        Message message = Realm.getDefaultInstance().where(Message.class).equalTo("id", 9001L).findFirst();
        assertEquals("See you later", message.getText());
    }

    private static void check(int type, String title, String text, long avatarUid, String[] data) throws Exception {
        // Builds the full push by putting the type pair before the row's data; type 7 with six
        // data strings gives an array of eight.
        String[] push = new String[data.length + 2];
        push[0] = "msg_type_id";
        push[1] = Integer.toString(type);
        System.arraycopy(data, 0, push, 2, data.length);
        deliver(push);

        Notification notification = shown(type);
        assertNotNull("type " + type, notification);
        // Each type has its own channel, named by appending the type number, and check requires
        // that channel to exist in the manager.
        assertEquals("io.utk.android" + type, notification.getChannelId());
        assertNotNull("type " + type, notificationManager().getNotificationChannel(notification.getChannelId()));
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
        List<io.utk.ui.features.user.model.Notification> history = history();
        io.utk.ui.features.user.model.Notification saved = history.get(history.size() - 1);
        assertEquals(type, saved.getMsgTypeId());
        assertEquals(title, saved.getTitle());
        // With avatarUid 0, the saved icon URL is the empty string and no large icon is set.
        // Otherwise both come from that user's avatar.
        assertEquals(avatarUid == 0 ? "" : avatar(avatarUid), saved.getIconUrl());
        assertEquals(avatarUid != 0, notification.getLargeIcon() != null);
    }

    @Test
    public void whatIsNotForThisUserIsNotShown() throws Exception {
        startAsAlice();
        // A valid follow push, so the only cause of the first drop is the preference.
        String[] follow = {"msg_type_id", "2", "followed_by_id", "4", "followed_by_name", "bob", "me_id", "3", "me_name", "alice"};

        // notifications switched off
        PreferenceUtils.save(RuntimeEnvironment.getApplication(), "show_notifications", false);
        deliver(follow);
        assertNull(shown(2));
        PreferenceUtils.save(RuntimeEnvironment.getApplication(), "show_notifications", true);

        // for an account that is not logged in here
        deliver("msg_type_id", "2", "followed_by_id", "3", "followed_by_name", "alice", "me_id", "5", "me_name", "carol");
        // a message that one of our accounts sent to another
        AppRunner.login("bob", "bob-password");
        deliver("msg_type_id", "6", "messaging_type", "1", "messaging_message_id", "9002", "messaging_sender_id", "3",
                "messaging_sender_name", "alice", "messaging_receiver_id", "4", "messaging_receiver_name", "bob",
                "messaging_message_text_full", "Hi", "messaging_message_status", "1",
                "messaging_message_time", "2026-01-02 10:00:00");
        // a type the app does not know, a push without one, and one whose data its type cannot read
        deliver("msg_type_id", "99");
        deliver("title", "no type");
        deliver("msg_type_id", "3", "liker_id", "4", "liker_name", "bob");

        // None of the pushes above may be shown or saved; a leak in any single case fails both
        // checks.
        assertEquals(0, notificationManager().getActiveNotifications().length);
        assertTrue(history().isEmpty());
    }
}
