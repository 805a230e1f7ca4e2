/*
 * Serves Amazon banner ads through MoPub's BaseAd contract. load first runs the shared AMAN setup
 * with the request extras, then builds one AdLayout sized from the requested dimensions and the
 * device type. It applies targeting, sets pixel layout params and starts the request. The AdLayout
 * reports back through the AdListener callbacks here, which log the result and forward it to the
 * load or interaction listener, translating Amazon error codes. onInvalidate releases the layout
 * so that a later load builds a new one.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.torverel.ivorysdk.core.PlatformHelper;
import com.mopub.common.LifecycleListener;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.DID_APPEAR;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.DID_DISAPPEAR;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_SUCCESS;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_SUCCESS;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.WILL_APPEAR;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.WILL_DISAPPEAR;
import static com.mopub.mobileads.MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
import static com.mopub.mobileads.MoPubErrorCode.NETWORK_NO_FILL;
import static com.mopub.mobileads.MoPubErrorCode.NETWORK_TIMEOUT;
import static com.mopub.mobileads.MoPubErrorCode.NO_CONNECTION;

public class AMANBanner extends BaseAd implements AdListener {
    private static final String ADAPTER_NAME = "AMANBanner";

    @Nullable
    private AdLayout _adLayout;

    @Nullable
    private AdSize _adSize;

    /**
     * Picks an Amazon size by the requested height first: 250 or more gives 300x250 on any device.
     * Tablets get a 90-high size when height is at least 90 (for example, 728x90 on a non-Amazon
     * tablet gives 728x90, and width 600 gives 600x90), otherwise 1024x50. All other devices get
     * 320x50, and a missing width or height counts as 0.
     */
    private AdSize AMANBannerAdSizeFromAdData(final AdData adData) {
        final int width = adData.getAdWidth() != null ? adData.getAdWidth() : 0;
        final int height = adData.getAdHeight() != null ? adData.getAdHeight() : 0;
        if (height >= 250) {
            return AdSize.SIZE_300x250 ;
        } else if (PlatformHelper.Instance.GetDeviceType() == PlatformHelper.DeviceType.Tablet.ordinal()) {
            if (height >= 90) {
                // Amazon devices never get the leaderboard size
                final boolean skipLeaderboard = Build.MANUFACTURER.equals("Amazon");
                return (skipLeaderboard || width < 728) ? AdSize.SIZE_600x90 : AdSize.SIZE_728x90;
            } else {
                return AdSize.SIZE_1024x50;
            }
        } else {
            return AdSize.SIZE_320x50;
        }
    }

    /**
     * REQUEST_ERROR and INTERNAL_ERROR both map to ADAPTER_CONFIGURATION_ERROR, and any code not
     * listed becomes UNSPECIFIED.
     */
    private MoPubErrorCode AmazonAdErrorToMoPubErrorCode(final AdError error) {
        //noinspection EnumSwitchStatementWhichMissesCases
        switch (error.getCode()) {
            case NO_FILL:
                return NETWORK_NO_FILL;
            case NETWORK_ERROR:
                return NO_CONNECTION;
            case NETWORK_TIMEOUT:
                return NETWORK_TIMEOUT;
            case REQUEST_ERROR:
                // fall through
            case INTERNAL_ERROR:
                return ADAPTER_CONFIGURATION_ERROR;
            default:
                return MoPubErrorCode.UNSPECIFIED;
        }
    }

    @Override
    protected void onInvalidate() {
        // Nulling the field after destroy lets the next load create a fresh layout and recompute
        // its size.
        if (_adLayout != null) {
            _adLayout.destroy();
            _adLayout = null;
        }
    }

    @Override
    @Nullable
    protected View getAdView() {
        return _adLayout;
    }

    @Override
    protected void load(@NonNull final Context context, @NonNull AdData adData)
            throws Exception {
        final Map<String, String> extras = adData.getExtras();

        // Applies the app key and the testing and logging switches from the extras before any
        // Amazon request is made.
        AMANAdapterConfiguration.InitializeAMAN(extras);

        // The layout and its size are fixed by the first load; later loads reuse them even if the
        // requested size changes.
        if (_adLayout == null) {
            final AdSize adSize = AMANBannerAdSizeFromAdData(adData);
            _adLayout = new AdLayout(context, adSize);
            _adSize = adSize;
            _adLayout.setListener(this);
        }

        AdTargetingOptions options = new AdTargetingOptions();
        // Geolocation and floor price are set only when testing is off; a floor that is not a
        // whole number makes parseLong throw NumberFormatException out of load.
        if (!extras.containsKey("enableTesting")) {
            options.enableGeoLocation(true);

            final String floor = extras.get("floor");
            if (floor != null) {
                options.setFloorPrice(Long.parseLong(floor));
            }
        }

        DisplayMetrics dm = new DisplayMetrics();
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(dm);
        // Scales the layout's ad size by screen density and rounds to pixels, e.g. 320x50 at density
        // 2.0 gives 640x100.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.round(_adSize.getWidth() * dm.density), Math.round(_adSize.getHeight() * dm.density));
        _adLayout.setLayoutParams(params);
        _adLayout.loadAd(options);
    }

    /**
     * Returns false, because SDK setup happens within load through InitializeAMAN.
     */
    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull AdData adData) throws Exception { return false; }

    @Override
    protected String getAdNetworkId() { return null; }

    @Override
    @Nullable
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    @Override
    public void onAdLoaded(final Ad ad, final AdProperties adProperties) {
        // Load, show attempted and show success are logged together here, so no separate show step
        // is logged for this banner.
        MoPubLog.log(getAdNetworkId(), LOAD_SUCCESS, ADAPTER_NAME);

        MoPubLog.log(getAdNetworkId(), SHOW_ATTEMPTED, ADAPTER_NAME);
        MoPubLog.log(getAdNetworkId(), SHOW_SUCCESS, ADAPTER_NAME);

        // If no load listener is set, the result is only logged.
        if (mLoadListener != null) {
            mLoadListener.onAdLoaded();
        }
    }

    @Override
    public void onAdFailedToLoad(final Ad ad, final AdError error) {
        // Logs Amazon's raw code and message before mapping the error to a MoPub error code.
        MoPubLog.log(getAdNetworkId(), LOAD_FAILED, ADAPTER_NAME, error.getCode(), error.getMessage());

        if (mLoadListener != null) {
            mLoadListener.onAdLoadFailed(AmazonAdErrorToMoPubErrorCode(error));
        }
    }

    @Override
    public void onAdExpanded(final Ad ad) {
        // Expansion is logged as will-appear then did-appear and forwarded as onAdExpanded;
        // collapse mirrors this with the disappear events.
        MoPubLog.log(getAdNetworkId(), WILL_APPEAR, ADAPTER_NAME);
        MoPubLog.log(getAdNetworkId(), DID_APPEAR, ADAPTER_NAME);

        if (mInteractionListener != null) {
            mInteractionListener.onAdExpanded();
        }
    }

    @Override
    public void onAdCollapsed(final Ad ad) {
        MoPubLog.log(getAdNetworkId(), WILL_DISAPPEAR, ADAPTER_NAME);
        MoPubLog.log(getAdNetworkId(), DID_DISAPPEAR, ADAPTER_NAME);

        if (mInteractionListener != null) {
            mInteractionListener.onAdCollapsed();
        }
    }

    @Override
    public void onAdDismissed(final Ad ad) {
    }
}
