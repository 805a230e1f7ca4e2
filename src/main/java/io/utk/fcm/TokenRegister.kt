/*
 * Sends this device's Firebase messaging token to the server for every account of type
 * "io.utk.account" on the device. schedule creates an instance and calls register, which looks up
 * the accounts. It then fetches the token on an RxJava IO thread and hands it to uploadToken.
 * uploadToken calls sendRegIdToServer once per account. Each upload blocks on an auth token and an
 * HTTP reply, so the whole chain runs off the caller's thread. A failure for one account is logged
 * and the loop moves on to the next, and a reply carrying code 400 gets one delayed retry with a
 * refreshed auth token.
 */
package io.utk.fcm

import android.accounts.Account
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.text.TextUtils

import com.google.firebase.iid.FirebaseInstanceId
import com.koushikdutta.ion.Ion

import io.utk.Constants
import io.utk.util.AccountUtils
import io.utk.util.LogUtils

import org.json.JSONObject

import rx.Observable
import rx.schedulers.Schedulers

class TokenRegister {
    private fun register(context: Context) {
        // The application context is what the background work keeps, so it does not hold on to the
        // caller's context.
        val ctx = context.applicationContext

        try {
            val accountManager = AccountManager.get(ctx)
            //Gets all UtkAccounts on this devices.
            val accounts = accountManager.getAccountsByType("io.utk.account")

            // With no accounts there is no one to register for, so no token is fetched at all.
            if (accounts.isEmpty()) {
                LogUtils.log(TAG, "No UTKAccounts on Device, aborting ReRegister.")
                return
            }

            // fromCallable defers the blocking token() call until subscription, and both the fetch
            // and the upload run on IO threads; a failure in token() reaches the error lambda and
            // is logged.
            Observable.fromCallable { token() }
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({ s -> uploadToken(ctx, accounts, accountManager, s) }) { e -> LogUtils.log(TAG, "Failed to register InstanceID or something", e) }
        } catch (e: Throwable) {
            // Only catches synchronous failures here, such as the account lookup; failures inside
            // the Rx chain go to the error lambda above.
            LogUtils.log(TAG, "Failed to register InstanceID or something", e)
        }

    }

    private fun token(): String {
        // getToken blocks while it contacts Firebase, which is why it is called only from the
        // IO-scheduled callable.
        return FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM")
    }

    private fun uploadToken(ctx: Context, accounts: Array<Account>, accountManager: AccountManager, s: String) {
        LogUtils.logv(TAG, "Got registration gcmRegId: $s")
        // An empty token stops the upload before any account is contacted.
        if (s == null || TextUtils.isEmpty(s)) {
            throw RuntimeException("Received empty gcm reg id")
        }

        // This flag is cleared only by exceptions that escape sendRegIdToServer, such as a bad
        // user id or a missing auth token; server and parse errors are logged inside that method
        // and leave it true.
        var isSuccess = true
        for (account in accounts) {
            LogUtils.logv(TAG, "Starting ReRegister for " + account)
            try {
                sendRegIdToServer(ctx, accountManager, account, s)
            } catch (e: Exception) {
                LogUtils.log(TAG, "Failed to ReRegister " + account.name, e)
                isSuccess = false
            }

        }

        if (isSuccess) {
            LogUtils.log(TAG, "Sending ReRegister request succeeded for all accounts.")
        } else {
            LogUtils.log(TAG, "Sending ReRegister request failed for 1 or more accounts.")
        }
    }

    @SuppressLint("MissingPermission")
    private fun sendRegIdToServer(ctx: Context, accountManager: AccountManager, account: Account, gcmRegId: String) {
        // USER_ID is kept as a string; a missing or non-numeric value throws here, and uploadToken
        // counts that account as failed.
        val uid = accountManager.getUserData(account, "USER_ID").toLong()
        if (uid <= 0) {
            throw RuntimeException("Can't send gcm id to server because user id for " + account + " is " + uid)
        }

        //intentional blocking call.

        val token = accountManager.blockingGetAuthToken(account, "io.utk.AUTH_TOKEN.FULL_ACCESS", true)

        // blockingGetAuthToken was called with notifyAuthFailure true and waits for the result; a
        // null or empty token aborts this account.
        if (TextUtils.isEmpty(token)) {
            throw RuntimeException("Failed to get blockingAuthToken for $account")
        }

        // This is declared outside the try so the catch can log whatever response text arrived
        // before parsing failed; it stays empty if the request itself failed.
        var json = ""

        try {
            LogUtils.logv(TAG, "ReRegister: $account; uid $uid; gcmRegId $gcmRegId")

            // get() waits for the multipart POST to finish, which makes the upload synchronous;
            // noCache keeps Ion from serving a cached reply.
            json = Ion.with(ctx)
                    .load(Constants.PROTOCOL + "api.UTK.io/nocache/user/gcm_update.php")
                    .noCache()
                    .setMultipartParameter("me", uid.toString())
                    .setMultipartParameter("token", token)
                    .setMultipartParameter("gcm_regId", gcmRegId)
                    .asString()
                    .get()

            LogUtils.log(TAG, "ReRegister Server Response: $json")

            // A reply that is not JSON, or that lacks the keys read below, throws and lands in the
            // catch.
            val response = JSONObject(json)

            // A success value of 1 or more counts as accepted; otherwise code 400 takes the single
            // retry path and any other code is only logged.
            if (response.getInt("success") >= 1) {
                LogUtils.log(TAG, "ReRegister Successful.")
            } else if (response.getInt("code") == 400) {
                LogUtils.log(TAG, "ReRegister FAILED.")
                // Waits 10000 ms (10 s) before invalidating the cached auth token and requesting a
                // new one.
                SystemClock.sleep(10000)
                val newToken = AccountUtils.blockingInvalidateAndGetAuthToken(accountManager, account, "io.utk.AUTH_TOKEN.FULL_ACCESS")

                // The upload is repeated only when blockingHeartbeat returns true for the new
                // token.
                if (AccountUtils.blockingHeartbeat(ctx, accountManager, account, newToken, uid)) {
                    LogUtils.logv(TAG, "Got a valid AuthToken for $account; uid $uid; gcmRegId $gcmRegId")

                    LogUtils.logv(TAG, "Last Try for $account; uid $uid; gcmRegId $gcmRegId")
                    LogUtils.log(TAG, "Ignoring Response for the Last try.")

                    // The second attempt uses the new token, without noCache, and its reply is
                    // only logged, never parsed; there is no further retry.
                    val s = Ion.with(ctx)
                            .load(Constants.PROTOCOL + "api.UTK.io/nocache/user/gcm_update.php")
                            .setMultipartParameter("me", uid.toString())
                            .setMultipartParameter("token", newToken)
                            .setMultipartParameter("gcm_regId", gcmRegId)
                            .asString().get()

                    LogUtils.log(TAG, "Last Try Server Response: $s")
                    LogUtils.log(TAG, "Hopefully it worked now.")
                } else {
                    LogUtils.logv(TAG, "Got an INVALID AuthToken for $account; uid $uid; gcmRegId $gcmRegId")
                    LogUtils.log(TAG, "We should never get here....")
                }
            } else {
                // Reached when success is below 1 and code is anything other than 400.
                LogUtils.log(TAG, "ReRegister FAILED strangely.")
            }

        } catch (e: Exception) {
            // Network, parse and missing-key errors are logged and swallowed, so uploadToken still
            // treats this account as done.
            LogUtils.log(TAG, "Failed to ReRegister, Server Response: $json", e)
        }

    }

    companion object {
        private val TAG = "TokenRegister"

        /**
         * Runs the account lookup on the caller's thread and returns while the token work
         * continues on IO threads.
         */
        fun schedule(context: Context) {
            TokenRegister().register(context)
        }
    }
}
