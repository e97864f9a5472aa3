/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceIdService of Firebase Cloud Messaging. It
 * is NOT Firebase: it is a small replacement written for this project (Firebase needs Google's
 * servers). The host starts the service when it hands the app a new push token.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each start command stores the token of its intent (extra EXTRA_TOKEN, if there is one) in
 * FirebaseInstanceId and then calls onTokenRefresh on a worker thread, as Firebase does. The
 * service stops itself after its last start command.
 */
public class FirebaseInstanceIdService extends Service {

    public static final String EXTRA_TOKEN = "token";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Called when the token changed; FirebaseInstanceId.getInstance().getToken() gives the new one.
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null && intent.hasExtra(EXTRA_TOKEN)) {
            FirebaseInstanceId.setToken(intent.getStringExtra(EXTRA_TOKEN));
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onTokenRefresh();
                } finally {
                    stopSelfResult(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
