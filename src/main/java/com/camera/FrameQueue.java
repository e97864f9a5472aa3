package com.camera;

import com.p2p.pppp_api.AVStreamIOHead;

import java.util.LinkedList;

/**
 * First-in first-out queue of stream frames shared by the P2P read thread, which adds, and a
 * decoder thread, which takes. Each head carries its payload through setVideoData. All methods
 * lock the queue, so they can be called from any thread.
 */
public class FrameQueue {
    private final LinkedList<AVStreamIOHead> mFrames = new LinkedList<>();

    public synchronized void addLast(AVStreamIOHead frame) {
        mFrames.addLast(frame);
    }

    /**
     * Returns null at once when the queue is empty; it never waits.
     */
    public synchronized AVStreamIOHead removeHead() {
        if (mFrames.isEmpty()) {
            return null;
        }
        return mFrames.removeFirst();
    }

    public synchronized void removeAll() {
        mFrames.clear();
    }
}
