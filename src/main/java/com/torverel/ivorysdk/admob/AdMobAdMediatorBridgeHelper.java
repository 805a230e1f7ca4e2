/*
 * Connects the Google Mobile Ads SDK to the shared ad-mediator base class: it starts the SDK,
 * passes consent to the mediated networks, and loads, shows and unloads banners, interstitials and
 * rewarded ads. Initialize only starts the work, and its real outcome arrives later through
 * OnSDKInitializedNative or OnSDKInitializeFailedNative once FinishSDKInitialization has run,
 * which may first wait for the platform GDPR status. Each load method builds an SDK ad object,
 * attaches listeners that turn SDK callbacks into base-class events, and returns that object as
 * the handle the base class later passes back to reload, show, query or unload it. Rewarded ads
 * are wrapped in RewardedVideoAdInstance so that a reload can recover the ad unit ID.
 */
package com.torverel.ivorysdk.admob;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;
import com.torverel.ivorysdk.core.AdMediatorBridgeHelper;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;
import com.monet.bidder.AppMonet;
import com.monet.bidder.AppMonetConfiguration;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.privacy.PersonalInfoManager;
import com.my.target.common.MyTargetPrivacy;
import com.smaato.sdk.core.Config;
import com.smaato.sdk.core.SmaatoSdk;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class calls the overridden hooks below and learns of asynchronous outcomes through the
 * inherited On... callbacks these listeners invoke.
 */
public final class AdMobAdMediatorBridgeHelper extends AdMediatorBridgeHelper {

	/**
	 * Tag for the Log.e calls made when the app's package info cannot be read.
	 */
	private static final String LOG_TAG = "ivorysdk_admob";

    @Override
	protected boolean Initialize(final Activity activity, final String mediatorId) {
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                boolean isInitialized = false;

                // A single READY adapter is enough: with three adapters of which one is READY, the
                // flag becomes true and setup goes on; an empty status map leaves it false and
                // reports failure.
                for(Map.Entry<String, AdapterStatus> entry : statusMap.entrySet()) {
                    AdapterStatus.State status = entry.getValue().getInitializationState();
                    if(status == AdapterStatus.State.READY) {
                        isInitialized = true;
                    }
                }

                if(isInitialized) {
                    // Wait until our GDPR flow has finished before setting up the mediated networks.
                    if(PlatformHelper.Instance.GetSubjectToGDPRStatus() == PlatformHelper.SubjectToGDPRStatus.Initializing) {
                        // The listener fires once when the platform reports its GDPR status, so
                        // the consent flags read in FinishSDKInitialization reflect a settled
                        // status rather than Initializing.
                        Ivory_Java.Instance.Events.AddOneTimeListener(Ivory_Java.SystemEvents.PLATFORM_GDPR_StatusInitialized, new Ivory_Java.OneTimeListener() {
                            @Override
                            public void invoke(String key, String data) {
                                FinishSDKInitialization();
                            }
                        });
                    } else {
                        // The status is already known, so setup continues straight away on this
                        // callback.
                        FinishSDKInitialization();
                    }
                } else {
                    OnSDKInitializeFailedNative("AdMob failed to initialize. This should never happen.");
                }
            }
        });

        return true;
	}

    /**
     * Finishes setup after AdMob is ready: it registers lifecycle forwarding, gives each mediated
     * network the consent state, and starts those networks whose IDs are found in the manifest
     * meta-data. OnSDKInitializedNative is only reached at the end; if there is no activity or it
     * is finishing, the method returns early and neither success nor failure is reported.
     */
    private void FinishSDKInitialization() {
        final Activity activity = PlatformHelper.Instance.GetActivity();
        if(activity == null || activity.isFinishing()) {
            return;
        }

        // Registered on the Application, so resume and pause of every activity in the app, not
        // only the one fetched above, are forwarded to IronSource.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                IronSource.onResume(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                IronSource.onPause(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // Check whether the user is subject to GDPR and has given consent.
        boolean isPrivacyPolicySubjectToGDPR = (PlatformHelper.Instance.GetSubjectToGDPRStatus() == PlatformHelper.SubjectToGDPRStatus.SubjectToGDPR);
        // Every consent call below runs only when both this flag and the subject-to-GDPR flag are
        // true; in any other case no consent value is set and each network keeps its own default.
        boolean isUserGDPRConsented = PlatformHelper.Instance.HasGDPRConsent();

        // AppLovin
        AppLovinSdk.initializeSdk(activity);
        if(isPrivacyPolicySubjectToGDPR && isUserGDPRConsented) {
            AppLovinPrivacySettings.setHasUserConsent(true, activity);
        }

        // AppMonet
        String appMonetApplicationID = null;
        try {
            PackageManager pm = activity.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Object value = ai.metaData.get("AppMonetApplicationId");
            if (value != null) {
                appMonetApplicationID = value.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        if(appMonetApplicationID != null && !appMonetApplicationID.isEmpty()) {
            AppMonetConfiguration.Builder appMonetBuilder = new AppMonetConfiguration.Builder();
            appMonetBuilder.applicationId(appMonetApplicationID);
            AppMonetConfiguration configuration = appMonetBuilder.build();
            // Started with the Application object from PlatformHelper, unlike the other networks,
            // which are given the activity or its application.
            AppMonet.init(PlatformHelper.Instance.GetApplication(), configuration);
        }

        // Fyber Marketplace
        if(isPrivacyPolicySubjectToGDPR && isUserGDPRConsented) {
            InneractiveAdManager.setGdprConsent(true);
        }

        // InMobi
        if(isPrivacyPolicySubjectToGDPR && isUserGDPRConsented) {
            // The consent object carries two keys: a boolean marking consent as available and the
            // gdpr flag as the string "1". A JSONException is only printed, and the object is
            // still passed on with whatever keys were set.
            JSONObject consentJsonObject = new JSONObject();
            try {
                consentJsonObject.put("gdpr_consent_available", true);
                consentJsonObject.put("gdpr", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            InMobiConsent.updateGDPRConsent(consentJsonObject);
        }

        // IronSource
        if(isPrivacyPolicySubjectToGDPR && isUserGDPRConsented) {
            IronSource.setConsent(true);
        }

        // MoPub
        if(!MoPub.isSdkInitialized()) {
            String MoPubAdUnitID = null;
            try {
                PackageManager pm = activity.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                Object value = ai.metaData.get("MoPubAdUnitId");
                if (value != null) {
                    MoPubAdUnitID = value.toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, e.getMessage());
            }

            if(MoPubAdUnitID != null && !MoPubAdUnitID.isEmpty()) {
                SdkConfiguration.Builder builder = new SdkConfiguration.Builder(MoPubAdUnitID);
                SdkConfiguration configuration = builder.build();

                // No completion listener is given, so nothing here waits for MoPub to finish
                // before moving on.
                MoPub.initializeSdk(activity, configuration, null);

                if (isPrivacyPolicySubjectToGDPR && isUserGDPRConsented) {
                    // Consent is granted after initializeSdk is called; a null manager is skipped
                    // quietly.
                    PersonalInfoManager manager = MoPub.getPersonalInformationManager();
                    if(manager != null) {
                        manager.grantConsent();
                    }
                }
            }
        }

        // MyTarget
        if(isPrivacyPolicySubjectToGDPR && isUserGDPRConsented) {
            MyTargetPrivacy.setUserConsent(true);
        }

        // Smaato
        String smaatoPublisherId = null;
        try {
            PackageManager pm = activity.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Object value = ai.metaData.get("SmaatoPublisherId");
            if (value != null) {
                smaatoPublisherId = value.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        if(smaatoPublisherId != null && !smaatoPublisherId.isEmpty()) {
            Config.ConfigBuilder configBuilder = Config.builder();
            SmaatoSdk.init(activity.getApplication(), configBuilder.build(), smaatoPublisherId);
        }

        // Unity Ads
        if(isPrivacyPolicySubjectToGDPR && isUserGDPRConsented) {
            // Unity Ads consent is passed as metadata, and the value only takes effect once commit
            // is called.
            MetaData gdprMetaData = new MetaData(activity);
            gdprMetaData.set("gdpr.consent", true);
            gdprMetaData.commit();
        }

        // Vungle
        if(isPrivacyPolicySubjectToGDPR && isUserGDPRConsented) {
            // Reports the user as opted in; the second argument is passed to the SDK as the
            // consent message version.
            VungleConsent.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
        }

        // Tells the base class that the AdMob side and the mediated networks are set up.
        OnSDKInitializedNative();
    }

	@Override
	protected View LoadBanner(final Activity activity, final String adUnitID, final float width, final float height, String adSize, JSONObject params) {
		final AdView adView = new AdView(activity);
		adView.setAdSize(new AdSize((int)width, (int)height));
		adView.setAdUnitId(adUnitID);
		adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                OnBannerLoaded(adView);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Each known AdRequest error code gets a readable message; any other code keeps
                // this default text.
                String reason = "There was an unknown error.";
                switch(errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        reason = "Something happened internally; for instance, an invalid response was received from the ad server.";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        reason = "The ad request was invalid; for instance, the ad unit ID was incorrect.";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        reason = "The ad request was unsuccessful due to network connectivity.";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        reason = "The ad request was successful, but no ad was returned due to lack of ad inventory.";
                        break;
                }
                OnBannerLoadFailed(adView, reason);
            }

            @Override
            public void onAdOpened() {
                // Open, close and click events are reported as banner modal events, each with the
                // same view as the handle.
                OnBannerModalShown(adView);
            }

            @Override
            public void onAdLeftApplication() {
                // has no use
            }

            @Override
            public void onAdClosed() {
                OnBannerModalHidden(adView);
            }

            @Override
            public void onAdClicked() {
                OnBannerModalClicked(adView);
            }
        });

		final AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		return adView;
	}

	@Override
    protected boolean ReloadBanner(View adInstance) {
	    AdView adView = (AdView)adInstance;

        final AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        return true;
    }

    @Override
	protected void UnloadBanner(View adInstance) {
        AdView adView = (AdView)adInstance;
        // Destroys the view; the handle must not be reloaded after this.
        adView.destroy();
	}

    @Override
	public Object LoadInterstitial(final Activity activity, final String adUnitID, String adSize, JSONObject params) {
		final InterstitialAd interstitial = new InterstitialAd(activity);
		interstitial.setAdUnitId(adUnitID);
		interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                OnInterstitialLoaded(interstitial);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Maps AdRequest error codes to the same messages used for banners, with a default
                // for codes not listed.
                String reason = "There was an unknown error.";
                switch(errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        reason = "Something happened internally; for instance, an invalid response was received from the ad server.";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        reason = "The ad request was invalid; for instance, the ad unit ID was incorrect.";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        reason = "The ad request was unsuccessful due to network connectivity.";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        reason = "The ad request was successful, but no ad was returned due to lack of ad inventory.";
                        break;
                }
                OnInterstitialLoadFailed(interstitial, reason);
            }

            @Override
            public void onAdOpened() {
                // The SDK gives one open event, so the will-show and shown callbacks are fired
                // back to back in that order; onAdClosed does the same for hiding.
                OnInterstitialWillShow(interstitial);
                OnInterstitialShown(interstitial);
            }

            @Override
            public void onAdLeftApplication() {
                // has no use
            }

            @Override
            public void onAdClosed() {
                OnInterstitialWillHide(interstitial);
                OnInterstitialHidden(interstitial);
            }

            @Override
            public void onAdClicked() {
                OnInterstitialClicked(interstitial);
            }
        });
		
		AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);

		return interstitial;
	}

    @Override
    public boolean ReloadInterstitial(Object adInstance) {
        // Reuses the same InterstitialAd, so the listener attached in LoadInterstitial still
        // reports the new load result.
        final InterstitialAd interstitial = (InterstitialAd)adInstance;
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);

        return true;
    }

	@Override
	public void UnloadInterstitial(Object adInstance) {
        InterstitialAd interstitial = (InterstitialAd)adInstance;
        // Only detaches the listener, so later SDK events for this ad no longer reach the base
        // class; the ad object itself is not destroyed.
        interstitial.setAdListener(null);
	}

	@Override
	public boolean ShowInterstitial(Object adInstance) {
        InterstitialAd interstitial = (InterstitialAd)adInstance;
		// Showing is only tried when a load has finished; false tells the caller nothing was shown
		// and no show callbacks will follow.
		if(interstitial.isLoaded()) {
			interstitial.show();
            return true;
		} else {
		    return false;
        }
	}

	@Override
	public boolean IsInterstitialLoaded(Object adInstance) {
		final InterstitialAd interstitialAd = (InterstitialAd)adInstance;
		return interstitialAd.isLoaded();
	}

	@Override
	public Object LoadRewardedVideo(String adUnitID) {
		final RewardedAd rewardedAd = 
				new RewardedAd(PlatformHelper.Instance.GetActivity(), adUnitID);
		final RewardedVideoAdInstance rewardedVideoAdInstance =
                new RewardedVideoAdInstance(adUnitID, rewardedAd);
		final AdRequest adRequest = new AdRequest.Builder().build();
		rewardedAd.loadAd(adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                OnRewardedVideoLoadedNative(rewardedVideoAdInstance);
            }

            @Override
            public void onRewardedAdFailedToLoad(int i) {
                // The rewarded callbacks give a bare integer; codes 0 to 3 map to the messages
                // below and any other value keeps the default text.
                String reason = "There was an unknown error.";
                switch(i) {
                    case 3:
                        reason = "The ad can not be shown when the app is not in foreground.";
                        break;
                    case 0:
                        reason = "Something happened internally.";
                        break;
                    case 1:
                        reason = "The rewarded ad has already been shown.";
                        break;
                    case 2:
                        reason = "The ad has not been successfully loaded.";
                        break;
                }
                OnRewardedVideoLoadFailedNative(rewardedVideoAdInstance, reason);
            }
        });

        return rewardedVideoAdInstance;
	}

    @Override
    public boolean ReloadRewardedVideo(Object adInstance) {
        RewardedVideoAdInstance previousInstance = (RewardedVideoAdInstance)adInstance;
        final RewardedAd rewardedAd =
                new RewardedAd(PlatformHelper.Instance.GetActivity(), previousInstance.adUnitId);
        final RewardedVideoAdInstance rewardedVideoAdInstance =
                new RewardedVideoAdInstance(previousInstance.adUnitId, rewardedAd);
        final AdRequest adRequest = new AdRequest.Builder().build();
        rewardedAd.loadAd(adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                OnRewardedVideoLoadedNative(rewardedVideoAdInstance);
            }

            @Override
            public void onRewardedAdFailedToLoad(int i) {
                String reason = "There was an unknown error.";
                switch(i) {
                    case 3:
                        reason = "The ad can not be shown when the app is not in foreground.";
                        break;
                    case 0:
                        reason = "Something happened internally.";
                        break;
                    case 1:
                        reason = "The rewarded ad has already been shown.";
                        break;
                    case 2:
                        reason = "The ad has not been successfully loaded.";
                        break;
                }
                OnRewardedVideoLoadFailedNative(rewardedVideoAdInstance, reason);
            }
        });

        return true;
    }

	@Override
	public boolean ShowRewardedVideo(Object adInstance) {
		final RewardedVideoAdInstance rewardedVideoAdInstance = (RewardedVideoAdInstance)adInstance;
		if(rewardedVideoAdInstance.rewardedAd.isLoaded()) {
			rewardedVideoAdInstance.rewardedAd.show(PlatformHelper.Instance.GetActivity(), new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                    OnRewardedVideoWillShowNative(rewardedVideoAdInstance);
                    OnRewardedVideoShownNative(rewardedVideoAdInstance);
                }

                @Override
                public void onRewardedAdClosed() {
                    OnRewardedVideoWillHideNative(rewardedVideoAdInstance);
                    OnRewardedVideoHiddenNative(rewardedVideoAdInstance);
                }

                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    try {
                        JSONObject dataJsonObject = new JSONObject();
                        dataJsonObject.put("type", rewardItem.getType());
                        dataJsonObject.put("amount", rewardItem.getAmount());
                        OnRewardedVideoRewardedNative(rewardedVideoAdInstance, dataJsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRewardedAdFailedToShow(int i) {
                    String reason = "There was an unknown error.";
                    // Uses the same 0 to 3 code-to-message mapping as the load failure and reports
                    // it as a play failure.
                    switch(i) {
                        case 3:
                            reason = "The ad can not be shown when the app is not in foreground.";
                            break;
                        case 0:
                            reason = "Something happened internally.";
                            break;
                        case 1:
                            reason = "The rewarded ad has already been shown.";
                            break;
                        case 2:
                            reason = "The ad has not been successfully loaded.";
                            break;
                    }
                    OnRewardedVideoPlayFailedNative(rewardedVideoAdInstance, reason);
                }
            });

			return true;
		} else {
		    return false;
        }
	}

	@Override
	public boolean IsRewardedVideoLoaded(Object adInstance) {
		final RewardedVideoAdInstance rewardedVideoAdInstance = (RewardedVideoAdInstance)adInstance;
		// Checks the RewardedAd held by this wrapper; after a reload, only the new wrapper sees
		// the new ad.
		return rewardedVideoAdInstance.rewardedAd.isLoaded();
	}

	@Override
	public void UnloadRewardedVideo(Object adInstance) {
        // nothing to release
    }

    /**
     * Pairs the ad unit ID with its RewardedAd so that ReloadRewardedVideo can build a new ad for
     * the same unit from the handle alone.
     */
    private static final class RewardedVideoAdInstance {
	    String adUnitId;
	    RewardedAd rewardedAd;

        RewardedVideoAdInstance(String adUnitId, RewardedAd rewardedAd) {
	        this.adUnitId = adUnitId;
	        this.rewardedAd = rewardedAd;
        }
    }

}
