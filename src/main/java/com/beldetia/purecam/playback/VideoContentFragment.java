/*
 * Plays one recorded video from a remote device over the application's P2P session, and can also
 * download, convert and delete it. play() registers the data listener and asks the device to play
 * the file. Frames then reach onVideoReceived and onAudioReceived, which build their decoders on
 * demand, while JSON replies go to handleResponse, keyed by command number. A download request is
 * answered by a reply that starts P2PFileDownloadRunnable on its own thread, and a finished
 * non-mp4 file is then converted with MediaTranscoder. Progress shows 0–50% for the download and
 * 50–100% for the conversion. isPlaying gates incoming data, and the decoders are shared between
 * the stream callback thread and the UI thread, which both free them through synchronized
 * releaseDecoder.
 */
package com.beldetia.purecam.playback;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.camera.AudioDecoder;
import com.camera.Monitor;
import com.google.gson.Gson;
import com.lin.OnDataReceivedListener;
import com.p2p.pppp_api.AVStreamIOHead;
import com.beldetia.p2p.P2PFileDownloadRunnable;
import com.beldetia.p2p.parse.P2PBaseParseClass;
import com.beldetia.p2p.parse.VideoList;
import com.beldetia.p2p.post.DvrPost;
import com.beldetia.purecam.P2PApplication;
import com.beldetia.purecam.R;
import com.beldetia.purecam.driving.VideoDecoder;
import com.beldetia.storage.PureCamParameter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Future;

import net.ypresto.androidtranscoder.MediaTranscoder;
import net.ypresto.androidtranscoder.format.MediaFormatStrategy;
import net.ypresto.androidtranscoder.format.MediaFormatStrategyPresets;

import plugin.debug.DebugUtility;
import plugin.storage.FileManager;

import util.base.BaseFragment;

public class VideoContentFragment extends BaseFragment {

    public static final String TAG = "VideoContentFragment";
    /**
     * Key under which newInstance stores the VideoData parcel; viewDidLoad reads it back from the
     * arguments.
     */
    private static final String BUNDLE_VIDEO_DATA = "bundle_video_data";

    /**
     * Surface the video decoder renders into; it is resized to fit the video once the first
     * I-frame arrives.
     */
    private Monitor svStreaming;
    private ProgressBar pbProgress;
    private ImageView ivPreview;

    private TextView tvHint;

    /**
     * The recording this fragment handles; its file_id and file_name go with each request to the
     * device, and file_duration sets the length of the progress range.
     */
    private VideoList.VideoData mVideoData;
    private OnDataReceivedListener onDataReceivedListener;
    private MediaTranscoder.Listener mediaTranscoderListener;

    /**
     * Current download worker; null until getMediaFile runs, then kept after it stops so
     * isDownloading can still ask it.
     */
    private P2PFileDownloadRunnable downloadRunnable = null;
    /**
     * Set by the download listener's onStop; a later successful 1065 reply clears it and requests
     * the file again.
     */
    private boolean isDownloadStop = false;

    private volatile AudioDecoder mAudioDecoder;
    private volatile VideoDecoder mVideoDecoder;

    /**
     * Timestamp of the last frame passed to the video decoder, returned by getVideoProgress until
     * playback completes.
     */
    private long mTimestamp = 0;
    /**
     * Set by the 1075 reply and cleared by the 1074 reply or a new play; while true,
     * getVideoProgress reports the full length.
     */
    private boolean isCompletion = false;

    private OnVideoActionListener mOnVideoActionListener;

    /**
     * The action listener is kept in a field rather than in the Bundle, so a fragment recreated by
     * the system from its arguments has no listener.
     */
    public static VideoContentFragment newInstance(VideoList.VideoData videoData, OnVideoActionListener onVideoActionListener) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_VIDEO_DATA, videoData);

        VideoContentFragment fragment = new VideoContentFragment();
        fragment.setArguments(bundle);
        fragment.setActionListener(onVideoActionListener);

        return fragment;
    }

    @Override
    public void onStop() {
        // Detaches this fragment's listener so session data stops arriving while it is stopped;
        // the null checks cover a detached fragment.
        if (getActivity() != null && getActivity().getApplication() != null) {
            ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(null);
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops an active download and cancels any conversion, then frees both decoders, so a
        // paused fragment neither renders nor keeps transferring.
        stopDownload();
        releaseDecoder();
    }

    // Synchronized: the completion reply (1075) releases on the stream callback thread while the
    // UI thread may release too.
    private synchronized void releaseDecoder() {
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
    public void onResume() {
        super.onResume();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_playback_video_content;
    }

    @Override
    protected void viewDidLoad() {
        svStreaming = getViewById(R.id.svStreaming);
        pbProgress = getViewById(R.id.pbProgress);
        ivPreview = getViewById(R.id.ivPreview);
        tvHint = getViewById(R.id.tvHint);

        // Puts the SurfaceView's surface above the window so the decoded video is not covered by
        // the preview image or other views.
        svStreaming.setZOrderOnTop(true);

        // mVideoData is first set here, so every method that reads it depends on viewDidLoad
        // having run.
        mVideoData = getArguments().getParcelable(BUNDLE_VIDEO_DATA);
        // Records the largest size the surface reaches; the video branch of the data listener uses
        // it to fit the picture.
        svStreaming.getViewTreeObserver().addOnGlobalLayoutListener(new StreamingLayoutListener());
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected void setListener() {
        // Receives all session data: frames, audio, JSON replies and thumbnails. It gets nothing
        // until initP2P or play registers it with the application, and stop and onStop unregister
        // it.
        onDataReceivedListener = new OnDataReceivedListener() {
            @Override
            public void onVideoReceived(AVStreamIOHead avStreamIOHead, byte[] bytes, int i) {
                // Frames that arrive while paused, stopped, seeking back or downloading are
                // dropped here.
                if (!isPlaying) {
                    return;
                }

                if (svStreaming == null) {
                    return;
                }

                // Until a decoder exists, every frame except an I-frame is discarded. The decoder
                // is created from the first I-frame, which also supplies the video size. The field
                // is read once, as releaseDecoder on the UI thread may clear it at any time.
                VideoDecoder videoDecoder = mVideoDecoder;
                if (videoDecoder != null || avStreamIOHead.isIframe()) {
                    if (videoDecoder == null) {
                        // The decoder must receive the iframe for it to start.
                        int[] videoSize = avStreamIOHead.getVideoSize();
                        final int width, height;
                        // Fits the video inside the largest surface size recorded by
                        // StreamingLayoutListener, keeping its aspect ratio. For example, a 1080x600
                        // area and 1280x720 video give scaleW 0.84 and scaleH 0.83, so the result
                        // is 1066x600. Both sizes stay 0 until a layout pass has been recorded.
                        float fw = (float) mStreamingWidth;
                        float scaleW = fw / videoSize[0];
                        float fh = (float) mStreamingHeight;
                        float scaleH = fh / videoSize[1];
                        if (scaleW > scaleH) {
                            width = (int) (videoSize[0] * scaleH);
                            height = mStreamingHeight;
                        } else {
                            width = mStreamingWidth;
                            height = (int) (videoSize[1] * scaleW);
                        }

                        // Centers the resized surface horizontally; layout params have to be set
                        // on the UI thread, as this callback runs on the stream thread.
                        final RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(width, height);
                        parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                svStreaming.setLayoutParams(parms);
                            }
                        });

                        // The decoder is built with the video's own size; only the surface's
                        // layout params carry the fitted size.
                        mVideoDecoder = videoDecoder = new VideoDecoder(svStreaming, videoSize[0], videoSize[1]);
                        videoDecoder.initDecoder();

                        // Once decoding starts, hides the spinner and clears the background that
                        // stop sets to black.
                        sendHandle(new Runnable() {
                            @Override
                            public void run() {
                                svStreaming.setBackgroundColor(Color.TRANSPARENT);
                                pbProgress.setVisibility(View.INVISIBLE);
                                svStreaming.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    // Only the first i bytes are valid, so they are copied into an exact-size
                    // array that the header and the decoder share, apart from the callback's
                    // buffer.
                    byte[] video_data = new byte[i];
                    System.arraycopy(bytes, 0, video_data, 0, i);
                    avStreamIOHead.setVideoData(video_data); // Stores a copy of the received frame data

                    if (videoDecoder != null) {
                        // Only frames that reach a decoder move mTimestamp, so frames dropped
                        // before the first I-frame leave the progress unchanged.
                        mTimestamp = avStreamIOHead.getTimestamp();
                        videoDecoder.onFrameData(video_data, avStreamIOHead, i, avStreamIOHead.getTimestamp());
                    }
                }
            }

            @Override
            public void onAudioReceived(AVStreamIOHead avStreamIOHead, byte[] bytes, int i) {
                if (!isPlaying) {
                    return;
                }

                // Audio needs no key frame: the first packet after a release creates and starts a
                // new decoder. The payload copy is stored through setVideoData, the same setter
                // used for video, and the whole header is queued.
                AudioDecoder audioDecoder = mAudioDecoder;
                if (audioDecoder == null) {
                    mAudioDecoder = audioDecoder = new AudioDecoder();
                    audioDecoder.start();
                }
                byte[] audio_data = new byte[i];
                System.arraycopy(bytes, 0, audio_data, 0, i);
                avStreamIOHead.setVideoData(audio_data);

                audioDecoder.addData(avStreamIOHead);
            }

            @Override
            public void onJsonReceived(AVStreamIOHead avStreamIOHead, String json) {
                handleResponse(avStreamIOHead, json);
            }

            @Override
            public void onThumbReceived(AVStreamIOHead head, byte[] data, int length) {
                // The path is built for any thumbnail id, but only the one matching this
                // fragment's file is written.
                String path = PureCamParameter.getThumbVideoPath(getActivity().getApplicationContext(), head.getThumbnailFileId());
                if (head.getThumbnailFileId() == mVideoData.file_id) {
                    saveThumbData(path, data, length);
                }
            }
        };

        mediaTranscoderListener = new MediaTranscoder.Listener() {

            long fileSize = 0;

            @Override
            public void onTranscodeProgress(double progress) {
                // The conversion fills the second half of the bar: a fraction of 0.4 gives 0.4 ×
                // 50 + 50 = 70%. A negative value shows 99%.
                if (progress < 0) {
                    tvHint.setText("99%");
                } else {
                    final int converted = new Double(progress * 50).intValue() + 50;
                    tvHint.setText(converted + "%");
                }
            }

            @Override
            public void onTranscodeCompleted() {
                // After the mp4 is written, the new file and the movies folder are passed to
                // FileManager's scan calls. The downloaded source file is then deleted, and the
                // idle UI is restored before the host is told.
                PureCamParameter parameter = new PureCamParameter(getContext());
                String path = parameter.getPureCamMoviesAbsolute(getContext(), parameter.getPureCamDefaultPosition());
                DebugUtility.showLog(TAG, "onCompleted path:" + path);
                FileManager.scanMedia(getActivity(), getConvertMp4FilePath());
                FileManager.scanFileDir(getActivity(), path);

                // delete ts file
                File oldFile = new File(getDownloadFileTSPath());
                if (oldFile.exists()) {
                    oldFile.delete();
                }
                setDownloadUI(false);
                mOnVideoActionListener.onDownloadCompleted();
            }

            @Override
            public void onTranscodeCanceled() {
                // Cancellation and failure both restore the idle preview UI and report through
                // onError.
                setDownloadUI(false);
                mOnVideoActionListener.onError("onTranscodeCanceled");
            }

            @Override
            public void onTranscodeFailed(Exception exception) {
                setDownloadUI(false);
                mOnVideoActionListener.onError(exception.getMessage());
            }
        };
    }

    @Override
    protected void onBackPress() {

    }

    @Override
    protected void onClick(View v) {

    }

    /**
     * Registers for session data and shows the preview. A thumbnail already on disk is shown at
     * once; otherwise it is requested and comes back through onThumbReceived, which saves and then
     * shows it.
     */
    public void initP2P() {
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(onDataReceivedListener);
        File file = new File(mVideoData.thumbPath);
        if (file.exists()) {
            DebugUtility.showLog(TAG, "file.exists():" + mVideoData.file_id);
            ivPreview.setImageURI(Uri.fromFile(file));
        } else {
            DebugUtility.showLog(TAG, "getThumb:" + mVideoData.file_id);
            DvrPost.getThumb(mVideoData.file_id, mVideoData.file_name);
        }
    }

    /**
     * Writes the first length bytes of data to path, then shows the file as the preview on the UI
     * thread through sendHandle. On an IOException the error is logged and the preview is left
     * unchanged.
     */
    private void saveThumbData(final String path, byte[] data, int length) {
        File file = new File(path);
        try {
            FileOutputStream fos = new FileOutputStream(file.getPath());
            fos.write(data, 0, length);
            fos.close();
            sendHandle(new Runnable() {
                @Override
                public void run() {
                    ivPreview.setImageURI(Uri.fromFile(new File(path)));
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "Exception in photoCallback", e);
        }

        Log.w(TAG, "saveThumbData: " + file.getAbsolutePath());
    }

    /**
     * Dispatches the device's JSON replies by command number. Most are parsed into
     * P2PBaseParseClass and branch on isSuccess. UI work is posted with sendHandle or
     * runOnUiThread because this runs on the session callback thread.
     */
    private void handleResponse(AVStreamIOHead avStreamIOHead, String json) {
        if (avStreamIOHead.getCommand() == 1067) {
            Gson gson = new Gson();
            P2PBaseParseClass ppbpc = gson.fromJson(json, P2PBaseParseClass.class);

            // An error_code of -4 opens the alert dialog. Any other failure calls play() again,
            // which re-sends the play request when no decoder exists and otherwise resumes.
            if (ppbpc.error_code == -4) {
                alert();
            } else if (ppbpc.isSuccess()) {
                // Playback is already open, so the sound still has to be started.
                DvrPost.startAudio();
            } else {
                play();
            }
        } else if (avStreamIOHead.getCommand() == 1005) {
            Gson gson = new Gson();
            P2PBaseParseClass ppbpc = gson.fromJson(json, P2PBaseParseClass.class);
            // A failed 1005 reply is followed by another audio start request.
            if (!ppbpc.isSuccess()) {
                DvrPost.startAudio();
            }
        } else if (avStreamIOHead.getCommand() == 1074) {
            isCompletion = false;
        } else if (avStreamIOHead.getCommand() == 1075) {
            // Releasing the decoders means the next play() finds none and sends a fresh play
            // request instead of resuming.
            isCompletion = true;
            releaseDecoder();
        } else if (avStreamIOHead.getCommand() == 1004 ||
                avStreamIOHead.getCommand() == 1006 ||
                avStreamIOHead.getCommand() == 1001) {
            // These responses need no handling.
        } else if (avStreamIOHead.getCommand() == 1070) {
            Gson gson = new Gson();
            P2PBaseParseClass ppbpc = gson.fromJson(json, P2PBaseParseClass.class);
            if (ppbpc.isSuccess()) {
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.playback_delete_completed, Toast.LENGTH_SHORT).show();
                        mOnVideoActionListener.onDeleteCompleted();
                    }
                });
            } else {
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.check_DVR, Toast.LENGTH_SHORT).show();
                        mOnVideoActionListener.onError("delete fail");
                    }
                });
            }
        } else if (avStreamIOHead.getCommand() == 1062) {
            Gson gson = new Gson();
            P2PBaseParseClass ppbpc = gson.fromJson(json, P2PBaseParseClass.class);
            // On success, the download is started on the UI thread through getMediaFile; on
            // failure, only a toast is shown.
            if (!ppbpc.isSuccess()) {
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.check_DVR, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        getMediaFile();
                    }
                });
            }
        } else if (avStreamIOHead.getCommand() == 1065) {
            Gson gson = new Gson();
            P2PBaseParseClass ppbpc = gson.fromJson(json, P2PBaseParseClass.class);
            if (!ppbpc.isSuccess()) {
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.check_DVR, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // The flag is cleared before the request, so after a stop the file is requested
                // again only once, however many successful 1065 replies follow.
                if (isDownloadStop) {
                    isDownloadStop = false;
                    DvrPost.getMediaFile(mVideoData.file_id, mVideoData.file_name);
                }
            }
        } else if (avStreamIOHead.getCommand() == 1073) {
            Log.w(TAG, "handleResponse CMD_CLIENT_SEEK_VIDEO:" + json);

        } else {
            Log.w(TAG, "handleResponse else:" + json);
        }
    }

    /**
     * Set by play, resume and seekToPosition; cleared by pause, stop, stopForDownload and
     * sendVideoRequest.
     */
    private boolean isPlaying = false;

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Registers the listener again each time. With no decoder, it shows the spinner and asks the
     * device to play the file from its start. With a decoder still held, playback was only paused,
     * so it resumes instead.
     */
    public void play() {
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(onDataReceivedListener);

        if (mVideoDecoder == null) {
            setVideoUI(true);
            DebugUtility.showLog(TAG, "FILE_ID:" + mVideoData.file_id + ", FILE_NAME:" + mVideoData.file_name);
            DvrPost.playFile(mVideoData.file_id, mVideoData.file_name);
            isPlaying = true;
            isCompletion = false;
        } else {
            resume();
        }
    }

    /**
     * Audio is restarted with its own request because pause stops it separately from the video.
     */
    private void resume() {
        DvrPost.setVideoResume(mVideoData.file_id);
        DvrPost.startAudio();
        isPlaying = true;
    }

    /**
     * Keeps the decoders and the listener, so the next play() resumes rather than starting over.
     */
    public void pause() {
        isPlaying = false;
        DvrPost.setVideoPause(mVideoData.file_id);
        DvrPost.stopAudio();
    }

    /**
     * Unlike pause, detaches the listener and frees the decoders, so the next play starts a new
     * stream. The black background covers the last frame until a new decoder clears it.
     */
    public void stop() {
        isPlaying = false;
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(null);
        setVideoUI(false);
        DvrPost.stopAudio();
        DvrPost.stopVideo();
        svStreaming.setBackgroundColor(Color.BLACK);

        releaseDecoder();
    }

    /**
     * Leaves the listener registered so download replies still arrive. Turning the video UI off
     * and then on ends in the playable layout with the spinner, and the reset timestamp makes
     * progress read 0.
     */
    public void stopForDownload() {
        isPlaying = false;
        DvrPost.stopAudio();
        DvrPost.stopVideo();
        releaseDecoder();
        setVideoUI(false);
        setVideoUI(true);

        mTimestamp = 0;
    }

    /**
     * position is in thousandths of the total length. For example, with file_duration 60000 and
     * position 250, the device is asked to seek to 60000 × 250 / 1000 = 15000. After the release,
     * the next I-frame builds a fresh decoder.
     */
    public void seekToPosition(long position) {
        // First stop the decoder, then set the video ui -off ---- on, and then set the playback position.
        releaseDecoder();
        setVideoUI(false);
        setVideoUI(true);

        long currentPosition = getVideoTotalLength() * position / 1000;
        currentPosition = Math.round(currentPosition);
        DvrPost.setVideoSeekPosition(mVideoData.file_id, currentPosition);

        isPlaying = true;
    }

    /**
     * After completion, returns the full length and zeroes mTimestamp, so progress restarts from 0
     * when the next frames arrive.
     */
    public long getVideoProgress() {
        if (isCompletion) {
            mTimestamp = 0;
            return getVideoTotalLength();
        }
        return mTimestamp;
    }

    /**
     * A duration of 0 or below gives 1, so the returned length is always positive.
     */
    public long getVideoTotalLength() {
        if (mVideoData.file_duration <= 0) {
            return 1;
        }
        return mVideoData.file_duration;
    }

    /**
     * Largest surface size seen by StreamingLayoutListener; both values stay 0 until the first
     * layout pass.
     */
    private int mStreamingWidth = 0, mStreamingHeight = 0;

    /**
     * true shows the surface and hides the preview and hint; false hides the surface and shows the
     * preview and hint. The spinner is visible in both cases until the first decoded I-frame hides
     * it.
     */
    public void setVideoUI(final boolean status) {
        if (status) { // Show playable UI,
            svStreaming.setVisibility(View.VISIBLE);
            pbProgress.setVisibility(View.VISIBLE);
            ivPreview.setVisibility(View.INVISIBLE);
            tvHint.setVisibility(View.INVISIBLE);
        } else {
            svStreaming.setVisibility(View.INVISIBLE);
            pbProgress.setVisibility(View.VISIBLE);
            ivPreview.setVisibility(View.VISIBLE);
            tvHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps only the largest width and height seen, so a later, smaller layout, such as after the
     * surface is fitted to the video, does not shrink the area. For example, 1080x600 followed by
     * 1066x600 keeps 1080x600.
     */
    class StreamingLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {

            if (svStreaming.getWidth() > mStreamingWidth) {
                mStreamingWidth = svStreaming.getWidth();
            }

            if (svStreaming.getHeight() > mStreamingHeight) {
                mStreamingHeight = svStreaming.getHeight();
            }
        }
    }

    /**
     * Stops playback on the device, then looks for an already converted mp4. If one exists, any
     * running download is stopped and true is returned. Otherwise, when downloadEnable is set, the
     * file is requested, or a running download is stopped; false is returned. The worker thread
     * itself starts later in getMediaFile.
     */
    private boolean sendVideoRequest(boolean downloadEnable) {
        isPlaying = false;
        setVideoUI(false);
        DvrPost.stopAudio();
        DvrPost.stopVideo();

        String path = getConvertMp4FilePath();
        File videoFile = new File(path);
        if (videoFile.exists()) {
            Uri photoUri = Uri.fromFile(videoFile);
            DebugUtility.showLog(TAG, "videoFile.exists():" + photoUri);
            if (isDownloading()) {
                downloadRunnable.stop();
            }
            return true;
        } else {
            if (downloadEnable) {
                if (!isDownloading()) {
                    DvrPost.getMediaFile(mVideoData.file_id, mVideoData.file_name);
                } else {
                    downloadRunnable.stop();
                }
            }

            return false;
        }
    }

    /**
     * Returns true when no converted mp4 exists yet; the host then gets onDownloadStart. When the
     * mp4 is already there, it gets onDownloadCompleted at once.
     */
    public boolean startDownload() {
        boolean disableDownloadRequest = sendVideoRequest(true);
        if (!disableDownloadRequest) {
            mOnVideoActionListener.onDownloadStart();
        } else {
            mOnVideoActionListener.onDownloadCompleted();
        }

        return !disableDownloadRequest;
    }

    /**
     * Also cancels the conversion when mFuture is set, since the download worker may already have
     * finished.
     */
    private void stopDownload() {
        if (isDownloading()) {
            Log.w(TAG, "stopDownload: ");
            downloadRunnable.stop();
        }

        if (mFuture != null) {
            mFuture.cancel(true);
        }
    }

    /**
     * A worker that has stopped or finished counts as not downloading.
     */
    private boolean isDownloading() {
        return (downloadRunnable != null) && !downloadRunnable.isStop();
    }

    /**
     * Saves to the movies folder under the device's file name, using the application's session
     * handle. The worker runs on a new thread and reports through getDownloadListener.
     */
    private void getMediaFile() {
        setDownloadUI(true);

        String path = getDownloadFileTSPath();
        int handleSession = ((P2PApplication) getActivity().getApplication()).getHandleSession();
        downloadRunnable = new P2PFileDownloadRunnable(handleSession, mVideoData.file_id, path, getDownloadListener());
        new Thread(downloadRunnable).start();
    }

    /**
     * Handle of the running conversion; set by startMediaTranscoder and cancelled by stopDownload.
     */
    private Future<Void> mFuture;

    /**
     * The folder and file name are joined directly, so the folder string from
     * getPureCamMoviesAbsolute must already end with a separator.
     */
    private String getDownloadFileTSPath() {
        PureCamParameter parameter = new PureCamParameter(getContext());
        String path = parameter.getPureCamMoviesAbsolute(getContext(), parameter.getPureCamDefaultPosition());
        Log.w(TAG, "getDownloadFileTSPath: " + path + mVideoData.file_name);
        return path + mVideoData.file_name;
    }

    /**
     * Same folder as the download, with "ts" in the name replaced by "mp4"; for example, clip.ts
     * becomes clip.mp4.
     */
    private String getConvertMp4FilePath() {
        PureCamParameter parameter = new PureCamParameter(getContext());
        String path = parameter.getPureCamMoviesAbsolute(getContext(), parameter.getPureCamDefaultPosition());
        String targetFile = mVideoData.file_name.replace("ts", "mp4");
        Log.w(TAG, "getConvertMp4FilePath: " + path + targetFile);
        return path + targetFile;
    }

    /**
     * Each callback posts its work through sendHandle, so the view and the host listener are
     * touched on the UI thread.
     */
    private P2PFileDownloadRunnable.OnDownloadListener getDownloadListener() {
        return new P2PFileDownloadRunnable.OnDownloadListener() {

            @Override
            public void onDownloading(final int currently, final int total) {
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        // The download fills the first half of the bar: 3 of 6 units gives 3 / 6 ×
                        // 50 = 25%.
                        final float progress = currently / (float) total * 50;
                        tvHint.setText(String.format("%2.0f%%", progress));
                    }
                });
            }

            @Override
            public void onCompleted(final int fileID, final String filePath) {
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        // A result for another file id is reported as an error. mp4 files need no
                        // conversion, so they are scanned and reported complete here. Any other
                        // file is converted from the downloaded path to getConvertMp4FilePath, and
                        // the download UI stays up until the transcoder listener ends it.
                        if (fileID == mVideoData.file_id) {
                            if (mVideoData.file_name.contains("mp4")) {
                                PureCamParameter parameter = new PureCamParameter(getContext());
                                String path = parameter.getPureCamMoviesAbsolute(getContext(), parameter.getPureCamDefaultPosition());
                                DebugUtility.showLog(TAG, "onCompleted path:" + path);
                                FileManager.scanMedia(getActivity(), getDownloadFileTSPath());
                                FileManager.scanFileDir(getActivity(), path);
                                setDownloadUI(false);
                                mOnVideoActionListener.onDownloadCompleted();
                            } else {
                                File file = new File(filePath);
                                startMediaTranscoder(getConvertMp4FilePath(), Uri.fromFile(file));
                            }
                        } else {
                            setDownloadUI(false);
                            mOnVideoActionListener.onError("fileID != mVideoData.file_id");
                        }
                    }
                });
            }

            @Override
            public void onError(final String msg) {
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may be detached by the time this runs, so the toast is
                        // skipped when there is no activity.
                        if (getActivity() != null && getActivity().getApplicationContext() != null) {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.check_DVR, Toast.LENGTH_SHORT).show();
                        }
                        mOnVideoActionListener.onError(msg);
                    }
                });
            }

            @Override
            public void onStop() {
                // Only sets the flag; the file is requested again on the next successful 1065
                // reply.
                isDownloadStop = true;
            }
        };
    }

    private final double CONVERTER_VALUE = 1E06;

    /**
     * Opens the downloaded file read-only through the ContentResolver and converts it to path with
     * the 720p preset, reporting through mediaTranscoderListener. If the file cannot be opened, a
     * toast is shown and the method returns without restoring the download UI.
     */
    private void startMediaTranscoder(final String path, final Uri uri) {
        final ContentResolver resolver = getContext().getContentResolver();
        ParcelFileDescriptor descriptor;
        try {
            descriptor = resolver.openFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            Log.w("Could not open '" + uri + "'", e);
            Toast.makeText(getContext(), "File not found.", Toast.LENGTH_LONG).show();
            return;
        }

        final FileDescriptor fileDescriptor = descriptor.getFileDescriptor();

        MediaFormatStrategy strategy = MediaFormatStrategyPresets.createAndroid720pStrategy(
                8000000, // bit rate
                128000, // audio bit rate
                1 // audio channel count
        );

        mFuture = MediaTranscoder.getInstance().transcodeVideo(fileDescriptor, path
                , strategy, mediaTranscoderListener);


    }

    /**
     * true shows only the spinner and the percentage hint; false returns to the idle preview
     * layout.
     */
    private void setDownloadUI(boolean status) {
        if (status) {
            svStreaming.setVisibility(View.INVISIBLE);
            pbProgress.setVisibility(View.VISIBLE);
            ivPreview.setVisibility(View.INVISIBLE);
            tvHint.setVisibility(View.VISIBLE);
        } else {
            setVideoUI(false);
        }
    }

    /**
     * The result comes back as a 1070 reply, which shows a toast and calls onDeleteCompleted or
     * onError.
     */
    public void startDelete() {
        DvrPost.getDeleteFile(mVideoData.file_id);
        mOnVideoActionListener.onDeleteStart();
    }

    private void setActionListener(OnVideoActionListener onVideoActionListener) {
        mOnVideoActionListener = onVideoActionListener;
    }

    /**
     * Callbacks to the hosting UI. onError gets a message from the transcoder, the download worker
     * or a fixed string.
     */
    public interface OnVideoActionListener {
        void onError(String msg);

        void onDeleteStart();

        void onDownloadStart();

        void onDownloadCompleted();

        void onDeleteCompleted();
    }

    /**
     * Set from outside; the alert's button calls setPauseStatus(true) on it, so it must be set
     * before a -4 reply can arrive.
     */
    public PlaybackVideoDialog mParent = null;

    /**
     * Runs on the UI thread because it is called while handling replies. The dialog cannot be
     * cancelled, so it closes only through its button; on API 21 and above it uses the Material
     * alert theme.
     */
    public void alert() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pbProgress.setVisibility(View.INVISIBLE);
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= 21) {
                    builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(getActivity());
                }
                builder.setMessage(getString(R.string.ALERT_OTHERS_USE))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mParent.setPauseStatus(true);
                                    }
                                });
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .show();
            }
        });

    }
}
