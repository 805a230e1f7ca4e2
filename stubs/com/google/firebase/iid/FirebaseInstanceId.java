// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid): getToken(senderId, scope) gives a
// random token made once per install and per sender and scope, kept in the app's private preferences.
// No server is asked. The application is found as the real SDK's start-up provider would find it.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public final class FirebaseInstanceId {
    private static final String PREFS = "com.google.firebase.iid.FirebaseInstanceId";
    private static final Object LOCK = new Object();

    private final Application application;

    private FirebaseInstanceId(Application application) {
        this.application = application;
    }

    /** Bound to the current application on each call (a test host may make a new one per test). */
    public static FirebaseInstanceId getInstance() {
        Application application = ActivityThread.currentApplication();
        if (application == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return new FirebaseInstanceId(application);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        SharedPreferences prefs = application.getSharedPreferences(PREFS, 0);
        String key = "token|" + authorizedEntity + "|" + scope;
        synchronized (LOCK) {
            String token = prefs.getString(key, null);
            if (token == null) {
                // The token is 32 hex digits, not the format a real server hands out.
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
