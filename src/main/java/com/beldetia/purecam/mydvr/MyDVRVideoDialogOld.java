/*
 * Plays one video from a URL in a dialog, with play, pause and close buttons and a seek bar that
 * runs from 0 to 1000. The URL goes from newInstance through the fragment arguments to
 * setVideoView, which starts playback as soon as the views are loaded. onPrepared records the
 * duration, which both seek-bar conversions use. Each onResume seeks to stopPosition and starts a
 * background loop that reads the playback position about every 100 ms and posts bar updates;
 * onPause saves the position and sets isPause, which ends that loop.
 */
package com.beldetia.purecam.mydvr;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.beldetia.purecam.R;

import plugin.base.BaseDialogFragment;
import plugin.debug.DebugUtility;

import util.IButton;

@Deprecated
public class MyDVRVideoDialogOld extends BaseDialogFragment {

    public static final String TAG = "MyDVRVideoDialogOld";
    private static final String BUNDLE_VIDEO_URL = "video_url";

    /**
     * Exit condition of the polling loop: set in onPause and cleared in onResume.
     */
    private boolean isPause = false;
    /**
     * Milliseconds to resume from, written by onPause and by every posted bar update.
     */
    private int stopPosition = 0;
    /**
     * Milliseconds from getDuration, 0 until onPrepared runs; the loop posts progress only while
     * this is positive.
     */
    private int playerDuration = 0;
    private int playerCurrent = 0;
    /**
     * True while the user drags the bar, so the polling loop does not overwrite the thumb.
     */
    private boolean isSeekBarTouch = false;

    private VideoView vvVideo;
    private IButton btnClose, btnPause, btnPlay, btnDownload, btnDelete;

    private ProgressBar pbProgress;
    private SeekBar sbProgress;

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnPreparedListener onPreparedListener;

    /**
     * The URL is kept in the arguments bundle rather than a field, so setVideoView can read it
     * back after the fragment is re-created.
     */
    public static MyDVRVideoDialogOld newInstance(String url) {
        Log.w(TAG, "newInstance: " + url);
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_VIDEO_URL, url);

        MyDVRVideoDialogOld myVideoDialog = new MyDVRVideoDialogOld();
        myVideoDialog.setArguments(bundle);
        return myVideoDialog;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
    }

    @Override protected void createListener() {
        onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeekBarTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (playerDuration < 0) {
                    isSeekBarTouch = false;
                    return;
                }
                int progress = seekBar.getProgress();
                Log.w(TAG, "onStopTrackingTouch: progress:" + progress + ",seekTo:" + playerDuration * progress / 100);
                // The bar runs from 0 to 1000, so for a 60000 ms video a release at 500 seeks to
                // 500 * 60000 / 1000 = 30000 ms; before onPrepared the duration is 0 and this
                // seeks to 0.
                vvVideo.seekTo(progress * playerDuration / 1000);
                isSeekBarTouch = false;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        };
        onPreparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                playerDuration = vvVideo.getDuration();
            }
        };

        onErrorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                DebugUtility.showLog("onError:" + what + "," + extra);
                // The same toast is shown for every error code; only the log tells them apart.
                Toast.makeText(getActivity().getApplicationContext(), R.string.mydvr_register_system_error, Toast.LENGTH_SHORT).show();

                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        handleExtras(extra);
                        break;
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        handleExtras(extra);
                        break;
                }

                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // an OnCompletionListener.
                return true;
            }
        };
    }

    /**
     * Only logs the name of the known extra codes; any other value passes without a log line.
     */
    private void handleExtras(int extra) {
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                DebugUtility.showLog("MEDIA_ERROR_IO");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                DebugUtility.showLog("MEDIA_ERROR_MALFORMED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                DebugUtility.showLog("MEDIA_ERROR_UNSUPPORTED");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                DebugUtility.showLog("MEDIA_ERROR_TIMED_OUT");
                break;
        }
    }

    @Override protected void viewDidLoad() {
        vvVideo = getViewById(R.id.vvVideo);
        btnPlay = getViewById(R.id.btnPlay);
        btnClose = getViewById(R.id.btnClose);
        btnPause = getViewById(R.id.btnPause);
        btnDownload = getViewById(R.id.btnDownload);
        btnDelete = getViewById(R.id.btnDelete);

        sbProgress = getViewById(R.id.sbProgress);
        pbProgress = getViewById(R.id.pbProgress);

        sbProgress.setOnSeekBarChangeListener(onSeekBarChangeListener);

        setVideoView();
        addOnClickListener(btnPlay, btnClose, btnPause);
    }

    private void setVideoView() {
        // Places the video surface above the dialog window so the window does not cover it.
        vvVideo.setZOrderOnTop(true);
        vvVideo.setVideoURI(Uri.parse(getArguments().getString(BUNDLE_VIDEO_URL)));
        DebugUtility.showLog(TAG, "URL:" + getArguments().getString(BUNDLE_VIDEO_URL));
        vvVideo.setOnErrorListener(onErrorListener);
        vvVideo.setOnPreparedListener(onPreparedListener);
        // Playback starts before the duration is known; onPrepared fills in playerDuration later.
        vvVideo.start();
    }

    @Override protected void baseViewDidAppear() {
    }

    @Override public void onPause() {
        super.onPause();
        // Saved before pausing so onResume can seek back to the same point.
        stopPosition = vvVideo.getCurrentPosition();
        vvVideo.pause();
        isPause = true;
    }

    @Override public void onResume() {
        super.onResume();
        // On the first resume stopPosition is still 0, so the video restarts from the beginning.
        vvVideo.seekTo(stopPosition);
        vvVideo.start();
        isPause = false;

        // Starts a new polling loop on each resume; the previous loop exits once it sees isPause
        // set.
        startVideoSeekBarControl();
    }

    @Override protected void onClick(View view) {
        if (view == btnPlay) {
            // Starts playback only when the video is stopped, so tapping play during playback does
            // nothing.
            if (vvVideo.isPlaying()) {
            } else {
                vvVideo.start();
            }
        } else if (view == btnPause) {
            vvVideo.pause();
        } else if (view == btnClose) {
            // Playback is paused before the dialog is dismissed.
            vvVideo.pause();
            dismiss();
        }
    }

    /**
     * start update playing seek bar thread
     */
    private void startVideoSeekBarControl() {
        addLoadThread(new Runnable() {
            @Override public void run() {
                // Shows the loading spinner and disables the bar until the first real progress
                // value is posted.
                setSeekBarProgress(-1);
                do {
                    try {
                        // If the view can no longer report a position, the loop ends.
                        playerCurrent = vvVideo.getCurrentPosition();
                    } catch (Exception e) {
                        return;
                    }
                    try {
                        // while the user drags the seek bar, skip updating and go straight to the pause check
                        if (isSeekBarTouch) {
                            continue;
                        }
                        if (playerDuration > 0) {
                            // For example, at 15000 ms of a 60000 ms video this posts 15000 * 1000
                            // / 60000 = 250.
                            setSeekBarProgress(playerCurrent * 1000 / playerDuration);
                        }
                        // A value of 1000 means playback reached the end, so polling stops until
                        // the next onResume.
                        if (sbProgress.getProgress() >= 1000) {
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        // Sets the polling interval of about 100 ms between position reads.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (!isPause);
            }
        });
    }

    /**
     * @param progress = -1 means set loading ui , otherwise set seekbar progress
     */
    private void setSeekBarProgress(final int progress) {
        // The view changes are wrapped in a Runnable and handed to sendHandle, so the polling
        // thread does not touch the views itself.
        sendHandle(new Runnable() {
            @Override
            public void run() {
                if (progress >= 0) {
                    // The bar's 0..1000 is turned back into milliseconds, the unit onResume seeks to.
                    stopPosition = progress * playerDuration / 1000;
                    sbProgress.setEnabled(true);
                    sbProgress.setProgress(progress);
                    pbProgress.setVisibility(View.INVISIBLE);
                } else {
                    // Loading mode: the bar cannot be dragged and the spinner is shown.
                    sbProgress.setEnabled(false);
                    pbProgress.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The layout that holds every view viewDidLoad looks up by id.
     */
    @Override protected int getLayoutResource() { return R.layout.dialog_mydvr_video_old; }
}
