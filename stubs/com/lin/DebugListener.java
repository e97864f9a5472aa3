/*
 * Stand-in for com.lin.DebugListener, a debugging callback of the P2P (PPCS) SDK the app was built
 * against. It is NOT that library: it is a small replacement written for this project.
 */
package com.lin;

import com.p2p.pppp_api.AVStreamIOHead;

public interface DebugListener {

    /**
     * Every head received; command is head.getCommand().
     */
    void onHeadReceive(int command, AVStreamIOHead head);

    void onCommandSend(int command);

    /**
     * A body that does not fit the receive buffer.
     */
    void onDataLengthError(int command, AVStreamIOHead head);
}
