/*
 * Both methods are synchronized on the class, so concurrent Initialize calls cannot load the
 * library twice, and IsLoaded never sees a start that is only half done. The loaded flag is the
 * one piece of shared state, and AdsManager reads it through Initialize's return value.
 */
package com.torverel.ivorysdk.core;

import android.app.Application;
import android.util.Log;

import java.util.List;

/**
 * Start of the SDK: loads its native library, then hands the application to PlatformHelper. Every
 * other SDK call crosses into that library, so none may be made unless Initialize returned true.
 */
public final class IvorySDK {

    private static final String LOG_TAG = "IvorySDK";
    /**
     * On Android, System.loadLibrary turns this name into lib + name + .so.
     */
    private static final String NATIVE_LIBRARY = "ivorysdk";

    private static boolean loaded = false;

    private IvorySDK() {
    }

    /**
     * @param activityWhitelist the activities whose lifecycle the SDK follows, by local class name
     * @return false when the native library cannot be loaded; the SDK then stays off
     */
    public static synchronized boolean Initialize(Application application, List<String> activityWhitelist) {
        if (!loaded) {
            try {
                System.loadLibrary(NATIVE_LIBRARY);
            } catch (UnsatisfiedLinkError e) {
                Log.w(LOG_TAG, "Native library " + NATIVE_LIBRARY + " not available, SDK disabled: " + e.getMessage());
                return false;
            }
            // The flag is set only after a successful load, so a failed call tries again next
            // time. PlatformHelper.Initialize runs on every call that returns true, not only on
            // the first.
            loaded = true;
        }
        PlatformHelper.Instance.Initialize(application, activityWhitelist);
        return true;
    }

    public static synchronized boolean IsLoaded() {
        return loaded;
    }
}
