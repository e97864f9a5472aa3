/*
 * Stand-in for net.ypresto.androidtranscoder.MediaTranscoder of the android-transcoder library.
 * It is NOT that library: it is a small replacement written for this project. MediaCodec
 * transcoding cannot run here, so it writes the output file as a copy of the input stream,
 * unchanged, and reports through the Listener as the library does.
 */
package net.ypresto.androidtranscoder;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs one job at a time on a worker thread. Every Listener call comes on the main looper, and
 * each job ends with exactly one of onTranscodeCompleted, onTranscodeCanceled (its Future was
 * cancelled, also while still queued) or onTranscodeFailed. A copy that fails or is cancelled
 * part way deletes what it wrote.
 */
public class MediaTranscoder {

    private static final String TAG = "MediaTranscoder";
    private static final int BUFFER_SIZE = 64 * 1024;
    private static final long KEEP_ALIVE_SECONDS = 60;

    private static volatile MediaTranscoder sMediaTranscoder;

    private final ThreadPoolExecutor mExecutor;

    private MediaTranscoder() {
        mExecutor = new ThreadPoolExecutor(0, 1, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "MediaTranscoder-Worker");
            }
        });
    }

    public static MediaTranscoder getInstance() {
        if (sMediaTranscoder == null) {
            synchronized (MediaTranscoder.class) {
                if (sMediaTranscoder == null) {
                    sMediaTranscoder = new MediaTranscoder();
                }
            }
        }
        return sMediaTranscoder;
    }

    /**
     * Writes outPath from the stream behind inFileDescriptor, which stays open (the caller owns
     * it). Cancel the returned Future to stop the job.
     */
    public Future<Void> transcodeVideo(final FileDescriptor inFileDescriptor, final String outPath,
                                       final MediaFormatStrategy outFormatStrategy, final Listener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        Log.d(TAG, "transcodeVideo: " + outPath + " (" + outFormatStrategy + ", stream copied unchanged)");
        // Lets a progress report that reaches the main looper after a cancel be dropped.
        final AtomicReference<Future<Void>> self = new AtomicReference<>();
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                copy(inFileDescriptor, outPath, handler, self, listener);
                return null;
            }
        }) {
            @Override
            protected void done() {
                Exception failure = null;
                boolean canceled = isCancelled();
                if (!canceled) {
                    try {
                        get();
                    } catch (ExecutionException e) {
                        failure = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    } catch (InterruptedException e) {
                        failure = e;
                    }
                }
                final Exception exception = failure;
                final boolean isCanceled = canceled;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCanceled) {
                            listener.onTranscodeCanceled();
                        } else if (exception != null) {
                            listener.onTranscodeFailed(exception);
                        } else {
                            listener.onTranscodeCompleted();
                        }
                    }
                });
            }
        };
        self.set(task);
        mExecutor.execute(task);
        return task;
    }

    /**
     * Copies the input, from its current position to its end, to outPath, reporting progress as
     * the share of bytes written (-1 when the input's size is unknown). Deletes the partial
     * output when it stops early.
     */
    private static void copy(FileDescriptor inFileDescriptor, String outPath, Handler handler,
                             final AtomicReference<Future<Void>> job, final Listener listener) throws IOException {
        File outFile = new File(outPath);
        boolean completed = false;
        // The input stream is not closed: that would close the caller's descriptor. Plain stream
        // reads are used because an interrupted FileChannel would close it too.
        FileInputStream in = new FileInputStream(inFileDescriptor);
        FileOutputStream out = new FileOutputStream(outFile);
        try {
            long total = in.available();
            long position = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[BUFFER_SIZE];
            while (true) {
                if (Thread.interrupted()) {
                    throw new InterruptedIOException("transcode canceled");
                }
                int read = in.read(buffer);
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                position += read;
                final double progress = total > 0 ? Math.min(1.0, position / (double) total) : -1.0;
                int percent = (int) (progress * 100);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!job.get().isCancelled()) {
                                listener.onTranscodeProgress(progress);
                            }
                        }
                    });
                }
            }
            out.getFD().sync();
            completed = true;
        } finally {
            out.close();
            if (!completed && outFile.exists()) {
                outFile.delete();
            }
        }
    }

    public interface Listener {

        /**
         * progress runs from 0 to 1, or is negative when it cannot be worked out.
         */
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }
}
