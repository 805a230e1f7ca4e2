/*
 * A Robolectric shadow of AccountManager, enabled in EditAccountTest through @Config, that
 * implements renameAccount. It makes the rename by adding a new account of the same type, copying
 * over the password, three user-data keys and the app's auth token, and then removing the old
 * account. The returned future is already complete.
 */
package io.utk.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.os.Handler;

import io.utk.AppRunner;

import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Robolectric's account manager with the rename that Android's account service does (Robolectric has none): the
 * account under the new name keeps its password, the app's user data and its token.
 */
@Implements(AccountManager.class)
public class AccountRenameShadow extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Account> renameAccount(Account account, String newName,
                                                          AccountManagerCallback<Account> callback, Handler handler) {
        Account renamed = new Account(newName, account.type);
        Bundle data = new Bundle();
        // Only these three user-data keys move to the renamed account; any other keys are left
        // behind.
        for (String key : new String[]{"USER_ID", "USER_EMAIL", "USER_RANK"}) {
            data.putString(key, getUserData(account, key));
        }
        // The new account is added before the old one is removed, so the password and token are
        // still there to be read.
        addAccountExplicitly(renamed, getPassword(account), data);
        setAuthToken(renamed, AppRunner.TOKEN_TYPE, peekAuthToken(account, AppRunner.TOKEN_TYPE));
        removeAccountExplicitly(account);
        // A future that is done at once: cancel always returns false, and both getResult methods
        // return the renamed account. The callback and handler are never called.
        return new AccountManagerFuture<Account>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public Account getResult() {
                return renamed;
            }

            @Override
            public Account getResult(long timeout, TimeUnit unit) {
                return renamed;
            }
        };
    }
}
