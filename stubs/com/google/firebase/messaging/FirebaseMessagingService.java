/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService of Firebase Cloud
 * Messaging. It is NOT Firebase: it is a small replacement written for this project (Firebase
 * needs Google's servers). The host starts the service with a message intent whose extras are
 * the message's keys, as FCM delivers them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each start command runs handleIntent on a worker thread, as Firebase does, and the service stops
 * itself after its last start command.
 */
public class FirebaseMessagingService extends Service {

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Hands the message in intent to onMessageReceived.
     */
    public void handleIntent(Intent intent) {
        onMessageReceived(new RemoteMessage(intent.getExtras()));
    }

    /**
     * Called by handleIntent for each message.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null) {
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleIntent(intent);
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
