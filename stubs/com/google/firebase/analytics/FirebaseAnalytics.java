// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not served here:
// the members the app calls. Events, the user id and user properties go to the log (tag "FA"); nothing is sent.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored here; the real method uses it to reach the app's Firebase setup.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d(TAG, "Logging event: name=" + name + ", params=" + params);
    }

    /** A null value clears the property. */
    public void setUserProperty(String name, String value) {
        Log.d(TAG, "Setting user property: " + name + "=" + value);
    }

    /** A null id clears the user id. */
    public void setUserId(String id) {
        Log.d(TAG, "Setting user id: " + id);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.d(TAG, "Setting current screen to " + screenName + " (" + screenClassOverride + ")");
    }
}
