/*
 * Shows one video page: a thumbnail preview loaded with Glide from the parceled VideoItemClass, a
 * VideoView pointed at its URL, a progress bar and a hint text. The public methods play, pause,
 * stop, enableDownloadLayout and setDownloadProgress switch between the preview, playback and
 * download views. getProgress and setSeekBarProgress read or set the playback position on a 0 to
 * 1000 scale. The prepared listener stores the duration that this scale depends on.
 */
package com.beldetia.purecam.mydvr;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.beldetia.purecam.R;
import com.beldetia.purecam.mydvr.MyVideoVideoDisplayClass.VideoItemClass;
import com.beldetia.storage.GlideLoader;

import plugin.debug.DebugUtility;

import util.base.BaseFragment;

public class VideoContentFragment extends BaseFragment {
  public static final String TAG = "VideoContentFragment";

  private static final String BUNDLE_DID = "bundle_did";
  private static final String BUNDLE_VIDEO_DATA = "bundle_video_data";

  private VideoItemClass mVideoData;
  /**
   * Set when the player is prepared; until then it is 0, so getProgress returns 0 and
   * setSeekBarProgress seeks to 0.
   */
  private int playerDuration = 0;

  public static VideoContentFragment newInstance(String DVRDID, VideoItemClass videoData) {
    Bundle bundle = new Bundle();
    bundle.putString(BUNDLE_DID, DVRDID);
    bundle.putParcelable(BUNDLE_VIDEO_DATA, videoData);

    VideoContentFragment fragment = new VideoContentFragment();
    fragment.setArguments(bundle);

    return fragment;
  }

  /**
   * Shows the video surface over the preview before starting; the progress bar and hint keep their
   * current visibility.
   */
  public void play() {
    vvVideo.setVisibility(View.VISIBLE);
    ivPreview.setVisibility(View.INVISIBLE);
    vvVideo.start();
  }

  public void pause() {
    vvVideo.pause();
  }

  /**
   * Returns the page to its preview state, with the progress bar and hint shown.
   */
  public void stop() {
    vvVideo.stopPlayback();
    vvVideo.setVisibility(View.INVISIBLE);
    ivPreview.setVisibility(View.VISIBLE);
    pbProgress.setVisibility(View.VISIBLE);
    tvHint.setVisibility(View.VISIBLE);
  }

  /**
   * true hides both the video and the preview, leaving the progress bar and hint; false shows the
   * preview with the progress bar but hides the hint.
   */
  public void enableDownloadLayout(boolean enable) {
    if (enable) {
      vvVideo.setVisibility(View.INVISIBLE);
      ivPreview.setVisibility(View.INVISIBLE);
      pbProgress.setVisibility(View.VISIBLE);
      tvHint.setVisibility(View.VISIBLE);
    } else {
      vvVideo.setVisibility(View.INVISIBLE);
      ivPreview.setVisibility(View.VISIBLE);
      pbProgress.setVisibility(View.VISIBLE);
      tvHint.setVisibility(View.INVISIBLE);
    }
  }

  public void setDownloadProgress(String percentage) {
    tvHint.setText(percentage);
  }

  /**
   * Builds the listeners that setVideoView attaches, so this must run before viewDidLoad or null
   * listeners are registered.
   */
  @Override
  protected void setListener() {
    // Returning true marks the error as handled, so VideoView does not fall back to its own error
    // handling; the extra code is logged by name only for UNKNOWN and SERVER_DIED errors.
    errorListener = new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        DebugUtility.showLog("onError:" + what + "," + extra);
        Toast.makeText(getActivity().getApplicationContext(), R.string.mydvr_register_system_error, Toast.LENGTH_SHORT).show();

        switch (what) {
          case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            handleExtras(extra);
            break;
          case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            handleExtras(extra);
            break;
        }

        return true;
      }
    };

    onPreparedListener = new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mediaPlayer) {
        playerDuration = vvVideo.getDuration();
      }
    };
  }

  @Override
  protected void viewDidLoad() {
    ivPreview = getViewById(R.id.ivPreview);
    vvVideo = getViewById(R.id.vvVideo);
    pbProgress = getViewById(R.id.pbProgress);
    tvHint = getViewById(R.id.tvHint);

    Bundle argument = getArguments();
    mVideoData = argument.getParcelable(BUNDLE_VIDEO_DATA);

    GlideLoader.loadImageCenterCrop(getContext(), ivPreview, mVideoData.imgThumb);
    setVideoView();
  }

  @Override
  protected void baseViewDidAppear() {

  }

  @Override
  protected int getLayoutResource() {
    return R.layout.fg_mydvr_video_content;
  }

  @Override
  protected void onClick(View view) {

  }

  @Override
  protected void onBackPress() {

  }

  private void setVideoView() {
    vvVideo.setVisibility(View.INVISIBLE);
    // Keeps the video surface above the window content, while the view itself stays hidden until
    // play.
    vvVideo.setZOrderOnTop(true);

    DebugUtility.showLog(TAG, "URL:" + mVideoData.videoURL);
    vvVideo.setVideoURI(Uri.parse(mVideoData.videoURL));
    vvVideo.setOnErrorListener(errorListener);
    vvVideo.setOnPreparedListener(onPreparedListener);
  }

  /**
   * Takes the extra code from onError; codes other than the four listed are ignored.
   */
  private void handleExtras(int what) {
    switch (what) {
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

  // Progress is scaled to 0..1000 of the total duration
  public int getProgress() {
    // Example: at 30000 ms into a 120000 ms video, this gives 0.25 * 1000 = 250.
    if (playerDuration > 0) {
      return Math.round(((float) vvVideo.getCurrentPosition() / (float) playerDuration) * 1000.0f);
    } else {
      return 0;
    }
  }

  public void setSeekBarProgress(int progress) {
    // Inverse of getProgress: progress 250 on a 120000 ms video seeks to 120000 * 250 / 1000 =
    // 30000 ms, with the multiplication done before the division in int arithmetic.
    vvVideo.seekTo(playerDuration * progress / 1000);
  }

  private ImageView ivPreview;
  private VideoView vvVideo;
  private ProgressBar pbProgress;
  private TextView tvHint;

  private MediaPlayer.OnErrorListener errorListener;
  private MediaPlayer.OnPreparedListener onPreparedListener;
}
