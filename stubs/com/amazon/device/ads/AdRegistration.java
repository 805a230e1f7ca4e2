// Stand-in for the Amazon Mobile Ads SDK's AdRegistration (com.amazon.device.ads, not served): keeps the app
// key and the testing and logging switches that AdLayout reads.
package com.amazon.device.ads;

public final class AdRegistration {
    private static volatile String appKey;
    private static volatile boolean testing;
    private static volatile boolean logging;

    private AdRegistration() {
    }

    public static String getVersion() {
        // A fixed text in this stub, where the Amazon SDK reports its own version.
        return "amznAdSDK-android-stand-in";
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void enableTesting(boolean enable) {
        testing = enable;
    }

    public static void enableLogging(boolean enable) {
        logging = enable;
    }

    static String getAppKey() {
        return appKey;
    }

    static boolean isTesting() {
        return testing;
    }

    static boolean isLogging() {
        return logging;
    }
}
