/*
 * Checks that TokenRegister uploads the device's push token under every account on the device. The
 * first test has bob on the device before alice logs in through the form, and then polls
 * ContentService until both names carry the token. The second test calls
 * TokenRegister.Companion.schedule directly while alice's cached auth token is one the service
 * refuses.
 */
package io.utk.authentication;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.firebase.iid.FirebaseInstanceId;

import contentservice.ContentService;

import io.utk.AppRunner;
import io.utk.fcm.TokenRegister;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The push token upload (TokenRegister) that follows a login or register: for every account on the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemAccountManager.class)
public class PushTokenTest {

    @Test
    public void loginUploadsThePushTokenForEveryAccount() throws Exception {
        AppRunner.startService();
        // Bob is added before alice's login, so the upload after that login must also cover an
        // account it was not started for.
        AppRunner.login("bob", "bob-password");
        UTKAuthenticatorActivity form = Accounts.loginForm();
        Accounts.logIn(form, "alice", "alice-password");

        String pushToken = pushToken();
        // The same push token has to show up under both names.
        assertTrue(AppRunner.waitFor(() -> ContentService.pushIds("alice").contains(pushToken)
                && ContentService.pushIds("bob").contains(pushToken)));
    }

    @Test
    public void refusedTokenIsRenewedAndTheUploadTriedAgain() throws Exception {
        AppRunner.startService();
        Account account = AppRunner.login("alice", "alice-password");
        AccountManager am = Accounts.manager();
        am.setAuthToken(account, AppRunner.TOKEN_TYPE, "expired");

        // The upload is scheduled directly here, with no login before it.
        TokenRegister.Companion.schedule(RuntimeEnvironment.getApplication());
        String pushToken = pushToken();
        // The list has to equal a single entry, so the retry after the token is renewed uploads
        // the push token once and leaves no duplicate.
        assertTrue(AppRunner.waitFor(() -> ContentService.pushIds("alice").equals(Collections.singletonList(pushToken))));
        // The retry's renewed token replaces the refused one in the AccountManager.
        assertNotEquals("expired", am.peekAuthToken(account, AppRunner.TOKEN_TYPE));
    }

    private static String pushToken() throws Exception {
        return FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
    }
}
