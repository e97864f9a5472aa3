/*
 * Downloads one file over a PPCS session handle opened elsewhere and reports progress through
 * OnDownloadListener. run() alternates a header read, which may time out and retry, with a body
 * read into the same buffer. It appends a body when the id matches and the current-size field
 * continues the bytes taken so far. The download ends when the current size equals the total size.
 * stop() only raises a flag that the loop checks on each pass, and isStop() turns true as run()
 * returns.
 */
package com.beldetia.p2p;

import com.p2p.pppp_api.AVStreamIOHead;
import com.p2p.pppp_api.PPCS_APIs;
import com.beldetia.p2p.post.DvrPost;
import com.beldetia.purecam.Device;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import plugin.debug.DebugUtility;

/**
 * Downloads one file from channel 3 of an open session as 20-byte header plus body pairs and
 * writes it to filePath. Any read or write failure deletes the partial file and calls
 * DvrPost.cancelRxFile().
 */
public class P2PFileDownloadRunnable implements Runnable {

    public static final String TAG = "P2PFileDownloadService";

    /**
     * This is the largest body accepted: a head announcing more than 262144 bytes is rejected
     * before the body read, so the body read never asks for more than rxBuffer holds.
     */
    private static final int MAX_SIZE_BUF = 262144;

    private static final byte CHANNEL_FILE = 3;

    private static final byte CHANNEL_DATA = 1;

    /**
     * This timeout applies to each head read; a timeout restarts the loop, so doStop is rechecked
     * that often while no head arrives.
     */
    private static final int COMMUNICATION_READ_HEAD_TIMEOUT = 500;


    private byte[] rxBuffer = new byte[MAX_SIZE_BUF];
    /**
     * Written by stop() and read at the top of each pass, so a stop is noticed only after the
     * current head or body read returns.
     */
    private boolean doStop = false;
    /**
     * The session handle comes from the caller; this class reads from it but never opens or closes
     * it.
     */
    private int mHandleSession;

    private int fileID;

    private String filePath;

    private OnDownloadListener onDownloadListener;

    private FileOutputStream outputStream;

    /**
     * fileID is compared with each head's file id; the file at filePath is truncated and rewritten
     * when run() opens it.
     */
    public P2PFileDownloadRunnable(int nHandleSession, int fileID, String filePath, OnDownloadListener onDownloadListener) {
        this.fileID = fileID;
        this.filePath = filePath;
        this.mHandleSession = nHandleSession;
        this.onDownloadListener = onDownloadListener;
    }

    /**
     * Only sets the flag; the cleanup, DvrPost.cancelRxFile() and onStop() happen on the thread
     * running run().
     */
    public void stop() {
        doStop = true;
    }

    /**
     * False before run() first starts and while it executes; set to true as the last step of
     * run().
     */
    private boolean isStop = false;

    /**
     * One-element array so PPCS_Read can take the wanted length in and write back the count it
     * read.
     */
    private int nRxSize[] = new int[1];

    @Override
    public void run() {
        // Both flags are reset here, so a stop() called before run() starts is lost and the
        // download proceeds.
        isStop = false;
        doStop = false;
        DebugUtility.showLog(TAG, "run() fileID:" + fileID);
        // Running byte count of chunks accepted for fileID, used by the contiguity test below.
        int data_offset = 0;
        int nResult;
        File file = new File(filePath);
        // Missing parent directories are created first so the stream can be opened at filePath.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            outputStream = new FileOutputStream(file.getPath());
        } catch (FileNotFoundException e) {
            onDownloadListener.onError("FileNotFoundException");
            e.printStackTrace();
        }

        while (!doStop) {
            DebugUtility.showLog(TAG, "P2PFileDownloadRunnable: while()");
            // stream head size
            nRxSize[0] = AVStreamIOHead.HEAD_SIZE;
            // Asks for exactly HEAD_SIZE bytes, which are parsed from the start of rxBuffer.
            nResult = PPCS_APIs.PPCS_Read(mHandleSession, CHANNEL_FILE, rxBuffer, nRxSize, COMMUNICATION_READ_HEAD_TIMEOUT);
            // -3: read timed out
            if (nResult == PPCS_APIs.ERROR_PPCS_TIME_OUT) {
                DebugUtility.showLog(TAG, "time out");
                // Nothing was consumed, so the retry only rechecks doStop and waits for the next
                // head.
                continue;
            } else if (nResult < 0) {
                // Any other negative result is fatal. The same cancel, report, close and delete
                // sequence also follows the size check and the body read, so a change here belongs
                // in all three places.
                DebugUtility.showLog(TAG, "Read fail:" + nResult + "\t" + Device.getErrorMessage(nResult));
                DvrPost.cancelRxFile();
                onDownloadListener.onError("Head:" + Device.getErrorMessage(nResult));
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    outputStream = null;
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }

            AVStreamIOHead pStreamIOHead = new AVStreamIOHead();
            pStreamIOHead.setData(rxBuffer);
            int dataSize = pStreamIOHead.getDataSize();
            // With 262144 as the limit, a head claiming 300000 bytes, or a negative size, ends the
            // download instead of being used as a read length.
            if (dataSize < 0 || dataSize > rxBuffer.length) {
                DebugUtility.showLog(TAG, "Invalid data size:" + dataSize);
                DvrPost.cancelRxFile();
                onDownloadListener.onError("Head: invalid data size " + dataSize);
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    outputStream = null;
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            // The body read uses timeout -1 and fills rxBuffer from offset 0, replacing the head
            // bytes, which is why the write below starts at 0.
            nRxSize[0] = dataSize;
            nResult = PPCS_APIs.PPCS_Read(mHandleSession, CHANNEL_FILE,
                    rxBuffer, nRxSize, -1);

            if (nResult < 0) {
                DebugUtility.showLog(TAG, "Read fail:" + nResult + "\t" + Device.getErrorMessage(nResult));
                DvrPost.cancelRxFile();
                onDownloadListener.onError("Body:" + Device.getErrorMessage(nResult));
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    outputStream = null;
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }

            // A chunk is accepted only if it is the first (data size equals current size) or
            // continues what came before. For example, offset 262144 plus 1000 must equal 263144.
            // Other chunks, and chunks of another file, are dropped unwritten and leave the offset.
            if (pStreamIOHead.getDataSize() != pStreamIOHead.getFileCurSize() &&
                    pStreamIOHead.getDataSize() + data_offset != pStreamIOHead.getFileCurSize()) {
                DebugUtility.showLog(TAG, "pStreamIOHead.getFileId() != fileID head id:" + pStreamIOHead.getFileId() + " fileID:" + fileID);
                continue;
            } else if (pStreamIOHead.getFileId() == fileID) {
                data_offset += pStreamIOHead.getDataSize();
            }

            if (pStreamIOHead.getFileId() != fileID) {
                DebugUtility.showLog(TAG, "pStreamIOHead.getFileId() != fileID head id:" + pStreamIOHead.getFileId() + " fileID:" + fileID);
                continue;
            }

            DebugUtility.showLog(TAG, "run: data size:" + pStreamIOHead.getDataSize() + " current size:" + pStreamIOHead.getFileCurSize() + " total size:" + pStreamIOHead.getFileTotalSize());

            // Progress is reported from the head before the write, so onError can follow an
            // onDownloading for the same chunk.
            onDownloadListener.onDownloading(pStreamIOHead.getFileCurSize(), pStreamIOHead.getFileTotalSize());

            try {
                outputStream.write(rxBuffer, 0, pStreamIOHead.getDataSize());
                // Completion is judged by the head's current size reaching its total, not by
                // data_offset. The stream is closed before onCompleted, so the file is fully
                // written when the listener sees it.
                if (pStreamIOHead.getFileCurSize() == pStreamIOHead.getFileTotalSize()) {
                    outputStream.close();
                    outputStream = null;
                    onDownloadListener.onCompleted(fileID, filePath);
                    break;
                }
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
                // A chunk that cannot be written (e.g. a full disk) ends the download as a failed
                // read does, so no file with a gap is reported completed.
                if (outputStream != null) {
                    DvrPost.cancelRxFile();
                    onDownloadListener.onError("Write:" + e.getMessage());
                    try {
                        outputStream.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                    outputStream = null;
                    file.delete();
                    break;
                }
            }
        }

        // Runs when doStop is set as the loop ends. After completion or an error, outputStream is
        // already null, so the finished or deleted file is left alone, but cancelRxFile() and
        // onStop() still run.
        if (doStop) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (file.exists()) {
                    file.delete();
                }
            }
            DvrPost.cancelRxFile();
            onDownloadListener.onStop();
        }
        // Set after every callback, so a caller polling isStop() sees true only once run() has
        // nothing left to do.
        isStop = true;
    }

    /**
     * Returns false both before run() starts and while it runs, so it cannot tell the two apart.
     */
    public boolean isStop() {
        return isStop;
    }

    /**
     * Callbacks run on the thread executing run(). onError text starts with Head:, Body: or
     * Write:, or is FileNotFoundException when the file cannot be opened.
     */
    public interface OnDownloadListener {

        void onDownloading(int currentFileSize, int totalFileSize);

        void onCompleted(int nFileID, String filePath);

        void onError(String msg);

        void onStop();
    }
}
