/*
 * Plays one recorded file by asking the device, through DvrPost, to stream it, then decoding the
 * audio and video packets that arrive on the application's shared P2P listener. onStart installs
 * the listener and requests the file and its audio. onStop removes the listener, stops both
 * streams and releases the decoders. The decoders are created lazily by the packet callbacks, the
 * video one only from a key frame, and they are kept in volatile fields because onStop clears them
 * from the UI thread. The first video frame hides the progress spinner and shows the streaming
 * surface.
 */
package com.beldetia.purecam.playback;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.camera.AudioDecoder;
import com.camera.Monitor;
import com.lin.OnDataReceivedListener;
import com.p2p.pppp_api.AVStreamIOHead;
import com.beldetia.p2p.post.DvrPost;
import com.beldetia.purecam.P2PApplication;
import com.beldetia.purecam.R;
import com.beldetia.purecam.driving.VideoDecoder;

import plugin.base.BaseDialogFragment;
import plugin.debug.DebugUtility;

import util.IButton;

@Deprecated
public class PlaybackVideoDialogOld extends BaseDialogFragment {

    public static final String TAG = "PlaybackVideoDialog";

    private static final String BUNDLE_FILE_ID = "bundle_file_id";
    private static final String BUNDLE_FILE_NAME = "bundle_file_name";

    private Monitor svStreaming;

    private IButton btnCancel;

    private ProgressBar pbProgress;

    private volatile AudioDecoder mAudioDecoder;

    private volatile VideoDecoder mVideoDecoder;

    /**
     * The file id and name stay in the arguments, and onStart passes them to DvrPost.playFile each
     * time the dialog starts.
     */
    public static PlaybackVideoDialogOld newInstance(int fileID, String fileName) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_FILE_ID, fileID);
        args.putString(BUNDLE_FILE_NAME, fileName);
        PlaybackVideoDialogOld fragmentHome = new PlaybackVideoDialogOld();
        fragmentHome.setArguments(args);

        return fragmentHome;
    }

    private OnDataReceivedListener onDataReceivedListener;

    @Override
    public void onStop() {
        super.onStop();
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(null);
        // The listener is detached first, then both streams are stopped, then the decoders are
        // released. Nulling the fields makes the next start build new decoders on demand.
        DvrPost.stopAudio();
        DvrPost.stopVideo();
        // Restores the black background that the first decoded frame turns transparent.
        svStreaming.setBackgroundColor(Color.BLACK);
        if (mVideoDecoder != null) {

            mVideoDecoder.release();
            mVideoDecoder = null;

        }
        if (mAudioDecoder != null) {
            mAudioDecoder.release();
            mAudioDecoder = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(onDataReceivedListener);
        DebugUtility.showLog(TAG, "FILE_ID:" + getArguments().getInt(BUNDLE_FILE_ID) + ", FILE_NAME:" + getArguments().getString(BUNDLE_FILE_NAME));
        // The file and audio are requested only after the listener is installed, so the first
        // packets already have a receiver.
        DvrPost.playFile(getArguments().getInt(BUNDLE_FILE_ID), getArguments().getString(BUNDLE_FILE_NAME));
        DvrPost.startAudio();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_playback_video_old;
    }

    @Override
    protected void createListener() {

        onDataReceivedListener = new OnDataReceivedListener() {

            @Override
            public void onVideoReceived(AVStreamIOHead head, byte[] data, int len) {
                // The decoder can only be started from a key frame. The field is read once, as
                // onStop on the UI thread may clear it at any time.
                VideoDecoder videoDecoder = mVideoDecoder;
                if (svStreaming == null || videoDecoder == null && !head.isIframe()) {
                    return;
                }
                if (videoDecoder == null) {
                    int[] videoSize = head.getVideoSize();
                    // Frame size comes from the key frame's header. The field is set before
                    // initDecoder so that later packets reuse this decoder.
                    mVideoDecoder = videoDecoder = new VideoDecoder(svStreaming, videoSize[0], videoSize[1]);
                    videoDecoder.initDecoder();
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            svStreaming.setBackgroundColor(Color.TRANSPARENT);
                            pbProgress.setVisibility(View.INVISIBLE);
                            svStreaming.setVisibility(View.VISIBLE);
                        }
                    });
                }

                // Copies exactly len bytes, so the decoder gets a buffer sized to this frame even
                // when data is larger.
                byte[] video = new byte[len];
                System.arraycopy(data, 0, video, 0, len);
                head.setVideoData(video);
                if (videoDecoder != null) {
                    videoDecoder.onFrameData(video, head, len, head.getTimestamp());
                }

            }

            @Override
            public void onJsonReceived(AVStreamIOHead head, String json) {
            }

            @Override
            public void onAudioReceived(AVStreamIOHead head, byte[] data, int len) {
                AudioDecoder audioDecoder = mAudioDecoder;
                if (audioDecoder == null) {
                    // Audio needs no key frame: the decoder is made and started on the first audio
                    // packet of any kind.
                    mAudioDecoder = audioDecoder = new AudioDecoder();
                    audioDecoder.start();
                }
                byte[] audio = new byte[len];
                System.arraycopy(data, 0, audio, 0, len);
                // The trimmed audio bytes go into the header through setVideoData, and the header
                // itself is what gets queued for decoding.
                head.setVideoData(audio);
                audioDecoder.addData(head);
            }

            @Override
            public void onThumbReceived(AVStreamIOHead head, final byte[] data, int len) {
            }
        };
    }

    @Override
    protected void viewDidLoad() {
        svStreaming = getViewById(R.id.svStreaming);
        btnCancel = getViewById(R.id.btnCancel);
        pbProgress = getViewById(R.id.pbProgress);
        // Draws the streaming surface above the rest of the dialog window.
        svStreaming.setZOrderOnTop(true);

        addOnClickListener(btnCancel);
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected void onClick(View view) {
        if (view == btnCancel) {
            dismiss();
        }
    }

    private void setSeekBarProgress(final boolean isVisible) {
        sendHandle(new Runnable() {
            @Override
            public void run() {
                if (isVisible) {
                    pbProgress.setVisibility(View.INVISIBLE);
                } else {
                    pbProgress.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
