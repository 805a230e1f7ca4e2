/*
 * Exposes a native SDK to Java through one enum instance whose fields hold one binding object per
 * feature area: ads, analytics, debug UI, events, HTTP downloads, localization, notifications,
 * profiling and remote configs. Nearly every method is a JNI native declaration, so the Java side
 * mostly forwards its arguments across JNI and returns whatever the native side gives back. The
 * event binding is the main exception. It keeps a map from event name to Java listeners and
 * registers one native removable listener per name, which fans each emitted event out to that
 * list. The SystemEvents string constants can be passed as event names to those event methods.
 */
package com.torverel.ivorysdk.core;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An enum with a single constant gives one JVM-wide instance, created when the class initializes,
 * so every caller reaches the same binding objects through Instance.
 */
public enum Ivory_Java
{
    Instance;

    /**
     * This is an inner, non-static class, so each instance belongs to the enclosing enum constant.
     * Because its constructor is private, only code inside Ivory_Java can create one, and the enum
     * constructor does so once.
     */
    public class AdsBinding
    {
        private AdsBinding()
        {
        }

        /**
         * None of these methods has a Java body. A call resolves through JNI and throws
         * UnsatisfiedLinkError if no native implementation has been linked.
         */
        public native void Disable();
        public native boolean Initialize();
        public native boolean IsReady();

        public native boolean HasAdMediator(String AdMediator);
        public native boolean IsAdMediatorActive(String AdMediator);
        public native void SetActiveAdMediators( String[] AdMediators);

        /**
         * Each banner query or action comes in a single-placement form and an array form. The
         * boolean or View results come straight from native code.
         */
        public native boolean IsBannerShown(String placement);
        public native boolean AreBannersShown(String[] placements);
        public native boolean ShowBanner(String placement);
        public native boolean ShowBanners(String[] placements);
        public native boolean HideBanner(String placement);
        public native boolean HideBanners(String[] placements);
        public native void LoadBanner(String placements);
        public native void LoadBanners(String[] placements);
        public native boolean ReloadBanner(String placements);
        public native View GetBannerView(String placement);
        public native View[] GetBannerViews(String[] placements);

        /**
         * The interstitial group follows the banner pattern of single and array forms, with load,
         * reload and show but no hide or view access.
         */
        public native boolean IsInterstitialLoaded(String placement);
        public native boolean AreInterstitialsLoaded(String[] placements);
        public native void LoadInterstitial(String placement);
        public native void LoadInterstitials(String[] placements);
        public native boolean ReloadInterstitial(String placement);
        public native boolean ShowInterstitial(String placement);
        public native boolean ShowInterstitials(String[] placements);

        /**
         * The rewarded-video group has the same shape as the interstitial group, one placement or
         * an array of placements per call.
         */
        public native boolean IsRewardedVideoLoaded(String placement);
        public native boolean AreRewardedVideosLoaded(String[] placements);
        public native void LoadRewardedVideo(String placement);
        public native void LoadRewardedVideos(String[] placements);
        public native boolean ReloadRewardedVideo(String placement);
        public native boolean ShowRewardedVideo(String placement);
        public native boolean ShowRewardedVideos(String[] placements);
    }

    public class AnalyticsBinding
    {
        private AnalyticsBinding()
        {
        }

        public native void Disable();
        public native void Initialize();
        public native boolean IsReady();

        /**
         * Event parameters travel as an Android Bundle reference, handed to native code as is.
         */
        public native void LogEvent(String eventName, Bundle parameters);
        public native void SetUserId(String id);
        public native void SetUserProperty(String key, String value);
    }

    public class DebugBinding
    {
        private DebugBinding()
        {
        }

        public native String GetDebugKeywords();
        public native boolean IsEnabled();
        public native void Show();
        public native void ImGuiText(String text);

        /**
         * Checkbox receives the current state as input. The meaning of the returned boolean is
         * decided on the native side.
         */
        public native boolean Checkbox(String label, boolean input);
        public native boolean CollapsingHeader(String label);
        public native boolean ImGuiButton(String label);
    }

    /**
     * This is the only binding with Java-side state: a registry of system event listeners layered
     * over a native event system.
     */
    public class EventsBinding
    {
        private EventsBinding()
        {
            // The map is created here, before any add, remove or dispatch can run, because all
            // three use it without a null check.
            _systemEventListeners = new HashMap<String, ArrayList<SystemEventListener>>();
        }

        /**
         * One-time listeners go straight to native code and are not tracked in the Java map.
         */
        public native void AddOneTimeListener(String eventName, Ivory_Java.OneTimeListener listener);

        /**
         * The first add for a name creates its list and registers one native dispatcher; later
         * adds only append to that list. For example, add A then add B for "x": A triggers the
         * native registration, B does not, and one emit of "x" runs A then B.
         */
        public void AddSystemEventListener(String eventName, Ivory_Java.SystemEventListener listener)
        {
            ArrayList<SystemEventListener> listeners;
            listeners = _systemEventListeners.get(eventName);
            // This must be captured before the list is created, because once the put below runs,
            // the lookup can no longer tell a first registration from a later one.
            boolean needsNative = listeners == null;
            if (listeners == null) {
                listeners = new ArrayList<SystemEventListener>();
                _systemEventListeners.put(eventName, listeners);
            }
            // The native listener is registered only when this name has no list in the map yet, so
            // one native registration serves the whole list for that name.
            if (needsNative) {
                // One native listener per event name dispatches to all Java listeners registered for it
                SystemAddRemovableListener(eventName, (_name, _data) -> {
                    // The list is looked up again at dispatch time rather than captured, so
                    // listeners added after registration are seen, and a map entry removed by an
                    // earlier dispatch reads as null.
                    ArrayList<SystemEventListener> l = _systemEventListeners.get(_name);
                    if (l == null || l.isEmpty()) {
                        // Returning true asks native code to drop this registration once every
                        // Java listener for the name has been removed, which leaves nothing to
                        // dispatch to; the map entry goes too, so a later add registers again.
                        _systemEventListeners.remove(_name);
                        return true;  // remove
                    }
                    // Listeners run in insertion order on whatever thread the native side uses for
                    // the callback, and each receives the same data string.
                    for (SystemEventListener li : l) {
                        li.invoke(eventName, _data);
                    }
                    return false;
                });
            }
            // ArrayList keeps duplicates, so the same listener added twice is invoked twice per
            // emit and needs two removes to go away.
            listeners.add(listener);
        }

        /**
         * Only the first equal occurrence is removed, and the method returns true if one was
         * found; a name with no list returns false. Emptying a list here leaves the native
         * registration and the map entry in place. An add before the next emit therefore reuses
         * the existing dispatcher. An emit that finds the list empty makes the dispatcher drop
         * both, so the following add registers natively again.
         */
        public boolean RemoveSystemEventListener(String eventName, Ivory_Java.SystemEventListener listener)
        {
            ArrayList<SystemEventListener> listeners;
            listeners = _systemEventListeners.get(eventName);
            if (listeners != null) {
                return listeners.remove(listener);
            }
            return false;
        }

        /**
         * This is public, so callers can register removable listeners directly, bypassing the Java
         * map. The dispatcher above relies on its true return to unregister.
         */
        public native void SystemAddRemovableListener(String eventName, Ivory_Java.RemovableListener listener);

        /**
         * All Emit overloads funnel into EmitNative, filling omitted data with an empty string and
         * an omitted callback with null.
         */
        public void Emit(String eventName) { EmitNative(eventName, "", null);}
        public void Emit(String eventName, String data) { EmitNative(eventName, data, null);}
        public void Emit(String eventName, Ivory_Java.OneTimeListener listener) { EmitNative(eventName, "", listener);}
        public void Emit(String eventName, String data, Ivory_Java.OneTimeListener listener) { EmitNative(eventName, data, listener);}

        private native void EmitNative(String eventName, String data, Ivory_Java.OneTimeListener listener);

        /**
         * Keyed by event name, an entry exists from the first add for that name until a dispatch
         * finds its list null or empty.
         */
        private HashMap<String, ArrayList<SystemEventListener>> _systemEventListeners;

        /**
         * This method is package-private, so only classes in this package can emit system events
         * through it. The one-argument form sends empty data.
         */
        void SystemEmit(String eventName) { SystemEmit(eventName, "");}
        native void SystemEmit(String eventName, String data);
    }

    public class HTTPBinding
    {
        private HTTPBinding()
        {
        }

        /**
         * The enum is converted to its ordinal before crossing JNI, so None, Persistent and
         * PersistentAutoUpdated arrive as 0, 1 and 2. A null persistence throws
         * NullPointerException here.
         */
        public boolean DownloadHTTPFile(String url, String filename, HTTPFilePersistence filePersistence) { return DownloadHTTPFile(url, filename, filePersistence.ordinal()); }
        private native boolean DownloadHTTPFile(String url, String filename, int filePersistence);

        /**
         * Downloading, checking, reading and loading the cached remote Ivory config are separate
         * native calls, independent of the RemoteConfigs binding.
         */
        public native void DownloadAndCacheRemoteIvoryConfig();
        public native boolean IsRemoteIvoryConfigCached();
        public native String GetCachedRemoteIvoryConfig();
        public native boolean LoadCachedRemoteIvoryConfig();

        /**
         * File data is looked up by url, not by the filename given to DownloadHTTPFile.
         */
        public native byte[] GetHTTPFileData(String url);
    }

    /**
     * Declaration order is part of the native contract through ordinal(), so inserting or
     * reordering constants changes the integers DownloadHTTPFile sends.
     */
    public enum HTTPFilePersistence
    {
        None,
        Persistent,
        PersistentAutoUpdated
    }
    public class LocalizationsBinding
    {
        private LocalizationsBinding()
        {
        }
        /**
         * The key goes to native code, which produces the text.
         */
        public native String GetLocalizedText(String key);
    }

    public class NotificationsBinding
    {
        private NotificationsBinding()
        {
        }

        public native void Disable();
        public native void Initialize();
        public native boolean IsReady();
        /**
         * Despite its parameter name, this takes a single string and returns nothing, so success
         * is not reported to Java.
         */
        public native void SetTag(String id);
    }

    /**
     * Traces are addressed only by name. Start, stop, metric and attribute calls all take
     * traceName, so callers must use the same string throughout.
     */
    public class ProfilersBinding
    {
        private ProfilersBinding()
        {
        }

        public native void Disable();
        public native void Initialize();
        public native boolean IsReady();

        /**
         * incrBy is a signed 64-bit long, so negative values can be passed through unchanged.
         */
        public native void IncrementTraceMetric(String traceName, String traceMetricName, long incrBy);
        public native String GetTraceAttribute(String traceName, String key);
        public native void SetTraceAttribute(String traceName, String key, String value);

        public native void StartTrace(String traceName);
        public native void StopTrace(String traceName);
    }

    public class RemoteConfigsBinding
    {
        private RemoteConfigsBinding()
        {
        }
        public native void Disable();
        public native boolean Initialize();
        public native boolean IsReady();
        public native void ApplyCachedRemoteConfig();
        public native void DownloadAndApplyRemoteConfig();
        public native void DownloadAndCacheRemoteConfig();
        /**
         * The typed getters send the caller's fallback value together with the key, while
         * GetStringValue sends only the key.
         */
        public native boolean GetBooleanValue(String key, boolean defaultValue);
        public native double GetDoubleValue(String key, double defaultValue);
        public native long GetLongValue(String key, long defaultValue);
        public native String GetStringValue(String key);
    }

    //
    // Listener Definitions
    //

    public interface OneTimeListener { void invoke(String eventName, String data);}
    /**
     * SystemEventListener and OneTimeListener share a signature, but only SystemEventListener
     * instances are kept in the Java map. RemovableListener returns a boolean that the events
     * binding uses as its unregister signal.
     */
    public interface SystemEventListener { void invoke(String eventName, String data);}
    public interface RemovableListener { boolean invoke(String eventName, String data);}

    //
    // Bindings
    //

    public AdsBinding Ads;
    public AnalyticsBinding Analytics;
    public DebugBinding Debug;
    public EventsBinding Events;
    public HTTPBinding HTTP;
    public LocalizationsBinding Localizations;
    public NotificationsBinding Notifications;
    public ProfilersBinding Profilers;
    public RemoteConfigsBinding RemoteConfigs;

    /**
     * This runs once during enum class initialization. No binding constructor reads another
     * binding, so construction order does not matter. EventsBinding sets up its map here.
     */
    private Ivory_Java()
    {
        Ads = new AdsBinding();
        Analytics = new AnalyticsBinding();
        Debug = new DebugBinding();
        Events = new EventsBinding();
        HTTP = new HTTPBinding();
        Localizations = new LocalizationsBinding();
        Notifications = new NotificationsBinding();
        Profilers = new ProfilersBinding();
        RemoteConfigs = new RemoteConfigsBinding();
    }

    /**
     * A whole configuration is passed as one string, and the native boolean result is returned
     * unchanged.
     */
    public native boolean LoadConfig(String config);

    //
    // SystemEvent Definitions
    //   System events are all prefixed with "sys_".
    //

    public static final class SystemEvents {
        /**
         * Names follow the pattern sys_, then area and subject joined by underscores, then the
         * event with hyphens inside multi-word parts, as in sys_ads_banner_load-failed. Each
         * public static String can be passed as eventName to EventsBinding.
         */
        public static String ADS_AD_MEDIATOR_SDK_InitializeFailed = "sys_ads_ad_mediator_sdk_initialize-failed";
        public static String ADS_AD_MEDIATOR_SDK_Initialized = "sys_ads_ad_mediator_sdk_initialized";
        public static String ADS_BANNER_Hidden = "sys_ads_banner_hidden";
        public static String ADS_BANNER_HouseBanner = "sys_ads_banner_house-banner";
        public static String ADS_BANNER_LoadFailed = "sys_ads_banner_load-failed";
        public static String ADS_BANNER_Loaded = "sys_ads_banner_loaded";
        public static String ADS_BANNER_ModalClicked = "sys_ads_banner_modal-clicked";
        public static String ADS_BANNER_ModalHidden = "sys_ads_banner_modal-hidden";
        public static String ADS_BANNER_ModalShown = "sys_ads_banner_modal-shown";
        public static String ADS_BANNER_RemoveAds = "sys_ads_banner_remove-ads";
        public static String ADS_BANNER_Shown = "sys_ads_banner_shown";
        public static String ADS_INTERSTITIAL_Clicked = "sys_ads_interstitial_clicked";
        public static String ADS_INTERSTITIAL_Hidden = "sys_ads_interstitial_hidden";
        public static String ADS_INTERSTITIAL_LoadFailed = "sys_ads_interstitial_load-failed";
        public static String ADS_INTERSTITIAL_Loaded = "sys_ads_interstitial_loaded";
        public static String ADS_INTERSTITIAL_Shown = "sys_ads_interstitial_shown";
        public static String ADS_REWARDED_VIDEO_Clicked = "sys_ads_rewarded_video_clicked";
        public static String ADS_REWARDED_VIDEO_Hidden = "sys_ads_rewarded_video_hidden";
        public static String ADS_REWARDED_VIDEO_LoadFailed = "sys_ads_rewarded_video_load-failed";
        public static String ADS_REWARDED_VIDEO_Loaded = "sys_ads_rewarded_video_loaded";
        public static String ADS_REWARDED_VIDEO_NotRewarded = "sys_ads_rewarded_video_not-rewarded";
        public static String ADS_REWARDED_VIDEO_Rewarded = "sys_ads_rewarded_video_rewarded";
        public static String ADS_REWARDED_VIDEO_Shown = "sys_ads_rewarded_video_shown";
        public static String CONSOLE_COMMAND_BroadcastWithArguments = "sys_console_command_broadcast-with-arguments";
        public static String CONSOLE_COMMAND_DeepLinkFromApplication = "sys_console_command_deep-link-from-application";
        public static String CONSOLE_COMMAND_DeepLinkFromURL = "sys_console_command_deep-link-from-url";
        public static String DEBUG_KeywordsUpdated = "sys_debug_keywords-updated";
        public static String DEBUG_RenderDebug = "sys_debug_render-debug";
        public static String HTTP_FILE_DOWNLOAD_Cancelled = "sys_http_file_download_cancelled";
        public static String HTTP_FILE_DOWNLOAD_Complete = "sys_http_file_download_complete";
        public static String HTTP_FILE_DOWNLOAD_Error = "sys_http_file_download_error";
        public static String HTTP_FILE_DOWNLOAD_LoadedFromCache = "sys_http_file_download_loaded-from-cache";
        public static String NOTIFICATIONS_AUTHORIZATION_Granted = "sys_notifications_authorization_granted";
        public static String NOTIFICATIONS_AUTHORIZATION_NotGranted = "sys_notifications_authorization_not-granted";
        public static String NOTIFICATIONS_Initialized = "sys_notifications_initialized";
        public static String NOTIFICATIONS_MESSAGE_Clicked = "sys_notifications_message_clicked";
        public static String NOTIFICATIONS_MESSAGE_Received = "sys_notifications_message_received";
        public static String NOTIFICATIONS_SettingsChanged = "sys_notifications_settings-changed";
        public static String PLATFORM_APPLICATION_GainedFocus = "sys_platform_application_gained-focus";
        public static String PLATFORM_APPLICATION_LostFocus = "sys_platform_application_lost-focus";
        public static String PLATFORM_APPLICATION_StartedFromBackground = "sys_platform_application_started-from-background";
        public static String PLATFORM_APPLICATION_StartedFromLaunch = "sys_platform_application_started-from-launch";
        public static String PLATFORM_APPLICATION_WillGainFocus = "sys_platform_application_will-gain-focus";
        public static String PLATFORM_APPLICATION_WillLoseFocus = "sys_platform_application_will-lose-focus";
        public static String PLATFORM_APPLICATION_WillStop = "sys_platform_application_will-stop";
        public static String PLATFORM_DEVICE_OrientationChanged = "sys_platform_device_orientation-changed";
        public static String PLATFORM_DEVICE_OrientationWillChange = "sys_platform_device_orientation-will-change";
        public static String PLATFORM_GDPR_ConsentGiven = "sys_platform_gdpr_consent-given";
        public static String PLATFORM_GDPR_StatusInitialized = "sys_platform_gdpr_status-initialized";
        public static String PLATFORM_MESSAGE_DIALOG_Hidden = "sys_platform_message_dialog_hidden";
        public static String PLATFORM_MESSAGE_DIALOG_Shown = "sys_platform_message_dialog_shown";
        public static String PLATFORM_URL_OpenFailed = "sys_platform_url_open-failed";
        public static String PLATFORM_URL_Opened = "sys_platform_url_opened";
        public static String PLATFORM_WINDOW_Created = "sys_platform_window_created";
        public static String PLATFORM_WINDOW_Destroyed = "sys_platform_window_destroyed";
        public static String PLATFORM_WINDOW_Hidden = "sys_platform_window_hidden";
        public static String PLATFORM_WINDOW_Shown = "sys_platform_window_shown";
        public static String PLATFORM_WINDOW_WillHide = "sys_platform_window_will-hide";
        public static String PLATFORM_WINDOW_WillShow = "sys_platform_window_will-show";
        public static String REMOTE_CONFIGS_Applied = "sys_remote_configs_applied";
        public static String REMOTE_CONFIGS_ApplyFailed = "sys_remote_configs_apply-failed";
        public static String REMOTE_CONFIGS_DownloadFailed = "sys_remote_configs_download-failed";
        public static String REMOTE_CONFIGS_Downloaded = "sys_remote_configs_downloaded";
        public static String REMOTE_CONFIGS_Initialized = "sys_remote_configs_initialized";
    }
}
