/*
 * Screen that shows the stored FCM token and a running log of received push messages. On creation
 * it fills the token field from PureCamParameter, then registers a single receiver for the package
 * broadcasts sent by FcmMessageService and FcmIdService. A new message is added to the top of the
 * text view, and a refreshed token replaces the field's contents.
 */
package com.beldetia.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.beldetia.purecam.R;
import com.beldetia.storage.PureCamParameter;

import plugin.base.MaterialBaseActivity;

public class FirebaseActivity extends MaterialBaseActivity {
    private EditText etToken;
    private TextView tvMessage;
    private BroadcastReceiver messageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firebase);

        etToken = findViewById(R.id.etToken);
        tvMessage = findViewById(R.id.tvMessage);

        // Must run after findViewById, since it writes into etToken.
        setToken();

        // Create message receiver
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }

                if (FcmMessageService.BROADCAST_FCM_MESSAGE.equals(intent.getAction())) {
                    if (intent.getExtras() != null) {
                        // The newest message goes on top, followed by the earlier text.
                        tvMessage.setText(intent.getExtras().getString(FcmMessageService.BUNDLE_MESSAGE)
                                + "\n"
                                + tvMessage.getText().toString());
                    }
                }

                // Both actions arrive at one receiver; the action string decides which view gets
                // updated.
                if (FcmIdService.BROADCAST_FCM_TOKEN.equals(intent.getAction())) {
                    if (intent.getExtras() != null) {
                        etToken.setText(intent.getExtras().getString(FcmIdService.BUNDLE_TOKEN));
                    }
                }
            }
        };

        // Set up intent filter for message
        IntentFilter filter = new IntentFilter();
        filter.addAction(FcmMessageService.BROADCAST_FCM_MESSAGE);
        filter.addAction(FcmIdService.BROADCAST_FCM_TOKEN);

        registerReceiver(messageReceiver, filter);
    }

    private void setToken() {
        PureCamParameter param = new PureCamParameter(getApplicationContext());
        // Reads the token stored under the key FcmToken, or an empty string when none is stored.
        String token = param.getString("FcmToken", "");
        etToken.setText(token);
    }
}
