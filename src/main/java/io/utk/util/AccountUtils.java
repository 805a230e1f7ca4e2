package io.utk.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import io.utk.Constants;
import io.utk.ui.features.user.RankUpDialog;
import io.utk.ui.features.user.model.LoggedInUser;

/**
 * Account jobs against the server: user names, the rank, heartbeats and auth tokens. Requests
 * follow the app's rule: multipart "me" (the user id) and "token"; a JSON answer with success 1.
 */
public class AccountUtils
{
    /**
     * Keeps the characters that user names may hold: letters a-z and A-Z, digits, "-" and "_".
     */
    public static String stripIllegalNameCharacters(String name)
    {
        return name == null ? "" : name.replaceAll("[^a-zA-Z0-9\\-_]", "");
    }

    /**
     * Asks the server for the user's rank and stores it in the account's USER_RANK. Blocks: call it
     * off the main thread. Failures are logged and leave the stored rank as it was. When the rank
     * is above the stored one and the context is an activity, the rank-up dialog shows there.
     */
    public static void getAndUpdateCurrentRank(Context context, AccountManager accountManager, final Account account, long uid)
    {
        try
        {
            final String url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_GET_RANK, uid);
            final String result = Ion.with(context).load(url).noCache().asString().get();
            final JSONObject json = new JSONObject(result);
            if (json.optInt("success") == 1 && json.has("rank"))
            {
                final int rank = json.getInt("rank");
                final String storedRank = accountManager.getUserData(account, "USER_RANK");
                accountManager.setUserData(account, "USER_RANK", Integer.toString(rank));
                if (context instanceof Activity && NumberUtils.isInteger(storedRank) && rank > Integer.parseInt(storedRank))
                {
                    final Activity activity = (Activity) context;
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!activity.isFinishing())
                            {
                                new RankUpDialog(activity, account.name, rank).show();
                            }
                        }
                    });
                }
            }
            else
            {
                LogUtils.log(AccountUtils.class, "Rank not updated: " + json.optString("message"));
            }
        }
        catch (final InterruptedException | ExecutionException | JSONException | RuntimeException e)
        {
            LogUtils.log(AccountUtils.class, "Failed to update the rank of " + uid, e);
        }
    }

    /**
     * Tells the server that the user is active, in the background. When the server refuses the
     * token and invalidateIfRejected is set, the cached token is dropped so that the next request
     * for it logs in again.
     */
    public static void heartbeat(final Context context, final AccountManager accountManager, final Account account,
                                 final LoggedInUser user, final boolean invalidateIfRejected)
    {
        if (user == null)
        {
            return;
        }
        Ion.with(context)
                .load(API.URL_USER_HEARTBEAT)
                .noCache()
                .setMultipartParameter("me", Long.toString(user.getUid()))
                .setMultipartParameter("token", user.getToken())
                .asString()
                .setCallback(new FutureCallback<String>()
                {
                    @Override
                    public void onCompleted(Exception e, String result)
                    {
                        if (e != null)
                        {
                            LogUtils.log(AccountUtils.class, "Heartbeat failed", e);
                            return;
                        }
                        if (!isAccepted(result) && invalidateIfRejected)
                        {
                            invalidateAuthToken(context, accountManager, account, "io.utk.AUTH_TOKEN.FULL_ACCESS", user);
                        }
                    }
                });
    }

    /**
     * Sends a heartbeat and waits for it: true when the server accepts the token. Blocks: call it
     * off the main thread.
     */
    public static boolean blockingHeartbeat(Context context, AccountManager accountManager, Account account, String token, long uid)
            throws ExecutionException, InterruptedException
    {
        if (TextUtils.isEmpty(token))
        {
            return false;
        }
        final String result = Ion.with(context)
                .load(API.URL_USER_HEARTBEAT)
                .noCache()
                .setMultipartParameter("me", Long.toString(uid))
                .setMultipartParameter("token", token)
                .asString()
                .get();
        return isAccepted(result);
    }

    /**
     * Drops the cached token and gets a new one (the authenticator logs in again with the stored
     * password). Blocks.
     */
    public static String blockingInvalidateAndGetAuthToken(AccountManager accountManager, Account account, String tokenType)
            throws OperationCanceledException, IOException, AuthenticatorException
    {
        final String old = accountManager.peekAuthToken(account, tokenType);
        if (old != null)
        {
            accountManager.invalidateAuthToken(account.type, old);
        }
        return accountManager.blockingGetAuthToken(account, tokenType, true);
    }

    /**
     * Drops the account's cached token of that type (the user's token when it is known, else the
     * cached one).
     */
    public static void invalidateAuthToken(Context context, AccountManager accountManager, Account account, String tokenType,
                                           @Nullable LoggedInUser user)
    {
        if (account == null)
        {
            return;
        }
        final String token = user != null && !TextUtils.isEmpty(user.getToken())
                ? user.getToken()
                : accountManager.peekAuthToken(account, tokenType);
        if (token != null)
        {
            accountManager.invalidateAuthToken(account.type, token);
        }
        LogUtils.log(AccountUtils.class, "Invalidated the " + tokenType + " token of " + account.name);
    }

    static boolean isAccepted(String result)
    {
        if (TextUtils.isEmpty(result))
        {
            return false;
        }
        try
        {
            return new JSONObject(result).optInt("success") == 1;
        }
        catch (final JSONException e)
        {
            return false;
        }
    }
}
