package com.camera;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.p2p.pppp_api.AVStreamIOHead;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Plays the dashcam's audio frames on an AudioTrack from its own thread. Callers attach each
 * frame's payload to its head through setVideoData and queue the head with addData. A payload is
 * AAC in ADTS frames, the sound of the dashcam's MPEG-TS recordings; MediaCodec decodes it to
 * 16-bit PCM. The codec and the track are made from the first ADTS header, which gives the sample
 * rate and the channels.
 */
public class AudioDecoder implements Runnable {
    private static final String TAG = "AudioDecoder";
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int ADTS_HEADER_SIZE = 7;
    private static final int[] ADTS_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};
    private static final long INPUT_TIMEOUT_US = 10000;
    /**
     * The track buffer is at least this many milliseconds of sound, so short gaps in the stream
     * do not starve it.
     */
    private static final int BUFFER_MS = 500;

    private MediaCodec mCodec;
    private AudioTrack mAudioTrack;
    private Thread mPlayThread;
    private volatile boolean mIsRunning = false;
    private final FrameQueue mFrameQueue = new FrameQueue();

    /**
     * Starts the play thread. A second call while running does nothing.
     */
    public void start() {
        if (mIsRunning) {
            return;
        }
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
     * Stops the play thread first, so no decode or write is in progress when the codec and the
     * track are released.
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
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "MediaCodec stop IllegalStateException!");
            }
            mCodec.release();
            mCodec = null;
        }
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
            byte[] adts = head.getVideoData();
            if (adts != null) {
                try {
                    decode(adts);
                } catch (IllegalStateException e) {
                    Log.w(TAG, "decode IllegalStateException:" + e.getMessage());
                }
            }
        }
        Log.d(TAG, "AUDIO exit!");
    }

    /**
     * Decodes and plays each whole ADTS frame of the payload; stops at bytes that are not one.
     */
    private void decode(byte[] adts) {
        int at = 0;
        while (mIsRunning && at + ADTS_HEADER_SIZE <= adts.length) {
            if ((adts[at] & 0xFF) != 0xFF || (adts[at + 1] & 0xF0) != 0xF0) {
                Log.w(TAG, "not an ADTS frame");
                return;
            }
            int length = (adts[at + 3] & 0x03) << 11 | (adts[at + 4] & 0xFF) << 3 | (adts[at + 5] & 0xE0) >> 5;
            if (length < ADTS_HEADER_SIZE || at + length > adts.length) {
                Log.w(TAG, "bad ADTS frame length:" + length);
                return;
            }
            if (mCodec == null && !open(adts, at)) {
                return;
            }
            int inputIndex = mCodec.dequeueInputBuffer(INPUT_TIMEOUT_US);
            if (inputIndex >= 0) {
                ByteBuffer input = mCodec.getInputBuffer(inputIndex);
                input.clear();
                input.put(adts, at, length);
                mCodec.queueInputBuffer(inputIndex, 0, length, 0, 0);
            }
            play();
            at += length;
        }
    }

    /**
     * Makes the codec and the track for the sample rate and channels of the ADTS header at at.
     */
    private boolean open(byte[] adts, int at) {
        int rateIndex = (adts[at + 2] >> 2) & 0x0F;
        int channels = (adts[at + 2] & 0x01) << 2 | (adts[at + 3] & 0xC0) >> 6;
        if (rateIndex >= ADTS_SAMPLE_RATES.length || channels < 1 || channels > 2) {
            Log.w(TAG, "unsupported AAC: rate index " + rateIndex + ", channels " + channels);
            return false;
        }
        int sampleRate = ADTS_SAMPLE_RATES[rateIndex];
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // 2 bytes per sample and channel.
        int bufferSize = Math.max(minBufferSize, sampleRate * 2 * channels * BUFFER_MS / 1000);
        try {
            mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            mCodec.configure(format, null, null, 0);
            mCodec.start();
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "create decoder failed", e);
            mIsRunning = false;
            return false;
        }
        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Log.e(TAG, "AudioTrack not initialized");
            mIsRunning = false;
            return false;
        }
        mAudioTrack.play();
        return true;
    }

    /**
     * Writes every decoded buffer that is ready to the track; a blocking write in stream mode, so
     * the queue is drained at the playback rate.
     */
    private void play() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outputIndex;
        while ((outputIndex = mCodec.dequeueOutputBuffer(info, 0)) >= 0 || outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (outputIndex < 0) {
                continue;
            }
            ByteBuffer output = mCodec.getOutputBuffer(outputIndex);
            byte[] pcm = new byte[info.size];
            output.position(info.offset);
            output.get(pcm);
            mCodec.releaseOutputBuffer(outputIndex, false);
            int written = mAudioTrack.write(pcm, 0, pcm.length);
            if (written < 0) {
                Log.w(TAG, "AudioTrack write error:" + written);
            }
        }
    }
}
