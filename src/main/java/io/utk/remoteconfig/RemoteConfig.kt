/*
 * Puts defaults in front of the SDK's remote config: every read and fetch first checks that the
 * SDK is loaded. init applies the cached values, and fetchRemoteConfig downloads and applies fresh
 * ones.
 */
package io.utk.remoteconfig

import com.torverel.ivorysdk.core.IvorySDK
import com.torverel.ivorysdk.core.Ivory_Java

/**
 * Values the app reads from the remote config of the ad SDK (cached at start, fetched again on each
 * resume). While the SDK is off, every value is its default.
 */
class RemoteConfig {

    fun init() {
        // The cached values are applied only when initialization reports success.
        if (IvorySDK.IsLoaded() && Ivory_Java.Instance.RemoteConfigs.Initialize()) {
            Ivory_Java.Instance.RemoteConfigs.ApplyCachedRemoteConfig()
        }
    }

    fun fetchRemoteConfig() {
        if (IvorySDK.IsLoaded()) {
            Ivory_Java.Instance.RemoteConfigs.DownloadAndApplyRemoteConfig()
        }
    }

    /**
     * Unlike getString, this hands the default to the SDK, so the SDK decides what an unset key
     * returns.
     */
    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        if (IvorySDK.IsLoaded()) Ivory_Java.Instance.RemoteConfigs.GetBooleanValue(key, defaultValue) else defaultValue

    /** The default also stands for an empty value. */
    fun getString(key: String, defaultValue: String): String =
        (if (IvorySDK.IsLoaded()) Ivory_Java.Instance.RemoteConfigs.GetStringValue(key) else null)
            ?.takeIf { it.isNotEmpty() } ?: defaultValue

    companion object {
        const val AD_MEDIATOR = "ads_mediator"
        const val CROSS_PROMO_ENABLED = "cross_promo_enabled"
        const val CROSS_PROMO_URL = "cross_promo_url"
        const val IN_APP_MESSAGE = "in_app_message"
    }
}
