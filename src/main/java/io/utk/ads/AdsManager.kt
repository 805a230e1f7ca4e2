/*
 * Wraps the ad SDK in one object, which Koin keeps as a single. Call initializeIvory once per
 * process, then initializeAds from an activity. Calls that reach the SDK check adsOn first, so
 * they return at once or report false before those steps and after disableAds. State is held here:
 * sdkLoaded from IvorySDK, the disabled flag that only ever turns on, the mediator name, and the
 * last MREC view.
 */
package io.utk.ads

import android.app.Activity
import android.app.Application
import android.view.View

import com.torverel.ivorysdk.core.IvorySDK
import com.torverel.ivorysdk.core.Ivory_Java

import io.utk.UTKApplication
import io.utk.android.R
import io.utk.remoteconfig.RemoteConfig
import io.utk.ui.activity.UTKActivity
import io.utk.util.LogUtils

/**
 * The app's ads, over the Ivory ad SDK: a banner below the screens (UTKActivity keeps room for it
 * under fragment_content), an interstitial when the drawer closes or a screen asks for one, and
 * MRECs inside lists (MrecsWrapperAdapter). When the SDK's native library cannot be loaded, or the
 * user bought "remove ads", ads stay off and every call here does nothing.
 */
class AdsManager {

    private var sdkLoaded = false
    private var disabled = false
    private var activeMediator = ""
    /**
     * Runs right after the mediator list is set and before the SDK's ad Initialize; by default it
     * does nothing.
     */
    private var onSetActiveMediators: () -> Unit = {}
    private var mrecView: View? = null

    private val adsOn: Boolean
        get() = sdkLoaded && !disabled

    fun initializeIvory(application: Application) {
        sdkLoaded = IvorySDK.Initialize(application, listOf(UTKActivity::class.java.name))
        if (!sdkLoaded) {
            LogUtils.log(AdsManager::class.java, "Ad SDK not available, running without ads")
        }
    }

    fun initializeAds(remoteConfig: RemoteConfig, activity: Activity) {
        if (!adsOn) {
            return
        }
        // Read from remote config on each call, falling back to DEFAULT_MEDIATOR. The array below
        // always holds exactly one mediator.
        activeMediator = remoteConfig.getString(RemoteConfig.AD_MEDIATOR, DEFAULT_MEDIATOR)
        Ivory_Java.Instance.Ads.SetActiveAdMediators(arrayOf(activeMediator))
        onSetActiveMediators()
        // The banner and the first interstitial load only after a successful Initialize. On
        // failure the listener has still run and activeMediator stays set.
        if (Ivory_Java.Instance.Ads.Initialize()) {
            Ivory_Java.Instance.Ads.ShowBanner(BANNER)
            Ivory_Java.Instance.Ads.LoadInterstitial(INTERSTITIAL)
        } else {
            LogUtils.log(AdsManager::class.java, "Ads failed to initialize in " + activity.localClassName)
        }
    }

    fun disableAds() {
        if (adsOn) {
            Ivory_Java.Instance.Ads.Disable()
        }
        // Set even when the SDK never loaded, so every later call sees adsOn as false. Clearing
        // mrecView makes getMrecView return null from then on.
        disabled = true
        mrecView = null
    }

    /** The drawer closed, usually on the way to another screen: a good moment for an interstitial. */
    fun drawerClosed() {
        showInterstitial()
    }

    /** The drawer is moving: have an interstitial ready for when it closes. */
    fun drawerSlide() {
        // Loading only when nothing is ready stops the many slide callbacks from each starting a
        // load.
        if (adsOn && !Ivory_Java.Instance.Ads.IsInterstitialLoaded(INTERSTITIAL)) {
            Ivory_Java.Instance.Ads.LoadInterstitial(INTERSTITIAL)
        }
    }

    fun isInterstitialLoaded(): Boolean = adsOn && Ivory_Java.Instance.Ads.IsInterstitialLoaded(INTERSTITIAL)

    /** @return true when one was shown; UTKApplication.adsShownThisSession counts them. */
    fun showInterstitial(): Boolean {
        // ShowInterstitial runs only when one is loaded, and a false from it counts as not shown.
        if (!isInterstitialLoaded() || !Ivory_Java.Instance.Ads.ShowInterstitial(INTERSTITIAL)) {
            return false
        }
        UTKApplication.getInstance().adsShownThisSession++
        Ivory_Java.Instance.Ads.LoadInterstitial(INTERSTITIAL)
        return true
    }

    fun setOnSetActiveMediators(listener: () -> Unit) {
        onSetActiveMediators = listener
    }

    fun getActiveMediator(): String = activeMediator

    /** Loads an MREC; onLoaded runs once getMrecView has it. */
    fun loadMrec(onLoaded: () -> Unit) {
        if (!adsOn) {
            return
        }
        // The listener is registered before LoadBanner, so a load that finishes at once is still
        // seen. It answers false to banner loads that are not the MREC, and true once it has taken
        // the MREC view.
        Ivory_Java.Instance.Events.SystemAddRemovableListener(
            Ivory_Java.SystemEvents.ADS_BANNER_Loaded,
            Ivory_Java.RemovableListener { _, data ->
                if (!data.contains(MREC)) {
                    return@RemovableListener false
                }
                // GetBannerView may return null, which leaves mrecView null while onLoaded still
                // runs. The fixed id lets a layout find the ad view as R.id.mrec.
                mrecView = Ivory_Java.Instance.Ads.GetBannerView(MREC)?.apply { id = R.id.mrec }
                onLoaded()
                true
            })
        Ivory_Java.Instance.Ads.LoadBanner(MREC)
    }

    fun getMrecView(): View? = mrecView

    private companion object {
        const val DEFAULT_MEDIATOR = "admob"
        /**
         * Placement names passed to the SDK. BANNER and MREC both go through the banner calls and
         * are told apart only by name.
         */
        const val BANNER = "banner"
        const val INTERSTITIAL = "interstitial"
        const val MREC = "mrec"
    }
}
