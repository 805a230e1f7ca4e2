/*
 * Taps each item of the left drawer as a guest and as a logged-in user and checks what each one
 * opens. The public helpers menu(), tap() and top() are also used by other drawer tests. tap()
 * opens the drawer and waits for it to be fully open before firing the item. Dialogs are dismissed
 * after being read, and started intents are consumed, so each later tap's result is seen alone.
 */
package io.utk.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.fcm.PushTest;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.home.HomeFragment;
import io.utk.ui.features.rewards.RewardsListFragment;
import io.utk.ui.features.upload.AddContentTabs;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The left drawer's items, tapped as a user taps them.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    public static Menu menu(UTKActivity activity) {
        // the fragment's view (the NavigationView) takes the id of its <fragment> tag
        NavigationView view = activity.findViewById(R.id.fragment_drawer_left);
        return view.getMenu();
    }

    /** Opens the drawer with the toolbar's button and taps the item. */
    public static void tap(UTKActivity activity, int item) {
        // The drawer has to be open, as it is for a real tap, before its menu item is fired.
        activity.drawerLayout.openDrawer(Gravity.START);
        assertTrue(AppRunner.waitForDrawer(activity.drawerLayout, Gravity.START, true));
        menu(activity).performIdentifierAction(item, 0);
        AppRunner.idle();
    }

    public static Fragment top(UTKActivity activity) {
        // The activity keeps its screens in fragmentStack, and the last one is the screen on top;
        // this fails on an empty stack.
        return activity.fragmentStack.get(activity.fragmentStack.size() - 1);
    }

    private static List<String> latestDialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // If no dialog is showing, the tap before opened nothing.
        assertTrue(dialog.isShowing());
        List<String> texts = AppRunner.texts(dialog.getWindow().getDecorView());
        // Dismissing it here means the next tap's dialog is the latest one and not this one still
        // showing.
        dialog.dismiss();
        return texts;
    }

    private static String openedUrl(UTKActivity activity) {
        // Each read removes the started intent from the queue, so the next link tap is checked
        // against its own intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void itemsOfAGuest() {
        UTKActivity activity = AppRunner.start();

        tap(activity, R.id.navigation_settings);
        assertTrue(top(activity) instanceof SettingsFragment);
        assertTrue(AppRunner.waitForText(top(activity).getView(), activity.getString(R.string.preferences_image_quality)));

        tap(activity, R.id.navigation_about);
        assertTrue(top(activity) instanceof AboutFragment);
        assertTrue(AppRunner.texts(top(activity).getView()).contains("Version 1.0"));

        tap(activity, R.id.navigation_home);
        assertTrue(top(activity) instanceof HomeFragment);
        // Home clears the stack down to itself instead of adding a second copy.
        assertEquals(1, activity.fragmentStack.size());

        tap(activity, R.id.navigation_diamonds);
        assertTrue(latestDialogTexts().contains(activity.getString(R.string.rewards_list_login_first)));
        tap(activity, R.id.navigation_upload);
        assertTrue(latestDialogTexts().contains(activity.getString(R.string.upload_error_login_first)));
        // The two guest prompts leave the screen stack as it was.
        assertTrue(top(activity) instanceof HomeFragment);

        tap(activity, R.id.navigation_help_and_feedback);
        assertEquals("https://feedback.app-site.example", openedUrl(activity));
        tap(activity, R.id.instagram);
        assertEquals("https://www.instagram.com/example_app", openedUrl(activity));
        tap(activity, R.id.twitter);
        assertEquals("https://twitter.com/example_app", openedUrl(activity));

        // its use case: only when the remote config turns it on, and the ad SDK that serves that config is not here
        assertFalse(menu(activity).findItem(R.id.crosspromo).isVisible());
    }

    @Test
    public void itemsOfAUser() throws Exception {
        // startAsAlice opens the app already logged in, so the guarded items open their screens.
        UTKActivity activity = PushTest.startAsAlice();

        tap(activity, R.id.navigation_diamonds);
        assertTrue(top(activity) instanceof RewardsListFragment);
        // The reward count comes from the seeded account.
        assertTrue(AppRunner.waitForText(top(activity).getView(), "You have 250 diamonds"));

        tap(activity, R.id.navigation_upload);
        assertTrue(top(activity) instanceof AddContentTabs);
    }
}
