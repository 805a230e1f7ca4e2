/*
 * Static helpers the user tests share, all running on Robolectric's main looper: start the app and
 * sign accounts in, open links, reach the top fragment's view, wait for texts or titles, drive the
 * latest dialog, and call the service directly through Ion. Helpers that change the UI end with
 * AppRunner.idle, so they return with the posted work done. The waits poll with AppRunner.waitFor
 * and fail the test with what was seen.
 */
package io.utk.user;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the user tests share: a signed-in start, the screen on top, dialogs, calls to the stand-in. */
public final class Screens {

    private Screens() {
    }

    /** The app's start with the accounts logged in (the first one is the active one), loaded by the activity. */
    public static UTKActivity startAs(String... namesAndPasswords) throws Exception {
        return signIn(AppRunner.start(), namesAndPasswords);
    }

    /** Logs the accounts in (the first one is the active one) and lets the activity load them. */
    public static UTKActivity signIn(UTKActivity activity, String... namesAndPasswords) throws Exception {
        // Arguments are name/password pairs; an odd count throws ArrayIndexOutOfBoundsException at
        // the last name.
        for (int i = 0; i < namesAndPasswords.length; i += 2) {
            AppRunner.login(namesAndPasswords[i], namesAndPasswords[i + 1]);
        }
        // With two or more accounts, the first name is saved as preferred_account so the activity
        // makes it active.
        if (namesAndPasswords.length > 2) {
            io.utk.util.PreferenceUtils.save(activity, "preferred_account", namesAndPasswords[0]);
        }
        activity.initAccounts();
        // Two strings per account; for example, four arguments mean two accounts.
        int accounts = namesAndPasswords.length / 2;
        android.widget.TextView drawerName = activity.findViewById(R.id.drawer_layout_user_name);
        // Loading counts as done only once the current user is set, every account is in
        // loggedInUsers and the drawer shows the first name.
        assertTrue(AppRunner.waitFor(() -> activity.currentUser != null && activity.loggedInUsers.size() == accounts
                && drawerName.getText().toString().equals(namesAndPasswords[0])));
        return activity;
    }

    /** Opens a link as the system hands it to the activity. */
    public static void open(UTKActivity activity, String link) {
        // Calls onNewIntent directly with an ACTION_VIEW intent, as a running activity receives a
        // tapped link.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        AppRunner.idle();
    }

    public static Fragment top(UTKActivity activity) {
        // The fragment in the content container is the screen on top.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** The view of the screen on top. */
    public static View screen(UTKActivity activity) {
        // requireView throws if the top fragment has no view yet; await avoids this by checking
        // getView first.
        return top(activity).requireView();
    }

    /** Waits until the screen on top shows the text. */
    public static void await(UTKActivity activity, String text) {
        // The failure message lists the screen's texts; it is built once, before the wait starts.
        assertTrue(text + " not in " + AppRunner.texts(screen(activity)),
                AppRunner.waitFor(() -> top(activity).getView() != null && AppRunner.texts(screen(activity)).contains(text)));
    }

    /** Waits until the action bar shows the title (it fades in). */
    public static void awaitTitle(UTKActivity activity, String title) {
        // String.valueOf turns a null title into "null", so the comparison never throws.
        assertTrue(title + " not the title, " + activity.getSupportActionBar().getTitle(),
                AppRunner.waitFor(() -> title.equals(String.valueOf(activity.getSupportActionBar().getTitle()))));
    }

    public static Dialog dialog() {
        // Robolectric's most recently created dialog, which may already be dismissed; callers
        // check isShowing where that matters.
        return ShadowDialog.getLatestDialog();
    }

    public static String dialogTexts() {
        return AppRunner.texts(dialog().getWindow().getDecorView()).toString();
    }

    /** Taps a button of the latest dialog (AlertDialog.BUTTON_*). */
    public static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        AppRunner.idle();
    }

    /** Taps a row of the latest dialog's list. */
    public static void choose(int row) {
        android.widget.ListView list = ((AlertDialog) dialog()).getListView();
        // Passes the row's view when it is laid out and null otherwise; the position and id are
        // both the row index, so row 9 in a list with fewer children goes in with a null view.
        list.performItemClick(list.getChildCount() > row ? list.getChildAt(row) : null, row, row);
        AppRunner.idle();
    }

    /** A call to the stand-in, as the app makes them: a multipart POST when there are parameters. */
    public static JSONObject call(String url, String... params) throws Exception {
        Builders.Any.B request = Ion.with(RuntimeEnvironment.getApplication()).load(url);
        // Pairs, as in signIn: an odd count throws at the last key.
        for (int i = 0; i < params.length; i += 2) {
            request.setMultipartParameter(params[i], params[i + 1]);
        }
        // get() blocks until the answer arrives, and the body must be a JSON object or the
        // constructor throws JSONException.
        return new JSONObject(request.asString().get());
    }

    /** A login at the stand-in: its answer (uid and token, or the refusal). */
    public static JSONObject login(String name, String password) throws Exception {
        // Uses the fixed device id "other", distinct from the bobs-phone id the device-ban test
        // bans.
        return call(io.utk.util.API.URL_USER_LOGIN, "name", name, "password", password, "deviceId", "other");
    }
}
