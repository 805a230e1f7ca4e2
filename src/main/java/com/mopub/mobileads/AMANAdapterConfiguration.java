/*
 * Registers the Amazon Mobile Ad Network app key with AdRegistration and reports the outcome to
 * MoPub's initialization listener. Two entry points share the static _IsInitialized flag: the
 * static InitializeAMAN, which is called with ad request extras, and the initializeNetwork
 * override. Whichever one first sees a non-empty appKey applies it, and later keys are ignored.
 * InitializeAMAN also resets the testing and logging switches on every call.
 */
package com.mopub.mobileads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.device.ads.AdRegistration;
import com.mopub.common.BaseAdapterConfiguration;
import com.mopub.common.OnNetworkInitializationFinishedListener;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CUSTOM;
import static com.mopub.mobileads.MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
import static com.mopub.mobileads.MoPubErrorCode.ADAPTER_INITIALIZATION_SUCCESS;

public class AMANAdapterConfiguration extends BaseAdapterConfiguration {
    @Override
    public String getNetworkSdkVersion() {
        return AdRegistration.getVersion();
    }

    /**
     * Set once a non-empty appKey has been passed to AdRegistration and never cleared, so the app
     * key is applied at most once for the life of the class.
     */
    private static boolean _IsInitialized;

    @SuppressWarnings("WeakerAccess")
    public static void InitializeAMAN(final Map<String, String> configuration) {
        if (!_IsInitialized) {
            final String appKey = configuration.get("appKey");
            if (appKey != null && !appKey.isEmpty()) {
                _IsInitialized = true;
                AdRegistration.setAppKey(appKey);
            }
        }
        // Only the presence of the key matters, not its value, so a map holding
        // enableTesting=false still turns testing on; each call overwrites the previous setting,
        // and enableLogging below works the same way.
        if (configuration.containsKey("enableTesting")) {
            AdRegistration.enableTesting(true);
        } else {
            AdRegistration.enableTesting(false);
        }
        if (configuration.containsKey("enableLogging")) {
            AdRegistration.enableLogging(true);
        } else {
            AdRegistration.enableLogging(false);
        }
    }

    @Override
    public void initializeNetwork(final @NonNull Context context,
                                  final @Nullable Map<String, String> configuration,
                                  @NonNull final OnNetworkInitializationFinishedListener listener) {
        // A null map fails with a configuration error and leaves _IsInitialized untouched.
        if (configuration == null) {
            MoPubLog.log(CUSTOM, "AMANAdapterConfiguration", ADAPTER_CONFIGURATION_ERROR);
            listener.onNetworkInitializationFinished(AMANAdapterConfiguration.class, ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        final String appKey = configuration.get("appKey");
        if (appKey == null || appKey.isEmpty()) {
            MoPubLog.log(CUSTOM, "AMANAdapterConfiguration", "Could not retrieve the Amazon Mobile Ad Network appKey from `configuration` or AndroidManifest.xml");
            listener.onNetworkInitializationFinished(AMANAdapterConfiguration.class, ADAPTER_CONFIGURATION_ERROR);
        } else {
            // Success is reported even when an earlier call already set a key; in that case this
            // appKey is not applied.
            if (!_IsInitialized) {
                _IsInitialized = true;
                AdRegistration.setAppKey(appKey);
            }
            MoPubLog.log(CUSTOM, "AMANAdapterConfiguration", ADAPTER_INITIALIZATION_SUCCESS);
            listener.onNetworkInitializationFinished(AMANAdapterConfiguration.class, ADAPTER_INITIALIZATION_SUCCESS);
        }
    }

    @NonNull
    @Override
    public String getAdapterVersion() {
        return "6.0.0.0";
    }

    @Nullable
    @Override
    public String getBiddingToken(@NonNull final Context context) {
        return null;
    }

    @Nullable
    @Override
    public String getMoPubNetworkName() {
        return "AmazonMobileAdNetwork";
    }
}
