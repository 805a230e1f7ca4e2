package io.utk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;

import com.squareup.picasso.PicassoProvider;

import contentservice.ContentService;

import io.utk.agegate.AgeGateDialog;
import io.utk.android.R;
import io.utk.authentication.AuthHelper;
import io.utk.content.ContentUtil;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.API;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the app's tests share: the content-service stand-in (started before io.utk.util.API loads, reset to its
 * seed for each test), the app started as the launcher starts it, an account as a login leaves it, waiting for
 * the app's background calls, and the texts a screen shows.
 */
public final class AppRunner {

    public static final String ACCOUNT_TYPE = "io.utk.account";
    public static final String TOKEN_TYPE = "io.utk.AUTH_TOKEN.FULL_ACCESS";

    private AppRunner() {
    }

    /** Starts (once) and resets the stand-in; call it first in each test. */
    public static void startService() {
        Constants.PROTOCOL = ContentService.start();
        ContentService.reset();
    }

    /** The app's start, past the age gate (a birth year already given). */
    public static UTKActivity start() {
        startService();
        return launch();
    }

    /** The app's start with this account logged in (as a login leaves it), past the age gate. */
    public static UTKActivity startAs(String name, String password) throws Exception {
        startService();
        login(name, password);
        return launch();
    }

    /** The app's start, past the age gate, on the stand-in as it is now (accounts logged in before stay valid). */
    public static UTKActivity launch() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(AgeGateDialog.KEY_BIRTH_YEAR, 1990).commit();
        // the main looper's queue is emptied between tests, but not the animations that an earlier test left running:
        // with any left, nineoldandroids waits for a frame that is never sent (e.g. the toolbar title's fade)
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
        // a provider of the manifest, which Robolectric does not create: it gives Picasso its context
        Robolectric.setupContentProvider(PicassoProvider.class);
        UTKActivity activity = Robolectric.buildActivity(UTKActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * The account that a login with this name and password leaves: logs in at the stand-in (as AuthHelper does)
     * and adds the account with its token and user data, as UTKAuthenticatorActivity does. Then the activity's
     * users are loaded again.
     */
    public static Account login(String name, String password) throws Exception {
        String response = com.koushikdutta.ion.Ion.with(RuntimeEnvironment.getApplication()).load(API.URL_USER_LOGIN)
                .setMultipartParameter("name", name).setMultipartParameter("password", password)
                .setMultipartParameter("deviceId", "test").asString().get();
        JSONObject data = new JSONObject(response);
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account(name, ACCOUNT_TYPE);
        am.addAccountExplicitly(account, password, AuthHelper.buildUserDataBundle(data.getLong("uid"),
                data.optString("email"), data.optInt("rank", 1)));
        am.setAuthToken(account, TOKEN_TYPE, data.getString("token"));
        return account;
    }

    /**
     * Before a share through the app's file provider: the provider keeps the folders that it serves from its first
     * use in the JVM, and the app's folders (ContentUtil) are those of the JVM's first test, while each test has
     * folders of its own. Both are pointed at the app's folders, as on a device, where they never change.
     */
    public static void fileProviderServesTheAppsFolders() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(ContentUtil.UTK_DIRECTORY.getParentFile().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Waits for the next activity that the app starts with this action (others, such as a permission request, are passed over). */
    public static Intent started(Activity activity, String action) {
        Intent[] found = new Intent[1];
        assertTrue(action, waitFor(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                found[0] = action.equals(next.getAction()) ? next : null;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /** Runs the main looper's due work once. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Idles the main looper (Ion answers on it) until the condition holds, at most 20 s; false if it never did. */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 20_000);
    }

    /** Idles the main looper until the condition holds, at most that many ms (e.g. to see that nothing happens). */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Runs the jobs that the app scheduled with android-job as its platform service would start each (the system's
     * job scheduler does not run them here).
     */
    public static void runScheduledJobs() {
        for (JobRequest scheduled : JobManager.instance().getAllJobRequests()) {
            JobProxy.Common common = new JobProxy.Common(RuntimeEnvironment.getApplication(), new JobCat("AppRunner"), scheduled.getJobId());
            JobRequest request = common.getPendingRequest(true, true);
            if (request != null) {
                common.executeJobRequest(request, null);
            }
        }
    }

    /**
     * Waits until the drawer at this gravity is open (or closed): the drawer layout slides it as the screen draws,
     * which nothing does here, so each round runs that step.
     */
    public static boolean waitForDrawer(DrawerLayout drawers, int gravity, boolean open) {
        return waitFor(() -> {
            drawers.computeScroll();
            return drawers.isDrawerOpen(gravity) == open;
        });
    }

    /** Waits until the view shows the text; false if it never did. */
    public static boolean waitForText(View view, String text) {
        return waitFor(() -> texts(view).contains(text));
    }

    /** The screen shown in the activity's content frame. */
    public static Fragment top(UTKActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** Taps the shown text under the view as a user does: on it, the nearest parent that takes taps, or its list row. */
    public static void click(View view, String text) {
        View found = find(view, text);
        if (found == null) {
            throw new AssertionError("No \"" + text + "\" on the screen: " + texts(view));
        }
        while (!found.hasOnClickListeners() && found.getParent() instanceof View) {
            if (found.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) found.getParent();
                int position = list.getPositionForView(found);
                list.performItemClick(found, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
            found = (View) found.getParent();
        }
        found.performClick();
        idle();
    }

    public static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A touch gesture on the view: down at the first point, moves through the others, up at the last. */
    public static void touch(View view, float... xy) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        int last = xy.length - 2;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + xy.length, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
        idle();
    }

    /** The texts of the shown TextViews under the view (buttons and the toolbar's title too). */
    public static List<String> texts(View view) {
        return texts(view, new ArrayList<>(), false);
    }

    /** onScreen: only those inside the window. */
    public static List<String> texts(View view, List<String> texts, boolean onScreen) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0
                && (!onScreen || view.getGlobalVisibleRect(new Rect()))) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts, onScreen);
            }
        }
        return texts;
    }

    /** The dialog shown last. */
    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of the dialog shown last. */
    public static String dialogText() {
        return texts(dialog().getWindow().getDecorView()).toString();
    }

    /** Taps the row of the shown list dialog (or file picker) that reads the text. */
    public static void choose(String text) {
        ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(String.valueOf(adapter.getItem(i)))) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError(text + " is not in the dialog");
    }

    /** Types into the shown dialog's text field and taps its positive button. */
    public static void enterAndConfirm(String text) {
        AlertDialog dialog = (AlertDialog) dialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The first view of the type under the view (itself included), or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
