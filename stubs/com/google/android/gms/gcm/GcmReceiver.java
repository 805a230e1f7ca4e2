// Stand-in for the old Google Cloud Messaging receiver (com.google.android.gms:play-services-gcm, not served):
// the base receiver that subclasses extend. It does nothing itself; the subclass handles the broadcast.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {
    /**
     * Empty in this stub; the real receiver passes the broadcast on to the app's listener service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
