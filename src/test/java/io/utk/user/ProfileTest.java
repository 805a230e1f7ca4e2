/*
 * Exercises profiles while signed in as alice: bob's, admin's and her own, covering counts and
 * buttons shown, follow and unfollow, blocking, diamond transfers and their amount checks, images,
 * follower lists and chat. Most tests open a profile through a link, wait for known text, tap by
 * view id through tap, and then check both the screen and the stored state at the service. That
 * state is read through bob for profile fields, or through Screens.call for follower lists. amount
 * and findEditText type into the first EditText of the latest dialog.
 */
package io.utk.user;

import static io.utk.user.Screens.await;
import static io.utk.user.Screens.dialog;
import static io.utk.user.Screens.dialogTexts;
import static io.utk.user.Screens.open;
import static io.utk.user.Screens.press;
import static io.utk.user.Screens.screen;
import static io.utk.user.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.messaging.MessageListFragment;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.features.user.UserListFragment;
import io.utk.util.API;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A profile (UserContentTabs with the account page) as alice sees it: her own and other users'. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Clicks the view and drains the main looper, so any dialog, toast or fragment change the
     * click causes exists before the next step.
     */
    private static void tap(UTKActivity activity, int id) {
        screen(activity).findViewById(id).performClick();
        AppRunner.idle();
    }

    /**
     * Checks only the view's own visibility flag, unlike isShown, which also needs every parent to
     * be visible.
     */
    private static boolean shown(UTKActivity activity, int id) {
        return screen(activity).findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** bob's profile as alice's account asks the stand-in for it. */
    private static JSONObject bob(UTKActivity activity) throws Exception {
        // Asks the service for uid 4's info with alice's uid 3 and token, so follows and
        // isFollowed are relative to alice; the profile is the first element of the user array.
        return Screens.call(String.format(API.URL_GET_USER_INFO, 4), "me", "3", "token", activity.currentUser.getToken())
                .getJSONArray("user").getJSONObject(0);
    }

    @Test
    public void anotherUsersProfileOffersFollowBlockAndDiamondsButNoEdit() throws Exception {
        UTKActivity activity = Screens.startAs("alice", "alice-password");

        open(activity, "https://app-site.example/user/4/bob");

        await(activity, "Redstone and mods.");
        assertTrue(top(activity) instanceof UserContentTabs);
        Screens.awaitTitle(activity, "bob");
        // texts is a list of strings, since indexOf is used on it elsewhere; joining it with
        // toString lets contains match fragments such as "2, Followers" inside a longer text
        // instead of needing an exact element.
        String texts = AppRunner.texts(screen(activity)).toString();
        // rank 1, two followers (alice, carol), 40 diamonds; alice follows bob
        assertTrue(texts, texts.contains("Newcomer") && texts.contains("2, Followers") && texts.contains("Send diamonds (40)"));
        assertTrue(texts, texts.contains("Unfollow"));
        // last seen: relative, a tap shows the date; the uploads tabs hold bob's uploads
        assertTrue(texts, texts.contains("Last seen 5 hours ago"));
        // After the tap the relative wording must be gone; the test checks only that it
        // disappeared.
        tap(activity, R.id.layout_account_last_seen);
        assertFalse(AppRunner.texts(screen(activity)).toString().contains("Last seen 5 hours ago"));
        ((TabLayout) screen(activity).findViewById(R.id.tabs)).getTabAt(1).select();
        // Tab 1 must list Parkour Valley and not Sky Castle, so the tab shows bob's uploads and
        // not another user's.
        await(activity, "1. Parkour Valley");
        assertFalse(AppRunner.texts(screen(activity)).contains("1. Sky Castle"));
        assertTrue(shown(activity, R.id.layout_account_icon_block));
        assertFalse(shown(activity, R.id.layout_account_btn_edit));
        assertFalse(shown(activity, R.id.layout_account_btn_change_rank));
    }

    @Test
    public void loggedOutAProfileAsksToLogIn() throws Exception {
        UTKActivity activity = AppRunner.start();

        open(activity, "https://app-site.example/user/4/bob");

        // With no account signed in, the profile link shows a prompt in place of the profile.
        await(activity, "Log in or register to see profiles.");
    }

    @Test
    public void ownProfileFromTheDrawerHeaderOffersEditInstead() throws Exception {
        UTKActivity activity = Screens.startAs("alice", "alice-password");

        // The clickable field in the drawer header opens the active account's own profile.
        activity.findViewById(R.id.drawer_layout_clickable_field).performClick();
        AppRunner.idle();

        await(activity, "I build castles and sky islands.");
        Screens.awaitTitle(activity, "alice");
        assertTrue(AppRunner.texts(screen(activity)).contains("Regular"));
        assertTrue(shown(activity, R.id.layout_account_btn_edit));
        assertFalse(shown(activity, R.id.layout_account_btn_follow));
        assertFalse(shown(activity, R.id.layout_account_icon_block));
        assertFalse(shown(activity, R.id.layout_account_send_diamonds_container_card));
        // no chat with oneself
        tap(activity, R.id.layout_account_open_chat);
        // The top fragment is still the profile, so the chat tap opened no message list.
        assertTrue(top(activity) instanceof UserContentTabs);
    }

    @Test
    public void followShowsRecommendedUsersAndUnfollowUndoesIt() throws Exception {
        UTKActivity activity = Screens.startAs("alice", "alice-password");
        open(activity, "https://app-site.example/user/1/admin");
        // Waiting for Follow shows that the profile has loaded with alice not yet following admin.
        await(activity, "Follow");

        tap(activity, R.id.layout_account_btn_follow);

        await(activity, "Unfollow");
        // The follower count went from 1 to 2; the unfollow below brings it back to 1.
        assertTrue(AppRunner.texts(screen(activity)).toString().contains("2, Followers"));
        assertTrue(bob(activity).getBoolean("follows"));
        // Followers page 1 of uid 1 now names alice; the quotes tie the match to a whole JSON
        // string value rather than part of a longer name.
        assertTrue(Screens.call(String.format(API.URL_GET_USER_FOLLOWERS, 1, 1)).toString().contains("\"alice\""));
        // the row of recommended users: the one user alice does not follow yet
        RecyclerView row = screen(activity).findViewById(R.id.layout_account_recycler_view_recommendations);
        // The recommendations row becomes visible only after it loads, so the wait covers both its
        // visibility and the moderator entry.
        assertTrue(AppRunner.waitFor(() -> row.getVisibility() == View.VISIBLE && AppRunner.texts(row).contains("moderator")));

        // A second tap on the same button unfollows.
        tap(activity, R.id.layout_account_btn_follow);

        // the button itself: the screen's first-run hint is titled "Follow" too
        TextView follow = screen(activity).findViewById(R.id.layout_account_btn_follow);
        assertTrue(AppRunner.waitFor(() -> "Follow".contentEquals(follow.getText())));
        assertTrue(AppRunner.texts(screen(activity)).toString().contains("1, Followers"));
        // The service's follower list no longer contains alice, so the unfollow was stored and not
        // only shown.
        assertFalse(Screens.call(String.format(API.URL_GET_USER_FOLLOWERS, 1, 1)).toString().contains("\"alice\""));
    }

    @Test
    public void aRefusedFollowSaysSo() throws Exception {
        UTKActivity activity = Screens.startAs("alice", "alice-password");
        JSONObject bob = Screens.login("bob", "bob-password");
        // bob calls the block endpoint for uid 3 with his own token and me=4, so alice's follow
        // attempt below is refused.
        Screens.call(String.format(API.URL_BLOCK, 3), "action", "1", "me", "4", "token", bob.getString("token"));
        open(activity, "https://app-site.example/user/4/bob");
        await(activity, "Follow");

        tap(activity, R.id.layout_account_btn_follow);

        // The exact toast text is asserted; here bob's block is what causes the refusal.
        assertTrue(AppRunner.waitFor(() -> "You can't follow any more users.".equals(ShadowToast.getTextOfLatestToast())));
        // The service stored no follow.
        assertFalse(bob(activity).getBoolean("follows"));
    }

    @Test
    public void blockAndUnblockShowTheServicesAnswer() throws Exception {
        UTKActivity activity = Screens.startAs("alice", "alice-password");
        open(activity, "https://app-site.example/user/4/bob");
        await(activity, "Redstone and mods.");

        // The block icon opens a confirmation; its positive button blocks, and the negative button
        // unblocks, as the second half of the test uses.
        tap(activity, R.id.layout_account_icon_block);
        press(AlertDialog.BUTTON_POSITIVE);

        // The service's answer appears in a dialog rather than a toast, so the wait reads the
        // texts of the latest dialog.
        assertTrue(AppRunner.waitFor(() -> dialogTexts().contains("bob is blocked: no more messages or follows from them.")));
        // a block ends the follows both ways
        assertFalse(bob(activity).getBoolean("follows"));
        assertFalse(bob(activity).getBoolean("isFollowed"));

        tap(activity, R.id.layout_account_icon_block);
        press(AlertDialog.BUTTON_NEGATIVE);

        // The same icon now leads to the unblock answer, again shown in a dialog.
        assertTrue(AppRunner.waitFor(() -> dialogTexts().contains("bob is unblocked.")));
    }

    @Test
    public void sendDiamondsAsksTheAmountThenConfirms() throws Exception {
        UTKActivity activity = Screens.startAs("alice", "alice-password");
        open(activity, "https://app-site.example/user/4/bob");
        await(activity, "Send diamonds (40)");

        tap(activity, R.id.layout_account_send_diamonds_container);
        // Types 25 into the amount field; the positive button then moves on to a confirmation
        // dialog.
        amount("25");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogTexts(), dialogTexts().contains("alice, do you want to send 25 diamonds to bob?"));
        press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(AppRunner.waitFor(() -> "Diamonds sent!".equals(ShadowToast.getTextOfLatestToast())));
        // bob's 40 diamonds plus the 25 sent give the 65 stored at the service.
        assertEquals(65, bob(activity).getInt("diamonds"));
    }

    /** The amount dialog's checks: a number from 10 up; 5 digits at most; a cancelled confirmation sends nothing. */
    @Test
    public void diamondsAmountRange() throws Exception {
        UTKActivity activity = Screens.startAs("alice", "alice-password");
        open(activity, "https://app-site.example/user/4/bob");
        await(activity, "Send diamonds (40)");

        // Each pair is an input and the toast it should raise: empty text, and 9, one below the
        // minimum of 10. Both close the amount dialog without reaching a confirmation.
        for (String[] refused : new String[][]{{"", "Please enter a number."}, {"9", "You can send at least 10 diamonds."}}) {
            tap(activity, R.id.layout_account_send_diamonds_container);
            amount(refused[0]);
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(refused[1], ShadowToast.getTextOfLatestToast());
            assertFalse(dialog().isShowing());
        }

        tap(activity, R.id.layout_account_send_diamonds_container);
        // Typing 100000 leaves 10000 in the field: it holds at most five characters, so the sixth
        // digit is dropped.
        assertEquals("10000", amount("100000"));
        // 10, the lowest allowed amount, does reach the confirmation.
        amount("10");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogTexts().contains("send 10 diamonds"));
        // Cancelling the confirmation shows the toast below, and bob's balance stays at 40.
        press(AlertDialog.BUTTON_NEGATIVE);

        assertEquals("No diamonds were sent.", ShadowToast.getTextOfLatestToast());
        assertEquals(40, bob(activity).getInt("diamonds"));
    }

    /** Types into the amount dialog; what the field then holds. */
    private static String amount(String text) {
        // Returns the field's text after any input limits have applied, which is how the
        // five-digit cap is observed.
        android.widget.EditText field = findEditText(dialog().getWindow().getDecorView());
        field.setText(text);
        return field.getText().toString();
    }

    /**
     * Recursive depth-first search for the first EditText in child order. It returns null when the
     * tree has none, and amount then throws NullPointerException.
     */
    private static android.widget.EditText findEditText(View view) {
        if (view instanceof android.widget.EditText) {
            return (android.widget.EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void ranksDialogAndAvatarAndBannerShownAndFullScreen() throws Exception {
        UTKActivity activity = Screens.startAs("alice", "alice-password");
        // bob's avatar and banner, as his account's edit screen uploads them
        java.io.File png = java.io.File.createTempFile("picture", ".png");
        java.nio.file.Files.write(png.toPath(), EditAccountTest.PNG);
        String token = Screens.login("bob", "bob-password").getString("token");
        // Each row pairs an upload endpoint with its multipart file field name. Both uploads go
        // out as bob, with me=4 and his token, and get() waits for each to finish.
        for (String[] upload : new String[][]{{API.URL_USER_UPDATE_AVATAR, "avatar"}, {API.URL_USER_UPDATE_BANNER, "banner"}}) {
            com.koushikdutta.ion.Ion.with(activity).load(upload[0]).setMultipartParameter("me", "4")
                    .setMultipartParameter("token", token).setMultipartFile(upload[1], "image/png", png).asString().get();
        }
        open(activity, "https://app-site.example/user/4/bob");
        await(activity, "Redstone and mods.");
        for (int id : new int[]{R.id.layout_account_avatar, R.id.layout_account_banner}) {
            android.widget.ImageView image = screen(activity).findViewById(id);
            // Images load asynchronously, so the wait ends once each ImageView holds a decoded
            // bitmap.
            assertTrue(AppRunner.waitFor(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
        }

        // Tapping the rank row opens a dialog listing the ranks.
        tap(activity, R.id.layout_account_rank_container);
        assertTrue(dialog().isShowing());
        assertTrue(dialogTexts(), dialogTexts().contains("Ranks") && dialogTexts().contains("Newcomer"));

        tap(activity, R.id.layout_account_avatar);
        // The full-screen image viewer is a plain Dialog, not an AlertDialog. It is dismissed so
        // that the banner's viewer becomes the latest dialog.
        assertTrue(dialog().isShowing() && !(dialog() instanceof AlertDialog));
        dialog().dismiss();
        tap(activity, R.id.layout_account_banner);
        assertTrue(dialog().isShowing() && !(dialog() instanceof AlertDialog));
    }

    @Test
    public void followersOnTapFollowingsOnLongPressAndARowOpensItsProfile() throws Exception {
        UTKActivity activity = Screens.startAs("alice", "alice-password");
        open(activity, "https://app-site.example/user/4/bob");
        await(activity, "Redstone and mods.");

        // A long press opens the followings list, which here contains alice; back then returns to
        // the profile.
        screen(activity).findViewById(R.id.layout_account_followers_container).performLongClick();
        AppRunner.idle();
        assertTrue(top(activity) instanceof UserListFragment);
        await(activity, "alice");
        Screens.awaitTitle(activity, "Followings");
        activity.onBackPressed();
        AppRunner.idle();

        // A normal tap opens the followers instead, which list carol and alice.
        tap(activity, R.id.layout_account_followers_container);
        await(activity, "carol");
        Screens.awaitTitle(activity, "Followers");
        assertTrue(AppRunner.texts(screen(activity)).contains("alice"));

        RecyclerView list = screen(activity).findViewById(R.id.layout_user_list_recycler_view);
        // Clicks the row whose texts include carol; only rows already laid out as children are
        // searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRunner.texts(list.getChildAt(i)).contains("carol")) {
                list.getChildAt(i).performClick();
            }
        }
        AppRunner.idle();
        // carol's profile opened, recognised by her bio.
        await(activity, "Skins and pixel art.");
        Screens.awaitTitle(activity, "carol");
    }

    @Test
    public void messageOpensTheChatWithThatUser() throws Exception {
        UTKActivity activity = Screens.startAs("alice", "alice-password");
        open(activity, "https://app-site.example/user/4/bob");
        await(activity, "Redstone and mods.");

        tap(activity, R.id.layout_account_open_chat);

        // The chat button replaces the profile with the message list for bob, which shows a
        // message from their conversation.
        assertTrue(top(activity) instanceof MessageListFragment);
        await(activity, "Yes! The towers are great.");
    }
}
