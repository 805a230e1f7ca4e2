/*
 * Account authenticator for the UTK account type, called by the Android AccountManager through the
 * binder that UTKAuthenticatorService returns. Adding an account and recovering from a failed
 * token request both hand back an Intent for UTKAuthenticatorActivity, with extras that tell the
 * two cases apart. getAuthToken first reuses a cached token, then tries a fresh login with the
 * stored password through AuthHelper, and only then asks the user. The remaining operations report
 * no support.
 */
package io.utk.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import io.utk.util.LogUtils;

public class UTKAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public UTKAuthenticator(Context context) {
        super(context);
        this.context = context;
    }


    /* The user has requested to add a new account to the system.  We return an intent that will launch our login screen. */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        // The response is forwarded so the activity can answer the original caller;
        // IS_ADDING_ACCOUNT marks the add flow, unlike the re-login Intent in getAuthToken, which
        // carries ACCOUNT_NAME instead.
        Intent intent = new Intent(context, UTKAuthenticatorActivity.class);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("IS_ADDING_ACCOUNT", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    /* Validate and refresh user credentials. */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // Unknown token types get an error bundle without an Intent, so no login screen is shown.
        if (!authTokenType.equals("io.utk.AUTH_TOKEN.FULL_ACCESS") && !authTokenType.equals("io.utk.AUTH_TOKEN.READ_ONLY")) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }
        AccountManager am = AccountManager.get(context);
        // A cached token is returned without a network call; once it has been cleared, for example
        // by invalidateAuthToken, the password login below runs.
        String authToken = am.peekAuthToken(account, authTokenType);
        if (TextUtils.isEmpty(authToken)) {
            String accountPassword = am.getPassword(account);
            // Without a stored password no login is tried, and the user is asked to sign in.
            if (accountPassword != null) {
                // Blocks on the network and yields null on any failure, which leads to the
                // re-login Intent below.
                authToken = AuthHelper.getAuthTokenLogIn(context, account.name, accountPassword, authTokenType);
                LogUtils.log(UTKAuthenticator.class, "New Auth Token requested");
            }
        }
        // Returning name, type and token completes the request directly.
        if (!TextUtils.isEmpty(authToken)) {
            LogUtils.log(UTKAuthenticator.class, "Returning Auth Token");
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }
        LogUtils.log(UTKAuthenticator.class, "Can't authenticate with old Credentials, need user to re-enter them.");
        // The Intent carries ACCOUNT_NAME to identify the existing account, and the response so
        // the result reaches the original caller.
        Intent intent = new Intent(context, UTKAuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("ACCOUNT_TYPE", account.type);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("ACCOUNT_NAME", account.name);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Unknown types are labelled with their own name plus " (Label)".
        if (authTokenType.equals("io.utk.AUTH_TOKEN.FULL_ACCESS"))
            return "Full access to an UTK account";
        else if (authTokenType.equals("io.utk.AUTH_TOKEN.READ_ONLY"))
            return "Read only access to an UTK account";
        else
            return authTokenType + " (Label)";
    }

    /* Behaviours that we don't support we simply return null. */

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        // Reports every requested feature as unsupported.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        return null;
    }
}
