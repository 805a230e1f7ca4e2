package io.utk.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmReceiver;

import io.utk.util.BundleUtils;
import io.utk.util.LogUtils;

/**
 * Receives Gcm broadcasts and schedules {@link GcmIntentService} or {@link ReRegisterService} if needed
 */
public class GcmBroadcastReceiver extends GcmReceiver {
    /**
     * Checks whether the received intent has extras
     * If yes, it schedules {@link ReRegisterService} for a new registration id,
     * otherwise {@link GcmIntentService}, to run immediately
     * If no, it just skips it
     *
     * @param context the context to use shortly
     * @param intent the received intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The base receiver runs first so its own handling happens before any extras are inspected
        // or logged.
        super.onReceive(context, intent);
        if (intent.getExtras() == null) {
            LogUtils.log(GcmBroadcastReceiver.class, "Gcm intent without extras received, skipping.");
        } else {
            String intentString = intent.toString();
            String extrasString = intent.getExtras().toString();
            LogUtils.log(GcmBroadcastReceiver.class, "Gcm wake up triggered: "+intentString+"; "+extrasString);
            // A registration_id extra means a new id to register rather than a message to show, so
            // it goes to ReRegisterService instead of GcmIntentService.
            if (intent.hasExtra("registration_id")) {
                LogUtils.log(GcmBroadcastReceiver.class, "Received new registration id");
                ReRegisterService.scheduleNow(BundleUtils.toPersistableBundleCompat(intent.getExtras()));
            } else {
                // A scheduling failure here is logged and swallowed so it never escapes from
                // onReceive.
                try {
                    GcmIntentService.scheduleNow(BundleUtils.toPersistableBundleCompat(intent.getExtras()));
                } catch (Exception e) {
                    LogUtils.log(GcmBroadcastReceiver.class, "Failed to schedule GcmIntentService", e);
                }
            }
        }
    }
}
