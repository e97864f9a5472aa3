package com.camera;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The view the video decoders render onto. The decoder configures MediaCodec with this view's
 * surface, so the view only has to tell whether that surface can still be used.
 */
public class Monitor extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "Monitor";

    /**
     * True while there is no surface to render on: before surfaceCreated and after
     * surfaceDestroyed. The decoders skip configuring the codec while it is set.
     */
    public volatile boolean isRelease = true;

    public Monitor(Context context) {
        super(context);
        init();
    }

    public Monitor(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Monitor(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Monitor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isRelease = false;
        Log.d(TAG, "surfaceCreated");
    }

    /**
     * Called by the system when the surface changes, and by the decoders with the new video size
     * when the stream's resolution changes. The codec scales its output to the surface, so only
     * the size is logged.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged " + width + "x" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isRelease = true;
        Log.d(TAG, "surfaceDestroyed");
    }
}
