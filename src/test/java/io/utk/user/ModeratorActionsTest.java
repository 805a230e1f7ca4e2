package io.utk.user;

import static io.utk.user.Screens.await;
import static io.utk.user.Screens.choose;
import static io.utk.user.Screens.dialog;
import static io.utk.user.Screens.dialogTexts;
import static io.utk.user.Screens.open;
import static io.utk.user.Screens.press;
import static io.utk.user.Screens.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.API;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The moderator actions on a profile (permission 9): change rank, suspend, ban the device. */
@RunWith(RobolectricTestRunner.class)
public class ModeratorActionsTest {

    private static UTKActivity bobsProfileAs(String... accounts) throws Exception {
        UTKActivity activity = Screens.startAs(accounts);
        open(activity, "https://app-site.example/user/4/bob");
        await(activity, "Redstone and mods.");
        return activity;
    }

    private static void tap(UTKActivity activity, int id) {
        screen(activity).findViewById(id).performClick();
        AppRunner.idle();
    }

    private static int bobsRank() throws Exception {
        return Screens.call(String.format(API.URL_USER_GET_RANK, 4)).getInt("rank");
    }

    private static void reason(String text) {
        View view = dialog().getWindow().getDecorView();
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(java.util.List.of(view));
        while (!views.isEmpty()) {
            View v = views.pop();
            if (v instanceof FloatLabeledEditText) {
                ((FloatLabeledEditText) v).getEditText().setText(text);
                return;
            }
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                    views.push(((android.view.ViewGroup) v).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no reason field");
    }

    @Test
    public void moderatorChangesTheRank() throws Exception {
        UTKActivity activity = bobsProfileAs("moderator", "moderator-password");
        assertTrue(screen(activity).findViewById(R.id.layout_account_btn_change_rank).isShown());
        assertTrue(screen(activity).findViewById(R.id.layout_account_btn_suspend).isShown());

        tap(activity, R.id.layout_account_btn_change_rank);
        assertTrue(dialogTexts(), dialogTexts().contains("Member (2)"));
        choose(1);

        assertTrue(AppRunner.waitFor(() -> "Rank changed".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(2, bobsRank());
    }

    @Test
    public void moderatorSuspendsWithAMessage() throws Exception {
        UTKActivity activity = bobsProfileAs("moderator", "moderator-password");

        tap(activity, R.id.layout_account_btn_suspend);
        reason("Spam in the comments");
        press(AlertDialog.BUTTON_POSITIVE); // 24 hours

        assertTrue(AppRunner.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Success! Message: bob is suspended until")));
        assertEquals(403, Screens.login("bob", "bob-password").getInt("code"));
    }

    @Test
    public void moderatorBansTheDevice() throws Exception {
        UTKActivity activity = bobsProfileAs("moderator", "moderator-password");
        Screens.call(API.URL_USER_LOGIN, "name", "bob", "password", "bob-password", "deviceId", "bobs-phone");

        tap(activity, R.id.layout_account_btn_ban);
        reason("Ban evasion");
        press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(AppRunner.waitFor(() -> "Device banned!".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("This device is banned.", Screens.call(API.URL_USER_REGISTER, "name", "bob2", "email", "bob2@users.example",
                "password", "bob2-password", "deviceId", "bobs-phone").getString("message"));
    }

    /** With two permitted accounts the picker chooses who signs: only the administrator may give rank 10. */
    @Test
    public void withSeveralPermittedAccountsThePickerChoosesWhoSigns() throws Exception {
        UTKActivity activity = bobsProfileAs("moderator", "moderator-password", "admin", "admin-password");

        tap(activity, R.id.layout_account_btn_change_rank);
        AlertDialog picker = (AlertDialog) dialog();
        assertTrue(dialogTexts(), dialogTexts().contains("admin") && dialogTexts().contains("moderator"));
        choose(AppRunner.texts(picker.getListView()).indexOf("admin"));
        choose(9); // Administrator (10)

        assertTrue(AppRunner.waitFor(() -> "Rank changed".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(10, bobsRank());
    }

    /** Below permission 9 (here 8, a content moderator) the profile has no moderator actions. */
    @Test
    public void permission8SeesNoModeratorActions() throws Exception {
        UTKActivity activity = AppRunner.start();
        JSONObject admin = Screens.login("admin", "admin-password");
        Screens.call(String.format(API.URL_USER_SET_RANK, 3), "rank", "8", "me", "1", "token", admin.getString("token"));
        Screens.signIn(activity, "alice", "alice-password");
        open(activity, "https://app-site.example/user/4/bob");
        await(activity, "Redstone and mods.");

        assertFalse(screen(activity).findViewById(R.id.layout_account_btn_change_rank).isShown());
        assertFalse(screen(activity).findViewById(R.id.layout_account_btn_suspend).isShown());
    }
}
