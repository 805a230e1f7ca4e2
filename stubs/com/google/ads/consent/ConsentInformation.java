// Stand-in for the Google Mobile Ads Consent SDK's ConsentInformation (com.google.android.ads.consent, not
// served). There is no consent server here: requestConsentInfoUpdate reports a failure on the main thread, and
// the request's location stays unknown, so isRequestLocationInEeaOrUnknown() is true.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static ConsentInformation instance;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /**
     * The publisher ids are not read; the real call sends them to the consent server and reports
     * the status it gets back.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailedToUpdateConsentInfo("Could not reach the consent server");
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
