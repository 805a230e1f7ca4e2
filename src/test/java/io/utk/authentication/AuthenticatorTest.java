/*
 * Exercises UTKAuthenticator's getAuthToken as AccountManager calls it once the cached token has
 * been invalidated. While the stored password is still valid, a new token comes back and passes a
 * heartbeat against the content service. After the password has been changed on the service, the
 * answer carries an intent for the login form, and submitting that form stores the new password
 * and token on the same account. A direct call with an unknown token type checks the error
 * message.
 */
package io.utk.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.koushikdutta.ion.Ion;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.util.API;
import io.utk.util.AccountUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** UTKAuthenticator where the system calls it for a token that is not cached. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemAccountManager.class)
public class AuthenticatorTest {

    @Test
    public void tokenNotCachedLogsInAgainWithTheStoredPassword() throws Exception {
        AppRunner.startService();
        Account account = AppRunner.login("alice", "alice-password");
        AccountManager am = Accounts.manager();
        String old = am.peekAuthToken(account, AppRunner.TOKEN_TYPE);
        // Invalidating removes the token from AccountManager's cache, so the next getAuthToken has
        // to call the authenticator rather than return the cached value.
        am.invalidateAuthToken(AppRunner.ACCOUNT_TYPE, old);

        Bundle answer = am.getAuthToken(account, AppRunner.TOKEN_TYPE, null, null, null, null).getResult();
        String token = answer.getString(AccountManager.KEY_AUTHTOKEN);
        // A token that differs from the old one shows the authenticator logged in again rather
        // than the cache answering.
        assertNotEquals(old, token);
        assertTrue(AccountUtils.blockingHeartbeat(RuntimeEnvironment.getApplication(), am, account, token, 3));

        // a token type the authenticator does not know
        Bundle refused = new UTKAuthenticator(RuntimeEnvironment.getApplication())
                .getAuthToken(null, account, "io.utk.AUTH_TOKEN.OTHER", new Bundle());
        assertEquals("invalid authTokenType", refused.getString(AccountManager.KEY_ERROR_MESSAGE));
    }

    @Test
    public void refusedLoginLeadsBackToTheLoginForm() throws Exception {
        AppRunner.startService();
        Account account = AppRunner.login("alice", "alice-password");
        AccountManager am = Accounts.manager();
        am.invalidateAuthToken(AppRunner.ACCOUNT_TYPE, am.peekAuthToken(account, AppRunner.TOKEN_TYPE));
        // the password was changed on another device
        Ion.with(RuntimeEnvironment.getApplication()).load(API.URL_USER_RESET_PASSWORD)
                .setMultipartParameter("email", "alice@users.example").setMultipartParameter("newPassword", "changed-password")
                .asString().get();

        Bundle answer = am.getAuthToken(account, AppRunner.TOKEN_TYPE, null, null, null, null).getResult();
        // No activity was given to getAuthToken, so the login intent comes back in the bundle
        // instead of being started.
        Intent intent = answer.getParcelable(AccountManager.KEY_INTENT);
        UTKAuthenticatorActivity form = Accounts.open(intent);
        // the login form at once, the name filled in
        assertEquals(View.VISIBLE, form.findViewById(R.id.layout_authentication_login_with_utk_account).getVisibility());
        assertEquals("alice", Accounts.text(form, R.id.layout_authentication_login_name));

        Accounts.type(form, R.id.layout_authentication_login_password, "changed-password");
        form.findViewById(R.id.layout_authentication_btn_login).performClick();
        // The form finishes only after the content service accepts the new password.
        assertTrue(AppRunner.waitFor(form::isFinishing));
        assertEquals("changed-password", am.getPassword(account));
        // the answer reached the system, which keeps the new token
        String token = am.peekAuthToken(account, AppRunner.TOKEN_TYPE);
        assertTrue(AccountUtils.blockingHeartbeat(RuntimeEnvironment.getApplication(), am, account, token, 3));
        // A count of one shows that the form updated the existing account rather than adding a
        // second one with the same name.
        assertEquals(1, am.getAccountsByType(AppRunner.ACCOUNT_TYPE).length);
    }
}
