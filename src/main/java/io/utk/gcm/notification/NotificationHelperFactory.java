/*
 * Picks the platform-builder helper on Lollipop and later and the NotificationCompat helper below
 * it, each wrapping the given context.
 */
package io.utk.gcm.notification;

import android.content.Context;
import android.os.Build;

public final class NotificationHelperFactory {
    public static NotificationHelper create(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new NotificationHelperAPI21(context);
        } else {
            return new NotificationHelperAPI14(context);
        }
    }
}
