/*
 * Shows a paged player over a flattened list of recorded videos, with play, pause, seek, download
 * and delete controls that act on the page at mCurrentIndex. Each page is a VideoContentFragment
 * that the pager's adapter registers by position; the dialog looks the page up and calls it, and
 * hears back about download and delete progress through an OnVideoActionListener. A background
 * poller fills the seek bar while isPause is false and posts each value to the UI. A page change
 * pauses that poll, stops the neighbouring pages, starts the new page's connection and schedules
 * autoplay two seconds later. On dismissal the target fragment gets RESULT_CANCELED, unless a
 * delete already reported RESULT_CODE_DEL_COMPLETE.
 */
package com.beldetia.purecam.playback;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.beldetia.p2p.parse.VideoList;
import com.beldetia.purecam.R;

import java.util.ArrayList;

import plugin.base.BaseDialogFragment;
import plugin.permission.PermissionUtility;
import plugin.ui.FragmentPositionPagerAdapter;
import plugin.ui.view.hViewPager;

import util.IButton;

public class PlaybackVideoDialog extends BaseDialogFragment {

    public static final String TAG = "PlaybackVideoDialog";
    /**
     * Sent to the target fragment when a delete finishes, and also stored in mResultCode so that
     * onDismiss does not send a cancel result as well.
     */
    public static final int RESULT_CODE_DEL_COMPLETE = 257;

    /**
     * Request code for the storage permission request, routed back through
     * onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_STORAGE = 80;
    /**
     * Request code for the delete confirmation dialog, routed back through onActivityResult.
     */
    private final int REQUEST_CODE_DELETE_CONFIRM = 17;

    private static final String BUNDLE_VIDEO_LIST = "bundle_video_list";
    private static final String BUNDLE_PARENT_INDEX = "bundle_parent_index";
    private static final String BUNDLE_CHILD_INDEX = "bundle_child_index";

    private SeekBar sbProgress;
    private IButton btnPlay, btnDelete, btnClose, btnDownload, btnPause;
    private hViewPager vpContent;

    /**
     * Index into the flattened mVideoList, not into the grouped list; every control looks up its
     * page fragment by this value.
     */
    private int mCurrentIndex = 0;
    /**
     * Shared with the seek bar poller thread, whose loop runs while this is false and ends once it
     * is set back to true. It starts true so that the first setPlayStatus call goes ahead.
     */
    private boolean isPause = true;
    /**
     * True while the user drags the seek bar, so the poller skips writing progress over the thumb.
     */
    private boolean isSeekBarTouch = false;
    /**
     * Changes to RESULT_CODE_DEL_COMPLETE only after a delete result reached a target fragment;
     * onDismiss reads it.
     */
    private int mResultCode = Activity.RESULT_CANCELED;

    private ArrayList<VideoList.VideoData> mVideoList;
    /**
     * Pending autoplay thread. A page change starts a new one only when none is alive, so several
     * swipes within the two-second wait share one autoplay, which plays whichever page is current
     * when it fires.
     */
    private Thread mThreadToSetPlayStatus = null;

    /**
     * parentIndex and currentIndex pick the first video as a group and a position inside that
     * group; setViewPager turns them into one flat index. The target fragment and requestCode
     * receive the delete and cancel results.
     */
    public static PlaybackVideoDialog newInstance(Fragment fragment, int requestCode, int parentIndex, int currentIndex, ArrayList<PlaybackVideoDisplayClass> videoList) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_PARENT_INDEX, parentIndex);
        args.putInt(BUNDLE_CHILD_INDEX, currentIndex);
        args.putParcelableArrayList(BUNDLE_VIDEO_LIST, videoList);
        PlaybackVideoDialog fragmentHome = new PlaybackVideoDialog();
        fragmentHome.setArguments(args);
        fragmentHome.setTargetFragment(fragment, requestCode);
        return fragmentHome;
    }

    private ViewPager.OnPageChangeListener onPageChangeListener;
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener;
    private VideoContentFragment.OnVideoActionListener mOnVideoActionListener;

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_playback_video;
    }

    @Override
    protected void createListener() {
        onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The poller keeps the fragment it started with, so it is ended before the index
                // moves on; true leaves the seek bar enabled.
                pauseSeekBar(true);
                mCurrentIndex = position;

                clearNearPager(position);
                sbProgress.setProgress(0);
                startViewPagerContent(position);
                if (mThreadToSetPlayStatus == null || !mThreadToSetPlayStatus.isAlive()) {
                    ThreadToSetPlayStatus();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeekBarTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The progress uses the same 0..1000 scale that the poller writes, and it is
                // handed unchanged to seekToPosition.
                int position = seekBar.getProgress();
                Fragment fragment = ((FragmentPositionPagerAdapter) vpContent.getAdapter()).getRegisteredFragment(mCurrentIndex);
                if (fragment != null && fragment instanceof VideoContentFragment) {
                    ((VideoContentFragment) fragment).seekToPosition(position);
                }
                isSeekBarTouch = false;
            }
        };

        mOnVideoActionListener = new VideoContentFragment.OnVideoActionListener() {
            @Override
            public void onDownloadStart() {
                // Paging and the controls stay locked while a download runs, so the current page
                // cannot change under it; onDownloadCompleted or onError unlocks them.
                vpContent.disableScroll(true);
                setControllerView(false);
            }

            @Override
            public void onDownloadCompleted() {
                vpContent.disableScroll(false);
                setControllerView(true);
                Toast.makeText(getContext(), R.string.playback_download_completed, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onDeleteStart() {
                // A delete only disables the controls, because it ends either by dismissing the
                // dialog or in onError, which turns them back on.
                setControllerView(false);
            }

            @Override
            public void onDeleteCompleted() {
                Fragment targetFragment = getTargetFragment();
                if (targetFragment != null) {
                    // The delete is reported directly and then recorded, so that onDismiss skips
                    // the cancel result. With no target fragment nothing is sent here, and
                    // onDismiss finds no target either.
                    targetFragment.onActivityResult(getTargetRequestCode(), RESULT_CODE_DEL_COMPLETE, null);
                    mResultCode = RESULT_CODE_DEL_COMPLETE;
                }
                dismiss();
            }

            @Override
            public void onError(String message) {
                vpContent.disableScroll(false);
                setControllerView(true);
            }
        };
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Fragment targetFragment = getTargetFragment();
        // Every dismissal except one after a finished delete, including closing with btnClose,
        // reports RESULT_CANCELED.
        if (targetFragment != null && mResultCode != RESULT_CODE_DEL_COMPLETE) {
            targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
        super.onDismiss(dialog);
    }

    private void startViewPagerContent(int index) {
        // Pages the adapter has not created yet, or that are not VideoContentFragment, are skipped
        // without error.
        Fragment fragment = ((FragmentPositionPagerAdapter) vpContent.getAdapter()).getRegisteredFragment(index);
        if (fragment == null || !(fragment instanceof VideoContentFragment)) {
            return;
        }
        ((VideoContentFragment) fragment).initP2P();
    }

    // Stops the pages next to the selected one so only the current video plays.
    private void clearNearPager(int index) {
        // Bounds checks against the flat list; at index 0, for example, only page 1 is stopped.
        if (index > 0) {
            Fragment fragment = ((FragmentPositionPagerAdapter) vpContent.getAdapter()).getRegisteredFragment(index - 1);
            if (fragment != null && fragment instanceof VideoContentFragment) {
                ((VideoContentFragment) fragment).pause();
                ((VideoContentFragment) fragment).stop();
            }
        }
        if (index + 1 < mVideoList.size()) {
            Fragment fragment = ((FragmentPositionPagerAdapter) vpContent.getAdapter()).getRegisteredFragment(index + 1);
            if (fragment != null && fragment instanceof VideoContentFragment) {
                ((VideoContentFragment) fragment).pause();
                ((VideoContentFragment) fragment).stop();
            }
        }
    }

    @Override
    protected void viewDidLoad() {
        btnPlay = getViewById(R.id.btnPlay);
        btnPause = getViewById(R.id.btnPause);
        btnDelete = getViewById(R.id.btnDelete);
        btnDownload = getViewById(R.id.btnDownload);
        btnClose = getViewById(R.id.btnClose);
        sbProgress = getViewById(R.id.sbProgress);
        vpContent = getViewById(R.id.vpContent);

        // The seek bar stays disabled until the poller posts a progress of zero or more.
        sbProgress.setEnabled(false);
        sbProgress.setOnSeekBarChangeListener(onSeekBarChangeListener);

        setViewPager();

        addOnClickListener(btnPlay, btnPause, btnDelete, btnDownload, btnClose);
    }

    @Override
    protected void baseViewDidAppear() {

    }

    private void setViewPager() {
        int pIndex = getArguments().getInt(BUNDLE_PARENT_INDEX);
        int cIndex = getArguments().getInt(BUNDLE_CHILD_INDEX);
        ArrayList<PlaybackVideoDisplayClass> videoList = getArguments().getParcelableArrayList(BUNDLE_VIDEO_LIST);
        mVideoList = new ArrayList<>();
        // Flatten the grouped lists and map (group, child) to a position in the flat list.
        for (int i = 0; i < videoList.size(); ++i) {
            if (i == pIndex) {
                // This runs before the addAll for group i, so size() counts only the earlier
                // groups. Example: groups of 3 and 2 videos with pIndex 1 and cIndex 1 give 3 + 1
                // = 4.
                mCurrentIndex = mVideoList.size() + cIndex;
            }
            mVideoList.addAll(videoList.get(i).items);
        }
        VideoContentAdapter videoContentAdapter = new VideoContentAdapter(getChildFragmentManager(), mVideoList, mOnVideoActionListener);
        vpContent.setAdapter(videoContentAdapter);
        // The current item is set before the page listener is added, so this first jump does not
        // trigger the pause and the delayed autoplay in onPageSelected.
        vpContent.setCurrentItem(mCurrentIndex);
        vpContent.addOnPageChangeListener(onPageChangeListener);
        // Posted so that it runs after the pager has had a chance to lay out and create its page
        // fragments, which the lookups below depend on.
        vpContent.post(new Runnable() {
            @Override
            public void run() {
                startViewPagerContent(mCurrentIndex);
                setPlayStatus();
            }
        });
    }

    @Override
    protected void onClick(View view) {

        if (view == btnPlay) {
            setPlayStatus();
        } else if (view == btnPause) {
            // Pause leaves the seek bar usable. Before the delete confirmation it is disabled
            // instead, and the same page index is deleted when the answer comes back.
            setPauseStatus(true);
        } else if (view == btnDelete) {
            setPauseStatus(false);
            PlaybackDeleteDialog dialog = PlaybackDeleteDialog.newInstance(this, REQUEST_CODE_DELETE_CONFIRM, new int[]{0});
            dialog.show(getFragmentManager(), "PlaybackDeleteDialog");
        } else if (view == btnDownload) {
            // With permission, playback stops through stopForDownload and the download starts at
            // once. Otherwise the same two steps run in onRequestPermissionsResult once the
            // permission is granted.
            if (PermissionUtility.checkPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                setStopStatus();
                setDownloadFlow();
            } else {
                PermissionUtility.requestPermission(this, REQUEST_CODE_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

        } else if (view == btnClose) {
            dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A confirmed delete acts on whichever page is current when the answer arrives; any other
        // result leaves the video alone.
        if (requestCode == REQUEST_CODE_DELETE_CONFIRM) {
            if (resultCode == Activity.RESULT_OK) {
                deleteVideo(mCurrentIndex);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void deleteVideo(int index) {
        Fragment fragment = ((FragmentPositionPagerAdapter) vpContent.getAdapter()).getRegisteredFragment(index);
        if (fragment == null || !(fragment instanceof VideoContentFragment)) {
            return;
        }
        ((VideoContentFragment) fragment).startDelete();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_STORAGE) {
            if (PermissionUtility.isAllGrant(grantResults)) {
                setStopStatus();
                setDownloadFlow();
            } else {
                Toast.makeText(getContext(), R.string.no_gallery_perission, Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void setDownloadFlow() {
        Fragment fragment = ((FragmentPositionPagerAdapter) vpContent.getAdapter()).getRegisteredFragment(mCurrentIndex);
        if (fragment == null || !(fragment instanceof VideoContentFragment)) {
            return;
        }
        ((VideoContentFragment) fragment).startDownload();
    }

    private void setPlayStatus() {
        // Acts only while paused, so a second tap on play does not start a second poller. The
        // fragment gets this dialog as mParent before it plays.
        if (isPause) {
            Fragment fragment = ((FragmentPositionPagerAdapter) vpContent.getAdapter()).getRegisteredFragment(mCurrentIndex);
            if (fragment != null && fragment instanceof VideoContentFragment) {
                ((VideoContentFragment) fragment).mParent = this;
                ((VideoContentFragment) fragment).play();
            }
            startSeekBar();
        }
    }

    public void setPauseStatus(boolean isUserEnable) {
        isPause = true;
        Fragment fragment = ((FragmentPositionPagerAdapter) vpContent.getAdapter()).getRegisteredFragment(mCurrentIndex);
        if (fragment != null && fragment instanceof VideoContentFragment) {
            ((VideoContentFragment) fragment).pause();
        }
        pauseSeekBar(isUserEnable);
    }

    private void setStopStatus() {
        // Unlike pause, this resets the seek bar to 0 and disables it, since stopForDownload ends
        // the current playback.
        isPause = true;
        Fragment fragment = ((FragmentPositionPagerAdapter) vpContent.getAdapter()).getRegisteredFragment(mCurrentIndex);
        if (fragment != null && fragment instanceof VideoContentFragment) {
            ((VideoContentFragment) fragment).stopForDownload();
        }
        stopSeekBar();
        sbProgress.setEnabled(false);
    }

    // Polls the current video's position and maps it to a 0..1000 seek bar scale.
    private void startSeekBar() {
        // Cleared before the thread starts so that its loop runs; any later pause, stop or page
        // change sets it again and ends the loop.
        isPause = false;
        addLoadThread(new Runnable() {
            @Override
            public void run() {
                // Fetched once, so this poller keeps reading the page that was current when it
                // started, even after the index changes.
                Fragment registeredFragment = ((FragmentPositionPagerAdapter) vpContent.getAdapter()).getRegisteredFragment(mCurrentIndex);
                if (registeredFragment == null || !(registeredFragment instanceof VideoContentFragment)) {
                    return;
                }
                VideoContentFragment fragment = (VideoContentFragment) registeredFragment;
                while (!isPause) {
                    if (isSeekBarTouch) {
                        continue;
                    }
                    // Example: a progress of 45000 out of a total of 90000 gives 45000 * 1000 /
                    // 90000 = 500, the middle of the bar.
                    int progress = Math.round(fragment.getVideoProgress() * 1000L / fragment.getVideoTotalLength());
                    setSeekBarProgress(progress);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void setSeekBarProgress(final int value) {
        sendHandle(new Runnable() {
            @Override
            public void run() {
                // A negative value disables the bar instead of moving it. A value of exactly 1000
                // means the video reached its end, so the bar goes back to 0, becomes disabled and
                // the poller ends.
                if (value >= 0) {
                    sbProgress.setEnabled(true);
                    sbProgress.setProgress(value);
                } else {
                    sbProgress.setEnabled(false);
                }
                if (value == 1000) {
                    stopSeekBar();
                    pauseSeekBar(false);
                }
            }
        });
    }

    /**
     * Ends the poller without moving the bar; the argument decides whether the user can still drag
     * it.
     */
    private void pauseSeekBar(boolean isUserEnable) {
        isPause = true;
        sbProgress.setEnabled(isUserEnable);
    }

    private void stopSeekBar() {
        isPause = true;
        sbProgress.setProgress(0);
    }

    @Override
    public void onPause() {
        // The current page is stopped only if it is playing, and the poller ends; the bar is reset
        // to 0.
        stopCurrentlyFragment();
        stopSeekBar();
        super.onPause();
    }

    private void stopCurrentlyFragment() {
        Fragment fragment = ((FragmentPositionPagerAdapter) vpContent.getAdapter()).getRegisteredFragment(mCurrentIndex);
        if (fragment != null && fragment instanceof VideoContentFragment && ((VideoContentFragment) fragment).isPlaying()) {
            ((VideoContentFragment) fragment).stop();
        }
    }

    private void setControllerView(boolean isEnable) {
        // btnClose is not included, so the dialog can still be closed while a download or a delete
        // runs.
        btnPlay.setEnabled(isEnable);
        btnPause.setEnabled(isEnable);
        btnDelete.setEnabled(isEnable);
        btnDownload.setEnabled(isEnable);
    }

    // Starts playback of the newly selected page after a short delay.
    private void ThreadToSetPlayStatus() {
        mThreadToSetPlayStatus = new Thread() {
            public void run() {
                try {
                    // Waits 2 s after a page change before autoplay. The start is then posted to
                    // the pager's thread because it touches views, and skipped if the dialog has
                    // paused meanwhile.
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                vpContent.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed()) setPlayStatus();
                    }
                });
            }
        };
        mThreadToSetPlayStatus.start();
    }
}
