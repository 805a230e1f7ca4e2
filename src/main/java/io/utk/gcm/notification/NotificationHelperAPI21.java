/*
 * Posts notifications with the platform Notification.Builder on Lollipop and later, and on Oreo
 * and later registers the channels those posts use. Each request code selects channel
 * io.utk.android plus the code and also serves as the notification id and the PendingIntent
 * request code. When a profile image is given on Marshmallow or later, the notification is first
 * posted with a circle-cropped placeholder avatar. The real image is then downloaded
 * synchronously, and the notification is re-posted only if it is still shown.
 */
package io.utk.gcm.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;

import io.utk.android.R;
import io.utk.common.glide.transformation.CropCircleTransformation;
import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NotificationHelperAPI21 extends ContextWrapper implements NotificationHelper {
    /**
     * Fetched lazily by getManager; all posting and channel registration go through it.
     */
    private NotificationManager manager;

    public NotificationHelperAPI21(Context base) {
        super(base);

        // Runs on every construction; registering an existing channel id again updates that
        // channel rather than adding a duplicate.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channels = new ArrayList<>();

            channels.add(createChannel(2, R.string.notification_follow_channel));
            channels.add(createChannel(3, R.string.notification_like_channel));
            channels.add(createChannel(4, R.string.notification_comment_channel));
            channels.add(createChannel(5, R.string.notification_comment_reply_channel));
            // Channels 6 and 8 are the only ones created as important, which gives them high
            // importance, vibration and lights.
            channels.add(createChannel(6, R.string.notification_new_message_channel, true));
            channels.add(createChannel(7, R.string.notification_diamonds_receive_channel));
            channels.add(createChannel(8, R.string.notification_content_deleted_channel, true));
            channels.add(createChannel(10, R.string.notification_new_rank_channel));
            channels.add(createChannel(20, R.string.notification_update_available_channel));
            // Channels 21 to 27 and 30 are placed in the newUploadGroup group; the rest stay
            // ungrouped.
            channels.add(createChannel(21, R.string.notification_new_upload_map_channel, "newUploadGroup"));
            channels.add(createChannel(22, R.string.notification_new_upload_mod_channel, "newUploadGroup"));
            channels.add(createChannel(23, R.string.notification_new_upload_seed_channel, "newUploadGroup"));
            channels.add(createChannel(24, R.string.notification_new_upload_server_channel, "newUploadGroup"));
            channels.add(createChannel(25, R.string.notification_new_upload_skin_channel, "newUploadGroup"));
            channels.add(createChannel(26, R.string.notification_new_upload_texturepack_channel, "newUploadGroup"));
            channels.add(createChannel(27, R.string.notification_new_upload_blog_channel, "newUploadGroup"));
            channels.add(createChannel(30, R.string.notification_achievement_channel, "newUploadGroup"));

            NotificationChannelGroup newUploadGroup = new NotificationChannelGroup("newUploadGroup", getString(R.string.notification_new_upload_channel_group));
            // The group is created before the channels that reference it by id.
            getManager().createNotificationChannelGroup(newUploadGroup);
            getManager().createNotificationChannels(channels);
        }
    }

    /**
     * Every overload funnels into the five-argument form. A descriptionId of 0 means no
     * description, and a null groupId means no group.
     */
    private NotificationChannel createChannel(int channelId, int nameId, String groupId) {
        return createChannel(channelId, nameId, 0, groupId, false);
    }

    private NotificationChannel createChannel(int channelId, int nameId) {
        return createChannel(channelId, nameId, false);
    }

    private NotificationChannel createChannel(int channelId, int nameId, boolean important) {
        return createChannel(channelId, nameId, 0, null, important);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createChannel(int channelId, int nameId, int descriptionId, String groupId, boolean important) {
        // Example: createChannel(6, ..., true) yields id io.utk.android6 with IMPORTANCE_HIGH and
        // vibration and lights on. An unimportant channel gets IMPORTANCE_DEFAULT with both off.
        int importance = important ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel("io.utk.android" + channelId, getString(nameId), importance);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setLightColor(0xff3b8686);
        channel.enableVibration(important);
        channel.enableLights(important);

        if(groupId != null) {
            channel.setGroup(groupId);
        }
        if(descriptionId != 0) {
            channel.setDescription(getString(descriptionId));
        }

        return channel;
    }

    @Override
    public void showNotification(int requestCode, String title, String message, String info, String profileImage, Intent intent, int longId) {
        // The image path is limited to Marshmallow and later because isNotificationVisible can
        // only report true there; below it, the downloaded icon would never be shown.
        boolean hasProfileImage = !TextUtils.isEmpty(profileImage) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_launcher_actionbar)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority((requestCode == 6) ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT)
                .setCategory((requestCode == 6) ? Notification.CATEGORY_MESSAGE : Notification.CATEGORY_SOCIAL)
                .setContentInfo(info)
                .setContentIntent(createPendingIntent(requestCode, intent))
                .setShowWhen(true)
                .setAutoCancel(true);


        if(requestCode == 6) {
            builder.setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setLights(0xff3b8686, 1000, 1000)
                    .setOnlyAlertOnce(true);
        }
        // Must match the ids registered in the constructor, so the request code picks the channel;
        // for example, 21 posts to io.utk.android21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("io.utk.android" + requestCode);
        }
        if(hasProfileImage) {
            try {
                // The placeholder is a vector drawable rasterized at the small avatar size and
                // cropped to a circle, so the first post already has a large icon. If this fails,
                // the notification is posted without one.
                Bitmap bitmap = getBitmapFromVector(R.drawable.ic_blank_avatar, R.dimen.avatar_size_small, R.dimen.avatar_size_small);
                CropCircleTransformation cropTransformation = new CropCircleTransformation();
                bitmap = cropTransformation.transform(bitmap);
                builder.setLargeIcon(bitmap);
            } catch(Exception e) {
                LogUtils.log(NotificationHelperAPI21.class, "Failed to decode and crop placeholder icon", e);
            }
        }

        // Posting before the download means the user sees the notification without waiting for the
        // network.
        getManager().notify(requestCode, builder.build());

        if (hasProfileImage) {
            try{
                int size = getResources().getDimensionPixelSize(R.dimen.avatar_size_small);

                // get() blocks until the image loads, so this method must not run on the main
                // thread, where Picasso rejects synchronous loads.
                Bitmap bitmap = Picasso.get().load(ImageUtils.getCroppedScreenieUrl(profileImage, size, 0)).resize(size, size).onlyScaleDown()
                        .transform(new CropCircleTransformation())
                        .get();

                builder.setLargeIcon(bitmap);

                // Re-posting under the same id replaces the placeholder icon. If the user
                // dismissed the notification meanwhile, re-posting would bring it back, so the
                // bitmap is freed instead.
                if(isNotificationVisible(requestCode)) {
                    getManager().notify(requestCode, builder.build());
                    LogUtils.logv(NotificationHelperAPI21.class, "Notification icon updated.");
                } else {
                    bitmap.recycle();
                    LogUtils.logv(NotificationHelperAPI21.class, "Did not update notification because it has been dismissed before downloading icon finished.");
                }
            }catch (IOException e) {
                LogUtils.log(NotificationHelperAPI21.class, "Failed to load notification icon", e);
            } catch (Exception e) {
                LogUtils.log(NotificationHelperAPI21.class, "Failed to display Bitmap in icon ImageView", e);
            }
        }
    }

    private PendingIntent createPendingIntent(int requestCode, Intent intent) {
        // FLAG_IMMUTABLE stops the receiver from filling in the intent, and FLAG_UPDATE_CURRENT
        // refreshes the extras when a request code is reused.
        return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private NotificationManager getManager() {
        if(manager == null) {
            manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return manager;
    }

    private boolean isNotificationVisible(int notificationId) {
        // getActiveNotifications needs Marshmallow; on earlier versions this method always reports
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for(StatusBarNotification n : getManager().getActiveNotifications()) {
                if (n.getId() == notificationId) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("SameParameterValue")
    private Bitmap getBitmapFromVector(@DrawableRes int resId, @DimenRes int width, @DimenRes int height) {
        Drawable d = ContextCompat.getDrawable(this, resId);
        Bitmap b = Bitmap.createBitmap(
                getResources().getDimensionPixelSize(width),
                getResources().getDimensionPixelSize(height),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, c.getWidth(), c.getHeight());
        d.draw(c);
        return b;
    }
}
