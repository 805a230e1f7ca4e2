// Stand-in for Google Analytics for Android (com.google.android.gms:play-services-analytics), not served here:
// one instance per process hands out Trackers that keep the hits sent to them in memory (see Tracker).
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** In dry-run mode hits are not dispatched; the stand-in dispatches none either way. */
    public void setDryRun(boolean dryRun) {
    }

    /** The configuration XML (tracking id etc.) is not read: the stand-in sends nowhere. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
