package com.beldetia.purecam.driving;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.camera.AudioDecoder;
import com.camera.Monitor;
import com.google.gson.Gson;
import com.lin.OnDataReceivedListener;
import com.p2p.pppp_api.AVStreamIOHead;
import com.beldetia.p2p.P2PCommand;
import com.beldetia.p2p.parse.P2PBaseParseClass;
import com.beldetia.p2p.post.DvrPost;
import com.beldetia.purecam.P2PApplication;
import com.beldetia.purecam.R;
import com.beldetia.purecam.base.ToastBaseFragment;
import com.beldetia.storage.PureCamParameter;

import java.io.File;

import plugin.dialog.ScreenshotEffectDialog;
import plugin.ui.view.ScreenshotEffectView;

import util.IButton;

/**
 * Driving mode: the live view of the saved default dashcam, shown in flDriving. The stream is
 * started when the screen resumes and stopped when it pauses. Video frames are decoded onto
 * svStreaming and audio frames are played, both from the P2P read thread's callbacks.
 */
public class DrivingFragment_MediaProjectManager extends ToastBaseFragment {
    public static final String TAG = DrivingFragment_MediaProjectManager.class.getSimpleName();

    /**
     * Toast duration in milliseconds, shared by the screens that report a missing login or a
     * failed connection.
     */
    public static final long TOAST_DURATION_TIME = 10000L;

    /**
     * How long the screen waits for the dashcam link before reporting a failed connection, and
     * how often it checks.
     */
    private static final long CONNECT_TIMEOUT = 30 * 1000;
    private static final long CONNECT_POLL_INTERVAL = 500;

    /**
     * Duration of the shutter effect shown after a screenshot, in milliseconds.
     */
    private static final int SCREENSHOT_EFFECT_DURATION = 250;

    private Monitor svStreaming;
    private ProgressBar pbProgress;
    private IButton btnSwitchCamera;
    private IButton btnScreenshot;

    private OnDataReceivedListener onDataReceivedListener;

    /**
     * Both decoders are created and released under this lock, because frames arrive on the P2P
     * read thread while onPause and the camera switch release them on the UI thread.
     */
    private final Object mDecoderLock = new Object();
    private VideoDecoder mVideoDecoder;
    private AudioDecoder mAudioDecoder;

    /**
     * Set by onPause. Frames that still arrive afterwards are dropped, and the connection wait
     * thread ends.
     */
    private volatile boolean isStop = true;
    private long countdownStartTime = 0;

    /**
     * The largest size svStreaming has been laid out at, the area the video is fitted into.
     */
    private int mStreamingWidth = 0, mStreamingHeight = 0;

    public static DrivingFragment_MediaProjectManager newInstance() {
        Bundle args = new Bundle();
        DrivingFragment_MediaProjectManager fragment = new DrivingFragment_MediaProjectManager();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        isStop = false;
        PureCamParameter pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
        // Without a login there is no dashcam to stream from.
        if (!pureCamParameter.isLogin()) {
            pbProgress.setVisibility(View.INVISIBLE);
            showToast(R.string.about_contact_login_sign_up, TOAST_DURATION_TIME);
            return;
        }
        P2PApplication application = (P2PApplication) getActivity().getApplication();
        // The watchdog stops P2P in the background, so the link may have to be made again.
        if (!application.isP2PConnected()) {
            application.reConnectP2P(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
        }
        application.setP2PReceivedListener(onDataReceivedListener);
        setStreamingUI(false);
        startConnectingCountdown();
    }

    @Override
    public void onPause() {
        super.onPause();
        isStop = true;
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(null);
        DvrPost.stopAudio();
        DvrPost.stopVideo();
        releaseDecoder();
        setStreamingUI(false);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_driving;
    }

    @Override
    protected void viewDidLoad() {
        svStreaming = getViewById(R.id.svStreaming);
        pbProgress = getViewById(R.id.pbProgress);
        btnSwitchCamera = getViewById(R.id.btnSwitchCamera);
        btnScreenshot = getViewById(R.id.btnScreenshot);

        svStreaming.getViewTreeObserver().addOnGlobalLayoutListener(new StreamingLayoutListener());

        addOnClickListener(btnSwitchCamera, btnScreenshot);
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected void setListener() {
        onDataReceivedListener = new OnDataReceivedListener() {
            @Override
            public void onVideoReceived(AVStreamIOHead avStreamIOHead, byte[] bytes, int length) {
                if (isStop || svStreaming == null) {
                    return;
                }
                synchronized (mDecoderLock) {
                    // The decoder can only start from a key frame, which also gives the video
                    // size; frames before the first one are dropped.
                    if (mVideoDecoder == null) {
                        if (!avStreamIOHead.isIframe()) {
                            return;
                        }
                        int[] videoSize = avStreamIOHead.getVideoSize();
                        fitStreamingView(videoSize[0], videoSize[1]);
                        mVideoDecoder = new VideoDecoder(svStreaming, videoSize[0], videoSize[1]);
                        mVideoDecoder.initDecoder();
                        sendHandle(new Runnable() {
                            @Override
                            public void run() {
                                setStreamingUI(true);
                            }
                        });
                    }
                    // The read buffer is reused for the next packet, so the frame is copied.
                    byte[] videoData = new byte[length];
                    System.arraycopy(bytes, 0, videoData, 0, length);
                    avStreamIOHead.setVideoData(videoData);
                    mVideoDecoder.onFrameData(videoData, avStreamIOHead, length, avStreamIOHead.getTimestamp());
                }
            }

            @Override
            public void onAudioReceived(AVStreamIOHead avStreamIOHead, byte[] bytes, int length) {
                if (isStop) {
                    return;
                }
                synchronized (mDecoderLock) {
                    if (mAudioDecoder == null) {
                        mAudioDecoder = new AudioDecoder();
                        mAudioDecoder.start();
                    }
                    // The payload travels on the head through setVideoData, as for video.
                    byte[] audioData = new byte[length];
                    System.arraycopy(bytes, 0, audioData, 0, length);
                    avStreamIOHead.setVideoData(audioData);
                    mAudioDecoder.addData(avStreamIOHead);
                }
            }

            @Override
            public void onJsonReceived(AVStreamIOHead avStreamIOHead, String json) {
                handleResponse(avStreamIOHead, json);
            }

            @Override
            public void onThumbReceived(AVStreamIOHead head, byte[] data, int length) {
                // Thumbnails belong to the playback lists, not to the live view.
            }
        };
    }

    @Override
    protected void onBackPress() {
        // Back is handled by MainActivity, which returns to the My DVR menu.
    }

    @Override
    protected void onClick(View v) {
        if (v == btnSwitchCamera) {
            switchCamera();
        } else if (v == btnScreenshot) {
            screenshot();
        }
    }

    /**
     * A failed start of the live stream is reported as a failed connection. The other replies
     * need no handling here.
     */
    private void handleResponse(AVStreamIOHead avStreamIOHead, String json) {
        if (avStreamIOHead.getCommand() == P2PCommand.CMD_START_VIDEO) {
            P2PBaseParseClass ppbpc = new Gson().fromJson(json, P2PBaseParseClass.class);
            if (ppbpc == null || !ppbpc.isSuccess()) {
                Log.w(TAG, "startVideo failed: " + json);
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        pbProgress.setVisibility(View.INVISIBLE);
                        showToast(R.string.playback_connection_fail, TOAST_DURATION_TIME);
                    }
                });
            }
        }
    }

    /**
     * Waits on its own thread until the dashcam is online, then starts the live video and its
     * sound. Gives up with a toast after CONNECT_TIMEOUT, or quietly once the screen pauses.
     */
    private void startConnectingCountdown() {
        countdownStartTime = System.currentTimeMillis();
        final P2PApplication application = (P2PApplication) getActivity().getApplication();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isStop && System.currentTimeMillis() - countdownStartTime < CONNECT_TIMEOUT) {
                    if (application.isP2PConnected()) {
                        DvrPost.startVideo();
                        DvrPost.startAudio();
                        return;
                    }
                    try {
                        Thread.sleep(CONNECT_POLL_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (isStop) {
                    return;
                }
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        pbProgress.setVisibility(View.INVISIBLE);
                        showToast(R.string.playback_connection_fail, TOAST_DURATION_TIME);
                    }
                });
            }
        }).start();
    }

    /**
     * The other camera may stream at another size, so the video decoder is dropped and a new one
     * is built from the next key frame. Audio keeps playing.
     */
    private void switchCamera() {
        synchronized (mDecoderLock) {
            if (mVideoDecoder != null) {
                mVideoDecoder.release();
                mVideoDecoder = null;
            }
        }
        setStreamingUI(false);
        DvrPost.switchCamera();
    }

    /**
     * Asks the decoder for a picture of the current frame, saved under the dashcam's picture
     * folder, and plays the shutter effect. Nothing is taken before the first frame is shown.
     */
    private void screenshot() {
        synchronized (mDecoderLock) {
            if (mVideoDecoder == null) {
                return;
            }
            PureCamParameter parameter = new PureCamParameter(getActivity().getApplicationContext());
            String folder = parameter.getPureCamGalleryAbsolute(getActivity().getApplicationContext(), parameter.getPureCamDefaultPosition());
            File dir = new File(folder);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String path = folder + parameter.getPureCamScreenshotName();
            Log.d(TAG, "screenshot: " + path);
            mVideoDecoder.doScreenshot(path);
        }
        ScreenshotEffectDialog.newInstance(ScreenshotEffectView.MODE_CIRCLE, SCREENSHOT_EFFECT_DURATION)
                .show(getFragmentManager(), "ScreenshotEffectDialog");
    }

    private void releaseDecoder() {
        synchronized (mDecoderLock) {
            if (mVideoDecoder != null) {
                mVideoDecoder.release();
                mVideoDecoder = null;
            }
            if (mAudioDecoder != null) {
                mAudioDecoder.release();
                mAudioDecoder = null;
            }
        }
    }

    /**
     * Sizes svStreaming to the video's aspect ratio inside the largest area it has been laid out
     * at, centred. For example, a 1080x600 area and 1280x720 video give 1066x600. Until a layout
     * pass has been seen the view keeps its size.
     */
    private void fitStreamingView(int videoWidth, int videoHeight) {
        if (mStreamingWidth == 0 || mStreamingHeight == 0 || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        float scaleW = (float) mStreamingWidth / videoWidth;
        float scaleH = (float) mStreamingHeight / videoHeight;
        final int width, height;
        if (scaleW > scaleH) {
            width = (int) (videoWidth * scaleH);
            height = mStreamingHeight;
        } else {
            width = mStreamingWidth;
            height = (int) (videoHeight * scaleW);
        }
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        sendHandle(new Runnable() {
            @Override
            public void run() {
                svStreaming.setLayoutParams(params);
            }
        });
    }

    /**
     * true shows the stream; false covers the surface in black and shows the spinner until the
     * first frame of a new decoder.
     */
    private void setStreamingUI(boolean isStreaming) {
        if (isStreaming) {
            svStreaming.setBackgroundColor(Color.TRANSPARENT);
            pbProgress.setVisibility(View.INVISIBLE);
        } else {
            svStreaming.setBackgroundColor(Color.BLACK);
            pbProgress.setVisibility(View.VISIBLE);
        }
    }

    class StreamingLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // Only the largest size is kept, so shrinking the view to the video's ratio does not
            // shrink the area it is fitted into.
            if (svStreaming.getWidth() > mStreamingWidth) {
                mStreamingWidth = svStreaming.getWidth();
            }
            if (svStreaming.getHeight() > mStreamingHeight) {
                mStreamingHeight = svStreaming.getHeight();
            }
        }
    }
}
