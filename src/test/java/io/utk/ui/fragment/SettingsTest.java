/*
 * Changes every setting through the preference screen and then checks that each change is seen
 * where the app reads it: the push handler, the next activity start, the animations constant and
 * the game check. The three switches are toggled by clicks; image quality is chosen through the
 * preference's list dialog. The changes are saved preferences, so a second activity is built to
 * see what a fresh start reads.
 */
package io.utk.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import io.utk.AppRunner;
import io.utk.Constants;
import io.utk.android.R;
import io.utk.fcm.PushTest;
import io.utk.ui.activity.UTKActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen (res/xml/preferences.xml): each setting changed there is read where the app reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void eachSettingIsReadWhereTheAppReadsIt() throws Exception {
        UTKActivity activity = PushTest.startAsAlice();
        NavigationDrawerTest.tap(activity, R.id.navigation_settings);
        // The preferences are a child fragment of the settings screen, found by their container
        // id.
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) NavigationDrawerTest.top(activity)
                .getChildFragmentManager().findFragmentById(R.id.layout_settings_preferences);

        // Each click toggles a switch from its default; show_notifications goes off here, which
        // the push check below depends on.
        settings.findPreference("show_notifications").performClick();
        settings.findPreference("enable_animations").performClick();
        settings.findPreference("check_mcpe").performClick();
        settings.findPreference("image_quality").performClick();
        AppRunner.idle();
        // This is the tag the preference library gives the dialog of a list preference, and it is
        // how that dialog is found.
        DialogFragment choice = (DialogFragment) settings.getParentFragmentManager().findFragmentByTag(
                "androidx.preference.PreferenceFragment.DIALOG");
        ListView entries = ((AlertDialog) choice.getDialog()).getListView();
        // Picking position 2 is what the next start must read back as image quality 2.
        entries.performItemClick(null, 2, 2);
        AppRunner.idle();

        // the push service
        PushTest.deliver("msg_type_id", "2", "followed_by_id", "4", "followed_by_name", "bob", "me_id", "3", "me_name", "alice");
        // With notifications off, the push is handled but shows no system notification.
        assertNull(PushTest.shown(2));

        // the next start
        UTKActivity next = Robolectric.buildActivity(UTKActivity.class).setup().get();
        AppRunner.idle();
        assertEquals(2, next.imageQuality);
        assertFalse(Constants.ENABLE_ANIMATIONS);
        // the game check: the game is not installed
        List<String> warnings = new ArrayList<>();
        // All showing dialogs are searched because the game check's warning may not be the latest
        // dialog shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                warnings.addAll(AppRunner.texts(dialog.getWindow().getDecorView()));
            }
        }
        assertTrue(warnings.toString(), warnings.toString().contains("Can't find Minecraft PE on your devices."));
    }
}
