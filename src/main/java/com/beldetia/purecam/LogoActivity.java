/*
 * Splash screen that applies the stored language, then opens MainActivity. On creation it may also
 * start a one-off background upload of the messaging token pair to the server, skipped once an
 * earlier upload succeeded. A countdown thread then waits up to 3.5 s, or until P2P is connected,
 * before opening MainActivity and finishing. Both demo buttons are hidden as soon as they are
 * wired up.
 */
package com.beldetia.purecam;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;
import com.beldetia.api.PureCamPost;
import com.beldetia.api.parse.BaseParseClass;
import com.beldetia.firebase.FirebaseActivity;
import com.beldetia.purecam.test.EncryptTestDialog;
import com.beldetia.storage.PureCamParameter;

import plugin.app.AppLayerMethod;
import plugin.base.MaterialBaseActivity;
import plugin.debug.DebugUtility;
import plugin.encryption.RichAES;
import plugin.permission.PermissionUtility;

public class LogoActivity extends MaterialBaseActivity {
    public static final String TAG = "LogoActivity";
    /**
     * Only a denial for this request code triggers the reminder toast in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_READ_EXTERNAL_STORAGE = 260;
    /**
     * Created while the activity is constructed on the main thread, so the Runnables it posts run
     * there.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "onCreate: ");
        setContentView(R.layout.activity_logo);
        initLanguage();

        sendRegistrationToServer();

        countdownNextPage();

        Button demoButton = findViewById(R.id.btnDemo);
        demoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second countdown can run beside the first. Whichever posts later is skipped,
                // because openMainActivity has already called finish().
                countdownNextPage();
            }
        });
        Button encryptButton = findViewById(R.id.btnDemo2);
        encryptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EncryptTestDialog encryptTestDialog = EncryptTestDialog.newInstance();
                encryptTestDialog.show(getSupportFragmentManager(), "EncryptTestDialog");
            }
        });

        // Both listeners are registered, but the buttons stay hidden unless their visibility is
        // changed.
        demoButton.setVisibility(View.GONE);
        encryptButton.setVisibility(View.GONE);
    }

    /**
     * Encrypts a fixed JSON sample and decrypts a fixed ciphertext with a 256-bit RichAES
     * instance, logging both results.
     */
    private void encryptTest() {
        String org = "{\"CurrentVersion\":\"0.0.1\",\"PlatForm\":\"0\"}";
        RichAES richAES = new RichAES("YOUR_AES_KEY", 256, "YOUR_AES_IV");
        String enc = richAES.encrypt(org);
        Log.w(TAG, "encrypt: " + enc);
        String dec = richAES.decrypt("pxruRTqmLOJGJXYQpbeNrQ0N1xFedZdH6Xsb2se-BXMbTqOOTNwPw-N31Rez2ZL21NxnYFru67yLrXm50N1UuRP_MBH-uft-TtkijXouzT4=");
        Log.w(TAG, "decrypt: " + dec);
    }

    /**
     * Waits up to 3500 ms on a background thread, polling every 100 ms, and stops early once P2P
     * is connected. The page change is posted to the main thread through the handler, and skipped
     * once this screen is finishing or destroyed (Back, rotation), so MainActivity opens once.
     */
    private void countdownNextPage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                // The loop polls every 100 ms: for example, a P2P connection at 1.2 s ends the
                // wait after about 12 checks instead of the full 3500 ms.
                while (System.currentTimeMillis() - startTime < 3500) {
                    // Requires the application object to be a P2PApplication, or the cast throws.
                    boolean isConnect = ((P2PApplication) getApplication()).isP2PConnected();
                    if (isConnect)
                        break;

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing() && !isDestroyed())
                            openMainActivity();
                    }
                });
            }
        }).start();

    }

    private void initLanguage() {
        // 更換多國語言
        AppLayerMethod
                .switchLanguage(
                        getApplicationContext(),
                        new PureCamParameter(getApplicationContext())
                                .getLanguageString());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isGive = PermissionUtility.isAllGrant(grantResults);
        // Other request codes, or a full grant, produce no message.
        if (requestCode == REQUEST_READ_EXTERNAL_STORAGE && !isGive) {
            Toast.makeText(LogoActivity.this, "請允許權限", Toast.LENGTH_SHORT).show();
        }
    }

    private void openMainActivity() {
        Log.w(TAG, "openMainActivity: ");
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);

        startActivity(intent);

        // The fade transition must follow startActivity. Calling finish() then removes the splash,
        // so Back does not return to it.
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);

        finish();
    }

    /**
     * Starts FirebaseActivity on top of this screen without finishing it.
     */
    private void openFcmActivity() {
        Intent intent = new Intent();
        intent.setClass(this, FirebaseActivity.class);
        startActivity(intent);
    }

    private void sendRegistrationToServer() {
        // The stored flag makes the upload a one-off: once a response has been OK, later launches
        // return here.
        if (new PureCamParameter(getApplicationContext()).isUpdateFCMToken())
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                PureCamParameter pureCamParameter = new PureCamParameter(getApplicationContext());
                // Both the login token and the messaging token are needed; if either is missing,
                // nothing is sent and the flag stays false.
                if (pureCamParameter.getCurrentToken().equals("") || pureCamParameter.getFCMToken().equals(PureCamParameter.FCM_EMPTY_TOKEN)) {
                    DebugUtility.showLog(TAG, "Token or FCMToken is empty.");
                    return;
                }
                String strRegistration = PureCamPost.postUpdateToken(
                        pureCamParameter.getCurrentToken(),
                        pureCamParameter.getFCMToken());
                Gson gson = new Gson();
                BaseParseClass baseParseClass = gson.fromJson(strRegistration, BaseParseClass.class);
                // The flag is set only on an OK status, so a failed or rejected upload is retried
                // on the next launch.
                if (baseParseClass.StatusCode == PureCamPost.StatusCode.OK)
                    pureCamParameter.setUpdateFCMToken(true);
                DebugUtility.showLog(TAG, "Refreshed token response: " + strRegistration);
            }
        }).start();
    }
}
