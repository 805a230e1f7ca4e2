/*
 * Posts a notification through NotificationCompat on devices below Lollipop. The request code
 * serves as the notification id, the PendingIntent request code and the channel-id suffix. A later
 * call with the same code therefore replaces the earlier notification and its intent.
 */
package io.utk.gcm.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import android.text.TextUtils;

import io.utk.android.R;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class NotificationHelperAPI14 extends ContextWrapper implements NotificationHelper {
    /**
     * Created lazily by getCompatManager on first use and reused afterwards.
     */
    private NotificationManagerCompat compatManager;

    public NotificationHelperAPI14(Context base) {
        super(base);
    }

    @Override
    public void showNotification(int requestCode, String title, String message, String info, String profileImage, Intent intent, int longId) {
        // The channel id follows the same scheme, io.utk.android plus the request code, as the
        // channels registered in NotificationHelperAPI21; this class creates no channels itself.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "io.utk.android" + requestCode)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(title)
                .setSmallIcon(R.drawable.ic_launcher_actionbar)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority((requestCode == 6) ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT)
                .setCategory((requestCode == 6) ? Notification.CATEGORY_MESSAGE : Notification.CATEGORY_SOCIAL)
                .setContentInfo(info)
                .setContentIntent(createPendingIntent(requestCode, intent))
                .setShowWhen(true)
                .setAutoCancel(true);


        // Code 6 gets sound, vibration and lights blinking one second on and one second off, and
        // alerts only on its first post. Its visibility is switched to private after the builder
        // set it to public, and the later call wins.
        if(requestCode == 6) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setLights(0xff3b8686, 1000, 1000)
                    .setOnlyAlertOnce(true);
        }

        Notification notification = builder.build();

        getCompatManager().notify(requestCode, notification);

        if (!TextUtils.isEmpty(profileImage)) {
            // profile image is not shown on this API level
        }
    }

    private PendingIntent createPendingIntent(int requestCode, Intent intent) {
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and replaces its extras
        // with those of the newest intent.
        return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private NotificationManagerCompat getCompatManager() {
        if(compatManager == null) {
            compatManager = NotificationManagerCompat.from(getApplicationContext());
        }
        return compatManager;
    }
}
