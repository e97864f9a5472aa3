/*
 * Stand-in for com.lin.OnDataReceivedListener, a callback of the P2P (PPCS) SDK the app was built
 * against. It is NOT that library: it is a small replacement written for this project.
 */
package com.lin;

import com.p2p.pppp_api.AVStreamIOHead;

/**
 * What a session delivers, sorted by the head's stream type. data is a reused buffer: only its
 * first length bytes are the body, and only until the call returns.
 */
public interface OnDataReceivedListener {

    void onVideoReceived(AVStreamIOHead head, byte[] data, int length);

    void onAudioReceived(AVStreamIOHead head, byte[] data, int length);

    /**
     * A command reply, its body already turned into text.
     */
    void onJsonReceived(AVStreamIOHead head, String json);

    /**
     * A thumbnail (command 1069): data holds the JPEG.
     */
    void onThumbReceived(AVStreamIOHead head, byte[] data, int length);
}
