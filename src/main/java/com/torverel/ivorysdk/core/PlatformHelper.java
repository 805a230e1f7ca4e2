/*
 * Connects the Android application to the native Ivory layer through one enum instance, which
 * receives every activity lifecycle and configuration callback once Initialize runs. It tracks
 * which whitelisted activity is current and turns lifecycle transitions into focus, background and
 * window events emitted through Ivory_Java. It also records device type and orientation as enum
 * ordinals that the native side reads. The same instance serves preference-backed user data, files
 * under the current activity's files directory, the GDPR status request and consent dialog, and
 * the debug fragment. Most methods need Initialize to have run first, because they read the stored
 * application or whitelist.
 */
package com.torverel.ivorysdk.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Being an enum with one constant makes Instance the only object that is registered for callbacks
 * and that holds the tracking state.
 */
public enum PlatformHelper implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

	Instance;

	private static final String LOG_TAG = "IvorySDK";

    /**
     * GetDeviceType hands out these ordinals (Unknown 0, Phone 1, Tablet 2), so reordering the
     * constants changes the values the native side receives.
     */
    public enum DeviceType {
        Unknown,
        Phone,
        Tablet
    }
    /**
     * Set once in Initialize from the screen diagonal; it stays Unknown if the window service is
     * unavailable.
     */
    private DeviceType _deviceType = DeviceType.Unknown;

    /**
     * Exposed as ordinals through GetDeviceOrientationType; onConfigurationChanged keeps it
     * current after Initialize.
     */
    public enum DeviceOrientationType {
        Unknown,
        Portrait,
        Landscape
    }
    private DeviceOrientationType _deviceOrientationType = DeviceOrientationType.Unknown;

    /**
     * GetLogLevel indexes values() with the native integer, so the native numbering must follow
     * this order, 0 for None through 3 for All.
     */
    public enum LogLevel {
        None,
        Error,
        Warning,
        All
    }

    /**
     * Set by the first Initialize call; later calls keep that first application.
     */
    private Application _application = null;
    /**
     * The tracked activity is the first whitelisted activity created while none is tracked. Any
     * other whitelisted activity that resumes replaces it, and it is cleared when destroyed.
     */
    private Activity _activity = null;
    /**
     * Holds local class names as returned by getLocalClassName; every lifecycle callback ignores
     * activities that are not listed.
     */
    private List<String> _activityWhitelist = null;
    /**
     * Every whitelisted activity created and not yet destroyed, in creation order; GetActivity
     * falls back to the last entry.
     */
    private ArrayList<Activity> _activities = new ArrayList<>();

	/**
	 * Mirrors the platform lifecycle callbacks for other SDK parts, but only for whitelisted
	 * activities, and each call comes after this class has updated its own state.
	 */
	public interface IvoryActivityLifecycleListener {

		void OnActivityCreated(Activity activity, Bundle savedInstanceState);
		void OnActivityStarted(Activity activity);
		void OnActivityResumed(Activity activity);
		void OnActivityPaused(Activity activity);
		void OnActivitySaveInstanceState(Activity activity, Bundle outState);
		void OnActivityStopped(Activity activity);
		void OnActivityDestroyed(Activity activity);
	}
	private ArrayList<IvoryActivityLifecycleListener> _ivoryActivityLifecycleListeners = new ArrayList<>();

	/**
	 * Set when the tracked activity stops without a configuration change and cleared when it
	 * starts again. It selects StartedFromBackground over StartedFromLaunch and keeps onTrimMemory
	 * from emitting WillLoseFocus a second time.
	 */
	private boolean _applicationIsInBackground = false;
	/**
	 * Defers the OrientationChanged event to the next resume of the tracked activity, for when
	 * that activity will be recreated or none is present.
	 */
	private boolean _orientationWillChange = false;
	/**
	 * Set while the tracked activity goes through a recreation caused by a configuration change,
	 * so that teardown and rebuild emit no focus, launch or background events; cleared when the
	 * tracked activity resumes.
	 */
	private boolean _activityWillRecreate = false;

	/**
	 * Native counterpart, called at the end of the Java Initialize.
	 */
	private native void Initialize(Application application);

	public native void LogNative(String output);
	public native void LogWarningNative(String output);
	public native void LogErrorNative(String output);

	/**
	 * Reports one stored preference key and its type name to native code.
	 */
	private native void AddUserData(String key, String type);

	public native void HandleBroadcastWithArguments(String action, String arguments);

	public native void AddDebugDiagnostics(String title, String text);

    /**
     * Must run before any lifecycle callback arrives, because IsActivityWhitelisted dereferences
     * the whitelist; registering the callbacks inside this method makes callbacks to this instance
     * start only after the whitelist is set.
     */
    void Initialize(Application application, List<String> activityWhitelist)
    {
        // The whitelist is replaced on every call, while the rest of the setup runs only once.
        _activityWhitelist = activityWhitelist;

        if(_application == null)
        {
            _application = application;
            _application.registerComponentCallbacks(this);
            _application.registerActivityLifecycleCallbacks(this);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_application);
            // Reports each key already in default shared preferences together with a type name,
            // and skips values of other types such as string sets. A double saved through
            // SetUserData is stored as raw long bits, so it is reported here as Long.
            for(Map.Entry<String, ?> entry: pref.getAll().entrySet()) if(entry != null && entry.getValue() != null) {
                Class c = entry.getValue().getClass();
                if (c.equals(Boolean.class)) AddUserData(entry.getKey(), "Boolean");
                else if (c.equals(Integer.class)) AddUserData(entry.getKey(), "Integer");
                else if (c.equals(Long.class)) AddUserData(entry.getKey(), "Long");
                else if (c.equals(Float.class)) AddUserData(entry.getKey(), "Float");
                else if (c.equals(Double.class)) AddUserData(entry.getKey(), "Double");
                else if (c.equals(String.class)) AddUserData(entry.getKey(), "String");
            }

            WindowManager windowManager = (WindowManager)application.getSystemService(Context.WINDOW_SERVICE);
            if(windowManager != null)
            {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                // Computes the diagonal in inches from pixel size over density on each axis. For
                // example, 1080 by 1920 pixels at 420 dpi gives sides of 2.57 and 4.57 inches and
                // a diagonal of about 5.2, a Phone, while 1600 by 2560 at 320 dpi gives 5 and 8
                // inches and about 9.4, a Tablet.
                float diagonalInches = (float)Math.sqrt(
                        Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2) +
                        Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2));

                _deviceType = diagonalInches >= 7 ? DeviceType.Tablet : DeviceType.Phone;

                // Orientation is judged from display rotation alone: 0 and 180 degrees count as
                // Portrait and 90 and 270 as Landscape, whatever the panel's natural orientation
                // is.
                switch(windowManager.getDefaultDisplay().getRotation())
                {
                case Surface.ROTATION_0:
                    _deviceOrientationType = DeviceOrientationType.Portrait;
                    break;

                case Surface.ROTATION_90:
                    _deviceOrientationType = DeviceOrientationType.Landscape;
                    break;

                case Surface.ROTATION_180:
                    _deviceOrientationType = DeviceOrientationType.Portrait;
                    break;

                case Surface.ROTATION_270:
                    _deviceOrientationType = DeviceOrientationType.Landscape;
                    break;

                default:
                    _deviceOrientationType = DeviceOrientationType.Unknown;
                    break;
                }
            }

            // Runs last, after the user data keys have been reported and the device type and
            // orientation set.
            Initialize(_application);

        }
    }

    public Application GetApplication() { return _application; }

    /**
     * When no activity is tracked, falls back to the most recently created activity still alive,
     * or returns null if there is none.
     */
    public Activity GetActivity() {
        if(_activity == null) return _activities.isEmpty() ? null : _activities.get(_activities.size() - 1);
        return _activity;
    }

    private boolean IsActivityWhitelisted(Activity activity) {
        return _activityWhitelist.contains(activity.getLocalClassName());
    }

    /**
     * Returns the live list itself, so callers see later changes, and any change a caller makes
     * affects tracking.
     */
    public ArrayList<Activity> GetActivities() { return _activities; }

	public void AddIvoryActivityLifecycleListener(IvoryActivityLifecycleListener listener) {

		// A listener is added at most once, and listeners are notified in insertion order.
		if(!_ivoryActivityLifecycleListeners.contains(listener)) _ivoryActivityLifecycleListeners.add(listener);
    }

    public void RemoveIvoryActivityLifecycleListener(IvoryActivityLifecycleListener listener) {

		_ivoryActivityLifecycleListeners.remove(listener);
    }

    /**
     * Ordinal of DeviceType, for example 2 for a Tablet.
     */
    public int GetDeviceType() { return _deviceType.ordinal(); }

    /**
     * Returns 0 when no activity is tracked.
     */
    public int GetReqGlEsVersion() {

        if(_activity == null) return 0;
        int reqGlEsVersion = ((ActivityManager)_activity.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion;
        // The platform packs the major version in the upper 16 bits and the minor in the lower 16,
        // so a reported value of zero is replaced by 0x10000, which means version 1.0.
        return reqGlEsVersion == 0 ? 0x10000 : reqGlEsVersion;
    }

    public int GetDeviceOrientationType() { return _deviceOrientationType.ordinal(); }

    public String GetDeviceLanguageCode() { return Locale.getDefault().getLanguage(); }

    public void OpenURL(String url) {

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The intent starts from the application context rather than an activity, which requires
        // FLAG_ACTIVITY_NEW_TASK; NO_HISTORY keeps the viewer out of the back stack once the user
        // leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        _application.startActivity(intent);

        // The event is emitted only after startActivity returns; if no app can handle the URL,
        // startActivity throws and the event is not emitted.
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_URL_Opened);
    }

    public void CopyToClipboard(String text) {

        ClipboardManager clipboardManager = (ClipboardManager) _application.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label only describes the clip; the clip holds the text as plain text.
        ClipData clipData = ClipData.newPlainText("IvorySDK Clipboard", text);
        clipboardManager.setPrimaryClip(clipData);
    }

    /**
     * Reads a meta-data entry from the manifest's application element and returns it as text, so
     * an integer entry comes back as its decimal string. Returns an empty string when no activity
     * is available, the bundle is absent or the key is missing.
     */
    public String GetManifestValue(String key) {

        String value = "";
        Activity activity = GetActivity();
        if (activity != null) try {
            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Object object = applicationInfo.metaData != null ? applicationInfo.metaData.get(key) : null;
            if(object != null) value = object.toString();
        } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
        return value;
    }

    /**
     * Each setter writes to default shared preferences with apply, which updates memory at once
     * and writes to disk asynchronously.
     */
    public void SetUserData(String key, boolean value) { PreferenceManager.getDefaultSharedPreferences(_application).edit().putBoolean(key, value).apply(); }
    public void SetUserData(String key, int value) { PreferenceManager.getDefaultSharedPreferences(_application).edit().putInt(key, value).apply(); }
    public void SetUserData(String key, long value) { PreferenceManager.getDefaultSharedPreferences(_application).edit().putLong(key, value).apply(); }
    public void SetUserData(String key, float value) { PreferenceManager.getDefaultSharedPreferences(_application).edit().putFloat(key, value).apply(); }
    /**
     * A double has no preference type of its own, so its exact bits are stored as a long; the long
     * getter returns those bits, not the number.
     */
    public void SetUserData(String key, double value) { PreferenceManager.getDefaultSharedPreferences(_application).edit().putLong(key, Double.doubleToRawLongBits(value)).apply(); }
    public void SetUserData(String key, String value) { PreferenceManager.getDefaultSharedPreferences(_application).edit().putString(key, value).apply(); }

    /**
     * Each getter returns the default when the key is absent or holds a value of another type,
     * because the typed preference getters throw ClassCastException on a type mismatch.
     */
    public boolean GetUserData(String key, boolean defaultValue) { SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_application); if (pref != null) { try { return pref.getBoolean(key, defaultValue); } catch (ClassCastException e) { return defaultValue; } } return defaultValue; }
    public int GetUserData(String key, int defaultValue) { SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_application); if (pref != null) { try { return pref.getInt(key, defaultValue); } catch (ClassCastException e) { return defaultValue; } } return defaultValue; }
    public long GetUserData(String key, long defaultValue) { SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_application); if (pref != null) { try { return pref.getLong(key, defaultValue); } catch (ClassCastException e) { } } return defaultValue; }
    public float GetUserData(String key, float defaultValue) { SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_application); if (pref != null) { try { return pref.getFloat(key, defaultValue); } catch (ClassCastException e) { } } return defaultValue; }
    /**
     * Mirrors the double setter: the default is packed into long bits for the lookup and the
     * result is unpacked, so a missing key returns the default unchanged.
     */
    public double GetUserData(String key, double defaultValue) { SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_application); if (pref != null) { try { return Double.longBitsToDouble(pref.getLong(key, Double.doubleToRawLongBits(defaultValue))); } catch (ClassCastException e) { } } return defaultValue; }
    public String GetUserData(String key, String defaultValue) { SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_application); if (pref != null) { try { return pref.getString(key, defaultValue); } catch (ClassCastException e) { } } return defaultValue; }

    /**
     * Paths resolve to the tracked activity's files directory, then path, then filename; path
     * "cache" with filename "a.bin" gives filesDir/cache/a.bin. With no tracked activity, the
     * resulting exception is logged and false is returned.
     */
    public boolean FileExists(String path, String filename)
    {
        try {
            File file = new File(_activity.getFilesDir() + File.separator + path, filename);
            return file.exists();
        } catch (Exception e) {
            LogErrorNative(e.getMessage());
        }
        return false;
    }

    /**
     * Does nothing when the file is absent, and the result of delete is not checked.
     */
    public void DeleteFile(String path, String filename)
    {
        try {
            if(FileExists(path, filename)) {
                File file = new File(_activity.getFilesDir() + File.separator + path, filename);
                file.delete();
            }
        } catch (Exception e) {
            LogErrorNative(e.getMessage());
        }
    }

    /**
     * Reads the whole file in 1024-byte chunks. It logs and returns null when the file is missing,
     * no activity is tracked or reading fails.
     */
    public byte[] LoadBinaryFile(String path, String filename)
    {
        byte[] bytes = null;
        try {
            File file = new File(_activity.getFilesDir() + File.separator + path, filename);
            FileInputStream fileInputStream = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int bytesRead;
            while ((bytesRead = fileInputStream.read(b)) != -1)
            {
                bos.write(b, 0, bytesRead);
            }
            bytes = bos.toByteArray();
        } catch (Exception e) {
            LogErrorNative("Exception when reading cached/downloaded file:\n" + e.getMessage());
        }

        return bytes;
    }
    /**
     * Reads the same way as LoadBinaryFile and decodes the bytes as UTF-8. On failure it returns
     * an empty string instead of null, so callers cannot tell a failed read from an empty file.
     */
    public String LoadTextFile(String path, String filename)
    {
        String content = "";
        try {
            File file = new File(_activity.getFilesDir() + File.separator + path, filename);
            FileInputStream fileInputStream = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int bytesRead;
            while ((bytesRead = fileInputStream.read(b)) != -1)
            {
                bos.write(b, 0, bytesRead);
            }
            content = bos.toString("UTF-8");
        } catch (Exception e) {
            LogErrorNative("Exception when reading cached/downloaded file:\n" + e.getMessage());
        }

        return content;
    }

    /**
     * Creates missing parent directories and overwrites any existing file; with no tracked
     * activity, nothing is written and an error is logged.
     */
    public void SaveBinaryFile(String path, String filename, byte[] bytes) {

        if (_activity != null) {
            try {
                File file = new File(_activity.getFilesDir() + File.separator + path, filename);
                file.getParentFile().mkdirs();
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    fileOutputStream.write(bytes);
                } catch (Exception e) {
                    LogErrorNative("SaveTextFile failed: " + e.toString());
                }
                finally {
                    // Closing in finally keeps the stream from staying open when write fails.
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                LogErrorNative("SaveTextFile failed: " + e.toString());
            }
        } else LogErrorNative("SaveTextFile failed. _activity is null");
    }

    public void SaveTextFile(String path, String filename, String content) {

        // getBytes uses the platform default charset, UTF-8 on Android, which matches the UTF-8
        // decoding in LoadTextFile.
        SaveBinaryFile(path, filename, content.getBytes());
    }

    private void Log(String output) { Log.i(LOG_TAG, output); }
    private void LogWarning(String output) { Log.w(LOG_TAG, output); }
    private void LogError(String output) { Log.e(LOG_TAG, output); }

    @Override
    public void onLowMemory() { }

    /**
     * TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI has gone out of view, and here it
     * serves as an early signal that focus is being lost.
     */
    @Override
    public void onTrimMemory(int i) {

        switch(i) {
        case TRIM_MEMORY_UI_HIDDEN:

            if(_applicationIsInBackground); // Do nothing, it has already sent the PLATFORM_APPLICATION_WillLoseFocus event
            else if(_activity != null) {

                // A configuration change also hides the UI briefly, so no event is emitted while
                // the activity is being recreated.
                if(!_activity.isChangingConfigurations()) Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_WillLoseFocus);
            }

            break;
        }
    }

    /**
     * Ordinals pass to native code through SetSubjectToGDPRStatusNative and come back through
     * GetSubjectToGDPRStatus, so the order of the constants is part of that contract.
     */
    public enum SubjectToGDPRStatus {
        Uninitialized,
        Initializing,
        InitializationError,
        NotSubjectToGDPR,
        SubjectToGDPR
    }

    /**
     * Returns false and changes nothing when Initialize has not run. Otherwise the status becomes
     * Initializing and the request runs asynchronously; true means only that the request was
     * started.
     */
    public boolean InitializeSubjectToGDPRStatus(String publisherId) {
        if(_application != null) {
            String[] publisherIds = {publisherId};
            SetSubjectToGDPRStatusNative(SubjectToGDPRStatus.Initializing.ordinal());
            ConsentInformation consentInformation = ConsentInformation.getInstance(_application);
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    ConsentInformation consentInformation = ConsentInformation.getInstance(_application);
                    // The status comes from whether the request location is in the EEA or unknown,
                    // so an unknown location counts as subject to GDPR.
                    SetSubjectToGDPRStatusNative((consentInformation.isRequestLocationInEeaOrUnknown() ? SubjectToGDPRStatus.SubjectToGDPR : SubjectToGDPRStatus.NotSubjectToGDPR).ordinal());
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_GDPR_StatusInitialized);
                }

                // A failed update is handled like a success: the status is still set from the
                // location check and StatusInitialized is still emitted, so the status does not
                // remain Initializing once either callback arrives.
                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    ConsentInformation consentInformation = ConsentInformation.getInstance(_application);
                    SetSubjectToGDPRStatusNative((consentInformation.isRequestLocationInEeaOrUnknown() ? SubjectToGDPRStatus.SubjectToGDPR : SubjectToGDPRStatus.NotSubjectToGDPR).ordinal());
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_GDPR_StatusInitialized);
                }
            });

            return true;
        } else return false;
    }

    /**
     * Requires the tracked activity to be a FragmentActivity, because it is cast before use.
     */
    public void ShowIvoryDebug()
    {
        if(Instance != null && Instance._activity != null) {
            FragmentActivity fragmentActivity = (FragmentActivity)Instance._activity;
            if(fragmentActivity != null) {
                FragmentTransaction fragmentTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
                Fragment fragment = new IvoryDebugFragment();
                // Lays the fragment over the activity's root content view and records it on the
                // back stack under IvoryDebug, the name that HideIvoryDebug pops.
                fragmentTransaction.add(android.R.id.content, fragment, "IvoryDebugFragment");
                fragmentTransaction.addToBackStack("IvoryDebug");
                fragmentTransaction.commit();
            }
        }
    }
    public void HideIvoryDebug() {
        
        if(Instance != null && Instance._activity != null) {
            FragmentActivity fragmentActivity = (FragmentActivity)Instance._activity;
            if (fragmentActivity != null) {
                // POP_BACK_STACK_INCLUSIVE removes the IvoryDebug entry itself together with
                // anything pushed after it, and the pop is asynchronous.
                fragmentActivity.getSupportFragmentManager().popBackStack("IvoryDebug", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    /**
     * Does nothing if no debug fragment exists; the resize runs on the UI thread because it
     * changes views, and RunOnUiThread drops it when no activity is tracked.
     */
    public void SetIvoryDebugRect(float x, float y, float w, float h) {
        
        if(IvoryDebugFragment.instance != null) {
			RunOnUiThread(new Runnable() {
				@Override
				public void run() {

		            IvoryDebugFragment.instance.SetGLSurfaceViewRect(x, y, w, h);
				}
			});
        }
    }
    public void RenderDebug()
    {
        // Lists the activity whitelist inside a collapsible debug section.
        if(Ivory_Java.Instance.Debug.CollapsingHeader("Activity White List")) {
            for (int i = 0; i < _activityWhitelist.size(); i++) {
                Ivory_Java.Instance.Debug.ImGuiText(_activityWhitelist.get(i));
            }
        }
    }

	public interface CompletionListener {void invoke();}
	public native void StartGDPRConsentProcess(CompletionListener completionListener);

	/**
	 * Silently drops the runnable when no activity is tracked or the runnable is null.
	 */
	public void RunOnUiThread(Runnable runnable) {

		if(_activity != null && runnable != null) _activity.runOnUiThread(runnable);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException if the native level is outside 0 to 3.
     */
    public LogLevel GetLogLevel() { return LogLevel.values()[GetLogLevelNative()]; }
    private native int GetLogLevelNative();

    public SubjectToGDPRStatus GetSubjectToGDPRStatus() { return SubjectToGDPRStatus.values()[GetSubjectToGDPRStatusNative()]; }
    private native int GetSubjectToGDPRStatusNative();

    private native void SetSubjectToGDPRStatusNative(int subjectToGDPRStatus);

    /**
     * True only after the user has pressed the agree button in ShowGDPRConsentDialog, which writes
     * this key.
     */
    public boolean HasGDPRConsent() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_application);
        if (pref != null) return pref.getBoolean("has_gdpr_consent", false);
        return false;
    }

    /**
     * Needs a live activity and does nothing while that activity is finishing; the dialog itself
     * is shown on the activity's UI thread.
     */
    public void ShowGDPRConsentDialog() {
        final Activity activity = Instance.GetActivity();
        if(activity != null && !activity.isFinishing()) {

            final Ivory_Java interop = Ivory_Java.Instance;
            String title = interop.Localizations.GetLocalizedText("gdpr_title");
            String message = interop.Localizations.GetLocalizedText("gdpr_message");
            String agree = interop.Localizations.GetLocalizedText("gdpr_agree");

            // When the localized message has placeholders, the first %s becomes a terms link and
            // the second a privacy policy link. For example, "Read our %s and %s" becomes "Read
            // our <a href=...>Terms</a> and <a href=...>Privacy</a>".
            if(message.contains("%s")) {
                String tos = interop.Localizations.GetLocalizedText("gdpr_tos");
                String tosUrl = interop.Localizations.GetLocalizedText("gdpr_tos_url");
                String pp = interop.Localizations.GetLocalizedText("gdpr_pp");
                String ppUrl = interop.Localizations.GetLocalizedText("gdpr_pp_url");
                message = String.format(message, String.format("<a href=\"%s\">%s</a>", tosUrl, tos), String.format("<a href=\"%s\">%s</a>", ppUrl, pp));

            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            // The two-argument fromHtml exists from API 24 on; older releases use the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
            } else {
                final Spanned spanned = Html.fromHtml(message);
                builder.setMessage(spanned);
            }
            // This is the only button, and setCancelable(false) stops the back key or an outside
            // touch from dismissing the dialog, so agreeing is the only way to close it.
            builder.setPositiveButton(agree, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    Instance.SetUserData("has_gdpr_consent", true);
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_GDPR_ConsentGiven);
                }
            });
            builder.setCancelable(false);

            // The message view exists only after show, so the link handling is attached right
            // after showing.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Make links clickable
                    AlertDialog dialog = builder.show();
                    TextView textView = dialog.findViewById(android.R.id.message);
                    // Without LinkMovementMethod, the spans from fromHtml would look like links
                    // but would not respond to taps.
                    if(textView != null) textView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            });
        }
    }

    /**
     * The three branches differ only in the target orientation. On a change, each emits
     * WillChange, records the new value, then decides when OrientationChanged can be emitted.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        switch(newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if(_deviceOrientationType != DeviceOrientationType.Portrait) {

                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationWillChange);
                    _deviceOrientationType = DeviceOrientationType.Portrait;
                    // With no tracked activity, the Changed event waits for the next resume of a
                    // tracked activity.
                    if(_activity == null) _orientationWillChange = true;
                    else {
                        try {
                            ActivityInfo activityInfo = _application.getPackageManager().getActivityInfo(_activity.getComponentName(), PackageManager.GET_META_DATA);
                            // If the activity does not declare that it handles orientation
                            // changes, the system recreates it, so the Changed event is deferred
                            // to the resume of the new instance.
                            if((activityInfo.configChanges & ActivityInfo.CONFIG_ORIENTATION) == 0) _orientationWillChange = true;
                            else {
                                // Here the activity handles the change itself and stays alive, so
                                // the Changed event fires on the next layout pass, when views have
                                // their new size; the listener removes itself so it fires only
                                // once.
                                _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationChanged);
                                    }
                                });
                            }
                        } catch(PackageManager.NameNotFoundException e) { e.printStackTrace(); }
                    }
                }
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                if(_deviceOrientationType != DeviceOrientationType.Landscape) {

                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationWillChange);
                    _deviceOrientationType = DeviceOrientationType.Landscape;
                    if(_activity == null) _orientationWillChange = true;
                    else {
                        try {
                            ActivityInfo activityInfo = _application.getPackageManager().getActivityInfo(_activity.getComponentName(), PackageManager.GET_META_DATA);
                            if((activityInfo.configChanges & ActivityInfo.CONFIG_ORIENTATION) == 0) _orientationWillChange = true;
                            else {
                                _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationChanged);
                                    }
                                });
                            }
                        } catch(PackageManager.NameNotFoundException e) { e.printStackTrace(); }
                    }
                }
                break;

            // Square and undefined fall through to the default branch and are recorded as Unknown.
            case Configuration.ORIENTATION_SQUARE:

            case Configuration.ORIENTATION_UNDEFINED:

            default:
                if(_deviceOrientationType != DeviceOrientationType.Unknown) {

                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationWillChange);
                    _deviceOrientationType = DeviceOrientationType.Unknown;
                    if(_activity == null) _orientationWillChange = true;
                    else {
                        try {
                            ActivityInfo activityInfo = _application.getPackageManager().getActivityInfo(_activity.getComponentName(), PackageManager.GET_META_DATA);
                            if((activityInfo.configChanges & ActivityInfo.CONFIG_ORIENTATION) == 0) _orientationWillChange = true;
                            else {
                                _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationChanged);
                                    }
                                });
                            }
                        } catch(PackageManager.NameNotFoundException e) { e.printStackTrace(); }
                    }
                }
                break;
        }
    }

    /**
     * Each lifecycle callback ignores activities that are not whitelisted, updates the tracking
     * state and notifies the lifecycle listeners. Most then emit a window event carrying the
     * activity's local class name as JSON, for example {"name":"MainActivity"}.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if(!IsActivityWhitelisted(activity)) return;

        if(!_activities.contains(activity)) _activities.add(activity);
        if(_activity == null) {
            // A fresh launch is reported only when the first tracked activity appears neither
            // after backgrounding nor during a recreation.
            if(!_applicationIsInBackground && !_activityWillRecreate) Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_StartedFromLaunch);
            _activity = activity;
        }

        for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) listener.OnActivityCreated(activity, savedInstanceState);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", activity.getLocalClassName());
        } catch (JSONException e) {e.printStackTrace();}
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_Created, jsonObject.toString());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if(!IsActivityWhitelisted(activity)) return;

        // Only the tracked activity produces focus events, and during a recreation both are
        // suppressed.
        if(_activity == activity) {
            if(!_activityWillRecreate) {
                if (_applicationIsInBackground) {
                    _applicationIsInBackground = false;
                    // On a return from the background, StartedFromBackground is emitted before
                    // WillGainFocus.
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_StartedFromBackground);
                }
                Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_WillGainFocus);
            }
        }

        for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) listener.OnActivityStarted(activity);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", activity.getLocalClassName());
        } catch (JSONException e) {e.printStackTrace();}
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_WillShow, jsonObject.toString());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(!IsActivityWhitelisted(activity)) return;

        // A different whitelisted activity that resumes becomes the tracked one without any focus
        // events.
        if(_activity == activity) {

            // Resuming ends a recreation: the flag is cleared instead of emitting GainedFocus,
            // since focus loss was not reported during the recreation.
            if (_activityWillRecreate) _activityWillRecreate = false;
            else Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_GainedFocus);
            // Emits the deferred OrientationChanged once the resumed activity has laid out its
            // views at the new size.
            if (_orientationWillChange) {
                _orientationWillChange = false;
                _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationChanged);
                    }
                });
            }
        } else _activity = activity;

        for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) listener.OnActivityResumed(activity);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", activity.getLocalClassName());
        } catch (JSONException e) {e.printStackTrace();}
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_Shown, jsonObject.toString());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if(!IsActivityWhitelisted(activity)) return;

        // Pausing only records a configuration change; focus loss is reported at save-state and at
        // stop.
        if(_activity == activity) if(_activity.isChangingConfigurations()) _activityWillRecreate = true;

        for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) listener.OnActivityPaused(activity);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", activity.getLocalClassName());
        } catch (JSONException e) {e.printStackTrace();}
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_WillHide, jsonObject.toString());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if(!IsActivityWhitelisted(activity)) return;

        // The else pairs with the inner if. When the tracked activity saves state without a
        // configuration change, WillLoseFocus is emitted, while other activities emit nothing
        // here.
        if(_activity == activity) if(_activity.isChangingConfigurations()) _activityWillRecreate = true;
        else Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_WillLoseFocus);

        // Saving state emits no window event of its own.
        for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) listener.OnActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if(!IsActivityWhitelisted(activity)) return;

        // Here too the else pairs with the inner if, so LostFocus is emitted and the background
        // flag set only when the tracked activity stops for a reason other than a configuration
        // change.
        if(_activity == activity) if(_activity.isChangingConfigurations()) _activityWillRecreate = true;
        else {
            Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_LostFocus);
            _applicationIsInBackground = true;
        }

        for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) listener.OnActivityStopped(activity);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", activity.getLocalClassName());
        } catch (JSONException e) {e.printStackTrace();}
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_Hidden, jsonObject.toString());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if(!IsActivityWhitelisted(activity)) return;

        // The activity leaves the list before the tracked reference is cleared, so GetActivity
        // then falls back to the remaining activities.
        _activities.remove(activity);
        if(_activity == activity) {
            // Marks a recreation so that the next instance's onActivityCreated does not report a
            // fresh launch.
            if(_activity.isChangingConfigurations()) _activityWillRecreate = true;
            _activity = null;
        }

        for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) listener.OnActivityDestroyed(activity);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", activity.getLocalClassName());
        } catch (JSONException e) {e.printStackTrace();}
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_Destroyed, jsonObject.toString());
    }
}
