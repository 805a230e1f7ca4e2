/*
 * Covers the ways the app opens the login form. From the drawer header, a full login follows, and
 * the test checks the account's token and user data in AccountManager and then in the drawer. From
 * the add button and the join-now dialog, only the started intent is checked. SystemAccountManager
 * shadows the system account manager for the whole class.
 */
package io.utk.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Adding an account from the app: the drawer, the account manager, the authenticator and its login form. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemAccountManager.class)
public class AddAccountTest {

    @Test
    public void drawerHeaderLogsInANewAccountAndShowsIt() throws Exception {
        UTKActivity activity = AppRunner.start();
        Accounts.openDrawer(activity);
        // The click only records an intent in Robolectric; loginFormStartedBy reads it, and the
        // form is built from it by hand.
        activity.findViewById(R.id.drawer_layout_clickable_field).performClick();

        UTKAuthenticatorActivity form = Accounts.open(loginFormStartedBy(activity));
        Accounts.logIn(form, "alice", "alice-password");
        // The form finishes only after the content service answers the login, so the looper is
        // pumped until then.
        assertTrue(AppRunner.waitFor(form::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        AccountManager am = Accounts.manager();
        Account account = Accounts.account("alice");
        assertNotNull(am.peekAuthToken(account, AppRunner.TOKEN_TYPE));
        // AccountManager keeps user data as strings, so the id and rank are compared as text; both
        // are 3 for this seeded account.
        assertEquals("3", am.getUserData(account, "USER_ID"));
        assertEquals("3", am.getUserData(account, "USER_RANK"));
        assertEquals("alice@users.example", am.getUserData(account, "USER_EMAIL"));

        // the account manager's answer reaches the app: the drawer follows the new account
        assertTrue(Accounts.drawer(activity, "alice").contains("alice"));
        // The saved preference shows that the new account also became the one the app selects.
        assertEquals("alice", PreferenceUtils.getSavedString(activity, "preferred_account"));
    }

    @Test
    public void addButtonAndJoinNowDialogOpenTheLoginForm() {
        UTKActivity activity = AppRunner.start();
        Accounts.openDrawer(activity);
        activity.findViewById(R.id.drawer_layout_header_buttons_add).performClick();
        // Only the intent is checked: no form is opened, so nothing is logged in here.
        loginFormStartedBy(activity);

        // a logged-out user who taps "upload" gets the join-now dialog
        activity.<com.google.android.material.navigation.NavigationView>findViewById(R.id.fragment_drawer_left)
                .getMenu().performIdentifierAction(R.id.navigation_upload, 0);
        AppRunner.idle();
        // Accounts.dialog() is null when no dialog is showing, so a missing join-now dialog fails
        // here with NullPointerException.
        Accounts.dialog().findViewById(R.id.dialog_join_now_btn_login).performClick();
        loginFormStartedBy(activity);
    }

    private static Intent loginFormStartedBy(UTKActivity activity) {
        AppRunner.idle();
        // getNextStartedActivity removes the intent it returns, so each call sees only the starts
        // made since the previous call.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(UTKAuthenticatorActivity.class.getName(), intent.getComponent().getClassName());
        // The default false makes an intent without the extra fail this check.
        assertTrue(intent.getBooleanExtra("IS_ADDING_ACCOUNT", false));
        return intent;
    }
}
