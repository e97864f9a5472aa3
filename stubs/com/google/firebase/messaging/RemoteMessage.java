/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage of Firebase Cloud Messaging. It is NOT
 * Firebase: it is a small replacement written for this project (Firebase needs Google's servers).
 * It wraps the extras of the message intent the host hands to the service.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the keys FCM puts in a message intent: "from", "gcm.notification.*" for the notification
 * part, and the data pairs (every key that is neither reserved nor under "google." / "gcm.").
 */
public class RemoteMessage {

    private static final String KEY_FROM = "from";
    private static final String PREFIX_NOTIFICATION = "gcm.notification.";

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle != null ? new Bundle(bundle) : new Bundle();
    }

    public String getFrom() {
        return mBundle.getString(KEY_FROM);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals(KEY_FROM)
                    || key.equals("message_type") || key.equals("collapse_key")) {
                continue;
            }
            Object value = mBundle.get(key);
            if (value != null) {
                data.put(key, value.toString());
            }
        }
        return data;
    }

    /**
     * The notification part, or null when the message has none.
     */
    public Notification getNotification() {
        for (String key : mBundle.keySet()) {
            if (key.startsWith(PREFIX_NOTIFICATION)) {
                return new Notification(mBundle);
            }
        }
        return null;
    }

    public static class Notification {

        private final String mBody;

        private Notification(Bundle bundle) {
            mBody = bundle.getString(PREFIX_NOTIFICATION + "body");
        }

        public String getBody() {
            return mBody;
        }
    }
}
