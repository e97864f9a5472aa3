package com.camera;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.p2p.pppp_api.AVStreamIOHead;

/**
 * Plays the dashcam's audio frames on an AudioTrack from its own thread. Callers attach each
 * frame's payload to its head through setVideoData and queue the head with addData; the frames
 * are raw 16-bit little-endian mono PCM at 8 kHz and are written to the track as they are.
 */
public class AudioDecoder implements Runnable {
    private static final String TAG = "AudioDecoder";
    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * The track buffer is at least this many milliseconds of sound, so short gaps in the stream
     * do not starve it.
     */
    private static final int BUFFER_MS = 500;

    private AudioTrack mAudioTrack;
    private Thread mPlayThread;
    private volatile boolean mIsRunning = false;
    private final FrameQueue mFrameQueue = new FrameQueue();

    /**
     * Creates the track and starts the play thread. A second call while running does nothing.
     */
    public void start() {
        if (mIsRunning) {
            return;
        }
        int minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_ENCODING);
        // 2 bytes per sample, one channel.
        int bufferSize = Math.max(minBufferSize, SAMPLE_RATE * 2 * BUFFER_MS / 1000);
        try {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, CHANNEL_CONFIG,
                    AUDIO_ENCODING, bufferSize, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "create AudioTrack failed", e);
            mAudioTrack = null;
            return;
        }
        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Log.e(TAG, "AudioTrack not initialized");
            mAudioTrack.release();
            mAudioTrack = null;
            return;
        }
        mAudioTrack.play();
        mIsRunning = true;
        mPlayThread = new Thread(this);
        mPlayThread.start();
    }

    /**
     * Frames that arrive before start or after release are dropped.
     */
    public void addData(AVStreamIOHead head) {
        if (mIsRunning) {
            mFrameQueue.addLast(head);
        }
    }

    /**
     * Stops the play thread first, so no write is in progress when the track is stopped and
     * released.
     */
    public void release() {
        mIsRunning = false;
        if (mPlayThread != null) {
            try {
                mPlayThread.interrupt();
                mPlayThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mPlayThread = null;
        }
        mFrameQueue.removeAll();
        if (mAudioTrack != null) {
            try {
                mAudioTrack.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "AudioTrack stop IllegalStateException!");
            }
            mAudioTrack.release();
            mAudioTrack = null;
        }
        Log.d(TAG, "release");
    }

    @Override
    public void run() {
        while (mIsRunning) {
            AVStreamIOHead head = mFrameQueue.removeHead();
            if (head == null) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // release interrupts the sleep; the loop condition ends the thread.
                }
                continue;
            }
            byte[] pcm = head.getVideoData();
            if (pcm == null || pcm.length == 0) {
                continue;
            }
            // A blocking write in stream mode, so the queue is drained at the playback rate.
            int written = mAudioTrack.write(pcm, 0, pcm.length);
            if (written < 0) {
                Log.w(TAG, "AudioTrack write error:" + written);
            }
        }
        Log.d(TAG, "AUDIO exit!");
    }
}
