/*
 * Decodes H.264 frames onto a Monitor surface with MediaCodec on its own thread. Callers hand
 * frame headers to onFrameData, which appends them to a FrameQueue. The thread started by the
 * constructor takes them in run, skips frames until a key frame arrives, and passes each to
 * onFrame, which queues the input and renders every ready output buffer to the surface.
 * initDecoder must be called to create the codec, and until then onFrame returns false. A frame
 * whose size differs from the current one causes the codec to be released and rebuilt at the new
 * size, and mIsRunning is the stop flag that release clears before the codec is torn down.
 */
package com.beldetia.purecam.driving;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.PixelCopy;

import com.camera.FrameQueue;
import com.camera.Monitor;
import com.p2p.pppp_api.AVStreamIOHead;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecoder implements Runnable {

    private static final String TAG = "VideoDecoder";

    /**
     * Null until initDecoder and again after release; onFrame treats null as not ready.
     */
    private MediaCodec mCodec;
    private Monitor mSurfaceView;
    /**
     * Read by the decode loop and onFrame; release sets it false, while startDecode and
     * initDecoder set it true.
     */
    private boolean mIsRunning = true;
    private static final String MIME_TYPE = "video/avc";
    private Thread mDecodeThread;
    /**
     * Timeout in microseconds for each dequeueOutputBuffer call, so draining output never holds
     * the loop for long.
     */
    private static final long DEFAULT_TIMEOUT_US = 100;
    /**
     * Hand-off between the caller of onFrameData and the decode thread; release empties it.
     */
    FrameQueue mFrameQueue;

    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * True until a key frame has been fed since start or since the last size change; frames before
     * one are dropped because they cannot be decoded on their own.
     */
    private boolean isFirst = true;
    /**
     * Set by doScreenshot on the caller's thread and cleared by the decode thread when it takes
     * the picture.
     */
    private boolean doScreenshot = false;
    private String screenshotFilePath = "";

    /**
     * The decode thread starts at once, but it drops the frames it takes until initDecoder has
     * created the codec.
     */
    public VideoDecoder(Monitor sv, int width, int height) {
        mSurfaceView = sv;
        mFrameQueue = new FrameQueue();
        mVideoWidth = width;
        mVideoHeight = height;
        startDecode();
    }

    private void startDecode() {
        mIsRunning = true;
        mDecodeThread = new Thread(this);
        mDecodeThread.start();
    }

    /**
     * Only an IOException from creation and an IllegalArgumentException from configure are caught.
     * If the Monitor is null or released, the codec is created but not configured or started.
     */
    public void initDecoder() {
        try {
            mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mVideoWidth, mVideoHeight);

        if (null != mSurfaceView && !mSurfaceView.isRelease) {
            try {

                // Output goes straight to the Monitor's surface, so no output bytes are read here,
                // and frames appear when releaseOutputBuffer is called with render set to true.
                mCodec.configure(format, mSurfaceView.getHolder().getSurface(), null, 0);

                mCodec.start();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            mIsRunning = true;
        }
    }

    //释放解码器
    public void release() {
        // Clearing the flag first lets the decode loop and onFrame stop, and the 100 ms sleep
        // gives an onFrame call that is already running time to see it before flush and stop.
        mIsRunning = false;
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "releaseDecoder");
        if (mCodec != null) {
            try {
                // Flush, stop and release each catch IllegalStateException on their own, so one
                // failure does not skip the later steps.
                mCodec.flush();
            } catch (IllegalStateException e) {
                Log.e(TAG, "DECODE release decoder(flush) IllegalStateException!");
            }
            try {
                mCodec.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "DECODE release decoder(stop) IllegalStateException!");
            }
        }
        if (mDecodeThread != null) {
            try {
                // Interrupt wakes the thread from its sleeps so that it can see the cleared flag
                // and let join return.
                mDecodeThread.interrupt();
                mDecodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mFrameQueue.removeAll();
        try {
            if (mCodec != null) {
                Log.d(TAG, "DECODE release decoder!");
                mCodec.release();
                mCodec = null;
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "DECODE release decoder IllegalStateException!");
        }
    }

    @SuppressLint("NewApi")
    private boolean onFrame(byte[] buf, int offset, int length, long ts, boolean isIframe) {
        // Returns false if the codec is missing or stopped, if offset plus length runs past buf,
        // or if the input buffer is null. It returns true otherwise, even when no output was
        // ready.
        if (null == mCodec || !mIsRunning) {
            return false;
        }
        if (buf.length < offset + length) {
            return false;
        }
        //获得codec可用的输入缓存
        int inIndex = mCodec.dequeueInputBuffer(-1);
        if (inIndex >= 0) {
            ByteBuffer byteBuffer = mCodec.getInputBuffer(inIndex);
            if (byteBuffer == null) {
                return false;
            }
            byteBuffer.put(buf, offset, length);
            //将输入的buffer放入codec队列
            if (isIframe) {
                mCodec.queueInputBuffer(inIndex, 0, length, ts, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            } else {
                mCodec.queueInputBuffer(inIndex, offset, length, 0, 0);
            }
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        int outIndex = -1;
        if (mIsRunning) {
            // 获取已解码好的buffer
            outIndex = mCodec.dequeueOutputBuffer(bufferInfo, DEFAULT_TIMEOUT_US);
        }
        //循环解码，直到数据全部解码完成
        while (outIndex >= 0 && mIsRunning) {
            //对outputBuffer的处理完后，调用这个函数把buffer重新返回给codec类。
            //调用这个api之后，SurfaceView才有图像
            mCodec.releaseOutputBuffer(outIndex, true);
            // The picture is taken just after a frame is released for rendering. PixelCopy needs
            // API 24 (N), so below that the request stays pending.
            if (doScreenshot && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                doScreenshot = false;
                saveScreenshot(screenshotFilePath);
            }
            outIndex = mCodec.dequeueOutputBuffer(bufferInfo, DEFAULT_TIMEOUT_US);
        }
        return true;
    }

    /**
     * From KitKat on, a scan of the single file is requested; older versions get a media-mounted
     * broadcast carrying the file's URI.
     */
    public static void scanMedia(Context mContext, String fileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 4.4
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.parse("file://" + fileName);
            mediaScanIntent.setData(contentUri);
            mContext.sendBroadcast(mediaScanIntent); // 扫描单个文件
        } else { // 4.4 以下
            mContext.sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + fileName)));
        }
    }

    /**
     * Copies what the Monitor shows, at the video's size, on the UI thread; the picture is written
     * as a JPEG to path and the media store is told.
     */
    @SuppressLint("NewApi")
    private void saveScreenshot(final String path) {
        // The bitmap has the current video size, so PixelCopy scales the surface content to those
        // dimensions.
        final Bitmap bitmap = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Bitmap.Config.ARGB_8888);
        final Handler handler = new Handler(Looper.getMainLooper());
        // Both the copy request and its callback run on the main looper, so the JPEG is written on
        // the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                PixelCopy.request(mSurfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                    @Override
                    public void onPixelCopyFinished(int copyResult) {
                        if (copyResult != PixelCopy.SUCCESS) {
                            Log.w(TAG, "screenshot copy failed: " + copyResult);
                            return;
                        }
                        try (FileOutputStream out = new FileOutputStream(path)) {
                            // The JPEG is written at quality 90. If the copy or the write fails,
                            // the media store is not told.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                        scanMedia(mSurfaceView.getContext(), path);
                    }
                }, handler);
            }
        });
    }

    /**
     * The picture is taken by the decode thread after the next frame it renders.
     */
    public void doScreenshot(String screenshotFilePath) {
        // The path is stored before the flag is raised, because the decode thread reads it as soon
        // as it sees the flag.
        this.screenshotFilePath = screenshotFilePath;
        doScreenshot = true;
    }

    /**
     * Only the header is queued, since the decode thread reads the data from it, and nothing is
     * queued once mIsRunning is false.
     */
    public void onFrameData(byte[] frameData, AVStreamIOHead frameHead, int dataSize, long decoderTimeStamp) {
        if (mIsRunning) {
            mFrameQueue.addLast(frameHead);
        }
    }

    @Override
    public void run() {
        AVStreamIOHead frameHead;
        while (mIsRunning) {
            // Polls the queue and sleeps 5 ms when it is empty.
            frameHead = mFrameQueue.removeHead();
            if (frameHead == null) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            int[] videoSize = frameHead.getVideoSize();
            // A header reporting, say, 640x360 while the decoder holds 1280x720 makes the codec be
            // released, the new size stored, the codec reconfigured, a new decode thread started
            // and the Monitor told of 640x360. The break then ends this loop.
            if (videoSize[0] != mVideoWidth || videoSize[1] != mVideoHeight) {
                isFirst = true;
                Log.d(TAG, "onframe size changed");
                release();
                mVideoWidth = videoSize[0];
                mVideoHeight = videoSize[1];
                initDecoder();
                startDecode();
                mSurfaceView.surfaceChanged(mSurfaceView.getHolder(), 0, mVideoWidth, mVideoHeight);
                break;
            }
            if (isFirst) {
                if (!frameHead.isIframe()) {
                    continue;
                }
                isFirst = false;
            }
            // Frames are decoded only while the Monitor is shown; frames that arrive while it is
            // hidden are taken off the queue and dropped.
            if (mSurfaceView.isShown()) {
                try {
                    onFrame(frameHead.getVideoData(), 0, frameHead.getDataSize(), frameHead.getTimestamp(), frameHead.isIframe());
                } catch (IllegalStateException e) {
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

    /**
     * Logs the cause and a full trace when there is a cause, and only the message otherwise.
     */
    private void printLog(IllegalStateException e) {
        if (e.getCause() != null) {
            Log.w(TAG, "IllegalStateException:" + e.getCause().toString());
            Log.w(TAG, "IllegalStateException detail:" + exportDebugMessage(e));
        } else {
            Log.w(TAG, "IllegalStateException:" + e.getMessage());
        }
    }

    /**
     * Builds a trace text listing the exception and each frame as class.method[file:line], then
     * the same for its direct cause only, under a "Case by:" line. A null argument gives a fixed
     * message.
     */
    public static String exportDebugMessage(IllegalStateException t) {
        if (t == null) {
            return "Throwable is null.";
        }
        StringBuffer sb = new StringBuffer();

        sb.append(t.toString() + "\n");
        StackTraceElement[] ste = t.getStackTrace();
        for (int i = 0; i < ste.length; i++) {
            sb.append("\t\tat ");
            sb.append(ste[i].getClassName());
            sb.append(".");
            sb.append(ste[i].getMethodName());
            sb.append("[");
            sb.append(ste[i].getFileName());
            sb.append(":");
            sb.append(ste[i].getLineNumber());
            sb.append("]\n");
        }
        if (t.getCause() == null) {
            return sb.toString();
        }
        Throwable tc = t.getCause();
        sb.append("Case by: " + t.getCause() + "\n");
        StackTraceElement[] stec = tc.getStackTrace();
        for (int i = 0; i < stec.length; i++) {
            sb.append("\t\tat ");
            sb.append(stec[i].getClassName());
            sb.append(".");
            sb.append(stec[i].getMethodName());
            sb.append("[");
            sb.append(stec[i].getFileName());
            sb.append(":");
            sb.append(stec[i].getLineNumber());
            sb.append("]\n");
        }
        return sb.toString();
    }
}
