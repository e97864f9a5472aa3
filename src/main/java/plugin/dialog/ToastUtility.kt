/*
 * Shows text through one Toast held in the companion object and shared by every instance, either
 * for a standard Toast duration or for a chosen number of milliseconds. The timed path re-shows
 * the toast every 100 ms on one Timer, and a second Timer cancels the toast and the show timer
 * after the given time. Constructing a new instance stops any running timers, cancels the current
 * toast and makes a new one, so the newest instance owns the shared toast.
 */
package plugin.dialog

import android.content.Context
import android.os.Handler
import android.util.Log
import android.widget.Toast

import java.util.Timer
import java.util.TimerTask

class ToastUtility(context: Context, handler: Handler) {
    val TAG : String ="ToastUtility"
    private val mContext = context
    private val mHandler = handler

    companion object{
        /**
         * This companion state outlives instances, so a later call can stop a timed toast started
         * by an earlier one.
         */
        var mToast : Toast? = null
        var mText : String = ""
        var mShowTimer : Timer? = null
        var mCancelTimer : Timer? = null
    }

    /**
     * Both branches end with a fresh empty LENGTH_LONG toast for this context, and the else branch
     * first stops the timers and the toast left from before.
     */
    init {
        if(mToast == null){
            Log.w(TAG,"ToastUtility: mToast == null")
            mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG)
        }else{
            Log.w(TAG,"ToastUtility: mToast != null")
            mShowTimer?.cancel()
            mCancelTimer?.cancel()
            mToast?.cancel()
            mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG)
        }
    }

    fun showToast(text: Int, duration: Int) {
        if (mContext != null) {
            mToast?.setText(text)
            showToast(duration)
        }
    }

    fun showToast(text: String, duration: Int) {
        if (mContext != null) {
            mToast?.setText(text)
            showToast(duration)
        }
    }

    private fun showToast(duration: Int) {
        if (mContext != null) {
            mToast?.setDuration(duration)
            mToast?.show()
        }
    }

    fun showToastByMillis(text: Int, millis: Long) {
        if (mContext != null) {
            mText = mContext.getString(text)
            // The Int overload passes a string resource id to the toast, which resolves it.
            mToast?.setText(text)
            showToastByMillis(millis)
        }
    }

    fun showToastByMillis(text: String, millis:Long) {
        if (mContext != null) {
            mText = text
            mToast?.setText(text)
            showToastByMillis(millis)
        }
    }

    private fun showToastByMillis(millis:Long) {
        Log.w(TAG,"showToastByMillis: show")
        if (mContext != null) {
            // A timed toast still running from an earlier call is stopped first.
            mShowTimer?.cancel()
            mCancelTimer?.cancel()
            mShowTimer = Timer()
            mCancelTimer = Timer()
            Log.w(TAG,"=======================showToastByMillis=================" + System.currentTimeMillis())
            // The task first runs at once and then every 100 ms, so millis = 3000 gives about 30
            // show calls.
            mShowTimer?.schedule(object : TimerTask() {
                override fun run() {
                    Log.w(TAG,"mShowTimer:" + System.currentTimeMillis())
                    mToast?.show()
                }
            }, 0, 100)
            // This one-shot task ends the cycle by cancelling the toast and stopping the repeating
            // show timer.
            mCancelTimer?.schedule(object : TimerTask() {
                override fun run() {
                    Log.w(TAG,"mCancelTimer:" + System.currentTimeMillis())
                    mToast?.cancel()
                    mShowTimer?.cancel()
                }
            }, millis)
        }
    }
}
