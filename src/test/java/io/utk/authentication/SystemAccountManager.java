/*
 * Replaces the AccountManager calls that reach the app's authenticator. addAccount (for the app's
 * type only), getAuthToken and blockingGetAuthToken each build a Request, pass its
 * AccountAuthenticatorResponse to a fresh UTKAuthenticator, and give the Bundle the authenticator
 * returns to Request.answer. The Request is also the future the caller holds: done or onError
 * records the outcome and opens its latch, getResult waits on that latch, and a callback, if any,
 * is posted to a looper. Tokens are stored through ShadowAccountManager's setAuthToken, so
 * peekAuthToken and later requests see them.
 */
package io.utk.authentication;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The system's part of the AccountManager for the app's account type, which Robolectric's ShadowAccountManager
 * leaves out (it binds no authenticator service): where the system would call the app's authenticator (the
 * manifest's UTKAuthenticatorService), this calls UTKAuthenticator directly. A token the authenticator hands back
 * is cached; an intent it hands back is started from the caller's activity, and the request then waits for the
 * answer that activity sends through the AccountAuthenticatorResponse. Use with
 * {@code @Config(shadows = SystemAccountManager.class)}.
 */
@Implements(AccountManager.class)
public class SystemAccountManager extends ShadowAccountManager {

    /**
     * Only addAccount checks this type; the token calls handle accounts of any type.
     */
    private static final String TYPE = "io.utk.account";

    /**
     * A new authenticator for every request, so no authenticator state survives from one request
     * to the next.
     */
    private static UTKAuthenticator authenticator() {
        return new UTKAuthenticator(RuntimeEnvironment.getApplication());
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
                                                      Bundle options, Activity activity,
                                                      AccountManagerCallback<Bundle> callback, Handler handler) {
        if (!TYPE.equals(accountType)) {
            // Other account types go to Robolectric's own addAccount.
            return super.addAccount(accountType, authTokenType, requiredFeatures, options, activity, callback, handler);
        }
        // With a null token type, done() caches no token for an added account.
        Request request = new Request(null, callback, handler);
        request.answer(authenticator().addAccount(request.response, accountType, authTokenType, requiredFeatures,
                options == null ? new Bundle() : options), activity);
        return request;
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
                                                        Activity activity, AccountManagerCallback<Bundle> callback,
                                                        Handler handler) {
        Request request = new Request(authTokenType, callback, handler);
        String cached = peekAuthToken(account, authTokenType);
        if (cached != null) {
            // A cached token answers at once and the authenticator is not asked.
            request.done(tokenBundle(account, cached));
        } else {
            request.answer(authenticator().getAuthToken(request.response, account, authTokenType,
                    options == null ? new Bundle() : options), activity);
        }
        return request;
    }

    @Implementation
    @Override
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        String cached = peekAuthToken(account, authTokenType);
        if (cached != null) {
            return cached;
        }
        Request request = new Request(authTokenType, null, null);
        request.answer(authenticator().getAuthToken(request.response, account, authTokenType, new Bundle()), null);
        // The result is read at once, without waiting on the latch: only a token that the
        // authenticator returned straight away counts. An answer sent later through the response,
        // or an error, gives null here, and so does an intent, which answer() stores as the result
        // because there is no activity to start it from.
        return request.result == null ? null : request.result.getString(AccountManager.KEY_AUTHTOKEN);
    }

    /**
     * Builds the same keys an authenticator's token result carries, so callers read cached and
     * fresh tokens alike.
     */
    private static Bundle tokenBundle(Account account, String token) {
        Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        bundle.putString(AccountManager.KEY_AUTHTOKEN, token);
        return bundle;
    }

    /** One request to the authenticator: its response object, and the future its caller holds. */
    private final class Request implements AccountManagerFuture<Bundle> {
        /**
         * Counted down once by finish(), whether the request ends with a result or an error;
         * getResult waits on it.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /** The token type asked for (null when adding an account): tokens handed back are cached under it. */
        private final String tokenType;
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        /**
         * The outcome fields are volatile because the thread that answers sets them and the
         * waiting thread reads them.
         */
        private volatile Bundle result;
        private volatile int errorCode;
        private volatile String errorMessage;

        /**
         * Handed to the authenticator, and through it to any activity it starts; onResult and
         * onError are how a later answer reaches this Request.
         */
        final AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                done(value);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                // Only the code and message are kept and result stays null, so getResult turns the
                // code into the matching exception.
                errorCode = code;
                errorMessage = message;
                finish();
            }
        });

        Request(String tokenType, AccountManagerCallback<Bundle> callback, Handler handler) {
            this.tokenType = tokenType;
            this.callback = callback;
            this.handler = handler;
        }

        /** What the authenticator handed back: null (it answers through the response later), a token or an intent. */
        void answer(Bundle value, Activity activity) {
            // The authenticator will answer later through the response, so the request stays open.
            if (value == null) {
                return;
            }
            Intent intent = value.getParcelable(AccountManager.KEY_INTENT);
            // The intent is started from the caller's activity, and the request waits for that
            // activity's answer; with no activity, the intent bundle itself becomes the result.
            if (intent != null && activity != null) {
                activity.startActivity(intent);
                return;
            }
            done(value);
        }

        void done(Bundle value) {
            String token = value == null ? null : value.getString(AccountManager.KEY_AUTHTOKEN);
            String name = value == null ? null : value.getString(AccountManager.KEY_ACCOUNT_NAME);
            String type = value == null ? null : value.getString(AccountManager.KEY_ACCOUNT_TYPE);
            // A token is cached only for a token request whose bundle names the token, the account
            // name and the type; for example, a bundle holding just a token is returned but not
            // cached.
            if (tokenType != null && token != null && name != null && type != null) {
                // the system caches the tokens that authenticators hand back
                setAuthToken(new Account(name, type), tokenType, token);
            }
            // onResult(null) also ends up here: result stays null and errorCode is 0, so getResult
            // throws AuthenticatorException.
            result = value;
            finish();
        }

        private void finish() {
            // The latch opens before the callback is posted, so a callback that calls getResult
            // does not block.
            done.countDown();
            if (callback != null) {
                // The callback is posted to the handler's looper, or to the main looper when there
                // is none, and never runs inline in the authenticator's call.
                new Handler(handler != null ? handler.getLooper() : Looper.getMainLooper()).post(() -> callback.run(this));
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // A request can't be cancelled: cancel does nothing and says so by returning false.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return done.getCount() == 0;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            // Without a timeout, the wait is capped at 30 seconds.
            return getResult(30, TimeUnit.SECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
            try {
                if (!done.await(timeout, unit)) {
                    // A wait that runs out is reported as a cancel.
                    throw new OperationCanceledException("timed out");
                }
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            if (result != null) {
                return result;
            }
            // Error codes become exceptions: CANCELED as OperationCanceledException, NETWORK_ERROR
            // as IOException and any other code as AuthenticatorException.
            if (errorCode == AccountManager.ERROR_CODE_CANCELED) {
                throw new OperationCanceledException(errorMessage);
            }
            if (errorCode == AccountManager.ERROR_CODE_NETWORK_ERROR) {
                throw new IOException(errorMessage);
            }
            throw new AuthenticatorException(errorMessage);
        }
    }
}
