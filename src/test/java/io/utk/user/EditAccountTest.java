/*
 * Tests of account editing through EditAccountFragment. editAccount opens the own profile from the
 * drawer and presses its edit button. edit then opens a field's dialog, fills its text fields in
 * layout order and presses the positive button. Outcomes are checked by toasts, by the
 * AccountManager (with AccountRenameShadow providing the rename), by saved preferences and by
 * asking the service through Screens. An invalid entry is expected to show a toast and leave the
 * service's data unchanged.
 */
package io.utk.user;

import static io.utk.user.Screens.await;
import static io.utk.user.Screens.dialog;
import static io.utk.user.Screens.press;
import static io.utk.user.Screens.screen;
import static io.utk.user.Screens.top;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.soundcloud.android.crop.Crop;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.user.EditAccountFragment;
import io.utk.util.API;
import io.utk.util.PreferenceUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** EditAccountFragment from the own profile's edit button: each field's dialog, its checks, the update, the stored account. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountRenameShadow.class)
public class EditAccountTest {

    /** A 1x1 PNG. */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    private static UTKActivity editAccount() throws Exception {
        UTKActivity activity = Screens.startAs("alice", "alice-password");
        activity.findViewById(R.id.drawer_layout_clickable_field).performClick();
        AppRunner.idle();
        // Waits for the bio on the profile, then for the e-mail on the edit screen, so both
        // screens have loaded before fields are tapped.
        await(activity, "I build castles and sky islands.");
        screen(activity).findViewById(R.id.layout_account_btn_edit).performClick();
        AppRunner.idle();
        assertTrue(top(activity) instanceof EditAccountFragment);
        await(activity, "alice@users.example");
        return activity;
    }

    private static AccountManager accounts() {
        return AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication());
    }

    private static Account account() {
        // The first account of the app's type; the tests expect alice to be the only one.
        return accounts().getAccountsByType(AppRunner.ACCOUNT_TYPE)[0];
    }

    /** Opens the field's dialog, fills its text fields in order and saves. */
    private static void edit(UTKActivity activity, int field, String... values) {
        // The field's tap opens its dialog; idle() lets it show before its inputs are collected.
        screen(activity).findViewById(field).performClick();
        AppRunner.idle();
        List<EditText> inputs = new ArrayList<>();
        collect(dialog().getWindow().getDecorView(), inputs);
        // Each value fills the input at the same index. Inputs beyond the values given keep their
        // text, and more values than inputs would throw.
        for (int i = 0; i < values.length; i++) {
            inputs.get(i).setText(values[i]);
        }
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * A depth-first, pre-order walk, so inputs are collected in layout order; an EditText's own
     * children are not searched.
     */
    private static void collect(View view, List<EditText> inputs) {
        if (view instanceof EditText) {
            inputs.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), inputs);
            }
        }
    }

    private static void awaitToast(String text) {
        // Polls until the latest toast has exactly this text; on failure the message shows the
        // toast that was shown instead.
        assertTrue(text + " not shown, " + ShadowToast.getTextOfLatestToast(),
                AppRunner.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void newNameIsSavedAndTheStoredAccountFollows() throws Exception {
        UTKActivity activity = editAccount();
        // Saving the old name as the preferred account lets the test check that the rename updates
        // this preference too.
        PreferenceUtils.save(activity, "preferred_account", "alice");

        edit(activity, R.id.layout_account_edit_name, "alice_b");

        awaitToast("Updated your name");
        // Through AccountRenameShadow, the stored account now carries the new name and can still
        // log in with the old password.
        assertEquals("alice_b", account().name);
        assertEquals("alice_b", PreferenceUtils.getSavedString(activity, "preferred_account"));
        assertEquals(1, Screens.login("alice_b", "alice-password").getInt("success"));
    }

    /** The e-mail dialog refuses the same address and an invalid one before it asks the service. */
    @Test
    public void emailChecksThenUpdate() throws Exception {
        UTKActivity activity = editAccount();

        edit(activity, R.id.layout_account_edit_email, "alice@users.example");
        assertEquals("This is your email address already.", ShadowToast.getTextOfLatestToast());
        edit(activity, R.id.layout_account_edit_email, "alice.users.example");
        assertEquals("This is no valid email address.", ShadowToast.getTextOfLatestToast());
        // The old address still logs in, so neither rejected address changed the account.
        assertEquals(1, Screens.login("alice@users.example", "alice-password").getInt("success"));

        edit(activity, R.id.layout_account_edit_email, "alice@castles.example");

        awaitToast("Updated your email");
        assertEquals("alice@castles.example", accounts().getUserData(account(), "USER_EMAIL"));
        assertEquals(1, Screens.login("alice@castles.example", "alice-password").getInt("success"));
    }

    @Test
    public void bioNeedsFourCharactersThenIsSaved() throws Exception {
        UTKActivity activity = editAccount();

        // "abc" has 3 characters, one fewer than the bio's minimum.
        edit(activity, R.id.layout_account_edit_bio, "abc");
        assertEquals("The bio needs 4 to 1000 characters.", ShadowToast.getTextOfLatestToast());
        edit(activity, R.id.layout_account_edit_bio, "Castles and towers");

        awaitToast("Updated your bio");
        // Reads the bio back from the service using the current user's token.
        assertEquals("Castles and towers", Screens.call(String.format(API.URL_GET_USER_INFO, 3), "me", "3",
                "token", activity.currentUser.getToken()).getJSONArray("user").getJSONObject(0).getString("bio"));
    }

    /** The password dialog wants all three fields and the new one twice alike; then the account keeps the new one. */
    @Test
    public void passwordChecksThenUpdate() throws Exception {
        UTKActivity activity = editAccount();

        // The new password and its repeat differ, so the update is refused.
        edit(activity, R.id.layout_account_edit_password, "alice-password", "new-password", "other-password");
        assertEquals("The new passwords do not match.", ShadowToast.getTextOfLatestToast());
        // An empty current password gets the same mismatch toast in this test, and the old
        // password still logs in afterwards.
        edit(activity, R.id.layout_account_edit_password, "", "new-password", "new-password");
        assertEquals("The new passwords do not match.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Screens.login("alice", "alice-password").getInt("success"));

        edit(activity, R.id.layout_account_edit_password, "alice-password", "new-password", "new-password");

        awaitToast("Updated your password");
        assertEquals(1, Screens.login("alice", "new-password").getInt("success"));
        // The stored account keeps the new password as well as the service.
        assertEquals("new-password", accounts().getPassword(account()));
    }

    @Test
    public void avatarIsPickedCroppedAndUploaded() throws Exception {
        UTKActivity activity = editAccount();
        ShadowActivity shadow = shadowOf(activity);
        File picked = new File(activity.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), PNG);

        screen(activity).findViewById(R.id.layout_account_edit_avatar).performClick();
        AppRunner.idle();
        // The avatar button starts the picker by its action; the test answers with a file path
        // under "single_path", as the gallery does.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals("luminous.ACTION_PICK", pick.intent.getAction());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("single_path", picked.getPath()));
        AppRunner.idle();

        // After the pick, the app starts a crop request for the output URI given in EXTRA_OUTPUT.
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No crop activity runs, so the test writes the PNG to that URI itself before returning
        // it.
        Files.write(new File(cropped.getPath()).toPath(), PNG);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        awaitToast("Saved.");
        // After "Saved.", the avatar served for the user must match the uploaded PNG byte for
        // byte.
        byte[] avatar = com.koushikdutta.ion.Ion.with(activity).load(String.format(API.URL_USER_AVATAR, 3)).asByteArray().get();
        assertArrayEquals(PNG, avatar);
    }
}
