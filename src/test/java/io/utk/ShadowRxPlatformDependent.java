/*
 * A Robolectric shadow that makes rx.internal.util.PlatformDependent's API-level lookup return the
 * sandbox's Build.VERSION.SDK_INT.
 */
package io.utk;

import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * RxJava 1 asks for the Android version through the system class loader, where android-all's Build.VERSION cannot
 * initialise outside Robolectric's sandbox: every operator and scheduler would then fail. Here it gets the
 * sandbox's version, as on a device. Set for every test in robolectric.properties.
 */
@Implements(className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false)
public class ShadowRxPlatformDependent {

    @Implementation
    protected static int resolveAndroidApiVersion() {
        // Read inside the sandbox, this is the SDK level the test runs against, which @Config can
        // change.
        return Build.VERSION.SDK_INT;
    }
}
