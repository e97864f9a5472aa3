/*
 * Polls once per second, forever, and stops the P2P connection whenever the app's process is not
 * in the foreground or the keyguard is active. The context must be the P2PApplication instance,
 * because it is cast to that type to check and stop the connection.
 */
package com.beldetia.purecam;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;

import java.util.List;

public class WatchDogRunnable implements Runnable {
    private Context mContext;

    public WatchDogRunnable(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        // The loop has no exit; an interrupt during sleep is only printed and polling goes on.
        while (true) {
            boolean isLive = isAppOnForeground(mContext);
            boolean isScreenLock = isScreenLock(mContext);
            if (!isLive || isScreenLock) {
                if (((P2PApplication) mContext).isP2PConnected()) {
                    ((P2PApplication) mContext).stopP2P();
                }
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when a running process named like the package has IMPORTANCE_FOREGROUND; a
     * null process list counts as background, so the connection is stopped.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    private boolean isScreenLock(Context context) {
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }
}
