/*
 * Keeps one peer-to-peer session to a device known by its UID, with a background thread that
 * connects, reads framed packets and hands them to an OnDataReceivedListener. Each packet is a
 * fixed-size AVStreamIOHead followed by a body whose length the header gives; video, audio,
 * thumbnail and JSON command bodies go to separate listener methods. The state moves to login once
 * connectDev returns a session, and to online or account error when the login reply's error_code
 * arrives. sendCommand lets only CMD_LOGIN through while logging in and any command while online;
 * otherwise it answers the listener at once with an offline JSON body.
 */
package com.beldetia.purecam;

import android.util.Log;

import com.beldetia.p2p.P2PCommand;
import com.beldetia.p2p.parse.P2PBaseParseClass;
import com.lin.DebugListener;
import com.lin.OnDataReceivedListener;
import plugin.encryption.RichAES;
import com.p2p.pppp_api.AVStreamIOHead;
import com.p2p.pppp_api.PPCS_APIs;
import com.thirdpartnet.NetCommand;
import com.thirdpartnet.Network;
import com.thirdpartnet.NetworkCallback;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

// 對接線程
public class Device implements Runnable {

    public static final int CMD_LOGIN = P2PCommand.CMD_LOGIN;

    // API 連線狀態分類
    public final static int STATE_OFFLINE = 0;
    public final static int STATE_LOGIN = 1;
    public final static int STATE_ONLINE = 2;
    /**
     * Set when the login reply has a non-OK error_code; sendCommand then treats every command as
     * offline.
     */
    public final static int STATE_ERROR_ACCOUNT = 3;

    // API DataType分類
    private static final byte DATA_TYPE_VIDEO = 0;
    private static final byte DATA_TYPE_AUDIO = 1;
    private static final byte DATA_TYPE_COMMAND = 2;

    // API 頻道分類
    private static final byte CHANNEL_DATA = 1;     // 影音串流專用 channel
    private static final byte CHANNEL_IOCTRL = 2;   // IO control 指令專用 channel
    private static final byte CHANNEL_FILE = 3;     // 本地檔案傳送專用 channel

    private static final String TAG = "Device";

    private static final String USERNAME = "admin";
    private static final String PSD = "admin";

    private String log;

    private int mRequestCode;
    /**
     * Number of extra reads tried after a timeout leaves a header or body only partly filled.
     */
    public static final int DEFAULT_REREAD_COUNT = 5;
    /**
     * Size of both read buffers and the largest body accepted; a header giving a larger size
     * forces a reconnect.
     */
    public static final int MAX_SIZE_BUF = 1024 * 1024;
    private Thread mReadThread;
    /**
     * Written by stop() on the caller's thread and polled by the loops in run() and connect(),
     * hence volatile.
     */
    private volatile boolean mIsRunning = true;
    private int nRet;
    /**
     * One-element in/out size for PPCS_Read: set to the bytes wanted before each call and read
     * back afterwards as the count received.
     */
    private int[] nRecvSize = new int[1];
    /**
     * Holds a header, then the body that follows it, each starting at offset 0.
     */
    private byte[] pAVData = new byte[MAX_SIZE_BUF];
    private int mState = STATE_OFFLINE;
    /**
     * Scratch buffer for the pieces fetched by a re-read, which are then copied into pAVData at
     * the running offset.
     */
    private byte[] pTimeOutRevData = new byte[MAX_SIZE_BUF];
    private String UID = "";
    private Network mNetwork;
    /**
     * -99 means no session; any negative value makes run() wait instead of reading.
     */
    private int mSession = -99;
    private long mLastReceiveTime;
    private NetworkCallback mNetworkCallback;
    private OnDataReceivedListener onReceivedListener;
    private DebugListener debugListener;
    /**
     * Static, so one instance is shared by every Device.
     */
    private static RichAES richAES;

    public Device(String uid, NetworkCallback networkCallback, OnDataReceivedListener onReceivedListener) {
        UID = uid;
        this.mNetworkCallback = networkCallback;
        this.onReceivedListener = onReceivedListener;
    }

    /**
     * mReadThread is cleared only by stop(), so repeated start() calls never start a second
     * thread.
     */
    public void start() {
        mIsRunning = true;
        if (mReadThread == null) {
            mReadThread = new Thread(this);
            mReadThread.start();
        }
    }

    public void setCallback(NetworkCallback networkCallback) {
        this.mNetworkCallback = networkCallback;
    }

    public void setDebugListener(DebugListener listener) {
        this.debugListener = listener;
    }

    /**
     * Example: after the call that returns 50001, the next call resets the counter to 0 and
     * returns 1, so codes run from 1 to 50001.
     */
    public int generateRequestCode() {
        if (mRequestCode > 50000) {
            mRequestCode = 0;
        }
        mRequestCode++;
        return mRequestCode;
    }

    public void sendCommand(int cmd, byte[] jsonBody) {
        Log.w(TAG, "sendCommand: " + cmd);
        sendCommand(cmd, jsonBody, generateRequestCode());
    }

    /**
     * During login only CMD_LOGIN reaches the device; any other command, and every command when
     * stopped or offline, gets a synthetic reply instead, and the result -100 marks that path in
     * the log.
     */
    public void sendCommand(int cmd, byte[] jsonBody, int requestCode) {
        int result = 0;
        if (debugListener != null)
            this.debugListener.onCommandSend(cmd);
        if (mIsRunning && mState == STATE_LOGIN && cmd == CMD_LOGIN) {
            result = mNetwork.sendCommand(mSession, CHANNEL_IOCTRL, jsonBody, jsonBody != null ? jsonBody.length : 0,
                    cmd, requestCode);
        } else if (mIsRunning && mState == STATE_ONLINE) {
            result = mNetwork.sendCommand(mSession, CHANNEL_IOCTRL, jsonBody, jsonBody != null ? jsonBody.length : 0,
                    cmd, requestCode);
        } else {
            // Not connected: answer the caller with an offline error response
            if (onReceivedListener != null) {
                final byte[] headerData = new byte[AVStreamIOHead.HEAD_SIZE];
                Arrays.fill(headerData, (byte) 0);
                // The reply header is all zero except cmd, written little-endian at byte 5; for
                // example, cmd 0x0102 puts 02 01 00 00 at bytes 5 to 8.
                System.arraycopy(intToByteArray_Little(cmd), 0, headerData, 5, 4);
                final AVStreamIOHead avStreamIOHead = new AVStreamIOHead();
                avStreamIOHead.setData(headerData);
                onReceivedListener.onJsonReceived(avStreamIOHead,
                        getOfflineJsonBody());
            }
            result = -100;
        }
        if (result == -100) {
            Log.w(TAG, "sendCommand fail: wait Login");
        } else {
            Log.w(TAG, "sendCommand result: " + result);
        }
    }

    private static byte[] intToByteArray_Little(int value) {
        // Example: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16),
                (byte) (value >>> 24)};
    }

    public boolean isOnline() {
        return mState == STATE_ONLINE;
    }

    private void setState(int state) {
        this.mState = state;
        // STATE_ERROR_ACCOUNT is logged as STATE_OFFLINE, but the callback receives the real
        // value.
        String strState = "STATE_OFFLINE";
        if (state == STATE_ONLINE) {
            strState = "STATE_ONLINE";
        } else if (state == STATE_LOGIN) {
            strState = "STATE_LOGIN";
        }
        Log.w(TAG, "setState state=" + strState);
        if (mNetworkCallback != null) {
            mNetworkCallback.onDeviceStateChanged(state);
        }
    }

    /**
     * Reconnects from scratch by closing any live session, then calling connectDev every 300 ms
     * until it returns a non-negative handle or the device is stopped. Success only moves the
     * state to login; online waits for the login reply.
     */
    private void connect(String msg) {
        Log.w(TAG, "connect: in " + msg);
        if (mNetwork == null) {
            mNetwork = new Network();
        }
        if (mSession >= 0) {
            mNetwork.disconnDev(mSession);
            mSession = -99;
        }
        while (mIsRunning && !Thread.interrupted()) {
            mSession = mNetwork.connectDev(UID);
            // A negative return is an error code, which getErrorMessage names for the log.
            Log.w(TAG, "mSession change:" + mSession + " " + getErrorMessage(mSession));
            if (mSession < 0) {
                try {
                    // An interrupt during this sleep is caught and clears the flag, so the loop
                    // really ends through mIsRunning, which stop() clears before interrupting.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                setState(STATE_LOGIN);
                break;
            }
        }
    }

    /**
     * Clears mIsRunning and the callback first, so the loops in run() and connect() end and no
     * later state change is reported. The session is then closed and the read thread interrupted
     * and joined.
     */
    public void stop() {
        mIsRunning = false;
        mNetworkCallback = null;
        if (mNetwork != null) {
            if (mSession >= 0) {
                mNetwork.disconnDev(mSession);
            }
            // Any negative value counts as no session, so -1 here acts like the initial -99.
            mSession = -1;
            if (mReadThread != null) {
                try {
                    mReadThread.interrupt();
                    mReadThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mReadThread = null;
            }
            // Released only once the read thread has ended, as its connect loop uses mNetwork.
            mNetwork = null;
        }
    }

    @Override
    public void run() {
        // Blocks until the first session opens or the device is stopped.
        connect("First run()");
        AVStreamIOHead avStreamIOHead;
        while (mIsRunning) {
            // Without a session the thread polls every 2 ms instead of reading.
            if (mSession < 0) {
                try {
                    Thread.sleep(2);
                    continue;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            avStreamIOHead = new AVStreamIOHead();
            // Read the 20-byte header, then the body whose size the header gives
            nRecvSize[0] = AVStreamIOHead.HEAD_SIZE;
            nRet = PPCS_APIs.PPCS_Read(mSession, CHANNEL_DATA, pAVData, nRecvSize, -1);
            if (nRet < 0) {
                Log.e(TAG, "session disconnect ret=" + nRet + " result:" + getErrorMessage(nRet));
            }
            // A timeout with some bytes read means a partial header: up to DEFAULT_REREAD_COUNT
            // more reads ask only for the remainder and append each piece at readCount. Example:
            // if 12 of 20 bytes arrive, the next read asks for 8 and copies them to offset 12.
            if (nRet == PPCS_APIs.ERROR_PPCS_TIME_OUT && nRecvSize[0] > 0) {
                int readCount = nRecvSize[0];
                int reRead = DEFAULT_REREAD_COUNT;
                while (reRead > 0) {
                    reRead--;
                    nRecvSize[0] = AVStreamIOHead.HEAD_SIZE - readCount;
                    nRet = PPCS_APIs.PPCS_Read(mSession, CHANNEL_DATA, pTimeOutRevData, nRecvSize, -1);
                    System.arraycopy(pTimeOutRevData, 0, pAVData, readCount, nRecvSize[0]);
                    readCount += nRecvSize[0];
                    if (nRet != PPCS_APIs.ERROR_PPCS_TIME_OUT) {
                        break;
                    }
                }
                // If all retries were used and the last read still returned an error, the partial
                // header is dropped and the session reopened.
                if (reRead == 0 && nRet < 0) {
                    connect("packet error");
                    continue;
                }
            }
            // getErrorMessage names -11, -12 and -13 as an invalid session handle and the
            // session-closed codes; each one marks the device offline and reconnects.
            if (nRet == -13 || nRet == -12 || nRet == -11) {
                Log.e(TAG, "session disconnect ret=" + nRet);
                setState(STATE_OFFLINE);
                connect("normal error");
                if (!mIsRunning) {
                    break;
                }
            }
            // Any bytes read here are taken as a header, whose data size sets the length of the
            // body read next.
            if (nRecvSize[0] > 0) {
                avStreamIOHead.setData(pAVData);
                int dataSize = avStreamIOHead.getDataSize();
                // A size outside 0 to MAX_SIZE_BUF cannot fit in pAVData, so the stream is treated
                // as out of step and the session reopened.
                if (dataSize < 0 || dataSize > MAX_SIZE_BUF) {
                    Log.e(TAG, "invalid body size=" + dataSize);
                    connect("packet error");
                    continue;
                }
                nRecvSize[0] = dataSize;
                // The body is read into pAVData from offset 0, where the header bytes were.
                nRet = PPCS_APIs.PPCS_Read(mSession, CHANNEL_DATA, pAVData, nRecvSize, -1);
                // This is the same partial-read recovery as for the header, except that the
                // remainder is the header's data size minus what has arrived. The total is stored
                // back in nRecvSize for dispatch.
                if (nRet == PPCS_APIs.ERROR_PPCS_TIME_OUT && nRecvSize[0] > 0) {
                    int readCount = nRecvSize[0];
                    int reRead = DEFAULT_REREAD_COUNT;
                    while (reRead > 0) {
                        reRead--;
                        nRecvSize[0] = avStreamIOHead.getDataSize() - readCount;
                        nRet = PPCS_APIs.PPCS_Read(mSession, CHANNEL_DATA, pTimeOutRevData, nRecvSize, -1);
                        System.arraycopy(pTimeOutRevData, 0, pAVData, readCount, nRecvSize[0]);
                        readCount += nRecvSize[0];
                        if (nRet != PPCS_APIs.ERROR_PPCS_TIME_OUT) {
                            break;
                        }
                    }
                    nRecvSize[0] = readCount;
                    if (reRead == 0 && nRet < 0) {
                        connect("packet error");
                        continue;
                    }
                }
                if (nRet == -13 || nRet == -12 || nRet == -11) {
                    Log.e(TAG, "session disconnect ret=" + nRet);
                    setState(STATE_OFFLINE);
                    connect("body error");
                    if (!mIsRunning) {
                        break;
                    }
                }
                // Only a read returning 0 is dispatched, with nRecvSize giving the body length.
                if (nRet == 0) {
                    onDataReceived(pAVData, avStreamIOHead, nRecvSize[0]);
                }
            }
        }
    }

    /**
     * Sends each packet by the header's stream type: video and audio bodies and thumbnail commands
     * go out raw, and other commands go out as text, AES-decrypted when BuildConfig.isEncrypt is
     * set. A login reply also sets the state from its error_code.
     */
    private void onDataReceived(byte[] Data, AVStreamIOHead avStreamIOHead, int size) {
        mLastReceiveTime = System.currentTimeMillis();
        // A size larger than the buffer is reported to the debug listener and the packet dropped.
        if (Data.length < size) {
            if (debugListener != null) {
                debugListener.onDataLengthError(avStreamIOHead.getCommand(), avStreamIOHead);
            }
            return;
        }
        if (debugListener != null) {
            debugListener.onHeadReceive(avStreamIOHead.getCommand(), avStreamIOHead);
        }
        if (avStreamIOHead.getStreamIOType() == DATA_TYPE_VIDEO) {
            onReceivedListener.onVideoReceived(avStreamIOHead, Data, size);
            Log.w(TAG, "onDataReceived video come");
        } else if (avStreamIOHead.getStreamIOType() == DATA_TYPE_AUDIO) {
            onReceivedListener.onAudioReceived(avStreamIOHead, Data, size);
            Log.w(TAG, "onDataReceived audio come");
        } else if (avStreamIOHead.getStreamIOType() == DATA_TYPE_COMMAND) {
            if (avStreamIOHead.getCommand() == P2PCommand.CMD_SERVER_THUMBNAIL) {
                onReceivedListener.onThumbReceived(avStreamIOHead, Data, size);
            } else {
                if (Data != null && Data.length > 0) {
                    // Only the first size bytes become text; the buffer beyond them still holds
                    // bytes from earlier packets.
                    String str = NetCommand.byteToString(Data, size);
                    if (BuildConfig.isEncrypt) {
                        str = getRichAES().decrypt(str);
                    }
                    Log.w(TAG, "onDataReceived command type: " + str);
                    // The listener gets the reply before the state changes, so during this
                    // callback isOnline() still reports the previous state.
                    onReceivedListener.onJsonReceived(avStreamIOHead, str);
                    if (avStreamIOHead.getCommand() == CMD_LOGIN) {
                        if (Data != null && Data.length > 0) {
                            try {
                                JSONObject jsonObject = new JSONObject(str);
                                // A reply without an integer error_code throws here, which leaves
                                // the state at login.
                                int error_code = jsonObject.getInt("error_code");
                                if (error_code == P2PBaseParseClass.StatusCode.ERROR_RESULT_OK) {
                                    setState(STATE_ONLINE);
                                } else {
                                    setState(STATE_ERROR_ACCOUNT);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } else {
            Log.e(TAG, "unknown type");
        }
    }

    private static RichAES getRichAES() {
        if (null == richAES) {
            // Created on first use from BuildConfig.AES_KEY and reused afterwards.
            richAES = new RichAES(BuildConfig.AES_KEY, 256, BuildConfig.AES_KEY);
        }
        return richAES;
    }

    /**
     * Builds the reply given to commands sent while offline: KEY_RESULT_ERROR with ERROR_OFFLINE.
     * If building it throws, the initial empty body is returned.
     */
    private static String getOfflineJsonBody() {
        final JSONObject jsonObject = new JSONObject();
        String jsonBody = "";
        try {

            jsonObject.put("result", P2PBaseParseClass.KEY_RESULT_ERROR);
            jsonObject.put("error_code", P2PBaseParseClass.StatusCode.ERROR_OFFLINE);
            jsonBody = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonBody;
    }

    public int getHandleSession() {
        return mSession;
    }

    /**
     * Replaces the handle that run() and sendCommand use; a negative value makes the read loop
     * wait.
     */
    public void setHandleSession(int session) {
        this.mSession = session;
    }

    /**
     * Names PPCS return codes for logging; any code outside 0 to -22 gives "Unknown".
     */
    public static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case 0:
                return "ERROR_PPCS_SUCCESSFUL";
            case -1:
                return "ERROR_PPCS_NOT_INITIALIZED";
            case -2:
                return "ERROR_PPCS_ALREADY_INITIALIZED";
            case -3:
                return "ERROR_PPCS_TIME_OUT";
            case -4:
                return "ERROR_PPCS_INVALID_ID";
            case -5:
                return "ERROR_PPCS_INVALID_PARAMETER";
            case -6:
                return "ERROR_PPCS_DEVICE_NOT_ONLINE";
            case -7:
                return "ERROR_PPCS_FAIL_TO_RESOLVE_NAME";
            case -8:
                return "ERROR_PPCS_INVALID_PREFIX";
            case -9:
                return "ERROR_PPCS_ID_OUT_OF_DATE";
            case -10:
                return "ERROR_PPCS_NO_RELAY_SERVER_AVAILABLE";
            case -11:
                return "ERROR_PPCS_INVALID_SESSION_HANDLE";
            case -12:
                return "ERROR_PPCS_SESSION_CLOSED_REMOTE";
            case -13:
                return "ERROR_PPCS_SESSION_CLOSED_TIMEOUT";
            case -14:
                return "ERROR_PPCS_SESSION_CLOSED_CALLED";
            case -15:
                return "ERROR_PPCS_REMOTE_SITE_BUFFER_FULL";
            case -16:
                return "ERROR_PPCS_USER_LISTEN_BREAK";
            case -17:
                return "ERROR_PPCS_MAX_SESSION";
            case -18:
                return "ERROR_PPCS_UDP_PORT_BIND_FAILED";
            case -19:
                return "ERROR_PPCS_USER_CONNECT_BREAK";
            case -20:
                return "ERROR_PPCS_SESSION_CLOSED_INSUFFICIENT_MEMORY";
            case -21:
                return "ERROR_PPCS_INVALID_APILICENSE";
            case -22:
                return "ERROR_PPCS_FAIL_TO_CREATE_THREAD";
            default:
                return "Unknown";
        }
    }
}
