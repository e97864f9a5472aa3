/*
 * A dialog that pages through a device's recorded videos, plays the selected one, mirrors its
 * position on a seek bar, and lets the user download or delete it. The grouped list passed to
 * newInstance is flattened into mVideoList, and mCurrentIndex, the index into that flat list, is
 * what every action uses to find the page fragment and its video. Playback pairs a call on the
 * page fragment with a polling loop that feeds the seek bar, and the loop is ended through isPause
 * and seekBarId. A download goes to OkHttpDownloadService, and its progress returns by broadcast
 * to a receiver registered in onResume; the controls stay locked until the broadcast reports
 * completion, failure or cancellation. A delete waits for the confirm dialog's result, posts to
 * the server, then reports to the target fragment and closes.
 */
package com.beldetia.purecam.mydvr;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.beldetia.api.PureCamPost;
import com.beldetia.api.parse.BaseParseClass;
import com.beldetia.purecam.R;
import com.beldetia.purecam.playback.PlaybackDeleteDialog;
import com.beldetia.storage.PureCamParameter;

import java.util.ArrayList;

import plugin.base.BaseDialogFragment;
import plugin.okhttp3.OkHttpDownloadService;
import plugin.okhttp3.dataclass.DownloadQueue;
import plugin.permission.PermissionUtility;
import plugin.ui.FragmentPositionPagerAdapter;
import plugin.ui.view.hViewPager;

import util.IButton;

public class MyDVRVideoDialog extends BaseDialogFragment {

    public static final String TAG = "MyDVRVideoDialog";
    private static final String BUNDLE_DVR_DID = "bundle_dvr_did";
    private static final String BUNDLE_PARENT_INDEX = "bundle_parent_index";
    private static final String BUNDLE_CHILD_INDEX = "bundle_child_index";
    private static final String BUNDLE_VIDEO_LIST = "bundle_video_list";

    /**
     * Result code sent to the target fragment's onActivityResult after the server accepts a
     * delete, so the caller can refresh its own list.
     */
    public static final int RESULT_CODE_DEL_COMPLETE = 169;

    private IButton btnPlay;
    private IButton btnPause;
    private IButton btnDelete;
    private IButton btnDownload;
    private IButton btnClose;
    private SeekBar sbProgress;
    private hViewPager vpContent;

    private final int REQUEST_CODE_STORAGE = 80;
    private final int REQUEST_CODE_DELETE_CONFIRM = 17;

    /**
     * Index into the flattened mVideoList rather than into the grouped list; the pager, seek bar,
     * download and delete all read it.
     */
    private int mCurrentIndex = 0;
    /**
     * Flat list built by setViewPager from every group's items, in group order; pager positions
     * map one to one onto it.
     */
    private ArrayList<MyVideoVideoDisplayClass.VideoItemClass> mVideoList = new ArrayList<>();

    /**
     * p_i picks the group in list and c_i the item inside that group. The caller's fragment and
     * requestCode are kept as target so a finished delete can be reported back.
     */
    public static MyDVRVideoDialog newInstance(Fragment fragment, int requestCode, String did, int p_i, int c_i, ArrayList<MyVideoVideoDisplayClass> list) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_DVR_DID, did);
        bundle.putInt(BUNDLE_PARENT_INDEX, p_i);
        bundle.putInt(BUNDLE_CHILD_INDEX, c_i);
        bundle.putParcelableArrayList(BUNDLE_VIDEO_LIST, list);
        MyDVRVideoDialog dialog = new MyDVRVideoDialog();
        dialog.setArguments(bundle);
        dialog.setTargetFragment(fragment, requestCode);
        return dialog;
    }

    @Override
    protected void baseViewDidAppear() {

    }

    /**
     * True whenever no polling loop should run. It starts true so the first setPlayStatus gets
     * past its guard.
     */
    private volatile boolean isPause = true;
    /**
     * Set while the user drags the seek bar, so the polling loop stops writing progress and the
     * thumb is not pulled back under the finger.
     */
    private volatile boolean isSeekBarTouch = false;
    /** Raised by each startSeekBar, so the loop of an earlier start ends as it does on isPause. */
    private volatile int seekBarId;
    /**
     * Both listeners are built in createListener and read in viewDidLoad, so they must exist
     * before the view is set up.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener;
    private ViewPager.OnPageChangeListener onPageChangeListener;

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_mydvr_video;
    }

    @Override
    protected void createListener() {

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
                int progress = seekBar.getProgress();
                // The dropped position goes to the page that is current now, and only after that
                // are loop updates allowed again.
                Fragment fragment = ((FragmentPositionPagerAdapter)vpContent.getAdapter()).getRegisteredFragment(mCurrentIndex);
                if (fragment != null && fragment instanceof VideoContentFragment) {
                    ((VideoContentFragment) fragment).setSeekBarProgress(progress);
                }
                isSeekBarTouch = false;
            }
        };

        onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Setting isPause ends the polling loop, which is bound to the old page's
                // fragment, and lets setPlayStatus start a new loop for the selected page (whose
                // start ends the old loop even if it has not yet seen isPause).
                pauseSeekBar(true);
                mCurrentIndex = position;
                clearNearPager(position);
                sbProgress.setProgress(0);
                vpContent.post(new Runnable() {
                    @Override
                    public void run() {
                        setPlayStatus();
                    }
                });
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    /**
     * Stops the pages on either side of the selected one, which the pager may still keep alive, so
     * a page that has scrolled off does not keep playing.
     */
    private void clearNearPager(int position) {
        // Clear before page.
        if (position > 0) {
            Fragment fragment = ((FragmentPositionPagerAdapter)vpContent.getAdapter()).getRegisteredFragment(position - 1);
            if (fragment != null && fragment instanceof VideoContentFragment) {
                ((VideoContentFragment) fragment).stop();
            }
        }

        // Clear after page.
        if ((position + 1) < mVideoList.size()) {
            Fragment fragment = ((FragmentPositionPagerAdapter)vpContent.getAdapter()).getRegisteredFragment(position + 1);
            if (fragment != null && fragment instanceof VideoContentFragment) {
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
        vpContent = (hViewPager) getViewById(R.id.vpContent);

        // Disabled until the polling loop reports a progress of zero or more for the current
        // video.
        sbProgress.setEnabled(false);
        sbProgress.setOnSeekBarChangeListener(onSeekBarChangeListener);

        setViewPager();

        addOnClickListener(btnPlay, btnPause, btnDelete, btnDownload, btnClose);
    }

    private void setViewPager() {
        int p_i = getArguments().getInt(BUNDLE_PARENT_INDEX);
        int c_i = getArguments().getInt(BUNDLE_CHILD_INDEX);
        ArrayList<MyVideoVideoDisplayClass> list = getArguments().getParcelableArrayList(BUNDLE_VIDEO_LIST);

        mVideoList = new ArrayList<>();
        // Flattening example: groups of sizes 3, 2 and 4 with p_i = 1 and c_i = 1 reach i == 1
        // when mVideoList holds 3 items, so mCurrentIndex becomes 4. If p_i matches no group, the
        // index stays at its last value.
        for (int i = 0 ;i < list.size(); i++) {
            if (i == p_i) {
                mCurrentIndex = mVideoList.size() + c_i;
            }
            mVideoList.addAll(list.get(i).items);
        }

        VideoContentAdapter adapter = new VideoContentAdapter(getChildFragmentManager(), getArguments().getString(BUNDLE_DVR_DID), mVideoList);
        vpContent.setAdapter(adapter);
        vpContent.setCurrentItem(mCurrentIndex);
        vpContent.addOnPageChangeListener(onPageChangeListener);
        // Deferred with post so that it runs after the current message, which gives the adapter a
        // chance to register the fragment for mCurrentIndex first.
        vpContent.post(new Runnable() {
            @Override
            public void run() {
                setPlayStatus();
            }
        });
    }

    @Override
    protected void onClick(View view) {
        if (view == btnPlay) {
            setPlayStatus();
        } else if (view == btnPause) {
            // A pause from the button passes true, leaving the seek bar enabled so the user can
            // still scrub. Delete and download pass false, which locks it.
            setPauseStatus(true);
        } else if (view == btnDelete) {
            setPauseStatus(false);
            PlaybackDeleteDialog dialog = PlaybackDeleteDialog.newInstance(MyDVRVideoDialog.this, REQUEST_CODE_DELETE_CONFIRM, new int[]{0});
            dialog.show(getFragmentManager(), "PlaybackDeleteDialog");
        } else if (view == btnDownload) {
            // Without the storage permission it asks for it, and onRequestPermissionsResult then
            // continues with the same pause-and-download steps.
            if (PermissionUtility.checkPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                setPauseStatus(false);
                setDownloadFlow();
            } else {
                PermissionUtility.requestPermission(this, REQUEST_CODE_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else if (view == btnClose) {
            dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_STORAGE:
                if (PermissionUtility.isAllGrant(grantResults)) {
                    setPauseStatus(false);
                    setDownloadFlow();
                } else {
                    Toast.makeText(getContext(), R.string.no_gallery_perission, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private final String ACTION_CODE_DOWNLOAD = "action_code_download";

    private void setDownloadFlow() {
        // Locks the buttons and paging first, because the download broadcasts are routed to
        // whatever page mCurrentIndex names when they arrive.
        setControlBar(false);
        MyVideoVideoDisplayClass.VideoItemClass video = mVideoList.get(mCurrentIndex);
        // ACTION_CODE_DOWNLOAD given to the queue is the same action the receiver's filter
        // matches. The file goes to this device's movie folder under the video's name.
        DownloadQueue downloadQueue = new DownloadQueue(ACTION_CODE_DOWNLOAD, video.videoURL, getMoviePath(), video.name);
        OkHttpDownloadService.Companion.startDownload(getActivity(), downloadQueue);
    }

    /**
     * Finds the slot whose stored DID equals the dialog's DID and returns that slot's movie
     * folder. For example, a match at slot 2 gives index 2. With no match it falls back to slot 0.
     */
    public String getMoviePath() {
        PureCamParameter parameter = new PureCamParameter(getContext());
        int index = 0;
        for (int i = 0; i < MyDvrFragment.MYDVR_MAX; i++) {
            String did = parameter.getPureCamDID(i);
            String dvrDid = getArguments().getString(BUNDLE_DVR_DID);
            if (did.equals(dvrDid)) {
                index = i;
                break;
            }
        }
        return parameter.getPureCamMoviesAbsolute(getContext(), index);
    }

    @Override
    public void dismiss() {
        // Closing also asks the system to stop the download service. Because deleteVideo ends with
        // dismiss as well, a successful delete stops it too.
        Intent downloadIntent = new Intent(getContext(), OkHttpDownloadService.class);
        getActivity().stopService(downloadIntent);
        super.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered once and unregistered in onDestroyView, so a download that ends while the
        // dialog is paused still reaches it and unlocks the controls.
        if (downloadReceiver == null) {
            setDownloadReceiver();
        }
    }

    /**
     * Null means no receiver is registered. onDestroyView sets it back to null so a later onResume
     * registers a fresh one.
     */
    private BroadcastReceiver downloadReceiver;

    private void setDownloadReceiver() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_CODE_DOWNLOAD.equals(intent.getAction())) {
                    int resultCode = intent.getExtras().getInt(OkHttpDownloadService.BUNDLE_RESULT_CODE);
                    // Start, progress and completion all go through the percentage path. Failure
                    // and cancel go through handleFailState. Any other result code is ignored.
                    switch (resultCode) {
                        case OkHttpDownloadService.RESULT_CODE_DOWNLOAD_START:
                        case OkHttpDownloadService.RESULT_CODE_DOWNLOADING:
                        case OkHttpDownloadService.RESULT_CODE_DOWNLOAD_COMPLETED:
                            handleDownloadState(resultCode, intent.getExtras());
                            break;
                        case OkHttpDownloadService.RESULT_CODE_DOWNLOAD_FAIL:
                        case OkHttpDownloadService.RESULT_CODE_DOWNLOAD_CANCEL:
                            handleFailState(resultCode);
                            break;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CODE_DOWNLOAD);
        getActivity().registerReceiver(downloadReceiver, filter);
    }

    /**
     * Works only when the current page holds a VideoContentFragment. Each broadcast rewrites that
     * page's progress label, and start and completion also show or hide its download layout.
     */
    private void handleDownloadState(int resultCode, Bundle bundle) {
        Fragment pageFragment = ((FragmentPositionPagerAdapter)vpContent.getAdapter()).getRegisteredFragment(mCurrentIndex);
        if (pageFragment != null && pageFragment instanceof VideoContentFragment) {
            VideoContentFragment fragment = (VideoContentFragment) pageFragment;

            long downloadSize = bundle.getLong(OkHttpDownloadService.BUNDLE_DOWNLOAD_SIZE);
            long fileSize = bundle.getLong(OkHttpDownloadService.BUNDLE_FILE_SIZE);
            // The percentage comes from bytes received over the total size. For example, 512 of
            // 2048 gives 25.0, which the format prints as "25%". The width of 2 pads single
            // digits, so 5.0 shows as " 5%".
            float progress = (float) downloadSize / fileSize * 100;

            fragment.setDownloadProgress(String.format("%2.0f%%", progress));

            if (resultCode == OkHttpDownloadService.RESULT_CODE_DOWNLOAD_COMPLETED) {
                fragment.enableDownloadLayout(false);
                setControlBar(true);
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.playback_download_completed, Toast.LENGTH_LONG).show();
                    // After the completion toast, the stored queue's path is handed to the media
                    // scans so the new file shows up in the device's media store. The scans are
                    // skipped if the fragment is detached or the broadcast carries no queue.
                    DownloadQueue downloadQueue = bundle.getParcelable(OkHttpDownloadService.BUNDLE_DOWNLOAD_QUEUE);
                    if (downloadQueue != null) {
                        Log.w(TAG, "handleDownloadState: " + downloadQueue.getFilePath());
                        OkHttpDownloadService.Companion.scanMediaDir(getActivity(), downloadQueue);
                        OkHttpDownloadService.Companion.scanMediaFile(getActivity(), downloadQueue);
                    }
                }
            } else if (resultCode == OkHttpDownloadService.RESULT_CODE_DOWNLOAD_START) {
                fragment.enableDownloadLayout(true);
            }
        }
    }

    /**
     * Failure and cancel show different text on the page but the same failure toast. Both then
     * hide the download layout and unlock the controls.
     */
    private void handleFailState(int resultCode) {
        Fragment pageFragment = ((FragmentPositionPagerAdapter)vpContent.getAdapter()).getRegisteredFragment(mCurrentIndex);
        if (pageFragment != null && pageFragment instanceof VideoContentFragment) {
            VideoContentFragment fragment = (VideoContentFragment) pageFragment;

            if (resultCode == OkHttpDownloadService.RESULT_CODE_DOWNLOAD_FAIL) {
                fragment.setDownloadProgress(getString(R.string.playback_download_fail));
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.playback_download_fail, Toast.LENGTH_LONG).show();
                }
            } else if (resultCode == OkHttpDownloadService.RESULT_CODE_DOWNLOAD_CANCEL) {
                fragment.setDownloadProgress(getString(R.string.cancel));
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.playback_download_fail, Toast.LENGTH_LONG).show();
                }
            }

            fragment.enableDownloadLayout(false);
            setControlBar(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the polling loop and resets the bar to zero whenever the dialog leaves the
        // foreground.
        stopSeekBar();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (downloadReceiver != null) {
            getActivity().unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * The isPause guard makes repeated Play presses and page selections start at most one loop at
     * a time.
     */
    private void setPlayStatus() {
        if (isPause) {
            Fragment fragment = ((FragmentPositionPagerAdapter)vpContent.getAdapter()).getRegisteredFragment(mCurrentIndex);
            if (fragment != null && fragment instanceof VideoContentFragment) {
                ((VideoContentFragment) fragment).play();
            }
            startSeekBar();
        }
    }

    private void setPauseStatus(boolean enable) {
        Fragment fragment = ((FragmentPositionPagerAdapter)vpContent.getAdapter()).getRegisteredFragment(mCurrentIndex);
        if (fragment != null && fragment instanceof VideoContentFragment) {
            ((VideoContentFragment) fragment).pause();
        }
        pauseSeekBar(enable);
    }

    private void startSeekBar() {
        isPause = false;
        // Taking a new id here makes any older loop see id != seekBarId on its next check and
        // exit, even if isPause was reset before it noticed.
        final int id = ++seekBarId;
        addLoadThread(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = ((FragmentPositionPagerAdapter) vpContent.getAdapter()).getRegisteredFragment(mCurrentIndex);
                if (fragment != null && fragment instanceof VideoContentFragment) {
                    VideoContentFragment vcf = (VideoContentFragment) fragment;
                    // The fragment is captured once, so this loop only follows the page that was
                    // current when it started; any code that sets isPause, or a newer start, ends
                    // it.
                    while (!isPause && id == seekBarId) {
                        if (isSeekBarTouch) {
                            continue;
                        }
                        // Progress is handed to setSeekBarProgress, which applies it through
                        // sendHandle, rather than being set on sbProgress inside this loop.
                        setSeekBarProgress(vcf.getProgress());

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * A negative progress disables the bar, and zero or more enables it and moves the thumb. A
     * value of 1000 is handled as the end: the bar is set to 1000, then stopSeekBar resets it to 0
     * and pauseSeekBar(false) disables it. Because isPause is now true, the loop exits and Play
     * starts over.
     */
    private void setSeekBarProgress(final int p) {
        sendHandle(new Runnable() {
            @Override
            public void run() {
                if (p >= 0) {
                    sbProgress.setEnabled(true);
                    sbProgress.setProgress(p);
                } else {
                    sbProgress.setEnabled(false);
                }
                if (p == 1000) {
                    stopSeekBar();
                    pauseSeekBar(false);
                }
            }
        });
    }

    /**
     * Keeps the current thumb position; only the enabled state changes. The next setPlayStatus can
     * then start a new loop.
     */
    private void pauseSeekBar(boolean enable) {
        isPause = true;
        sbProgress.setEnabled(enable);
    }

    /**
     * Unlike pauseSeekBar, this resets the position to 0 and leaves the enabled state unchanged.
     */
    private void stopSeekBar() {
        isPause = true;
        sbProgress.setProgress(0);
    }

    /**
     * Used with false while a download runs and with true once it ends. disableScroll takes the
     * opposite flag, so paging is locked exactly when the buttons are.
     */
    private void setControlBar(boolean enable) {
        btnPlay.setEnabled(enable);
        btnDownload.setEnabled(enable);
        btnPause.setEnabled(enable);
        btnDelete.setEnabled(enable);
        vpContent.disableScroll(!enable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_DELETE_CONFIRM:
                // The delete runs only when the confirm dialog returns RESULT_OK. Any other result
                // leaves the video paused where it was.
                if (resultCode == Activity.RESULT_OK) {
                    deleteVideo();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void deleteVideo() {
        // The server post runs inside the addLoadThread runnable, and its outcome comes back
        // through sendHandle for the toast, target notification and dismiss.
        addLoadThread(new Runnable() {
            @Override
            public void run() {
                PureCamParameter parameter = new PureCamParameter(getContext());

                ArrayList<String> list = new ArrayList<>();
                // Only the current video's UID is sent, wrapped in a one-element list as
                // postDeleteVideo expects.
                MyVideoVideoDisplayClass.VideoItemClass item = mVideoList.get(mCurrentIndex);
                list.add(item.videoUID);

                String deleteBack = PureCamPost.postDeleteVideo(parameter.getCurrentToken(), list);
                Gson gson = new Gson();
                BaseParseClass s = gson.fromJson(deleteBack, BaseParseClass.class);
                // A StatusCode of 0 is treated as success. Any other code only shows the
                // system-error toast and keeps the dialog open.
                if (s.StatusCode == 0) {
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            if (getContext() != null) {
                                Toast.makeText(getContext(), R.string.playback_delete_completed, Toast.LENGTH_LONG).show();
                            }

                            Fragment targetFragment = getTargetFragment();
                            if (targetFragment != null) {
                                // Reports back with the request code given to newInstance, so the
                                // caller can match this result to its request.
                                targetFragment.onActivityResult(getTargetRequestCode(), RESULT_CODE_DEL_COMPLETE, null);
                            }
                            dismiss();
                        }
                    });
                } else {
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            if (getContext() != null) {
                                Toast.makeText(getContext(), R.string.mydvr_register_system_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });
    }
}
