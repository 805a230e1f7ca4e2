/*
 * Reacts to instance ID token refreshes by scheduling ReRegisterService immediately. If
 * ReRegisterService reports that it is already running for the application context, it only logs
 * and schedules nothing, so two re-registrations are not queued at once.
 */
package io.utk.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

import hugo.weaving.DebugLog;

import io.utk.util.LogUtils;

public class GcmIDListenerService extends InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated.
     * Schedules {@link ReRegisterService} unless it is already running.
     */
    @Override
    @DebugLog
    public void onTokenRefresh() {
        super.onTokenRefresh();

        if (ReRegisterService.isRunning(getApplicationContext())) {
            LogUtils.log(ReRegisterService.class, "Not scheduling ReRegisterService because it is already running");
        } else {
            LogUtils.log(ReRegisterService.class, "Scheduling ReRegisterService onTokenRefresh");
            ReRegisterService.scheduleNow();
        }
    }
}
