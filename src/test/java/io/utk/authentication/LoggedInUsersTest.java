/*
 * Checks how UTKActivity loads the accounts that AppRunner.login put on the device, which account
 * it makes current, and what its drawer header does. Each test starts the service, adds one or two
 * accounts, launches the activity and then checks the header text, currentUser, loggedInUsers and
 * the AccountManager's stored data. The helpers pick and logOutDialog drive the account picker
 * dialog and the header's long-press dialog, and both idle the main looper so the dialogs are
 * showing when they are read. SystemAccountManager answers the AccountManager calls by calling
 * UTKAuthenticator directly.
 */
package io.utk.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.AccountUtils;
import io.utk.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The accounts on the device as the app loads them at its start, switches between them and logs out of them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemAccountManager.class)
public class LoggedInUsersTest {

    @Test
    public void startLoadsTheAccountAndUpdatesItsRank() throws Exception {
        AppRunner.startService();
        Account account = AppRunner.login("alice", "alice-password");
        AccountManager am = Accounts.manager();
        // The stored rank is set to 1 before the launch, so the wait below can only pass if the
        // start replaced it with the service's value, 3.
        am.setUserData(account, "USER_RANK", "1");

        UTKActivity activity = AppRunner.launch();
        // The rank is written in the background after the launch, so the test polls for it instead
        // of asserting at once.
        assertTrue(AppRunner.waitFor(() -> "3".equals(am.getUserData(account, "USER_RANK"))));
        assertTrue(Accounts.drawer(activity, "alice").contains("alice"));
        assertEquals(3, activity.currentUser.getUid());
        assertEquals(3, activity.currentUser.getRank());
        // With one account on the device, loggedInUsers holds exactly one entry.
        assertEquals(1, activity.loggedInUsers.size());
    }

    @Test
    public void heartbeatsTenMinutesApartAndARefusedTokenIsFetchedAgain() throws Exception {
        AppRunner.startService();
        Account account = AppRunner.login("alice", "alice-password");
        AccountManager am = Accounts.manager();
        // a token that the service does not know (any more)
        am.setAuthToken(account, AppRunner.TOKEN_TYPE, "expired");
        UTKActivity activity = AppRunner.launch();

        // the heartbeat at the start is refused: the authenticator logs in again with the stored password
        assertTrue(AppRunner.waitFor(() -> activity.currentUser != null && !activity.currentUser.getToken().equals("expired")));
        // Once the refused token is replaced, the new one is also the AccountManager's cached
        // token, so later calls do not fetch it again.
        String token = activity.currentUser.getToken();
        assertEquals(token, am.peekAuthToken(account, AppRunner.TOKEN_TYPE));
        // A blocking heartbeat with the renewed token succeeds, so the service accepts the token
        // that the authenticator fetched.
        assertTrue(AccountUtils.blockingHeartbeat(activity, am, account, token, 3));

        // within ten minutes no heartbeat goes out, so nothing is dropped
        am.setAuthToken(account, AppRunner.TOKEN_TYPE, "expired-again");
        // Reloading happens well within ten minutes of the start's heartbeat, so the refused
        // "expired-again" token is taken as it is and is not checked.
        activity.initAccounts();
        assertTrue(AppRunner.waitFor(() -> activity.currentUser.getToken().equals("expired-again")));
        // This wait is expected to time out, so its result is ignored; the assert below shows the
        // refused token is still cached because no heartbeat went out.
        AppRunner.waitFor(() -> !"expired-again".equals(am.peekAuthToken(account, AppRunner.TOKEN_TYPE)), 1000);
        assertEquals("expired-again", am.peekAuthToken(account, AppRunner.TOKEN_TYPE));
    }

    @Test
    public void pickerChoosesTheAccountThatTheDrawerShows() throws Exception {
        AppRunner.startService();
        AppRunner.login("alice", "alice-password");
        AppRunner.login("bob", "bob-password");
        UTKActivity activity = AppRunner.launch();

        // two accounts and none chosen yet: the picker comes first
        pick(activity, "alice");
        assertTrue(Accounts.drawer(activity, "alice").contains("alice"));
        // The multiple-users button opens the picker again while an account is already chosen.
        activity.findViewById(R.id.drawer_layout_header_buttons_multiple_users).performClick();
        pick(activity, "bob");
        assertTrue(Accounts.drawer(activity, "bob").contains("bob"));
        // The choice is saved as preferred_account; the log-out test saves that key before its
        // launch and then finds alice in the drawer without a pick.
        assertEquals("bob", PreferenceUtils.getSavedString(activity, "preferred_account"));
        // The service gives bob the uid 4, where alice had 3 in the first test.
        assertEquals(4, activity.currentUser.getUid());
        // loggedInUsers fills after the pick, so the test polls until it holds both accounts.
        assertTrue(AppRunner.waitFor(() -> activity.loggedInUsers.size() == 2));
    }

    @Test
    public void longPressOnTheHeaderLogsOut() throws Exception {
        AppRunner.startService();
        AppRunner.login("alice", "alice-password");
        AppRunner.login("bob", "bob-password");
        // With a preferred account saved before the launch, the activity opens on alice and no
        // picker appears.
        PreferenceUtils.save(RuntimeEnvironment.getApplication(), "preferred_account", "alice");
        UTKActivity activity = AppRunner.launch();
        Accounts.drawer(activity, "alice");

        // cancel keeps the account
        logOutDialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dialog's dismissal run before the test checks that no dialog is left.
        AppRunner.idle();
        assertNull(Accounts.dialog());
        // Cancelling removes nothing: both accounts are still in the AccountManager.
        assertEquals(2, Accounts.manager().getAccountsByType(AppRunner.ACCOUNT_TYPE).length);

        // the other account takes over
        logOutDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming removes alice from the AccountManager, and bob, the only account left,
        // becomes current.
        assertTrue(Accounts.drawer(activity, "bob").contains("bob"));
        assertEquals(1, Accounts.manager().getAccountsByType(AppRunner.ACCOUNT_TYPE).length);

        // the last one gone, the header asks for a login; the account picker then adds an account
        logOutDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With no account left, the header shows the login prompt and there is no current user.
        assertTrue(Accounts.drawer(activity, "Log in or create an account").contains("Log in or create an account"));
        assertNull(activity.currentUser);
        activity.findViewById(R.id.drawer_layout_clickable_field).performLongClick();
        // With no account, a long press on the header opens no log-out dialog.
        assertNull(Accounts.dialog());
        // performClick returns false when the view has no click listener, so the rank badge does
        // nothing while nobody is logged in.
        assertFalse(activity.findViewById(R.id.drawer_layout_user_rank_badge).performClick());
        activity.findViewById(R.id.drawer_layout_header_buttons_multiple_users).performClick();
        // With no account, the multiple-users button starts UTKAuthenticatorActivity to add one,
        // and the shadow reports that start.
        assertEquals(UTKAuthenticatorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Idles so the picker is showing, clicks every list item whose text equals the name, then
     * idles again so the choice takes effect; if nothing matches, no item is clicked and the
     * caller's drawer check fails.
     */
    private static void pick(UTKActivity activity, String name) {
        AppRunner.idle();
        ListView list = ((AlertDialog) Accounts.dialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The match uses the adapter item's toString, so the items must render as the bare
            // account name.
            if (list.getAdapter().getItem(i).toString().equals(name)) {
                shadowOf(list).performItemClick(i);
            }
        }
        AppRunner.idle();
    }

    /**
     * Long-presses the header and returns the dialog it opens; checking the message here makes a
     * wrong dialog fail before any of its buttons is pressed.
     */
    private static AlertDialog logOutDialog(UTKActivity activity) {
        activity.findViewById(R.id.drawer_layout_clickable_field).performLongClick();
        AppRunner.idle();
        AlertDialog dialog = (AlertDialog) Accounts.dialog();
        assertTrue(AppRunner.texts(dialog.getWindow().getDecorView()).contains("Do you want to log out of this account?"));
        return dialog;
    }
}
