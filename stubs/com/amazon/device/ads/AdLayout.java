// Stand-in for the Amazon Mobile Ads SDK's AdLayout (com.amazon.device.ads, not served): the banner view.
// No ad server is reached here, so loadAd reports NO_FILL (or REQUEST_ERROR with no app key) to the listener on
// the main thread, as the real SDK reports a failed request.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
    private final AdSize adSize;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean destroyed;

    public AdLayout(Context context, AdSize adSize) {
        super(context);
        this.adSize = adSize;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        if (destroyed) {
            return false;
        }
        final AdError error = AdRegistration.getAppKey() == null
                ? new AdError(AdError.ErrorCode.REQUEST_ERROR, "No app key set")
                : new AdError(AdError.ErrorCode.NO_FILL, "No ad server in this build");
        if (AdRegistration.isLogging()) {
            Log.d("AmazonMobileAds", "loadAd " + adSize.getWidth() + "x" + adSize.getHeight() + " (" + options
                    + ", testing=" + AdRegistration.isTesting() + "): " + error.getMessage());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onAdFailedToLoad(AdLayout.this, error);
                }
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
