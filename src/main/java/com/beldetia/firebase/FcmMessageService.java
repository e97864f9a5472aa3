/*
 * Turns incoming Firebase pushes into system notifications that open MainActivity on its driving
 * page. handleIntent inspects the raw intent extras before the Firebase library does. If
 * body_loc_key names a string resource in this app, the message is that localized text formatted
 * with body_loc_args; otherwise a gcm.notification.body extra is shown as it is. Either path posts
 * through NotificationMethod and returns without calling super, and only when neither applies does
 * the intent go on to the library's default handling. onMessageReceived posts notification
 * payloads without a tap intent and rebroadcasts their body to the app.
 */
package com.beldetia.firebase;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.hermitlinadk.R;
import com.beldetia.purecam.MainActivity;

import java.util.Locale;

import plugin.debug.DebugUtility;

public class FcmMessageService extends FirebaseMessagingService {

    public static final String TAG = "FcmMessageService";
    public static final String BROADCAST_FCM_MESSAGE = "com.beldetia.purecam.action.fcmmessage";
    public static final String BUNDLE_MESSAGE = "message";
    private static final String FCM_BODY = "gcm.notification.body";

    @Override
    public void handleIntent(Intent intent) {
        DebugUtility.showLog(TAG, "FCM: get handleIntent");

        // With no extras there is nothing to inspect, so the library handles the intent as usual.
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            super.handleIntent(intent);
            return;
        }

        // 檢查通知格式
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            DebugUtility.showLog(TAG, "Key: " + key + " Value: " + value);

            // Only the first body_loc_key matters: a key that resolves posts a notification and
            // returns, while one that does not resolve breaks out to the plain-body check below.
            if (key != null && key.equals("body_loc_key")) {
                // 檢查是否有本地化Key
                String IDStr = getStringIDFromPhoneLanguage((String) value);
                if (!IDStr.isEmpty()) { // 如果有本地化資源，組合欲呈現字串
                    // 抓出托播相關資料
                    String clientDID = "";
                    String body = "";

                    // clientDID and body_loc_args each get their own pass over all extras; a
                    // missing key leaves its variable as an empty string.
                    for (String k : bundle.keySet()) {
                        Object v = bundle.get(k);
                        if (k != null && k.equals("clientDID")) {
                            clientDID = (String) v;
                        }
                    }

                    for (String k : bundle.keySet()) {
                        Object v = bundle.get(k);
                        if (k != null && k.equals("body_loc_args")) {
                            body = (String) v;
                        }
                    }

                    // Strips quotes and brackets so a JSON-style array becomes plain text; for
                    // example, ["Car 1"] becomes Car 1, and ["A","B"] becomes A,B as one single
                    // argument.
                    body = body.replaceAll("\"", "");
                    body = body.replace("[", "").replace("]", "");

                    // 打包資料
                    Intent msgIntent = null;
                    Bundle b = new Bundle();
                    // The menu index makes MainActivity open the driving page; the device ID is
                    // added only when the push carried one.
                    b.putInt(MainActivity.BUNDLE_MENU_INDEX, MainActivity.BUNDLE_MENU_VALUE_DRIVING);
                    if (!clientDID.isEmpty()) {
                        b.putString(MainActivity.BUNDLE_DID, clientDID);
                    }

                    msgIntent = new Intent(this, MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task and
                    // clears any existing activities, so the tap always arrives at a new instance
                    // that reads these extras.
                    msgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    msgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    msgIntent.putExtras(b);

                    NotificationMethod nm = new NotificationMethod(getApplicationContext());
                    // The localized resource serves as the format pattern and body is its one
                    // argument, so the resource should expect a single placeholder.
                    nm.sendNormalNotification(getApplication(),
                            getResources().getString(R.string.app_name),
                            String.format(IDStr, body),
                            com.beldetia.purecam.R.mipmap.ic_launcher,
                            msgIntent);
                    return;
                }
                break;
            }
        }

        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            DebugUtility.showLog(TAG, "Key: " + key + " Value: " + value);

            // Fallback for pushes without a usable localization key: the notification body extra
            // is shown word for word.
            if (key != null && key.equals(FCM_BODY)) {
                DebugUtility.showLog(TAG, "Message Notification Body: " + value);

                // 抓出托播相關資料
                String clientDID = "";
                for (String k : bundle.keySet()) {
                    Object v = bundle.get(k);
                    if (k != null && k.equals("clientDID")) {
                        clientDID = (String) v;
                    }
                }

                // 轉到托播頁面
                Intent msgIntent = null;
                Bundle b = new Bundle();
                b.putInt(MainActivity.BUNDLE_MENU_INDEX, MainActivity.BUNDLE_MENU_VALUE_DRIVING);
                // Unlike the localized path, BUNDLE_DID is put even when clientDID is empty.
                b.putString(MainActivity.BUNDLE_DID, clientDID);

                msgIntent = new Intent(this, MainActivity.class);
                msgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                msgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                msgIntent.putExtras(b);

                NotificationMethod nm = new NotificationMethod(getApplicationContext());
                nm.sendNormalNotification(getApplication(),
                        getResources().getString(R.string.app_name),
                        (String) value,
                        com.beldetia.purecam.R.mipmap.ic_launcher,
                        msgIntent);
                // Returning here skips super, so the library does not handle this intent a second
                // time.
                return;
            }
        }

        // Reached only when neither the localized key nor the plain body produced a notification.
        super.handleIntent(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data payloads are only logged here. A notification payload is posted without an intent,
        // so NotificationMethod wraps an empty one.
        DebugUtility.showLog(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            DebugUtility.showLog(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            DebugUtility.showLog(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            NotificationMethod nm = new NotificationMethod(getApplicationContext());
            nm.sendNormalNotification(getApplication(),
                    getResources().getString(R.string.app_name),
                    remoteMessage.getNotification().getBody(),
                    com.beldetia.purecam.R.mipmap.ic_launcher);

            // Notify UI of the received message
            Intent message = new Intent(BROADCAST_FCM_MESSAGE);
            // Package-scoped broadcast that FirebaseActivity's receiver prepends to its message
            // log.
            message.setPackage(getPackageName());
            message.putExtra(BUNDLE_MESSAGE, remoteMessage.getNotification().getBody());
            sendBroadcast(message);
        }
    }

    /**
     * Reads a string by resource ID under a forced locale: Spanish (Spain) for any es language,
     * French for any fr language, otherwise the current locale. The saved locale is put back
     * before returning.
     */
    private String getStringFromPhoneLanguage(int stringID) {
        String locLang = Locale.getDefault().getLanguage();

        Resources res = getResources();

        Configuration conf = res.getConfiguration();
        Locale saveLocale = conf.locale;

        if (locLang.startsWith("es")) {
            conf.locale = new Locale("es", "ES");
            res.updateConfiguration(conf, null);
        } else if (locLang.startsWith("fr")) {
            conf.locale = Locale.FRENCH;
            res.updateConfiguration(conf, null);
        }

        String result = res.getString(stringID);

        conf.locale = saveLocale;
        res.updateConfiguration(conf, null);

        return result;
    }

    private String getStringIDFromPhoneLanguage(String name) {
        Locale locale = null;
        // From API 24 the configuration holds a locale list, and its first entry is the preferred
        // locale.
        if (Build.VERSION.SDK_INT >= 24) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            locale = getResources().getConfiguration().locale;
        }

        // Only the language prefix is tested below; for example, es-MX and es-ES both start with
        // es and both get Spanish (Spain).
        String locLang = locale.getLanguage() + "-" + locale.getCountry();

        Resources res = getResources();

        Configuration conf = res.getConfiguration();
        Locale saveLocale = conf.locale;

        // Changes the shared Resources configuration so the name lookup resolves against the
        // Spanish or French resources.
        if (locLang.startsWith("es")) {
            conf.locale = new Locale("es", "ES");
            res.updateConfiguration(conf, null);
        } else if (locLang.startsWith("fr")) {
            conf.locale = Locale.FRENCH;
            res.updateConfiguration(conf, null);
        }

        // getIdentifier returns 0 when the name is not a string resource in this package, and the
        // caller treats the resulting empty string as no localization.
        int getID = res.getIdentifier(name, "string", getPackageName());
        if (getID == 0) {
            return "";
        }
        String result = res.getString(getID);

        // Restores the saved locale so later lookups use the normal configuration.
        conf.locale = saveLocale;
        res.updateConfiguration(conf, null);

        return result;
    }
}
