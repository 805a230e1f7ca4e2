/*
 * Static helpers for the UTK account type. They exchange an email and password for a server token,
 * copy per-account user data between Bundles and AccountManager, and rename, remove or look up
 * accounts. getAuthTokenLogIn blocks the calling thread until the server replies.
 */
package io.utk.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import hugo.weaving.DebugLog;

import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import org.json.JSONObject;

public class AuthHelper {

    @DebugLog
    public static String getAuthTokenLogIn(Context context, String email, String password, String authTokenType) {
        try {
            // Only the full-access type logs in. Read-only or unknown types, a non-1 success flag
            // and any exception (network or JSON) all give null.
            if (authTokenType.equals("io.utk.AUTH_TOKEN.FULL_ACCESS")) {
                // Posts name, password and device ID as multipart form fields to the login URL;
                // get() waits for the reply.
                Builders.Any.M req = Ion.with(context).load(API.URL_USER_LOGIN).
                        setMultipartParameter("name", email).setMultipartParameter("password", password).
                        setMultipartParameter("deviceId", Helper.getDeviceId(context));
                String response = req.asString().get();
                LogUtils.log(AuthHelper.class, "Login Response received");
                JSONObject data = new JSONObject(response);
                // Expects JSON such as {"success":1,"token":"..."}; a missing field throws and
                // ends in the null return.
                if (data.getInt("success") == 1)
                    return data.getString("token");
            } else if (authTokenType.equals("io.utk.AUTH_TOKEN.READ_ONLY")) {
                // TODO: Read Only Support
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Copies the three stored user fields; a field that was never set comes back as a null entry.
     */
    public static Bundle getUserData(AccountManager am, Account acc) {
        Bundle bundle = new Bundle();
        bundle.putString("USER_ID", am.getUserData(acc, "USER_ID"));
        bundle.putString("USER_EMAIL", am.getUserData(acc, "USER_EMAIL"));
        bundle.putString("USER_RANK", am.getUserData(acc, "USER_RANK"));
        return bundle;
    }

    /**
     * Stores every value as a string, the only form AccountManager user data holds; for example,
     * id 42 and rank 3 become "42" and "3".
     */
    public static Bundle buildUserDataBundle(long id, String email, int rank) {
        Bundle userData = new Bundle();
        userData.putString("USER_ID", Long.toString(id));
        userData.putString("USER_EMAIL", email);
        userData.putString("USER_RANK", Integer.toString(rank));
        return userData;
    }

    public static boolean renameAccount(AccountManager am, Account oldAccount, String newName) {
        // API 21+ renames natively. The returned future is not awaited, so true only means the
        // request was made.
        if (Build.VERSION.SDK_INT >= 21) {
            am.renameAccount(oldAccount, newName, null, null);
        } else {
            // Older versions emulate a rename: add a new account with the old password, user data
            // and full-access token, then remove the old one. If adding fails, the old account
            // stays and false is returned.
            Account newAccount = new Account(newName, oldAccount.type);
            if (am.addAccountExplicitly(newAccount, am.getPassword(oldAccount), getUserData(am, oldAccount)))
                am.setAuthToken(newAccount, "io.utk.AUTH_TOKEN.FULL_ACCESS", am.peekAuthToken(oldAccount, "io.utk.AUTH_TOKEN.FULL_ACCESS"));
            else
                return false;
            // Removal is only started, not awaited.
            removeAccount(am, oldAccount);
        }
        return true;
    }

    public static AccountManagerFuture<Boolean> removeAccount(AccountManager am, Account account) {
        // No callback or handler is passed; callers read the outcome from the returned future.
        return am.removeAccount(account, null, null);
    }

    static boolean isAccountLoggedIn(AccountManager am, String accountName) {
        // Matches the name exactly and case-sensitively among accounts of type io.utk.account; an
        // empty list returns false.
        Account[] accounts = am.getAccountsByType("io.utk.account");
        if (accounts.length > 0) {
            for (Account a : accounts)
                if (a.name.equals(accountName))
                    return true;

        }
        return false;
    }
}
