package io.utk.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;

import io.utk.AppRunner;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.API;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** RankUpDialog: the rank update at the start shows it when the service knows a higher rank than the stored one. */
@RunWith(RobolectricTestRunner.class)
public class RankUpTest {

    @Test
    public void aHigherRankAtTheStartShowsTheRankUpDialogOnce() throws Exception {
        UTKActivity activity = AppRunner.start();
        Account alice = AppRunner.login("alice", "alice-password");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        activity.initAccounts();
        assertTrue(AppRunner.waitFor(() -> activity.currentUser != null));
        AppRunner.idle();
        assertNull("same rank, no dialog", ShadowDialog.getLatestDialog());

        JSONObject admin = Screens.login("admin", "admin-password");
        Screens.call(String.format(API.URL_USER_SET_RANK, 3), "rank", "5", "me", "1", "token", admin.getString("token"));
        activity.initAccounts();

        assertTrue(AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        String texts = Screens.dialogTexts();
        assertTrue(texts, texts.contains("Congratulations, alice! You reached a new rank:") && texts.contains("Pro Creator"));
        assertEquals("5", accounts.getUserData(alice, "USER_RANK"));
    }
}
