/*
 * Downloads queued files one at a time on a background thread and reports progress through
 * broadcasts. Callers start the service with a DownloadQueue item; onStartCommand adds it to
 * downloadList, and the first item added to an empty list starts a worker thread. The worker
 * fetches each item's URL with the shared OkHttp client and streams the body into
 * filePath/fileName. Each stage is broadcast on the item's own action. The volatile isDestroy
 * flag, set in onDestroy, stops the worker between chunks or items.
 */
package plugin.okhttp3

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import kotlin.concurrent.thread

import okhttp3.Request

import plugin.debug.DebugUtility
import plugin.okhttp3.dataclass.DownloadQueue
import plugin.storage.FileManager

class OkHttpDownloadService : Service() {
    val TAG = "OkHttpDownloadService"

    @Volatile
    private var isDestroy: Boolean = false

    /**
     * Pending items in arrival order; index 0 is the item being downloaded, and it stays in the
     * list until it finishes.
     */
    private val downloadList = arrayListOf<DownloadQueue>()

    companion object {
        // Sent under BUNDLE_RESULT_CODE; a receiver tells the stages apart by these values.
        const val RESULT_CODE_DOWNLOAD_START = 160
        const val RESULT_CODE_DOWNLOADING = 161
        const val RESULT_CODE_DOWNLOAD_COMPLETED = 162
        const val RESULT_CODE_DOWNLOAD_FAIL = 163
        const val RESULT_CODE_DOWNLOAD_CANCEL = 164

        const val BUNDLE_RESULT_CODE = "bundle_result_code"
        const val BUNDLE_DOWNLOAD_QUEUE = "bundle_download_queue"
        private const val BUNDLE_FILE_AUTHORITIES = "bundle_file_authorities"
        const val BUNDLE_FILE_SIZE = "bundle_file_size"
        const val BUNDLE_DOWNLOAD_SIZE = "bundle_download_size"

        // If the service is already running, only onStartCommand runs again, so the item is
        // appended to the existing queue.
        fun startDownload(context: Context, downloadQueue: DownloadQueue) {
            val intent = Intent(context, OkHttpDownloadService::class.java)
            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_DOWNLOAD_QUEUE, downloadQueue)
            intent.putExtras(bundle)
            context.startService(intent)
        }

        fun scanMediaDir(context: Context, downloadQueue: DownloadQueue) {
            FileManager.scanFileDir(context, downloadQueue.filePath)
        }

        // Joins the directory and name as the download did, so "dir" and "a.bin" give "dir/a.bin".
        fun scanMediaFile(activity: Activity, downloadQueue: DownloadQueue) {
            FileManager.scanMedia(activity,
                    downloadQueue.filePath + File.separator + downloadQueue.fileName)
        }
    }

    /**
     * The Binder has no interface; clients use startService and broadcasts instead.
     */
    override fun onBind(intent: Intent?): IBinder {
        return Binder()
    }

    override fun onCreate() {
        super.onCreate()
        isDestroy = false
        DebugUtility.showLog(TAG, "onCreate:")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        DebugUtility.showLog(TAG, "onStartCommand:")
        // An intent without the extra starts the service but queues nothing.
        intent?.extras?.getParcelable<DownloadQueue>(BUNDLE_DOWNLOAD_QUEUE)?.let {
            enableDownload(it)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * With items A then B, adding A gives size 1 and starts a worker. Adding B gives size 2 and
     * returns, and the worker takes B after removing A.
     */
    private fun enableDownload(queue: DownloadQueue) {
        // A worker is already running; it will pick up the queued item
        synchronized(downloadList) {
            downloadList.add(queue)
            if (downloadList.size > 1) {
                return
            }
        }

        thread(true) {
            while (downloadList.size > 0 && !isDestroy) {
                // The item is read but not removed, which keeps the list non-empty while it
                // downloads.
                val item = synchronized(downloadList) { downloadList[0] }
                val request = Request.Builder().url(item.url).build()
                try {
                    val response = OkHttpModule.getOkHttpClient().newCall(request).execute()
                    val responseBody = response.body()
                    // An error status (404, 500) reports FAIL instead of saving the error page.
                    if (!response.isSuccessful) {
                        response.close()
                        // FAIL broadcasts sent before any bytes arrive carry 0 downloaded and -1
                        // as the size.
                        sendDownloadProgress(RESULT_CODE_DOWNLOAD_FAIL, item, 0L, -1L)
                    } else {
                        responseBody?.let {
                            DebugUtility.showLog(TAG, "Download:" + item.filePath + item.fileName)
                            // contentLength is -1 when the server gives no length, and it is
                            // passed on unchanged as fileSize.
                            startDownload(item, it.byteStream(), it.contentLength())
                        }
                    }
                } catch (e: IOException) {
                    // A network error, or a target file that cannot be created, fails this item
                    // and the worker goes on with the next one.
                    sendDownloadProgress(RESULT_CODE_DOWNLOAD_FAIL, item, 0L, -1L)
                }
                // Removing the finished item and seeing the list empty happen under one lock, so
                // a call that enqueues after this worker ends starts a new one.
                synchronized(downloadList) {
                    downloadList.remove(item)
                    if (downloadList.isEmpty()) return@thread
                }
            }
        }
    }

    private fun startDownload(queue: DownloadQueue, byteStream: InputStream, fileSize: Long) {
        val filePath = File(queue.filePath)
        if (!filePath.exists()) {
            filePath.mkdirs()
        }
        val file = File(queue.filePath + File.separator + queue.fileName)
        // An existing file is overwritten. If it cannot be opened, the IOException reaches the
        // worker's catch, because the try below has not started yet.
        val fos = FileOutputStream(file)
        val buf = ByteArray(1024)
        var len = 0
        var downloadSize = 0L

        sendDownloadProgress(RESULT_CODE_DOWNLOAD_START, queue, downloadSize, fileSize)
        try {
            // Bytes are counted when read, so a 2500-byte body gives DOWNLOADING sizes of 1024,
            // 2048 and 2500.
            len = byteStream.read(buf)
            if (len != -1) downloadSize += len
            while (len != -1 && !isDestroy) {
                fos.write(buf, 0, len)
                sendDownloadProgress(RESULT_CODE_DOWNLOADING, queue, downloadSize, fileSize)
                len = byteStream.read(buf)
                if (len != -1) downloadSize += len
            }

            // The loop ends either at end of stream or on destroy. In the second case the partial
            // file is deleted and CANCEL is sent.
            if (isDestroy) {
                fos.close()
                deleteFile(queue.filePath, queue.fileName)
                sendDownloadProgress(RESULT_CODE_DOWNLOAD_CANCEL, queue, downloadSize, fileSize)
            } else {
                fos.close()
                sendDownloadProgress(RESULT_CODE_DOWNLOAD_COMPLETED, queue, downloadSize, fileSize)
            }
        } catch (e: IOException) {
            fos.close()
            deleteFile(queue.filePath, queue.fileName)
            // A read or write error also removes the partial file; the broadcast carries the bytes
            // read so far.
            sendDownloadProgress(RESULT_CODE_DOWNLOAD_FAIL, queue, downloadSize, fileSize)
        }
    }

    private fun deleteFile(filePath: String, fileName: String) {
        val file = File(filePath + File.separator + fileName)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * The action comes from the item, so each caller receives only the broadcasts for its own
     * downloads.
     */
    private fun sendDownloadProgress(resultCode: Int, queue: DownloadQueue, downloadSize: Long,
                                     fileSize: Long) {

        val intent = Intent()
        val bundle = Bundle()
        intent.action = queue.broadcastAction
        bundle.putInt(BUNDLE_RESULT_CODE, resultCode)
        bundle.putParcelable(BUNDLE_DOWNLOAD_QUEUE, queue)
        bundle.putLong(BUNDLE_DOWNLOAD_SIZE, downloadSize)
        bundle.putLong(BUNDLE_FILE_SIZE, fileSize)
        intent.putExtras(bundle)
        sendBroadcast(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The worker is not joined; it sees the flag at its next chunk or item.
        isDestroy = true
        Log.w(TAG, "onDestroy:")
    }
}
