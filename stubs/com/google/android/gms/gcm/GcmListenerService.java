// Stand-in for the old Google Cloud Messaging listener service (play-services-gcm, not served): started with a
// message's intent it hands the sender ("from" extra) and the other extras to onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Bundle extras = intent == null ? null : intent.getExtras();
            // Any extras count as a message here; the real service first sorts by message type,
            // such as deleted messages.
            if (extras != null) {
                String from = extras.getString("from");
                extras.remove("from");
                onMessageReceived(from, extras);
            }
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
