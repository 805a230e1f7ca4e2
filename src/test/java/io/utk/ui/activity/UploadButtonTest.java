/*
 * Checks the toolbar upload button in both account states. As a guest it should show a log-in
 * prompt and keep home on top; after logging in it should open the upload tabs.
 */
package io.utk.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.features.home.HomeFragment;
import io.utk.ui.features.upload.AddContentTabs;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UploadButtonTest {

    /** The toolbar's upload button asks a guest to join, and opens the upload forms once logged in. */
    @Test
    public void uploadAsksGuestsToJoinAndOpensTheFormsWhenLoggedIn() throws Exception {
        // The guest pass must run first: the same activity is reused after login, so the prompt
        // can only be seen before any account exists.
        UTKActivity activity = AppRunner.start();
        shadowOf(activity).clickMenuItem(R.id.menu_upload);
        AppRunner.idle();
        // The dialog's texts are read from its decor view, because the prompt is a dialog window
        // and not part of the fragment stack.
        List<String> dialog = AppRunner.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(dialog.toString(), dialog.containsAll(List.of("You need to be logged in to upload.", "Log in")));
        assertTrue(AppRunner.top(activity) instanceof HomeFragment);
        // Dismissed here so that the dialog does not stay showing through the logged-in half of
        // the test.
        ShadowDialog.getLatestDialog().dismiss();

        AppRunner.login("bob", "bob-password");
        // Logging in alone does not change the running activity; it has to reread the accounts
        // before the button sees a user.
        activity.initAccounts();
        // currentUser is set off the main thread, so this polls for it; clicking before it is set
        // would give the guest prompt again.
        assertTrue(AppRunner.waitFor(() -> activity.currentUser != null));
        shadowOf(activity).clickMenuItem(R.id.menu_upload);
        AppRunner.idle();
        assertTrue(AppRunner.top(activity) instanceof AddContentTabs);
        // The tabs' titles come out in capitals, one tab per uploadable type.
        assertTrue(AppRunner.texts(AppRunner.top(activity).requireView()).containsAll(List.of("MAP", "MOD", "TEXTURE PACK")));
    }
}
