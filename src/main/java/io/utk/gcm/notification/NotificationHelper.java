/*
 * Common contract for posting one notification, implemented once per Android API level.
 */
package io.utk.gcm.notification;

import android.content.Intent;

public interface NotificationHelper {
    void showNotification(int requestCode, String title, String message, String info, String profileImage, Intent intent, int longId);
}
