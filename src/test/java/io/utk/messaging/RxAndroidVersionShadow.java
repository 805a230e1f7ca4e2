package io.utk.messaging;

import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * RxJava 1 reads the Android version through the system class loader, where android-all's Build.VERSION cannot
 * initialise outside Robolectric's sandbox, so its schedulers fail; here it gets the sandbox's version, as on a device.
 * For the tests of the screens that use RxJava (the user search's debounce, the group presenters).
 */
@Implements(className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false)
public class RxAndroidVersionShadow {

    @Implementation
    protected static int resolveAndroidApiVersion() {
        return Build.VERSION.SDK_INT;
    }
}
