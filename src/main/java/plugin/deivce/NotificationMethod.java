/*
 * Posts system notifications for a Context, either a plain message or a progress bar. Both send
 * methods use the context's hashCode as the notification ID and as the PendingIntent request code,
 * so each new post from the same Context replaces the last one, and a progress post can overwrite
 * a normal message. On Android 8.0 and later, both posts go through one channel named after the
 * app label. createNotificationChannel builds that channel the first time and reuses it
 * afterwards. The only state is the Context captured at construction.
 */
package plugin.deivce;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

/**
 * @see DOING 通知欄訊息管理，通知欄傳送一般訊息或是進度條通知
 */
public class NotificationMethod {
    /*== VARIABLE SCOPE ========================================================================*/
    private Context mContext;

    /*== CONSTRUCTOR SCOPE =====================================================================*/

    /**
     * @param context 上下文
     * @apiNote DONE　建構子
     */
    public NotificationMethod(Context context) {
        // This context supplies the system services, resources and app label for every post made
        // through this object.
        this.mContext = context;
    }

    /*== METHOD SCOPE ==========================================================================*/

    /**
     * @param title 通知標題
     * @param text  通知內文
     * @param icon  通知icon，圖片檔ID
     * @apiNote DONE　發送通知
     */
    public void sendNormalNotification(String title, String text, int icon) {
        // Passes a null intent, which the four-argument overload replaces with an empty Intent.
        sendNormalNotification(title, text, icon, null);
    }

    /**
     * @param title  通知標題
     * @param text   通知內文
     * @param icon   通知icon，圖片檔ID
     * @param intent 通知被點擊時要傳遞的意圖，null的話使用空的意圖
     * @apiNote DONE　發送通知
     */
    public void sendNormalNotification(String title, String text, int icon, Intent intent) {
        // Every post from this Context uses the same ID, so it updates one entry rather than
        // stacking; two calls in a row leave one notification showing the second title.
        final int notID = mContext.hashCode();

        if (intent == null)
            intent = new Intent();
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code, so a tap
        // always delivers the intent from the latest call.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext.getApplicationContext(), notID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same drawable ID is decoded into the large bitmap and also used as the small
        // status-bar icon.
        Notification.Builder builder = new Notification.Builder(mContext)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), icon))
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setContentText(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel ID and the visible name are both the app's label, so a different label
            // leads to a separate channel.
            String channelID = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
            NotificationChannel notificationChannel = createNotificationChannel(notificationManager, channelID, channelID, NotificationManager.IMPORTANCE_HIGH);

            if (notificationManager != null)
                notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(channelID);
        }
        Notification notification = builder.build();
        // OR-ed into the built notification so any default flags already set are kept.
        notification.defaults |= Notification.DEFAULT_SOUND; // 使用預設音效
        if (notificationManager != null)
            notificationManager.notify(notID, notification);
    }

    /**
     * @param notificationManager 通知管理上下文
     * @param id                  頻道ID
     * @param name                頻道名稱
     * @param importance          優先度
     * @return 建立完成的通知頻道，已存在的話傳回現有的頻道
     * @apiNote DONE
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createNotificationChannel(NotificationManager notificationManager, String id, String name, int importance) {
        // An existing channel is returned as it is, so vibration and lights are applied only when
        // the channel is first made.
        if (notificationManager.getNotificationChannel(id) != null)
            return notificationManager.getNotificationChannel(id);
        // The new channel is not registered here; the caller passes it to
        // NotificationManager.createNotificationChannel.
        NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
        notificationChannel.enableVibration(true);
        notificationChannel.enableLights(true);
        return notificationChannel;
    }

    /**
     * @param title    通知標題
     * @param text     通知內文
     * @param icon     通知icon，圖片檔ID
     * @param progress 要設定的進度，傳入-1啟動不明進度動畫
     * @apiNote DONE　傳送進度通知
     */
    public void sendProgressNotification(String title, String text, int icon, int progress) {
        // Shares its ID with sendNormalNotification, so every progress call redraws the same entry
        // instead of adding new ones.
        final int notID = mContext.hashCode();
        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext.getApplicationContext(), notID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setProgress(100, progress, progress == -1)
                .setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same channel as sendNormalNotification, which Android 8.0 and later require.
            // Only the first post alerts; the updates that follow it do not.
            String channelID = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
            notificationManager.createNotificationChannel(createNotificationChannel(notificationManager, channelID, channelID, NotificationManager.IMPORTANCE_HIGH));
            builder.setChannelId(channelID).setOnlyAlertOnce(true);
        }
        Notification notification = builder.build();
        // Reposting under the same ID is what moves the bar from one call to the next.
        notificationManager.notify(notID, notification);
    }
}
