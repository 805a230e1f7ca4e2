/*
 * Sends the device's GCM registration token to the server for every account of type
 * io.utk.account, as a background job run by the Evernote job library. scheduleNow enqueues the
 * job under one tag, isRunning checks that tag for pending or unfinished work, and onRunJob hands
 * the job's extras to register. register takes the token from the extras or from InstanceID, then
 * calls sendRegIdToServer once per account. Any failure becomes RESCHEDULE, so the library retries
 * the whole job. sendRegIdToServer posts the user id, auth token and registration token, and after
 * a code 400 reply it refreshes the auth token and posts once more.
 */
package io.utk.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobManagerCreateException;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.google.android.gms.iid.InstanceID;
import com.koushikdutta.ion.Ion;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.util.AccountUtils;
import io.utk.util.LogUtils;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

public class ReRegisterService extends Job {

    /**
     * Schedules with empty extras, so register fetches a fresh token from InstanceID rather than
     * reusing a passed one.
     */
    public static void scheduleNow() {
        scheduleNow(new PersistableBundleCompat());
    }

    public static void scheduleNow(PersistableBundleCompat extras) {
        // This tag must match the one isRunning queries. setUpdateCurrent replaces any pending
        // request under the same tag instead of queuing a second one. After a RESCHEDULE result,
        // the library waits with an exponentially growing delay from a five-minute base.
        new JobRequest.Builder("ReRegisterService.Tag")
                .addExtras(extras)
                .setBackoffCriteria(TimeUnit.MINUTES.toMillis(5), JobRequest.BackoffPolicy.EXPONENTIAL)
                .setUpdateCurrent(true)
                .startNow()
                .build()
                .schedule();
    }

    /**
     * Treats the job as running while a request with the tag is still pending or any job with that
     * tag has not finished. If the job manager cannot be created it reports false, which leaves
     * the caller free to try scheduling.
     */
    public static boolean isRunning(Context context) {
        try {
            JobManager jobManager = JobManager.create(context);
            if (jobManager.getAllJobRequestsForTag("ReRegisterService.Tag").size() > 0) {
                return true;
            }
            for (Job job : jobManager.getAllJobsForTag("ReRegisterService.Tag")) {
                if (!job.isFinished()) {
                    return true;
                }
            }
            return false;
        } catch (JobManagerCreateException e) {
            LogUtils.log(ReRegisterService.class, "Failed to create JobManager singleton.", e);
            return false;
        }
    }

    @Override
    protected Result onRunJob(Params params) {
        return register(params.getExtras());
    }

    @SuppressLint("MissingPermission")
    @DebugLog
    private Result register(PersistableBundleCompat extras) {
        try {
            AccountManager accountManager = AccountManager.get(getContext());
            Account[] accounts = accountManager.getAccountsByType("io.utk.account");

            // With no accounts there is nothing to retry, so the job ends as a success instead of
            // being rescheduled.
            if (accounts.length == 0) {
                LogUtils.log(ReRegisterService.class, "No UTKAccounts on Device, aborting ReRegister.");
                return Result.SUCCESS;
            }

            String registrationToken;
            // A non-empty registration_id in the extras wins; otherwise the token is fetched from
            // InstanceID, which blocks while it runs.
            if (!TextUtils.isEmpty(extras.getString("registration_id", ""))) {
                registrationToken = extras.getString("registration_id", "");
            } else {
                InstanceID instanceID = InstanceID.getInstance(getContext());
                registrationToken = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM");
            }

            LogUtils.logv(ReRegisterService.class, "Got registration gcmRegId: " + registrationToken);

            // An empty token is thrown here and caught by the outer catch, which reschedules the
            // job.
            if (TextUtils.isEmpty(registrationToken)) {
                throw new RuntimeException("Received empty gcm reg id");
            }

            // A failure for one account does not stop the loop; it only clears this flag. A retry
            // runs register again over every account, so accounts that already succeeded are sent
            // again.
            boolean success = true;
            for (Account account : accounts) {
                String accountName = String.valueOf(account);
                LogUtils.logv(ReRegisterService.class, "Starting ReRegister for " + accountName);

                try {
                    sendRegIdToServer(accountManager, account, registrationToken);
                } catch (Exception e) {
                    success = false;
                    LogUtils.log(ReRegisterService.class, "Failed to ReRegister " + account.name, e);
                }
            }
            if (success) {
                LogUtils.log(ReRegisterService.class, "Sending ReRegister request succeeded for all accounts.");
                return Result.SUCCESS;
            } else {
                LogUtils.log(ReRegisterService.class, "Sending ReRegister request failed for 1 or more accounts.");
                return Result.RESCHEDULE;
            }
        } catch (Throwable t) {
            // Catching Throwable means any error outside the per-account loop, including one from
            // InstanceID, reschedules the job instead of ending it.
            LogUtils.log(ReRegisterService.class, "Failed to register InstanceID or something", t);
            return Result.RESCHEDULE;
        }
    }

    /**
     * Throws when the user id or the auth token cannot be obtained. Errors from the request
     * itself and from the response are logged below and rethrown, so they mark the account as
     * failed.
     */
    @SuppressLint("MissingPermission")
    private void sendRegIdToServer(AccountManager accountManager, Account account, String registrationToken) throws Exception {
        // A missing USER_ID makes parseLong throw, and a value of zero or below is rejected. Both
        // reach register's per-account catch and mark this account failed.
        String uidString = accountManager.getUserData(account, "USER_ID");
        long uid = Long.parseLong(uidString);

        if (uid <= 0) {
            throw new RuntimeException("Can't send gcm id to server because user id for " + account + " is " + uid);
        }

        // Passing true lets the account manager notify the user when authentication is needed; an
        // empty token is treated as failure.
        String token = accountManager.blockingGetAuthToken(account, "io.utk.AUTH_TOKEN.FULL_ACCESS", true);
        if (TextUtils.isEmpty(token)) {
            throw new RuntimeException("Failed to get blockingAuthToken for " + account);
        }

        // Declared outside the try so the catch can log whatever response arrived before parsing
        // failed.
        String result = "";
        try {
            String accountName = String.valueOf(account);
            LogUtils.logv(ReRegisterService.class, "ReRegister: " + accountName + "; uid " + uid +
                    "; gcmRegId " + registrationToken);
            result = Ion.with(getContext())
                    .load(Constants.PROTOCOL + "api.service.example/nocache/user/gcm_update.php")
                    .noCache()
                    .setMultipartParameter("me", Long.toString(uid))
                    .setMultipartParameter("token", token)
                    .setMultipartParameter("gcm_regId", registrationToken)
                    .asString()
                    .get();

            LogUtils.log(ReRegisterService.class, "ReRegister Server Response: " + result);
            // A parse error, or a reply lacking the success field or the code field it needs,
            // throws JSONException, which the catch logs and rethrows.
            JSONObject json = new JSONObject(result);
            if (json.getInt("success") >= 1) {
                LogUtils.log(ReRegisterService.class, "ReRegister Successful.");
            } else if (json.getInt("code") == 400) {
                LogUtils.log(ReRegisterService.class, "ReRegister FAILED.");
                SystemClock.sleep(10000);

                token = AccountUtils.blockingInvalidateAndGetAuthToken(accountManager, account, "io.utk.AUTH_TOKEN.FULL_ACCESS");
                boolean validToken = AccountUtils.blockingHeartbeat(getContext(), accountManager, account, token, uid);

                if (validToken) {
                    accountName = String.valueOf(account);
                    LogUtils.logv(ReRegisterService.class, "Got a valid AuthToken for " + accountName + "; uid " + uid +
                            "; gcmRegId " + registrationToken);
                    accountName = String.valueOf(account);
                    LogUtils.logv(ReRegisterService.class, "Last Try for " + accountName + "; uid " + uid +
                            "; gcmRegId " + registrationToken);
                    LogUtils.log(ReRegisterService.class, "Ignoring Response for the Last try.");
                    // The second reply is only logged, not parsed, so this attempt fails the
                    // account only if the request itself throws. Unlike the first request, it does
                    // not call noCache.
                    result = Ion.with(getContext())
                            .load(Constants.PROTOCOL + "api.service.example/nocache/user/gcm_update.php")
                            .setMultipartParameter("me", Long.toString(uid))
                            .setMultipartParameter("token", token)
                            .setMultipartParameter("gcm_regId", registrationToken)
                            .asString()
                            .get();
                    LogUtils.log(ReRegisterService.class, "Last Try Server Response: " + result);
                    LogUtils.log(ReRegisterService.class, "Hopefully it worked now.");
                } else {
                    accountName = String.valueOf(account);
                    LogUtils.logv(ReRegisterService.class, "Got an INVALID AuthToken for " + accountName + "; uid " + uid +
                            "; gcmRegId " + registrationToken);
                    LogUtils.log(ReRegisterService.class, "We should never get here....");
                }
            } else {
                // Any other reply is logged without throwing, so register still counts this
                // account as succeeded.
                LogUtils.log(ReRegisterService.class, "ReRegister FAILED strangely.");
            }
        } catch (Exception e) {
            LogUtils.log(ReRegisterService.class, "Failed to ReRegister, Server Response: " + result, e);
            // Rethrowing lets register mark the account failed and reschedule the job.
            throw e;
        }
    }
}
