/*
 * Checks how UTKAuthenticatorActivity's login form answers bad input. Each test starts the
 * service, opens the form with Accounts.loginForm and submits a name and password through
 * Accounts.logIn. It then reads the error on each field, the dialog shown, whether the form is
 * still open, whether the login button is enabled and how many accounts of the app's type the
 * AccountManager holds. Every failed attempt must leave the form open and usable, with no account
 * added.
 */
package io.utk.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.utk.AppRunner;
import io.utk.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The login form's answers to a refused login and its own checks before any call. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemAccountManager.class)
public class LoginFormTest {

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        AppRunner.startService();
        UTKAuthenticatorActivity form = Accounts.loginForm();
        Accounts.logIn(form, "alice", "not-her-password");

        // The "Wrong password" text is the service's reply to the refused login, shown in a
        // dialog.
        assertTrue(Accounts.dialogWith("Wrong password").contains("Wrong password"));
        assertFalse(form.isFinishing());
        // The login button is enabled again after the refusal, so the user can try once more.
        assertTrue(form.findViewById(R.id.layout_authentication_btn_login).isEnabled());
        assertEquals(0, Accounts.manager().getAccountsByType(AppRunner.ACCOUNT_TYPE).length);
    }

    @Test
    public void shortIllegalOrPresentNamesStopTheLoginBeforeAnyCall() throws Exception {
        AppRunner.startService();
        UTKAuthenticatorActivity form = Accounts.loginForm();

        Accounts.logIn(form, "", "alice-password");
        // An empty name fails the same 4-character minimum as a short one.
        assertEquals("The username needs at least 4 characters.", Accounts.error(form, R.id.layout_authentication_login_name));
        Accounts.logIn(form, "ali", "alice-password");
        // "ali" has 3 characters, one below the minimum.
        assertEquals("The username needs at least 4 characters.", Accounts.error(form, R.id.layout_authentication_login_name));
        Accounts.logIn(form, "alice", "short");
        // "alice" has 5 characters and passes, so its earlier error is cleared, while the
        // 5-character password "short" fails the 8-character minimum.
        assertNull(Accounts.error(form, R.id.layout_authentication_login_name));
        assertEquals("The password needs at least 8 characters.", Accounts.error(form, R.id.layout_authentication_login_password));
        Accounts.logIn(form, "alice smith", "alice-password");
        // "alice smith" is long enough, so only the space trips the check for allowed characters.
        assertEquals("Only letters, digits, - and _ are allowed.", Accounts.error(form, R.id.layout_authentication_login_name));

        // no request went out: no progress, no answer, no account
        assertNull(Accounts.dialog());
        // The local checks never disable the login button.
        assertTrue(form.findViewById(R.id.layout_authentication_btn_login).isEnabled());
        assertEquals(0, Accounts.manager().getAccountsByType(AppRunner.ACCOUNT_TYPE).length);

        // nor for a name whose account is on the device already
        AppRunner.login("alice", "alice-password");
        // The name already has an account on the device, so the form answers with a dialog and
        // sends no request.
        Accounts.logIn(form, "alice", "alice-password");
        assertTrue(Accounts.dialogWith("alice").contains("alice is already logged in on this device."));
        assertTrue(form.findViewById(R.id.layout_authentication_btn_login).isEnabled());
    }
}
