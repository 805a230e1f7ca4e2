/*
 * Background job that sends the device's push registration token, with an auth token, to the
 * server for every account of type "io.utk.account" on the device. The static scheduleNow methods
 * queue a single immediate request under Tag, and FcmJobCreator turns that tag back into this
 * class when the library runs it. onRunJob passes the request's extras to register, which picks a
 * token and calls sendRegIdToServer once per account. The job returns RESCHEDULE whenever any
 * account throws, and the library then retries with exponential backoff.
 */
package io.utk.fcm;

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
import com.google.firebase.iid.FirebaseInstanceId;
import com.koushikdutta.ion.Ion;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.util.AccountUtils;
import io.utk.util.LogUtils;

import java.util.Set;

import org.json.JSONObject;

public class FcmRegisterService extends Job {


    /**
     * Sender ID passed to FirebaseInstanceId.getToken, used only when the extras carry no token.
     */
    private static final String GCM_ID = "YOUR_FCM_SENDER_ID";
    /**
     * Package-private so FcmJobCreator can match it; it is also the lookup key in isRunning.
     */
    static final String Tag = "FcmRegisterService.Tag";

    public static void scheduleNow() {
        scheduleNow(new PersistableBundleCompat());
    }

    /**
     * The token is stored under "FcmRegisterService.Token", which register reads second after
     * "registration_id".
     */
    public static void scheduleNow(String token) {
        LogUtils.log(FcmRegisterService.class, "Scheduling with token: " + token);
        final PersistableBundleCompat param = new PersistableBundleCompat();
        param.putString("FcmRegisterService.Token", token);
        scheduleNow(param);
    }

    private static void scheduleNow(PersistableBundleCompat param) {
        JobRequest.Builder builder = new JobRequest.Builder(FcmRegisterService.Tag);

        builder.addExtras(param);
        // The first retry waits 5 * 60 * 1000 = 300000 ms (5 minutes), and each later RESCHEDULE
        // increases the wait exponentially.
        builder.setBackoffCriteria(5 * 60 * 1000, JobRequest.BackoffPolicy.EXPONENTIAL);
        // Replaces any pending request with the same tag, so repeated scheduling leaves a single
        // queued registration.
        builder.setUpdateCurrent(true);
        builder.startNow();

        JobRequest request = builder.build();
        request.schedule();
    }

    /**
     * Reports true if the manager holds either a pending request or a Job instance for Tag; if the
     * JobManager cannot be created it logs and returns false.
     */
    public static boolean isRunning(Context context) {
        boolean running = false;
        try {
            JobManager mgr = JobManager.create(context);
            Set<JobRequest> requests = mgr.getAllJobRequestsForTag(FcmRegisterService.Tag);
            running = requests.size() > 0;

            if (!running) {
                Set<Job> jobs = mgr.getAllJobsForTag(FcmRegisterService.Tag);
                running = jobs.size() > 0;
            }
        } catch (JobManagerCreateException e) {
            LogUtils.log(FcmRegisterService.class, "Failed to create JobManager singleton.", e);
        }

        return running;
    }

    @Override
    protected Result onRunJob(Params params) {
        PersistableBundleCompat extras = params.getExtras();
        return register(extras);
    }

    @DebugLog
    private Result register(PersistableBundleCompat extras) {
        try {
            AccountManager manager = AccountManager.get(getContext());
            // With no matching accounts there is nothing to register, and SUCCESS stops the
            // library from retrying.
            Account[] accounts = manager.getAccountsByType("io.utk.account");

            if (accounts.length == 0) {
                LogUtils.log(FcmRegisterService.class, "No UTKAccounts on Device, aborting ReRegister.");
                return Result.SUCCESS;
            }

            String gcmRegId;

            // Token priority: "registration_id" extra, then the "FcmRegisterService.Token" extra,
            // then a fresh token fetched from Firebase.
            if (!TextUtils.isEmpty(extras.getString("registration_id", ""))) {
                gcmRegId = extras.getString("registration_id", "");
            }
            else if (!TextUtils.isEmpty(extras.getString("FcmRegisterService.Token", ""))) {
                gcmRegId = extras.getString("FcmRegisterService.Token", "");
            }
            else {
                FirebaseInstanceId instance = FirebaseInstanceId.getInstance();
                gcmRegId = instance.getToken(GCM_ID, "FCM");
            }

            LogUtils.logv(FcmRegisterService.class, "Got registration gcmRegId: " + gcmRegId);
            // An empty token is thrown into the outer catch, which turns it into RESCHEDULE.
            if (TextUtils.isEmpty(gcmRegId)) {
                throw new RuntimeException("Received empty gcm reg id");
            }

            boolean success = true;
            // A failure on one account does not stop the loop. Every account is attempted, but a
            // single failure reschedules the whole job, and the retry resends to all accounts.
            for (Account account : accounts) {
                LogUtils.logv(FcmRegisterService.class, "Starting ReRegister for " + String.valueOf(account));

                try {
                    sendRegIdToServer(manager, account, gcmRegId);
                } catch (Exception e) {
                    LogUtils.log(FcmRegisterService.class, "Failed to ReRegister " + account.name, e);
                    success = false;
                }
            }

            if (success) {
                LogUtils.log(FcmRegisterService.class, "Sending ReRegister request succeeded for all accounts.");
                return Result.SUCCESS;
            }

            LogUtils.log(FcmRegisterService.class, "Sending ReRegister request failed for 1 or more accounts.");
            return Result.RESCHEDULE;

        } catch (Throwable e) {
            LogUtils.log(FcmRegisterService.class, "Failed to register InstanceID or something", e);
            return Result.RESCHEDULE;
        }
    }

    @SuppressLint("MissingPermission")
    private void sendRegIdToServer(AccountManager manager, Account account, String gcmRegId) throws Exception {
        final String uidString = manager.getUserData(account, "USER_ID");
        // A missing or non-numeric USER_ID throws NumberFormatException here, which marks this
        // account failed.
        final long uid = Long.parseLong(uidString);

        if (uid <= 0) {
            throw new RuntimeException("Can't send gcm id to server because user id for " + account + " is " + uid);
        }

        // Blocks until the auth token is available, so it must run off the main thread, which the
        // job context provides.
        String token = manager.blockingGetAuthToken(account, "io.utk.AUTH_TOKEN.FULL_ACCESS", true);

        if (TextUtils.isEmpty(token)) {
            throw new RuntimeException("Failed to get blockingAuthToken for " + account);
        }

        String serverResponse = "";
        try {
            // Echo it out for debugging convenience.
            String accountString = account.toString();
            LogUtils.logv(FcmRegisterService.class, "ReRegister: " + accountString + "; uid " + uid + "; gcmRegId " + gcmRegId);

            // Synchronous multipart POST: get() waits for the response body as a String.
            serverResponse = Ion.with(getContext())
                    .load(Constants.PROTOCOL + "api.appservice.example/nocache/user/gcm_update.php")
                    .noCache()
                    .setMultipartParameter("me", Long.toString(uid))
                    .setMultipartParameter("token", token)
                    .setMultipartParameter("gcm_regId", gcmRegId)
                    .asString()
                    .get();

            LogUtils.log(FcmRegisterService.class, "ReRegister Server Response: " + serverResponse);
            // Non-JSON bodies and a missing "success" or "code" key throw JSONException, which the
            // catch below logs with the raw response and rethrows.
            final JSONObject json = new JSONObject(serverResponse);

            if (json.getInt("success") >= 1) {
                LogUtils.log(FcmRegisterService.class, "ReRegister Successful.");
                return;
            }
            else {
                // Only code 400 triggers the refresh path. Any other failure code falls through to
                // a plain return, so the account still counts as succeeded.
                if (json.getInt("code") == 400) {
                    LogUtils.log(FcmRegisterService.class, "ReRegister FAILED.");
                    // Wait before retrying with a fresh auth token.
                    SystemClock.sleep(10 * 1000);

                    // Discards the cached token and fetches a new one, which is then checked with
                    // a heartbeat before it is used.
                    String newToken = AccountUtils.blockingInvalidateAndGetAuthToken(manager,
                            account, "io.utk.AUTH_TOKEN.FULL_ACCESS");

                    if (AccountUtils.blockingHeartbeat(getContext(), manager, account, newToken, uid)) {
                        LogUtils.logv(FcmRegisterService.class, "Got a valid AuthToken for " + String.valueOf(account) + "; uid " + uid + "; gcmRegId " + gcmRegId);

                        LogUtils.logv(FcmRegisterService.class, "Last Try for " + String.valueOf(account) + "; uid " + uid + "; gcmRegId " + gcmRegId);
                        LogUtils.log(FcmRegisterService.class, "Ignoring Response for the Last try.");
                        // Single retry with the new token. Its response is only logged, and the
                        // method returns normally whatever it contains.
                        final String lastTryResponse = Ion.with(getContext())
                                .load(Constants.PROTOCOL + "api.appservice.example/nocache/user/gcm_update.php")
                                .setMultipartParameter("me", Long.toString(uid))
                                .setMultipartParameter("token", newToken)
                                .setMultipartParameter("gcm_regId", gcmRegId)
                                .asString()
                                .get();
                        LogUtils.log(FcmRegisterService.class, "Last Try Server Response: " + lastTryResponse);
                        LogUtils.log(FcmRegisterService.class, "Hopefully it worked now.");
                    }
                    else {
                        LogUtils.logv(FcmRegisterService.class, "Got an INVALID AuthToken for " + String.valueOf(account) + "; uid " + uid + "; gcmRegId " + gcmRegId);
                        LogUtils.log(FcmRegisterService.class, "We should never get here....");
                        // A failed heartbeat also returns normally, so this account will not cause
                        // a reschedule.
                        return;
                    }
                }
                else {
                    LogUtils.log(FcmRegisterService.class, "ReRegister FAILED strangely.");
                    return;
                }
            }
        } catch (final Exception e) {
            LogUtils.log(FcmRegisterService.class, "Failed to ReRegister, Server Response: " + serverResponse, e);
            // The rethrow lets register set success to false and return RESCHEDULE.
            throw e;
        }
    }
}
