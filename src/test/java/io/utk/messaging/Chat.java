package io.utk.messaging;

import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.PicassoProvider;

import io.realm.Realm;
import io.utk.AppRunner;
import io.utk.Constants;
import io.utk.agegate.AgeGateDialog;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.messaging.model.Message;
import io.utk.ui.features.messaging.model.RealmConversation;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the messaging tests share: the app started with an account, the Realm store emptied, calls as another user. */
final class Chat {

    private Chat() {
    }

    /** The app's start with this account logged in, and no messages or conversations stored. */
    static UTKActivity startAs(String name) throws Exception {
        AppRunner.startService();
        AppRunner.login(name, name + "-password");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(AgeGateDialog.KEY_BIRTH_YEAR, 1990).commit();
        // a provider of the manifest, which Robolectric does not create: it gives Picasso its context
        Robolectric.setupContentProvider(PicassoProvider.class);
        UTKActivity activity = Robolectric.buildActivity(UTKActivity.class).setup().get();
        if (!AppRunner.waitFor(() -> activity.currentUser != null)) throw new AssertionError("no current user");
        activity.realm.executeTransaction(r -> {
            r.where(Message.class).findAll().deleteAllFromRealm();
            r.where(RealmConversation.class).findAll().deleteAllFromRealm();
        });
        return activity;
    }

    static Fragment current(UTKActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** Waits until the shown screen is of this class. */
    static <T extends Fragment> T waitFor(UTKActivity activity, Class<T> type) {
        if (!AppRunner.waitFor(() -> type.isInstance(current(activity)) && current(activity).getView() != null)) {
            throw new AssertionError("not shown: " + type.getSimpleName() + ", but " + current(activity));
        }
        return type.cast(current(activity));
    }

    static boolean waitForText(UTKActivity activity, String text) {
        return AppRunner.waitFor(() -> current(activity).getView() != null
                && AppRunner.texts(current(activity).getView()).contains(text));
    }

    /** Waits until the chat's list shows the text. */
    static boolean waitForMessage(UTKActivity activity, String text) {
        return AppRunner.waitFor(() -> current(activity).getView() != null
                && AppRunner.texts(view(activity, R.id.layout_messaging_recycler_view)).contains(text));
    }

    static View view(UTKActivity activity, int id) {
        return current(activity).getView().findViewById(id);
    }

    static Realm realm() {
        return Realm.getDefaultInstance();
    }

    /** A POST to the service, as another device would make it: key, value, key, value... */
    static JSONObject call(String url, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(body.length() == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        byte[] answer = (c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
        return new JSONObject(new String(answer, StandardCharsets.UTF_8));
    }

    /** uid and token of a login as this user: {"uid", "token"}. */
    static String[] session(String name) throws Exception {
        JSONObject login = call(io.utk.util.API.URL_USER_LOGIN, "name", name, "password", name + "-password",
                "deviceId", "other");
        return new String[]{Long.toString(login.getLong("uid")), login.getString("token")};
    }
}
