/*
 * Sets up process-wide services when the app starts and exposes them to the rest of the code
 * through a static instance. attachBaseContext stores the instance and installs MultiDex before
 * anything else runs. onCreate then runs safeOnCreate, which runs DiInitializer before the Koin
 * lookups that later steps depend on. It then configures the shared HTTP client, counts the start,
 * and registers push and job handlers. Ten seconds later a background task fetches an API status
 * number into API_STATUS. The tracking helpers create their analytics clients on first use and
 * mirror each legacy tracker hit as a Firebase event.
 */
package io.utk;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobManagerCreateException;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.onesignal.OneSignal;
import com.squareup.leakcanary.LeakCanary;

import hugo.weaving.DebugLog;

import io.utk.ads.AdsManager;
import io.utk.analytics.Analytics;
import io.utk.analytics.properties.UserTracker;
import io.utk.android.R;
import io.utk.fcm.FcmJobCreator;
import io.utk.gcm.GcmJobCreator;
import io.utk.remoteconfig.RemoteConfig;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.PreferenceUtils;

import java.util.Map;

import org.koin.java.KoinJavaComponent;

/**
 * The Main Application ot this android app
 */
public class UTKApplication extends Application {

    // Instances
    private static UTKApplication instance;

    // Variables
    public int API_STATUS;
    /**
     * Starts at 0 in each new process; this class never changes it.
     */
    public int adsShownThisSession;

    /**
     * Get this app's instance.
     *
     * @return The Application Instance.
     */
    public static UTKApplication getInstance() {
        // Null until attachBaseContext has stored the instance.
        return instance;
    }

    @Override
    @DebugLog
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Stored in the earliest callback, so getInstance already works before onCreate runs.
        instance = this;
        // A failure is only logged and startup continues; classes outside the main dex may then
        // fail to load.
        try {
            MultiDex.install(this);
        } catch (Exception e) {
            Log.e(UTKApplication.class.getSimpleName(), "Failed to install MultiDex, there's no way to use the app now.", e);
        }
    }

    @Override
    @DebugLog
    public void onCreate() {
        super.onCreate();
        // Throwable is caught so that a failing init step only logs and the app still starts, but
        // every step after the failing one is skipped.
        try {
            safeOnCreate();
        } catch (Throwable e) {
            LogUtils.log(UTKApplication.class, "Failed to initialized UTKApplication", e);
        }
    }

    private void safeOnCreate() {
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }

        // A VM policy with no detections set, which replaces whatever policy was active before.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                        .build()
        );

        //uses vector drawables without a png file
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Must run before initIvory and initRemoteConfig, which fetch their objects through
        // KoinJavaComponent.get.
        initDependencyInjection();
        initIvory();

        initIon();
        initRemoteConfig();

        incrementAppStartCount();
        initOneSignal();
        initJobs();

        // AsyncTask.execute uses the shared serial executor, so the 10-second sleep also delays
        // any other AsyncTask.execute work queued behind it.
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                SystemClock.sleep(10 * 1000); // 10 seconds
                checkApiLoad();
            }
        });
    }

    private void initDependencyInjection() {
        DiInitializer.INSTANCE.initialize(this);
    }

    private void initIvory() {
        AdsManager adsManager = KoinJavaComponent.get(AdsManager.class);
        adsManager.initializeIvory(this);
    }

    @DebugLog
    private void initIon() {
        // Changes the default Ion instance, so every later Ion.with(context) call in the app logs
        // at WARN and sends the UTK user agent.
        Ion.Config config = Ion.getDefault(this).configure();
        config.setLogging("NetworkRequest", Log.WARN);
        config.userAgent(Helper.getUTKUserAgent(this));
    }

    private void initRemoteConfig() {
        RemoteConfig remoteConfig = KoinJavaComponent.get(RemoteConfig.class);
        remoteConfig.init();
    }

    @DebugLog
    private void incrementAppStartCount() {
        // Reads the stored count, 0 on first start, and writes back count + 1; for example, a
        // stored 4 becomes 5.
        int appOpenCount = PreferenceUtils.getSavedInt(this, "start_count", 0);
        PreferenceUtils.saveInBackground(this, "start_count", ++appOpenCount);
    }

    private void checkApiLoad() {
        // noCache forces a fresh request each time. The body is logged and, if it is an integer,
        // stored in API_STATUS; otherwise API_STATUS becomes 1. For example, "0" gives 0 and "ok"
        // gives 1.
        Ion.with(this).load("http://pastebin.com/raw/vAxq9VUL").noCache().asString().setCallback(new FutureCallback<String>() {
            @Override
            @DebugLog
            public void onCompleted(Exception e, String result) {
                LogUtils.log(UTKApplication.class, "API Status request response: " + result);
                if (NumberUtils.isInteger(result)) {
                    API_STATUS = Integer.parseInt(result);
                } else {
                    API_STATUS = 1;
                }
            }
        });
    }

    public void trackEvent(String eventName, final Bundle bundle) {
        getAnalytics().logEvent(eventName, bundle);
    }

    /**
     * Sends the raw hit to the Google Analytics tracker, then re-logs it in Firebase. The &ec
     * category, lowercased, becomes the event name, and &ea, &el and &ev become the action, label
     * and value strings. For example, {&ec=Video, &ea=play} logs event "video" with action "play"
     * and null label and value.
     */
    public void sendTrackerEvent(Map<String, String> params) {
        try {
            getTracker().send(params);

            String category = params.get("&ec");
            String action = params.get("&ea");
            String label = params.get("&el");
            String value = params.get("&ev");

            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("label", label);
            bundle.putString("value", value);

            // A hit without a category is logged as no_category instead of failing on toLowerCase.
            if (category == null) {
                category = "no_category";
            }
            trackEvent(category.toLowerCase(), bundle);
        } catch (Exception e) {
            // Exceptions from either backend are logged and not rethrown to the caller.
            LogUtils.log(UTKApplication.class, "Failed to send tracking event.", e);
        }
    }

    @SuppressLint("MissingPermission")
    public FirebaseAnalytics getAnalytics() {
        // Created on first use and reused afterwards.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        return analytics;
    }

    public Tracker getTracker() {
        // Built once from R.xml.global_tracker, with dry run off so hits are really sent and
        // advertising ID collection switched on.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setDryRun(false);
            tracker = analytics.newTracker(R.xml.global_tracker);
            tracker.enableAdvertisingIdCollection(true);
        }
        return tracker;
    }

    /**
     * Looked up from Koin on every call rather than cached here.
     */
    public Analytics getAnalytics2() {
        return KoinJavaComponent.get(Analytics.class);
    }

    public UserTracker getUserTracker() {
        return KoinJavaComponent.get(UserTracker.class);
    }

    /**
     * The push jobs: GcmBroadcastReceiver, UpdateReceiver and GcmIDListenerService schedule them.
     */
    private void initJobs() {
        try {
            // If creation throws, the error is only logged and no job creators are registered.
            JobManager jobManager = JobManager.create(this);
            jobManager.addJobCreator(new GcmJobCreator());
            jobManager.addJobCreator(new FcmJobCreator());
        } catch (JobManagerCreateException e) {
            LogUtils.log(UTKApplication.class, "Failed to create the JobManager", e);
        }
    }

    private void initOneSignal() {
        // OneSignal Initialization
        OneSignal.Builder oneSignal = OneSignal.startInit(this);
        // Notifications that arrive while the app is in the foreground are shown as system
        // notifications, and the device unsubscribes when the user turns notifications off.
        oneSignal.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        oneSignal.unsubscribeWhenNotificationsAreDisabled(true);
        oneSignal.init();
    }

    /**
     * Private Parts
     * Vars, Instances, etc
     */
    private Tracker tracker;
    /**
     * Both fields stay null until the first getTracker or getAnalytics call.
     */
    private FirebaseAnalytics analytics;
}
