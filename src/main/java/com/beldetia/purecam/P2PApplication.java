/*
 * Keeps one process-wide P2P Device and the Network library setup behind start, stop and reconnect
 * calls. startP2P registers the device with DvrPost and starts a watchdog thread once. Device
 * callbacks drive login on STATE_LOGIN and a broadcast toast on STATE_OFFLINE. Video, audio, JSON
 * and thumbnail data are forwarded to a single registered listener. It also clears cached .jpg
 * thumbnails at startup and tracks notification ids for bulk cancelling.
 */
package com.beldetia.purecam;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.util.Log;
import android.widget.Toast;

import com.lin.DebugListener;
import com.lin.OnDataReceivedListener;
import com.p2p.pppp_api.AVStreamIOHead;
import com.beldetia.p2p.post.DvrPost;
import com.beldetia.purecam.base.ToastBaseFragment;
import com.beldetia.purecam.info.ToastFragment;
import com.beldetia.storage.PureCamParameter;
import com.thirdpartnet.Network;
import com.thirdpartnet.NetworkCallback;

import java.io.File;
import java.util.ArrayList;

import plugin.debug.DebugUtility;

public class P2PApplication extends DeviceApplication implements NetworkCallback, OnDataReceivedListener {

    /**
     * Assigned inside the watchdog thread itself, so it stays null until that thread has run.
     */
    private WatchDogRunnable mWatchDogRunnable;
    private Device mDevice;
    private Thread mThreadToReconnect = null;
    private OnDataReceivedListener mOnDataReceivedListener;
    private String selfInitKey = "EBGDEJBJKGJFGJJAECHIFNEGGONNHNMLHDFLAIDIAJJPKPKHDAAGDAPFGMKCIJLMBENBKHDEPINBBNDD";
    private ArrayList<Integer> mNotification = new ArrayList<>();
    /**
     * Filled by MainActivity from the launch intent's DID extra.
     */
    public String mEmergencyDID = "";
    public int mNotificationCount = 0;
    /**
     * Collects hex dumps of received headers until the debug listener flushes it to a file.
     */
    private String log = "";
    private Handler handler = new Handler();

    /**
     * Returns false when no device exists, for example before startP2P or after stopP2P.
     */
    public boolean isP2PConnected() {
        if (mDevice != null) {
            return mDevice.isOnline();
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        clearCacheThumb();
    }

    /**
     * Deletes files whose names contain ".jpg" anywhere; listFiles returns null when the directory
     * is missing, in which case nothing is done.
     */
    private void clearCacheThumb() {
        File directory = new File(PureCamParameter.getThumbDir(this));
        File[] files = directory.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().contains(".jpg")) {
                    boolean result = files[i].delete();
                    DebugUtility.showLog("DeviceApplication", files[i].getName() + ":" + result);
                }
            }
        }
    }

    /**
     * Needs a device from startP2P; mDevice is null before that and after stopP2P.
     */
    public int getHandleSession() {
        return mDevice.getHandleSession();
    }

    public void setHandleSession(int handleSession) {
        mDevice.setHandleSession(handleSession);
    }

    /**
     * Runs stop then start on a background thread. Calls that arrive while an earlier reconnect
     * thread is still alive are ignored, so overlapping requests collapse into one.
     */
    public void reConnectP2P(final String destDID) {
        if (mThreadToReconnect == null || !mThreadToReconnect.isAlive()) {
            mThreadToReconnect = new Thread(new Runnable() {
                @Override
                public void run() {
                    stopP2P();
                    startP2P(destDID);
                }
            });
            mThreadToReconnect.start();
        }
    }

    public void startP2P(final String destDID) {
        Log.w("DeviceApplication", "startP2P: " + destDID);
        startP2P(selfInitKey, " ", " ", destDID);
    }

    /**
     * Order: initialise Network, stop any old device, then register the new device with DvrPost
     * before starting it, so posts already target it when its callbacks begin.
     */
    private void startP2P(final String initKey, final String deviceID, final String username, final String destDID) {
        Network.init(initKey, "", "");
        if (mDevice != null) {
            mDevice.stop();
        }
        mDevice = new Device(destDID, this, this);
        DvrPost.setP2PDevice(mDevice);
        mDevice.start();
        // The watchdog loops forever on its own thread; it is started only while mWatchDogRunnable
        // is still null.
        if (mWatchDogRunnable == null) {
            new Thread() {
                @Override
                public void run() {
                    mWatchDogRunnable = new WatchDogRunnable(getApplicationContext());
                    mWatchDogRunnable.run();
                }
            }.start();
        }
    }

    public String getLog() {
        return log;
    }

    /**
     * Header dumps accumulate until the log passes 65535 characters, then it is saved and reset. A
     * length error saves at once and posts a toast through handler, because the callback may not
     * run on the main thread.
     */
    private DebugListener getDebugListener() {
        return new DebugListener() {
            @Override
            public void onHeadReceive(int command, AVStreamIOHead head) {
                log = log + "onHeadReceive head byte[]:" + bytesToHex(head.getHeadData());
                if (log.length() > 65535) {
                    DebugUtility.saveLogFile(getApplicationContext(), log);
                    log = "";
                }
            }

            @Override
            public void onCommandSend(int command) {
            }

            @Override
            public void onDataLengthError(int command, AVStreamIOHead head) {
                log = log + "=====================onDataLengthError:" + command + "\n";
                log = log + "head byte[]:" + bytesToHex(head.getHeadData());
                DebugUtility.saveLogFile(getApplicationContext(), log);
                Log.e("DeviceApplication", "onDataLengthError: ");
                log = "";
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(P2PApplication.this, "onDataLengthError", Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Produces three characters per byte: two uppercase hex digits and a space. Masking with 0xFF
     * stops sign extension, so byte -1 becomes 255 and prints "FF"; {0x0A, 0xFF} gives "0A FF ".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 3];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = " ".toCharArray()[0];
        }
        return new String(hexChars);
    }

    /**
     * Network is released even when no device exists.
     */
    public void stopP2P() {
        if (mDevice != null) {
            mDevice.stop();
            mDevice = null;
        }
        Network.release();
    }

    public synchronized void setP2PReceivedListener(OnDataReceivedListener mOnDataReceivedListener) {
        this.mOnDataReceivedListener = mOnDataReceivedListener;
    }

    /**
     * State changes that arrive after stopP2P has nulled the device are ignored. STATE_LOGIN sends
     * the login command through DvrPost.
     */
    @Override
    public void onDeviceStateChanged(int state) {

        if (mDevice == null)
            return;
        if (Device.STATE_LOGIN == state) {
            DvrPost.sendLogin("admin", "admin");
            DebugUtility.showLog("DeviceApplication", "sendCommand login");
        } else if (Device.STATE_ONLINE == state) {
            DebugUtility.showLog("STATE_ONLINE");
        } else if (Device.STATE_OFFLINE == state) {
            DebugUtility.showLog("DeviceApplication", "STATE_OFFLINE");
            // Posted to handler so the toast broadcast is sent from the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showToast(R.string.playback_connection_fail);
                }
            });
        }
    }

    public void showToast(@StringRes int resId) {
        showToast(resId, ToastBaseFragment.TOAST_DURATION_LONG);
    }

    /**
     * The text is resolved from the resource here and sent with the duration as a broadcast that
     * ToastFragment receives.
     */
    public void showToast(@StringRes int resId, long duration) {
        Intent intent = new Intent(ToastFragment.BROADCAST_SIDE_TOAST);
        intent.putExtra(ToastFragment.BUNDLE_TOAST, getString(resId));
        intent.putExtra(ToastFragment.BUNDLE_DURATION, duration);
        sendBroadcast(intent);
    }

    /**
     * Stream callbacks are dropped when no listener has been set through setP2PReceivedListener.
     */
    @Override
    public void onVideoReceived(AVStreamIOHead head, byte[] data, int length) {
        if (mOnDataReceivedListener != null) {
            mOnDataReceivedListener.onVideoReceived(head, data, length);
        }
    }

    @Override
    public void onAudioReceived(AVStreamIOHead head, byte[] data, int length) {
        if (mOnDataReceivedListener != null) {
            mOnDataReceivedListener.onAudioReceived(head, data, length);
        }
    }

    @Override
    public void onJsonReceived(AVStreamIOHead head, String json) {
        if (mOnDataReceivedListener != null) {
            mOnDataReceivedListener.onJsonReceived(head, json);
        }
    }

    @Override
    public void onThumbReceived(AVStreamIOHead head, byte[] data, int length) {
        if (mOnDataReceivedListener != null) {
            mOnDataReceivedListener.onThumbReceived(head, data, length);
        }
    }

    public void addNotification(int id) {
        mNotification.add(id);
    }

    /**
     * Cancels every id recorded by addNotification in insertion order and leaves the list empty.
     */
    public void clearAllNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        while (!mNotification.isEmpty()) {
            manager.cancel(mNotification.remove(0));
        }
    }
}
