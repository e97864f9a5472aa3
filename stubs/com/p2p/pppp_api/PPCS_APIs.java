/*
 * Stand-in for PPCS_APIs, the Java face of the native P2P (PPCS) SDK the app was built against.
 * It is NOT that SDK: it is a small replacement written for this project, with only the calls
 * the app and the other stand-ins (com.thirdpartnet.Network) make. Sessions are carried over TCP
 * to the dashcam stand-in (TcpSession), whose address the system property p2p.dashcam gives.
 */
package com.p2p.pppp_api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every open session in one table: a handle (0 or more) stands for one link to one device,
 * and each link carries channels (1 stream data, 2 commands, 3 files). Reads, writes and closes
 * look the handle up here and hand the work to that link's Session.
 */
public class PPCS_APIs {

    public static final int ERROR_PPCS_SUCCESSFUL = 0;
    public static final int ERROR_PPCS_NOT_INITIALIZED = -1;
    public static final int ERROR_PPCS_ALREADY_INITIALIZED = -2;
    public static final int ERROR_PPCS_TIME_OUT = -3;
    public static final int ERROR_PPCS_INVALID_ID = -4;
    public static final int ERROR_PPCS_INVALID_PARAMETER = -5;
    public static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;

    /**
     * One open link to a device.
     */
    interface Session {

        /**
         * Reads size[0] bytes of channel into buf, waiting up to timeoutMs (-1: no limit). Sets
         * size[0] to the bytes read and returns ERROR_PPCS_SUCCESSFUL, ERROR_PPCS_TIME_OUT when
         * fewer came in time, or a closed-session error (-11 to -13) once the link is gone, at
         * once and with size[0] 0.
         */
        int read(byte channel, byte[] buf, int[] size, int timeoutMs);

        /**
         * Returns the bytes written, or a negative error.
         */
        int write(byte channel, byte[] data, int size);

        void close();
    }

    private static final Object sLock = new Object();
    private static final Map<Integer, Session> sSessions = new HashMap<>();
    private static boolean sInitialized = false;
    private static int sNextHandle = 0;

    public static int PPCS_Initialize(String initString) {
        if (initString == null) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        synchronized (sLock) {
            if (sInitialized) {
                return ERROR_PPCS_ALREADY_INITIALIZED;
            }
            sInitialized = true;
            return ERROR_PPCS_SUCCESSFUL;
        }
    }

    /**
     * Closes every open session; their handles become invalid.
     */
    public static int PPCS_DeInitialize() {
        List<Session> closing;
        synchronized (sLock) {
            if (!sInitialized) {
                return ERROR_PPCS_NOT_INITIALIZED;
            }
            sInitialized = false;
            closing = new ArrayList<>(sSessions.values());
            sSessions.clear();
        }
        for (Session session : closing) {
            session.close();
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    /**
     * Returns the handle of a new session to the device did, or a negative error.
     */
    public static int PPCS_Connect(String did) {
        synchronized (sLock) {
            if (!sInitialized) {
                return ERROR_PPCS_NOT_INITIALIZED;
            }
        }
        if (did == null || did.trim().isEmpty()) {
            return ERROR_PPCS_INVALID_ID;
        }
        Session session = openSession(did);
        if (session == null) {
            return ERROR_PPCS_DEVICE_NOT_ONLINE;
        }
        synchronized (sLock) {
            if (!sInitialized) {
                // Released while the link was being opened.
                session.close();
                return ERROR_PPCS_NOT_INITIALIZED;
            }
            while (sSessions.containsKey(sNextHandle)) {
                sNextHandle = sNextHandle == Integer.MAX_VALUE ? 0 : sNextHandle + 1;
            }
            int handle = sNextHandle;
            sNextHandle = sNextHandle == Integer.MAX_VALUE ? 0 : sNextHandle + 1;
            sSessions.put(handle, session);
            return handle;
        }
    }

    /**
     * Opens the link to the device did, or returns null when it cannot be reached.
     */
    private static Session openSession(String did) {
        return TcpSession.open(did);
    }

    public static int PPCS_Close(int handle) {
        Session session;
        synchronized (sLock) {
            session = sSessions.remove(handle);
        }
        if (session == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        session.close();
        return ERROR_PPCS_SUCCESSFUL;
    }

    /**
     * Reads size[0] bytes of channel into buf and sets size[0] to the bytes read. Returns
     * ERROR_PPCS_SUCCESSFUL, ERROR_PPCS_TIME_OUT (size[0] holds the part that came), or a
     * closed-session error (-11 to -13), which comes at once for a handle that is not open.
     * On any other error size[0] is 0.
     */
    public static int PPCS_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
        if (buf == null || size == null || size.length == 0 || size[0] < 0 || size[0] > buf.length) {
            if (size != null && size.length > 0) {
                size[0] = 0;
            }
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        Session session = getSession(handle);
        if (session == null) {
            size[0] = 0;
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        return session.read(channel, buf, size, timeoutMs);
    }

    /**
     * Writes the first size bytes of data to channel. Returns the bytes written or a negative
     * error.
     */
    public static int PPCS_Write(int handle, byte channel, byte[] data, int size) {
        if (data == null || size < 0 || size > data.length) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        Session session = getSession(handle);
        if (session == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        return session.write(channel, data, size);
    }

    private static Session getSession(int handle) {
        synchronized (sLock) {
            return sSessions.get(handle);
        }
    }
}
