/*
 * Posts system notifications for the app: a normal one with title, message, icon and an optional
 * tap intent, and a progress one. From Android O both use one channel named after the app's label,
 * created with vibration and lights the first time it is needed. Before O the normal notification
 * sets the launcher badge through ShortcutBadger instead of the notification number. The Context
 * given to the constructor supplies the notification service, resources and application info.
 */
package com.beldetia.firebase;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationMethod {
    private Context mContext = null;

    public NotificationMethod(Context context) {
        mContext = context;
    }

    public void sendNormalNotification(Application application, String title, String message, int icon) {
        sendNormalNotification(application, title, message, icon, null);
    }

    public void sendNormalNotification(Application application, String title, String message, int icon, Intent intent) {
        // Uptime in milliseconds is both the notification ID and the PendingIntent request code,
        // so calls made in different milliseconds get separate notifications instead of replacing
        // one another.
        int uniCode = (int) SystemClock.uptimeMillis();

        Intent openIntent = new Intent();
        // Without a caller intent, an empty Intent is wrapped.
        if (intent != null)
            openIntent = intent;
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with the same request code before
        // creating this one.
        PendingIntent content = PendingIntent.getActivity(mContext.getApplicationContext(),
                uniCode,
                openIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager noti = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder n = new Notification.Builder(mContext)
                .setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), icon))
                .setContentTitle(title)
                .setContentIntent(content)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel ID and name are both the app's visible label, so both methods post to
            // the same channel.
            String channelId = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
            // Returns the existing channel when one with this ID is already registered, so
            // registering it again keeps the settings it was first created with.
            NotificationChannel ch = createNotificationChannel(noti, channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
            ch.setShowBadge(true);

            if (noti != null) {
                noti.createNotificationChannel(ch);
            }

            n.setChannelId(channelId);
        }

        n.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the count goes on the notification itself; older versions set the
            // launcher badge to 1 directly through ShortcutBadger.
            n.setNumber(1);
        } else {
            ShortcutBadger.applyCount(mContext.getApplicationContext(), 1);
        }

        Notification notification = n.build();
        // Sound and priority are set on the built Notification; on O and later the channel
        // importance governs these instead.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.priority = Notification.PRIORITY_MAX;

        if (noti != null)
            noti.notify(uniCode, notification);
    }

    // 此方法能建立通知屬性群組，這是 Android 8.0 版中新增的功能可以使用使通知中心更簡潔這裡可以理解成配合上層功能實作ㄧ個分類管理
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createNotificationChannel(NotificationManager notificationManager, String channelId, String channelName, int importance) {
        // An existing channel is returned as it is, so vibration and lights are set only when the
        // channel is first built.
        if (notificationManager.getNotificationChannel(channelId) != null)
            return notificationManager.getNotificationChannel(channelId);

        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.enableVibration(true);
        channel.enableLights(true);
        return channel;
    }

    public void sendProgressNotification(String title, String message, int icon, int progress) {
        // The Context's hashCode is the ID, so repeated calls with the same Context update one
        // progress notification in place instead of stacking new ones.
        int uniCode = mContext.hashCode();

        Intent openIntent = new Intent();
        PendingIntent content = PendingIntent.getActivity(mContext.getApplicationContext(),
                uniCode,
                openIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager noti = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress uses a 0–100 scale; passing -1 switches to an indeterminate bar.
        Notification.Builder n = new Notification.Builder(mContext)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setProgress(100, progress, progress == -1)
                .setContentIntent(content);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same channel as sendNormalNotification; from API 26 a notification needs one.
            String channelId = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
            noti.createNotificationChannel(createNotificationChannel(noti, channelId, channelId, NotificationManager.IMPORTANCE_HIGH));
            n.setChannelId(channelId);
        }

        noti.notify(uniCode, n.build());
    }
}
