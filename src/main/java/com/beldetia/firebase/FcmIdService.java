/*
 * Handles Firebase issuing a new registration token. The token is logged and stored in
 * PureCamParameter, sent to the app's server on a background thread, and announced in a
 * package-scoped broadcast that FirebaseActivity listens for. The upload runs only when a current
 * session token exists, and it records that the FCM token was updated only when the server answers
 * with an OK status.
 */
package com.beldetia.firebase;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.gson.Gson;
import com.beldetia.api.PureCamPost;
import com.beldetia.api.parse.BaseParseClass;
import com.beldetia.storage.PureCamParameter;

import plugin.debug.DebugUtility;

public class FcmIdService extends FirebaseInstanceIdService {
    public static final String TAG = "FcmIdService";
    public static final String BROADCAST_FCM_TOKEN = "com.beldetia.purecam.action.fcmid";
    public static final String BUNDLE_TOKEN = "id";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Saving reg id to shared preferences
        DebugUtility.showLog(TAG, "Refreshed token: " + refreshedToken);
        // The token must be saved before the upload starts, because the background thread reads it
        // back from PureCamParameter instead of receiving it as an argument.
        PureCamParameter param = new PureCamParameter(getApplicationContext());
        param.setFCMToken(refreshedToken);

        // sending reg id to your server
        sendRegistrationToServer();

        // Notify UI of the new token
        Intent registrationComplete = new Intent(BROADCAST_FCM_TOKEN);
        // setPackage limits delivery to this app's own receivers.
        registrationComplete.setPackage(getPackageName());
        registrationComplete.putExtra(BUNDLE_TOKEN, refreshedToken);
        sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer() {
        // The network call runs off the main thread and is made once, with no retry.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PureCamParameter param = new PureCamParameter(getApplicationContext());
                // The update call is keyed by the session token, so an empty one skips the post
                // entirely and leaves the update flag untouched.
                if (param.getCurrentToken().equals("")) { // current token is empty
                    DebugUtility.showLog(TAG, "Token is empty.");
                    return;
                }

                String resJsonStr = PureCamPost.postUpdateToken(param.getCurrentToken(), param.getFCMToken());
                Gson gson = new Gson();
                BaseParseClass base = gson.fromJson(resJsonStr, BaseParseClass.class);
                // Only an OK status marks the FCM token as delivered; any other status leaves the
                // flag as it was.
                if (base.StatusCode == PureCamPost.StatusCode.OK) {
                    param.setUpdateFCMToken(true);
                }

                DebugUtility.showLog(TAG, "Refreshed token response: " + resJsonStr);
            }
        }).start();
    }
}
