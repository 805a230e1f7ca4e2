/*
 * Reacts to any broadcast it receives by scheduling ReRegisterService with empty extras, unless
 * isRunning reports a pending request or an unfinished job under its tag. Scheduling errors are
 * logged and swallowed, so the receiver does not throw.
 */
package io.utk.gcm;

import android.content.Context;
import android.content.Intent;
import androidx.legacy.content.WakefulBroadcastReceiver;

import hugo.weaving.DebugLog;

import io.utk.util.LogUtils;

public class UpdateReceiver extends WakefulBroadcastReceiver {

    @Override
    @DebugLog
    public void onReceive(Context context, Intent intent) {
        if(ReRegisterService.isRunning(context)){
            LogUtils.log(ReRegisterService.class, "Not starting ReRegisterService because it is already running");
        }else{
            LogUtils.log(ReRegisterService.class, "Scheduling ReRegisterService onTokenRefresh");
            try{
                ReRegisterService.scheduleNow();
            }catch (Exception e) {
                LogUtils.log(UpdateReceiver.class, "Failed to schedule ReRegisterService", e);
            }
        }
    }
}
