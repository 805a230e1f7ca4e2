/*
 * Asks the AdsManager held by Koin to show an interstitial when a screen reaches a break, and logs
 * whether one came up.
 */
package io.utk.util;

import android.app.Activity;

import io.utk.ads.AdsManager;

import org.koin.java.KoinJavaComponent;

/**
 * Interstitial ads asked for by screens at their natural breaks; AdsManager decides whether one can
 * be shown.
 */
public class AdUtils {

    /**
     * @param placement which break of which screen asks (logged)
     */
    public static void showSomeAds(Activity activity, int placement) {
        // A missing or finishing activity cannot host the ad, so nothing is asked for.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        boolean shown = KoinJavaComponent.get(AdsManager.class).showInterstitial();
        LogUtils.logv(AdUtils.class, "Ad placement " + placement + (shown ? ": shown" : ": none available"));
    }

    public static boolean isAdAvailable() {
        return KoinJavaComponent.get(AdsManager.class).isInterstitialLoaded();
    }
}
