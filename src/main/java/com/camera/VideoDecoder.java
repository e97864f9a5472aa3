/*
 * Decodes an H.264 stream in hardware and renders each frame straight onto a Monitor's surface.
 * Callers push frame headers with onFrameData into a FrameQueue. A background thread, started by
 * the constructor, takes them one at a time, drops frames until the first key frame and hands each
 * one to onFrame, which queues the input and renders any output that is ready. mIsRunning is
 * shared by both threads and gates queueing, decoding and the loop. A change in frame size
 * rebuilds the codec and the thread at the new size.
 */
package com.camera;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.p2p.pppp_api.AVStreamIOHead;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecoder implements Runnable {
    private static final String TAG = "VideoDecoder";
    private static final long DEFAULT_TIMEOUT_US = 100;
    private static final String MIME_TYPE = "video/avc";
    private Monitor mSurfaceView;
    private MediaCodec mCodec;
    private Thread mDecodeThread;
    /**
     * Cleared by release. This stops the loop, makes onFrameData drop frames and makes onFrame
     * return false. startDecode and initDecoder set it again.
     */
    private boolean mIsRunning = true;
    FrameQueue mFrameQueue;
    private int mVideoWidth;
    private int mVideoHeight;
    private boolean isFirst = true;
    private boolean doScreenshot = false;
    private String screenshotFilePath = "";


    /**
     * Starts the decode thread at once but creates no codec. Frames taken off the queue before
     * initDecoder runs reach onFrame, which rejects them while mCodec is null.
     */
    public VideoDecoder(Monitor surfaceView, int width, int height) {
        this.mSurfaceView = surfaceView;
        this.mFrameQueue = new FrameQueue();
        this.mVideoWidth = width;
        this.mVideoHeight = height;
        startDecode();
    }

    private void startDecode() {
        mIsRunning = true;
        mDecodeThread = new Thread(this);
        mDecodeThread.start();
    }

    /**
     * Binds the codec's output to the monitor's surface, so the codec draws decoded frames itself
     * and this class never reads them. With no monitor, or a released one, the codec is created
     * but not configured or started.
     */
    public void initDecoder() {
        try {
            mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mVideoWidth, mVideoHeight);
        if (mSurfaceView == null || mSurfaceView.isRelease) {
            return;
        }
        try {
            mCodec.configure(format, mSurfaceView.getHolder().getSurface(), null, 0); //将解码内容输出到画面
            mCodec.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        mIsRunning = true;
    }

    /**
     * Order matters: running is cleared first, then the codec is stopped, and the thread is
     * interrupted out of its sleep and joined. Only after that are the queue emptied and the codec
     * released.
     */
    public void release() {
        mIsRunning = false;
        Log.d(TAG, "releaseDecoder");
        if (null != mCodec) {
            try {
                mCodec.flush();
                mCodec.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "DECODE release decoder IllegalStateException!");
            }
        }
        if (null != mDecodeThread) {
            try {
                // When release runs on the decode thread itself after a size change, interrupt
                // sets that thread's own flag. join then throws InterruptedException at once
                // instead of waiting on itself, and the catch lets release go on.
                mDecodeThread.interrupt();
                mDecodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mFrameQueue.removeAll();
        try {
            if (null != mCodec) {
                Log.d(TAG, "DECODE release decoder!");
                mCodec.release();
                mCodec = null;
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "DECODE release decoder IllegalStateException!");
        }
    }

    /**
     * Returns false without decoding when there is no codec, the decoder is stopping, or offset
     * plus length runs past buf. For example, a 100-byte buf with offset 0 and length 120 is
     * rejected.
     */
    private boolean onFrame(byte[] buf, int offset, int length, long pts, boolean isIframe) {
        if (null == mCodec || !mIsRunning) {
            return false;
        }
        if (buf.length < offset + length) {
            return false;
        }
        //给指定Index的inputbuffer[]填充数据
        int inputIndex = mCodec.dequeueInputBuffer(-1); //获取可用的inputbuffer -1代表一直等待，0表示不需要等待 建议-1,避免丢帧
        if (inputIndex >= 0) {
            ByteBuffer inputbuffer = mCodec.getInputBuffer(inputIndex);
            if (inputbuffer == null) {
                return false;
            }
            inputbuffer.put(buf, offset, length);
            // Key frames carry their timestamp and the key-frame flag. Other frames go in with
            // timestamp 0 at the given offset, which run always passes as 0.
            if (isIframe) {
                mCodec.queueInputBuffer(inputIndex, 0, length, pts, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            } else {
                mCodec.queueInputBuffer(inputIndex, offset, length, 0, 0);
            }
        }

        int outputIndex = -1;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        if (mIsRunning) {
            outputIndex = mCodec.dequeueOutputBuffer(info, DEFAULT_TIMEOUT_US); //拿到输出的缓存有效内容索引
        }

        // Each ready buffer is released with render true, which shows it on the surface. Draining
        // stops at the first negative status, such as a timeout, or when the decoder is stopping.
        while (outputIndex >= 0 && mIsRunning) {
            mCodec.releaseOutputBuffer(outputIndex, true);
            outputIndex = mCodec.dequeueOutputBuffer(info, DEFAULT_TIMEOUT_US);
        }
        return true;
    }

    // 发广播通知系统媒体库更新
    public static void scanMedia(Context context, String filePath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.parse("file://" + filePath);
            scanIntent.setData(uri);
            context.sendBroadcast(scanIntent);
        } else {
            Intent broadcastIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + filePath));
            context.sendBroadcast(broadcastIntent);
        }
    }

    public void doScreenshot(String filePath) {
        this.screenshotFilePath = filePath;
        this.doScreenshot = true;
    }

    /**
     * Only the header object is queued; the loop reads video data, size, timestamp and key-frame
     * flag from it.
     */
    public void onFrameData(byte[] data, AVStreamIOHead head, int headerLen, long ll){
        if (mIsRunning) {
            mFrameQueue.addLast(head);
        }
    }

    @Override
    public void run() {
        // Polls every 5 ms while the queue is empty and pauses 3 ms after each frame.
        while (mIsRunning) {
            AVStreamIOHead frame = mFrameQueue.removeHead();
            if (frame == null) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            int[] w_h = frame.getVideoSize();
            // A size change rebuilds the pipeline. release stops this loop, a new thread starts
            // with the new size, and this thread leaves through the break. initDecoder builds the
            // codec again at the new size. isFirst is set again so decoding resumes at a key frame.
            if (w_h[0] != mVideoWidth || w_h[1] != mVideoHeight) {
                isFirst = true;
                //分辨率变化  重新创建硬解码器
                Log.d(TAG, "onframe size changed");
                release();
                mVideoWidth = w_h[0];
                mVideoHeight = w_h[1];
                initDecoder();
                startDecode();
                mSurfaceView.surfaceChanged(mSurfaceView.getHolder(), 0, mVideoWidth, mVideoHeight);
                break;
            }

            // Frames are dropped until a key frame arrives. That frame clears isFirst and is
            // decoded, and later frames pass through.
            if(isFirst){
                if(frame.isIframe()){
                    isFirst = false;
                }else{
                    continue;
                }
            }

            // While the monitor is hidden, frames are still taken off the queue and discarded.
            if(mSurfaceView.isShown()){
                try {
                    onFrame(frame.getVideoData(), 0, frame.getDataSize(), frame.getTimestamp(), frame.isIframe());
                }catch (IllegalStateException e){
                    printLog(e);
                }
            }
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "DECODE exit!");
    }

    private void printLog(IllegalStateException e) {
        if (e.getCause() != null) {
            Log.w(TAG, "IllegalStateException:" + e.getCause().toString());
            Log.w(TAG, "IllegalStateException detail:" + exportDebugMessage(e));
        } else {
            Log.w(TAG, "IllegalStateException:" + e.getMessage());
        }
    }

    /**
     * Builds the exception text plus one line per stack frame as Class.method[File:line], then a
     * Case by: line with the direct cause and its frames. Only one level of cause is followed.
     */
    public static String exportDebugMessage(IllegalStateException t) {
        if (t == null)
            return "Throwable is null.";

        StringBuffer sb = new StringBuffer();
        sb.append(t.toString() + "\n");

        StackTraceElement[] stes = t.getStackTrace();
        for (int i = 0; i < stes.length; i++) {
            sb.append("\t\tat ");
            sb.append(stes[i].getClassName());
            sb.append(".");
            sb.append(stes[i].getMethodName());
            sb.append("[");
            sb.append(stes[i].getFileName());
            sb.append(":");
            sb.append(stes[i].getLineNumber());
            sb.append("]");
            sb.append("\n");
        }

        if (t.getCause() != null) {
            Throwable tt = t.getCause();
            sb.append("Case by: " + t.getCause() + "\n");
            stes = tt.getStackTrace();

            for (int i = 0; i < stes.length; i++) {
                sb.append("\t\tat ");
                sb.append(stes[i].getClassName());
                sb.append(".");
                sb.append(stes[i].getMethodName());
                sb.append("[");
                sb.append(stes[i].getFileName());
                sb.append(":");
                sb.append(stes[i].getLineNumber());
                sb.append("]");
                sb.append("\n");
            }
        }
        return sb.toString();
    }
}
