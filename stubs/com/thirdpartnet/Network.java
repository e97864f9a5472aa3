/*
 * Stand-in for com.thirdpartnet.Network, the session helper shipped with the P2P (PPCS) SDK the
 * app was built against. It is NOT that library: it is a small replacement written for this
 * project, with only the calls the app makes. Every session it opens lives in
 * com.p2p.pppp_api.PPCS_APIs (also a stand-in).
 */
package com.thirdpartnet;

import com.p2p.pppp_api.AVStreamIOHead;
import com.p2p.pppp_api.PPCS_APIs;

public class Network {

    /**
     * Starts the P2P layer. deviceID and username are not used by this stand-in. Returns 0, or
     * the PPCS error (ERROR_PPCS_ALREADY_INITIALIZED when it is already started).
     */
    public static int init(String initKey, String deviceID, String username) {
        return PPCS_APIs.PPCS_Initialize(initKey);
    }

    /**
     * Stops the P2P layer and closes every session it opened.
     */
    public static void release() {
        PPCS_APIs.PPCS_DeInitialize();
    }

    /**
     * Returns the handle of a new session to the device did, or a negative PPCS error
     * (ERROR_PPCS_DEVICE_NOT_ONLINE when it cannot be reached).
     */
    public int connectDev(String did) {
        return PPCS_APIs.PPCS_Connect(did);
    }

    public int disconnDev(int session) {
        return PPCS_APIs.PPCS_Close(session);
    }

    /**
     * Sends one command as a 20-byte head (see AVStreamIOHead) followed by the first size bytes
     * of body. Returns the bytes written or a negative PPCS error.
     */
    public int sendCommand(int session, byte channel, byte[] body, int size, int command, int requestCode) {
        if (size < 0 || size > (body != null ? body.length : 0)) {
            return PPCS_APIs.ERROR_PPCS_INVALID_PARAMETER;
        }
        byte[] packet = new byte[AVStreamIOHead.HEAD_SIZE + size];
        System.arraycopy(AVStreamIOHead.commandHead(command, requestCode, size), 0, packet, 0, AVStreamIOHead.HEAD_SIZE);
        if (size > 0) {
            System.arraycopy(body, 0, packet, AVStreamIOHead.HEAD_SIZE, size);
        }
        return PPCS_APIs.PPCS_Write(session, channel, packet, packet.length);
    }
}
