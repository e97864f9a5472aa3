/*
 * Stand-in for com.thirdpartnet.NetworkCallback, a callback of the P2P (PPCS) SDK the app was
 * built against. It is NOT that library: it is a small replacement written for this project.
 */
package com.thirdpartnet;

public interface NetworkCallback {

    /**
     * state is one of com.beldetia.purecam.Device's STATE_* values.
     */
    void onDeviceStateChanged(int state);
}
