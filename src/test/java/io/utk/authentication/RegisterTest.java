/*
 * Checks registration from UTKAuthenticatorActivity through Accounts.register. A new name with a
 * valid e-mail finishes the form with RESULT_OK and leaves an account whose password, rank, e-mail
 * and auth token are stored in the AccountManager. The service also knows the new user afterwards.
 * A malformed e-mail is caught on the form before any request, and a name the service already has
 * gets the service's message, with no account added.
 */
package io.utk.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import io.utk.AppRunner;
import io.utk.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Registering a new account from the authenticator's form. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemAccountManager.class)
public class RegisterTest {

    @Test
    public void newNameAndEmailMakeANewAccount() throws Exception {
        AppRunner.startService();
        UTKAuthenticatorActivity form = Accounts.loginForm();
        Accounts.register(form, "newbie", "newbie@users.example", "newbie-password");
        // The form finishes only after the service has answered, so the test polls for it.
        assertTrue(AppRunner.waitFor(form::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        AccountManager am = Accounts.manager();
        Account account = Accounts.account("newbie");
        assertEquals("newbie-password", am.getPassword(account));
        // A new account starts with the rank "1", and its e-mail is stored as user data next to
        // it.
        assertEquals("1", am.getUserData(account, "USER_RANK"));
        assertEquals("newbie@users.example", am.getUserData(account, "USER_EMAIL"));
        // the service knows the new user: its name and password log in
        assertNotNull(AuthHelper.getAuthTokenLogIn(RuntimeEnvironment.getApplication(), "newbie", "newbie-password",
                AppRunner.TOKEN_TYPE));
        // The token from the registration is cached, so a later getAuthToken call finds it without
        // asking the authenticator.
        assertNotNull(am.peekAuthToken(account, AppRunner.TOKEN_TYPE));
    }

    @Test
    public void takenNameShowsTheServersMessageAndAMalformedEmailStopsBeforeAnyCall() throws Exception {
        AppRunner.startService();
        UTKAuthenticatorActivity form = Accounts.loginForm();
        Accounts.register(form, "newbie", "newbie@users", "newbie-password");
        // "newbie@users" fails the local e-mail check, so the error sits on the field and no
        // dialog means no request went out.
        assertEquals("This is not a valid e-mail address.", Accounts.error(form, R.id.layout_authentication_register_email));
        assertNull(Accounts.dialog());

        form.findViewById(R.id.layout_authentication_register_back).performClick();
        Accounts.register(form, "carol", "newcarol@users.example", "carol-password2");
        // carol is not on the device, so this message comes from the service, which already knows
        // that name.
        assertTrue(Accounts.dialogWith("already taken").contains("The name carol is already taken."));
        // The refused registration adds no account.
        assertEquals(0, Accounts.manager().getAccountsByType(AppRunner.ACCOUNT_TYPE).length);
    }
}
