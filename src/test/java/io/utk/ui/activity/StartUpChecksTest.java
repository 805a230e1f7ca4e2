/*
 * Starts the main activity in the states each start check depends on and answers its dialogs: the
 * storage permission request and its two denial paths, the birth year gate with its stored answer,
 * the rate prompt driven by a launch count and first launch time in preferences, and the optional
 * check of the game and launcher packages. Dialogs are found through Robolectric's record of shown
 * dialogs and read through the texts of their views. Each test sets up preferences or installed
 * packages before the start that should react to them.
 */
package io.utk.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import io.utk.AppRunner;
import io.utk.agegate.AgeGateDialog;
import io.utk.android.R;
import io.utk.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * What UTKActivity checks as it starts: the storage permission, the age gate, the rate prompt, the game check.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpChecksTest {

    /**
     * The order of the two names matters, since the request is compared as an array.
     */
    private static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * One result per permission, matching STORAGE by index, so both are refused.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    private static Dialog shownDialog() {
        // Only the most recent dialog is looked at, and it must still be showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    private static List<String> texts(Dialog dialog) {
        return AppRunner.texts(dialog.getWindow().getDecorView());
    }

    @Test
    public void theStoragePermissionIsAskedForAndExplained() {
        UTKActivity activity = AppRunner.start();
        // The first start requests both storage permissions in this order.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);

        // denied: the explanation, then the request again
        for (String permission : STORAGE) {
            // With the rationale flag set, the app treats the refusal as one it may still explain.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, DENIED);
        AlertDialog explanation = (AlertDialog) shownDialog();
        assertTrue(texts(explanation).contains(activity.getString(R.string.home_permission_dialog_body)));
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        // A new request object shows that the positive button asked again.
        assertTrue(shadowOf(activity).getLastRequestedPermission() != request);

        // denied for good: the way to the app's settings
        for (String permission : STORAGE) {
            // Clearing the flag makes the next refusal count as permanent.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        }
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, DENIED);
        AlertDialog toSettings = (AlertDialog) shownDialog();
        toSettings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        // The settings screen is started for a result, behind the permission requests already
        // queued.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) {
            // the permission requests come first
            settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is the app's package URI, which points the settings screen at this app's
        // details.
        assertEquals("package:io.utk.android", settings.getDataString());
    }

    /** A first start: no birth year given yet. */
    private static ActivityController<UTKActivity> firstStart() {
        AppRunner.startService();
        // Building the activity directly instead of through AppRunner.start leaves the gate in
        // place.
        ActivityController<UTKActivity> controller = Robolectric.buildActivity(UTKActivity.class).setup();
        AppRunner.idle();
        return controller;
    }

    private static void giveBirthYear(UTKActivity activity, int year) {
        // The gate is looked up by its tag, and a null here means the start didn't ask.
        DialogFragment gate = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AgeGateDialog.TAG);
        assertNotNull(gate);
        AlertDialog dialog = (AlertDialog) gate.getDialog();
        NumberPicker picker = findPicker(dialog.getWindow().getDecorView());
        // NumberPicker clamps a value outside its range, so the year passed in must lie within the
        // picker's range for the answer to be the one given.
        picker.setValue(year);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
    }

    private static NumberPicker findPicker(android.view.View view) {
        // Depth-first search of the dialog's views: the first picker found is used, and null comes
        // back when there is none.
        if (view instanceof NumberPicker) {
            return (NumberPicker) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                NumberPicker found = findPicker(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theAgeGateAsksOnceAndLocksChildrenOut() {
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        UTKActivity adult = firstStart().get();
        // Thirty years old passes, so the gate closes and the activity keeps running.
        giveBirthYear(adult, thisYear - 30);
        assertNull(adult.getSupportFragmentManager().findFragmentByTag(AgeGateDialog.TAG));
        assertFalse(adult.isFinishing());
        // asked once
        UTKActivity again = Robolectric.buildActivity(UTKActivity.class).setup().get();
        AppRunner.idle();
        // A second activity, built without clearing anything, doesn't show the gate because the
        // first answer is stored.
        assertNull(again.getSupportFragmentManager().findFragmentByTag(AgeGateDialog.TAG));

        AppRunner.startService();
        // Clearing the default preferences file removes the stored answer, so the next start asks
        // again.
        RuntimeEnvironment.getApplication().getSharedPreferences("io.utk.android_preferences", 0).edit().clear().commit();
        ActivityController<UTKActivity> child = firstStart();
        // Ten years old brings up the warning, and confirming it finishes the activity.
        giveBirthYear(child.get(), thisYear - 10);
        AlertDialog warning = (AlertDialog) shownDialog();
        assertTrue(texts(warning).contains(child.get().getString(R.string.age_gate_warning)));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        assertTrue(child.get().isFinishing());
    }

    @Test
    public void theRatePromptComesAfterSevenStartsOverThreeDays() {
        SharedPreferences rate = RuntimeEnvironment.getApplication().getSharedPreferences("util_rate", 0);
        // 4 * 24 * 3600_000 ms puts the first launch four days back, past the three days, with
        // five launches already counted.
        rate.edit().putInt("launches", 5).putLong("first_launch", System.currentTimeMillis() - 4 * 24 * 3600_000L).commit();
        // This start makes six launches, one short of seven, so none of the shown dialogs may be
        // the rate prompt.
        AppRunner.start();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(texts(dialog).contains(RuntimeEnvironment.getApplication().getString(R.string.util_rate_title)));
        }

        UTKActivity seventh = AppRunner.start();
        // The prompt is a platform AlertDialog rather than the AppCompat one used elsewhere.
        android.app.AlertDialog prompt = (android.app.AlertDialog) shownDialog();
        assertTrue(texts(prompt).contains(seventh.getString(R.string.util_rate_title)));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        // The positive button opens the app's store page through its market URI.
        assertEquals("market://details?id=io.utk.android", shadowOf(seventh).getNextStartedActivity().getDataString());

        // rated: not asked again
        ShadowDialog.reset();
        AppRunner.start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static List<String> shownDialogTexts() {
        // Only dialogs still showing count, since the record also lists dialogs that have been
        // dismissed.
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                texts.addAll(texts(dialog));
            }
        }
        return texts;
    }

    @Test
    public void theGameCheckWarnsOfALauncherNotFromTheStoreOnlyWhenOn() {
        // the game and a launcher signed by someone else
        for (String name : new String[]{"com.mojang.minecraftpe", "net.zhuoweizhang.mcpelauncher"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.signatures = new Signature[]{new Signature("0a0b0c")};
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        AppRunner.start();
        // With check_mcpe not yet saved, the check doesn't run, and the installed packages bring
        // no launcher warning.
        assertFalse(shownDialogTexts().toString().contains("BlockLauncher"));

        // Saving the preference as true turns the check on for the next start.
        PreferenceUtils.save(RuntimeEnvironment.getApplication(), "check_mcpe", true);
        AppRunner.start();
        String warnings = shownDialogTexts().toString();
        assertTrue(warnings, warnings.contains("Invalid BlockLauncher installation found on your device."));
        // The game package is installed, so the game's not-found warning stays away while the
        // launcher warning appears.
        assertFalse(warnings, warnings.contains("Can't find Minecraft PE"));
    }
}
