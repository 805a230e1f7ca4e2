package io.utk.contentview;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.ContentViewFragmentStatic;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** What the content page's tests share: reaching a page as a link does, logging in, the shown screen, the service's state. */
final class ContentPages {
    private ContentPages() {
    }

    /** Logs the account in as a login leaves it and lets the activity load its users again. */
    static void loginAs(UTKActivity activity, String name) throws Exception {
        AppRunner.login(name, name + "-password");
        activity.initAccounts();
        assertTrue(AppRunner.waitFor(() -> activity.currentUser != null && activity.loggedInUsers.size() == activity.utkAccounts.length));
    }

    /** Opens the page of a link such as "maps/101" as the deep link does and waits until it shows the text. */
    static ContentViewFragmentStatic open(UTKActivity activity, String path, String text) {
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/" + path)));
        ContentViewFragmentStatic page = (ContentViewFragmentStatic) shown(activity);
        assertTrue(path + ": " + AppRunner.texts(page.getView()), AppRunner.waitForText(page.getView(), text));
        return page;
    }

    /** The fragment on top of the screen. */
    static Fragment shown(UTKActivity activity) {
        AppRunner.idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    static void click(Fragment fragment, int id) {
        View view = fragment.getView().findViewById(id);
        view.performClick();
        AppRunner.idle();
    }

    /** A GET of the service's API host, e.g. "nocache/maps/101" (as a guest). */
    static JSONObject get(String path) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(io.utk.Constants.PROTOCOL + "api.contenthub.example/" + path).openConnection();
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException(path, e);
        }
    }

    /** The texts of the dialog shown last (empty when it is closed). */
    static List<String> dialogTexts() {
        AppRunner.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : AppRunner.texts(dialog.getWindow().getDecorView());
    }

    /** The text of the view on the page. */
    static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** Taps the item of the list dialog shown last. */
    static void choose(String item) {
        AppRunner.idle();
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                AppRunner.idle();
                return;
            }
        }
        throw new AssertionError("No " + item + " in the dialog");
    }

    /** The row of the list that shows the text, scrolled to as a user scrolls. */
    static View row(RecyclerView list, String text) {
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            AppRunner.idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppRunner.texts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("No row shows " + text + ": " + AppRunner.texts(list));
    }

    /** A form POST to the service's API host as the user (logged in for it), e.g. "content/moderation/log". */
    static JSONObject postAs(String name, String path, String... params) throws Exception {
        JSONObject login = post("nocache/user/login", "name", name, "password", name + "-password", "deviceId", "test");
        String[] all = Arrays.copyOf(params, params.length + 4);
        all[params.length] = "me";
        all[params.length + 1] = Long.toString(login.getLong("uid"));
        all[params.length + 2] = "token";
        all[params.length + 3] = login.getString("token");
        return post(path, all);
    }

    private static JSONObject post(String path, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(io.utk.Constants.PROTOCOL + "api.contenthub.example/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The dialog shown last. */
    static androidx.appcompat.app.AlertDialog dialog() {
        AppRunner.idle();
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }
}
