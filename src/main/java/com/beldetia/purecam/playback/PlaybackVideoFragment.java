/*
 * Lists videos stored on a DVR reached over P2P, grouped under date headers with up to four videos
 * per row, and lets the user open one in a dialog, select several for deletion, or switch among up
 * to three saved devices. onResume registers onDataReceivedListener and starts a 30-second
 * countdown thread that waits for the connection, then requests the list; JSON replies go through
 * sendHandle to handleResponse, which rebuilds displayList with convertDataList. Thumbnails are
 * requested on bind or by a background query thread and saved to files as they arrive. The
 * volatile isStop and countdownId flags stop or supersede these threads.
 */
package com.beldetia.purecam.playback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.lin.OnDataReceivedListener;
import com.p2p.pppp_api.AVStreamIOHead;
import com.beldetia.p2p.parse.P2PBaseParseClass;
import com.beldetia.p2p.parse.VideoList;
import com.beldetia.p2p.post.DvrPost;
import com.beldetia.purecam.P2PApplication;
import com.beldetia.purecam.R;
import com.beldetia.purecam.base.ToastBaseFragment;
import com.beldetia.purecam.driving.DrivingFragment_MediaProjectManager;
import com.beldetia.purecam.menu.MenuUI;
import com.beldetia.storage.PureCamParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import plugin.app.AppLayerMethod;

import util.IButton;
import util.irecyclerview.IRecyclerView;
import util.irecyclerview.IRecyclerViewCell;

public class PlaybackVideoFragment extends ToastBaseFragment {

    public static final String TAG = "PlaybackVideoFragment";

    private IRecyclerView rvVideos;
    private RelativeLayout rlControl;
    private IButton btnCancel, btnDelete;
    private RadioGroup rgDevice;
    private RadioButton rbDevice0,rbDevice1,rbDevice2;
    /**
     * Built in setListener and handed to rvVideos in viewDidLoad; onScrollEnd also calls its
     * onBindCell directly to re-bind the last row seen while scrolling.
     */
    private IRecyclerView.OnIRecyclerViewListener videosListener;
    private OnDataReceivedListener onDataReceivedListener;
    private RadioGroup.OnCheckedChangeListener onDIDChangeListener;

    /**
     * Request codes passed to the delete-confirm and video dialogs and matched again in
     * onActivityResult to route each result.
     */
    private final int REQUEST_CODE_DELETE_CONFIRM = 17;
    private final int REQUEST_CODE_VIDEO_DIALOG = 528;

    /**
     * Cell types stored in each row's displayType: TITLE rows carry a date header or the
     * empty-list message, VIDEOS rows carry up to four items.
     */
    private static final int DISPLAY_TYPE_TITLE = 1;
    private static final int DISPLAY_TYPE_VIDEOS = 2;

    /**
     * Flat list of header and video rows backing the recycler view. It is replaced wholesale by
     * convertDataList and onActivityResult while the query thread reads it, hence volatile.
     */
    private volatile ArrayList<PlaybackVideoDisplayClass> displayList = new ArrayList<>();
    private boolean isSelectedMode = false;
    /**
     * Toggled per file_id by onSelectCellListener, replaced by a new empty list each time
     * selection mode starts, and turned into an int[] for the delete dialog.
     */
    private ArrayList<Integer> selectedVideoList = new ArrayList<>();    //儲存被選到的影片id
    /**
     * Read by the countdown thread on every loop pass; startConnectingCountdown resets it, so each
     * new countdown gets a full 30 seconds.
     */
    private long countdownStartTime = 0;
    private PureCamParameter pureCamParameter;
    /**
     * Set by onPause and switchP2PDest. While true the countdown and query threads exit,
     * onCellCount reports zero rows and setConnectionStatusColor does nothing.
     */
    private volatile boolean isStop = false;
    /**
     * Each countdown thread captures the incremented value; when a newer countdown bumps it, older
     * threads see the mismatch and return without touching the UI.
     */
    private volatile int countdownId;
    /**
     * True between onPause and onResume; the switchP2PDest worker checks it after each wait and
     * abandons the switch once the page is left.
     */
    private boolean isLeave = false;
    private ArrayList<RadioButton> rbDevice = new ArrayList<>();
    /**
     * Set by any scroll event and cleared in onScrollEnd. While true, onBindCell defers thumbnail
     * requests and the query thread skips its rows.
     */
    private boolean isScrolling = false;
    /**
     * Last video cell and row index bound during a scroll, kept so onScrollEnd can bind it once
     * more with scrolling off and send its thumbnail requests.
     */
    private IRecyclerViewCell mRecyclerCell;
    private int mPosition = 0;
    /**
     * Row indexes that have been bound (mListShow) and rows whose thumbnails have been requested
     * (mListSend); the query thread works through rows in the first list but not the second.
     */
    private ArrayList<Integer> mListShow = new ArrayList<>();
    private ArrayList<Integer> mListSend = new ArrayList<>();
    /**
     * True while onBindCell issues thumbnail requests, so the query thread holds off and the two
     * do not request the same row at once.
     */
    private boolean mQuerying = false;
    private Thread mThreadToQuery = null;

    public static PlaybackVideoFragment newInstance() {
        Bundle args = new Bundle();
        PlaybackVideoFragment fragment = new PlaybackVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_playback_video;
    }

    /**
     * setConnectionStatusColor runs before isStop is set because it returns early once isStop is
     * true. Clearing the data listener stops replies from reaching this page while it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        setConnectionStatusColor(false);
        isStop = true;
        isLeave = true;
        if (isSelectedMode)
            cancelSelectedMode();
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        //region ----------------------- 更新語系設定 -----------------------
        AppLayerMethod.switchLanguage(getContext(), new PureCamParameter(getActivity().getApplicationContext()).getLanguageString());
        //----------------------- 更新語系設定 -----------------------
        isStop = false;
        isLeave = false;
        // Both row-index lists start empty on every resume so indexes from an earlier list are not
        // treated as already shown or sent.
        mListShow.clear();
        mListSend.clear();
        // A query thread from before the pause may still be running; a second one is started only
        // if none is alive.
        if (mThreadToQuery == null || !mThreadToQuery.isAlive())
            ThreadToQuery();
        // Without a login the page hides the dialog, shows a toast and returns before registering
        // the listener or starting the countdown.
        if (!new PureCamParameter(getActivity().getApplicationContext()).isLogin()) {
            setProgressDialogShow(false, false);
            showToast(R.string.about_contact_login_sign_up, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
            return;
        }
        // When the P2P link is down the list is emptied and a reconnect is started to the DID of
        // the saved default device position.
        if (!((P2PApplication) getActivity().getApplication()).isP2PConnected()) {
            displayList.clear();
            rvVideos.reloadData();
            PureCamParameter pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
            ((P2PApplication) getActivity().getApplication()).reConnectP2P(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
        }
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(onDataReceivedListener);
        // Shows the connecting dialog and starts the thread that waits for the connection and then
        // requests the video list.
        startConnectingCountdown();
    }

    @Override
    protected void viewDidLoad() {

        rvVideos = getViewById(R.id.rvVideos);
        rlControl = getViewById(R.id.rlControl);
        btnCancel = getViewById(R.id.btnCancel);
        btnDelete = getViewById(R.id.btnDelete);

        // The cancel/delete bar stays hidden until a long press starts selection mode.
        rlControl.setVisibility(View.GONE);

        rvVideos.setLayoutType(IRecyclerView.LayoutType.Linear, 1, false, false);
        rvVideos.setOnIRecyclerViewListener(videosListener);

        addOnClickListener(btnCancel, btnDelete);

        rgDevice = getViewById(R.id.rgDevice);
        rbDevice0 = getViewById(R.id.rbDevice0);
        rbDevice1 = getViewById(R.id.rbDevice1);
        rbDevice2 = getViewById(R.id.rbDevice2);
        pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
        // Needs pureCamParameter, which is assigned on the line above.
        setDVRName();

        rvVideos.setOnIRecyclerViewScrollListener(new IRecyclerView.OnIRecyclerViewScrollListener() {
            @Override
            public void onScroll(int y, int offsetY) {
                isScrolling = true;
            }

            @Override
            public void onScrollBeginDragging() {

            }

            @Override
            public void onScrollEndDragging() {

            }

            @Override
            public void onScrollEnd() {
                isScrolling = false;
                // Binding the remembered cell again with isScrolling false adds its row to
                // mListSend and sends its thumbnail requests now that the list has stopped moving.
                videosListener.onBindCell(mRecyclerCell, mPosition);
            }
        });
    }

    @Override
    protected void setListener() {
        videosListener = new IRecyclerView.OnIRecyclerViewListener() {
            @Override
            public int onCellCount() {
                // Reporting zero rows while stopped blanks the list during a device switch or
                // pause even though displayList may still hold rows.
                if (isStop) return 0;
                return displayList.size();
            }

            @Override
            public int onCellType(int position) {
                return displayList.get(position).displayType;
            }

            @Override
            public IRecyclerViewCell onCreateCell(ViewGroup parent, int cellType) {
                if (cellType == DISPLAY_TYPE_TITLE) {
                    return new PlaybackVideoTitleCell(parent.getContext(), R.layout.cell_playback_video_title);
                } else if (cellType == DISPLAY_TYPE_VIDEOS) {
                    return new PlaybackVideoCell(parent.getContext(), R.layout.cell_playback_video);
                }
                // Any unknown type falls back to a video cell.
                return new PlaybackVideoCell(parent.getContext(), R.layout.cell_playback_video);
            }

            @Override
            public void onBindCell(IRecyclerViewCell cell, int cellIdx) {
                // Draws the row's thumbnails and selection state, records the row in mListShow,
                // and if not scrolling marks it sent and requests each missing thumbnail.
                // hasRequest on an item keeps it from being requested twice; refreshView clears it
                // so thumbnails can be asked for again.
                if (cell instanceof PlaybackVideoCell) {
                    ((PlaybackVideoCell) cell).setImageDemo(displayList.get(cellIdx));
                    ((PlaybackVideoCell) cell).setSelectedMode(displayList.get(cellIdx), isSelectedMode);
                    if (isSelectedMode)
                        ((PlaybackVideoCell) cell).setChecked(displayList.get(cellIdx), selectedVideoList);
                    if (!mListShow.contains(cellIdx))
                        mListShow.add(cellIdx);
                    // During a scroll only the latest cell is remembered and no request is sent;
                    // the query thread or onScrollEnd handles the row later.
                    if (isScrolling) {
                        mRecyclerCell = cell;
                        mPosition = cellIdx;
                        return;
                    }
                    else {
                        if (!mListSend.contains(cellIdx))
                            mListSend.add(cellIdx);
                    }
                    mQuerying = true;
                    ArrayList<VideoList.VideoData> videoData = displayList.get(cellIdx).items;
                    for (int i = 0; i <videoData.size(); i++) {
                        // An item is requested only when no local thumbnail file exists for its
                        // file_id and no earlier request was sent for it.
                        if (!PureCamParameter.hasThumbVideoJpg(getContext(),videoData.get(i).file_id)
                                && !videoData.get(i).hasRequest) {
                            Log.w(TAG,"onBindCell: "+videoData.get(i).file_id);
                            videoData.get(i).hasRequest = true;
                            DvrPost.getThumb(videoData.get(i).file_id,videoData.get(i).file_name);
                        }
                    }
                    mQuerying = false;
                } else if (cell instanceof PlaybackVideoTitleCell) {
                    ((PlaybackVideoTitleCell) cell).setTitle(displayList.get(cellIdx));
                }
            }

            @Override
            public void onSelectCell(IRecyclerViewCell cell, int cellIdx) {
            }

            // Content taps reach the toggle branches below only in selection mode, since the
            // earlier branches take them otherwise. A toggle scans selectedVideoList for the
            // slot's file_id and removes it if found, else appends it: with [12, 57], tapping the
            // item with id 57 gives [12], and tapping it again gives [12, 57].
            @Override
            public void onSelectCellListener(IRecyclerViewCell cell, int cellIdx, int position
                    , Object args) {
                // 16-19 open the video in slot 0-3; in selection mode 16-19 or 32-35 toggle that slot; 48 starts selection mode
                if (cell instanceof PlaybackVideoCell) {
                    if (position == PlaybackVideoCell.TAG_0_Content && !isSelectedMode) {
                        // The dialog gets the row index, the slot within the row and the whole
                        // displayList; its result comes back under REQUEST_CODE_VIDEO_DIALOG.
                        PlaybackVideoDialog dialog = PlaybackVideoDialog.newInstance(PlaybackVideoFragment.this, REQUEST_CODE_VIDEO_DIALOG, cellIdx, 0, displayList);
                        dialog.show(getFragmentManager(), "PlaybackVideoDialog");
                    } else if (position == PlaybackVideoCell.TAG_1_Content && !isSelectedMode) {
                        PlaybackVideoDialog dialog = PlaybackVideoDialog.newInstance(PlaybackVideoFragment.this, REQUEST_CODE_VIDEO_DIALOG, cellIdx, 1, displayList);
                        dialog.show(getFragmentManager(), "PlaybackVideoDialog");
                    } else if (position == PlaybackVideoCell.TAG_2_Content && !isSelectedMode) {
                        PlaybackVideoDialog dialog = PlaybackVideoDialog.newInstance(PlaybackVideoFragment.this, REQUEST_CODE_VIDEO_DIALOG, cellIdx, 2, displayList);
                        dialog.show(getFragmentManager(), "PlaybackVideoDialog");
                    } else if (position == PlaybackVideoCell.TAG_3_Content && !isSelectedMode) {
                        PlaybackVideoDialog dialog = PlaybackVideoDialog.newInstance(PlaybackVideoFragment.this, REQUEST_CODE_VIDEO_DIALOG, cellIdx, 3, displayList);
                        dialog.show(getFragmentManager(), "PlaybackVideoDialog");
                    } else if (position == PlaybackVideoCell.TAG_0_Del || position == PlaybackVideoCell.TAG_0_Content) {
                        boolean isChecked = false;
                        for (int i = 0; i < selectedVideoList.size(); i++) {
                            if (selectedVideoList.get(i) == displayList.get(cellIdx).items.get(0).file_id) {
                                selectedVideoList.remove(i);
                                isChecked = true;
                                break;
                            }
                        }
                        if (!isChecked)
                            selectedVideoList.add(displayList.get(cellIdx).items.get(0).file_id);
                    } else if (position == PlaybackVideoCell.TAG_1_Del || position == PlaybackVideoCell.TAG_1_Content) {
                        boolean isChecked = false;
                        for (int i = 0; i < selectedVideoList.size(); i++) {
                            if (selectedVideoList.get(i) == displayList.get(cellIdx).items.get(1).file_id) {
                                selectedVideoList.remove(i);
                                isChecked = true;
                                break;
                            }
                        }
                        if (!isChecked)
                            selectedVideoList.add(displayList.get(cellIdx).items.get(1).file_id);
                    } else if (position == PlaybackVideoCell.TAG_2_Del || position == PlaybackVideoCell.TAG_2_Content) {
                        boolean isChecked = false;
                        for (int i = 0; i < selectedVideoList.size(); i++) {
                            if (selectedVideoList.get(i) == displayList.get(cellIdx).items.get(2).file_id) {
                                selectedVideoList.remove(i);
                                isChecked = true;
                                break;
                            }
                        }
                        if (!isChecked)
                            selectedVideoList.add(displayList.get(cellIdx).items.get(2).file_id);
                    } else if (position == PlaybackVideoCell.TAG_3_Del || position == PlaybackVideoCell.TAG_3_Content) {
                        boolean isChecked = false;
                        for (int i = 0; i < selectedVideoList.size(); i++) {
                            if (selectedVideoList.get(i) == displayList.get(cellIdx).items.get(3).file_id) {
                                selectedVideoList.remove(i);
                                isChecked = true;
                                break;
                            }
                        }
                        if (!isChecked)
                            selectedVideoList.add(displayList.get(cellIdx).items.get(3).file_id);
                    } else if (position == PlaybackVideoCell.TAG_Long && !isSelectedMode) {
                        // Entering selection mode redraws every cell in selection style, shows the
                        // control bar and starts with no items selected.
                        isSelectedMode = true;
                        rvVideos.getAdapter().notifyDataSetChanged();
                        rlControl.setVisibility(View.VISIBLE);
                        selectedVideoList = new ArrayList<>();
                    }
                    // After any tap in selection mode the tapped cell's check marks are refreshed
                    // and the list is reloaded.
                    if (isSelectedMode) {
                        ((PlaybackVideoCell) cell).setChecked(displayList.get(cellIdx), selectedVideoList);
                        rvVideos.reloadData();
                    }
                }
            }

            @Override
            public void onClick(boolean isPause) {
            }
        };

        onDataReceivedListener = new OnDataReceivedListener() {
            @Override
            public void onJsonReceived(final AVStreamIOHead head, final String jsonText) {
                // commands not handled on this page
                if (head.getCommand() == 1004
                        || head.getCommand() == 1006
                        || head.getCommand() == 1001)
                    return;
                // Replies that pass the filter are parsed in handleResponse, run through
                // sendHandle rather than on the callback's thread.
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        handleResponse(head, jsonText);
                    }
                });
            }

            @Override
            public void onAudioReceived(AVStreamIOHead head, byte[] data, int dataSize) {
            }

            @Override
            public void onVideoReceived(AVStreamIOHead head, byte[] data, int dataSize) {
            }

            @Override
            public void onThumbReceived(AVStreamIOHead head, byte[] data, int dataSize) {
                // The bytes are written on the callback's thread to the file for the thumbnail's
                // file id, the same path convertDataList stores in each item's thumbPath; the
                // reload then lets cells pick up the new image.
                saveThumbData(PureCamParameter.getThumbVideoPath(getActivity().getApplicationContext()
                        , head.getThumbnailFileId()), data, dataSize);
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        rvVideos.reloadData();
                    }
                });
            }
        };

        onDIDChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked radio button to a device slot 0 to 2, saves it as the default
                // and reconnects to that slot's DID; an unknown id leaves slot 0.
                int position = 0;
                switch (checkedId) {
                    case R.id.rbDevice0:
                        position = 0;
                        break;
                    case R.id.rbDevice1:
                        position = 1;
                        break;
                    case R.id.rbDevice2:
                        position = 2;
                        break;
                }
                pureCamParameter.setPureCamDefaultPosition(position);
                switchP2PDest(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
            }
        };
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected void onBackPress() {

    }

    /**
     * Resetting countdownStartTime before the thread starts gives the new countdown its own
     * 30-second window.
     */
    private void startConnectingCountdown() {
        setProgressDialogShow(true, false, getString(R.string.playback_connecting), getResourceColor(R.color.white_base));
        countdownStartTime = System.currentTimeMillis();
        startCountdownThread();
    }

    private void startCountdownThread() {
        // The pre-increment makes every earlier countdown thread stale, so only the newest one
        // acts.
        final int id = ++countdownId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                P2PApplication p2PApplication = getP2PApplication();
                // Polls every 500 ms for up to 30 s. The loop ends early when isStop is set by
                // onPause or switchP2PDest, or when a newer countdown has started.
                while (System.currentTimeMillis() - countdownStartTime < 30 * 1000 && !isStop && id == countdownId) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Three ways out: stopped or superseded returns quietly; connected marks the
                    // device buttons as connected and requests the video list, whose reply arrives
                    // as a JSON response.
                    if (isStop || id != countdownId || (p2PApplication != null && p2PApplication.isP2PConnected())) {
                        if (isStop || id != countdownId) return;
                        setConnectionStatusColor(true);
                        // If the list request cannot be sent, the data listener is removed, the
                        // dialog closed and a failure toast shown.
                        if (!DvrPost.getVideoList()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(null);
                                    setProgressDialogShow(false, false);
                                    showToast(R.string.playback_connection_fail, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
                                }
                            });
                        }
                        return;
                    }
                }
                // Reached only after 30 seconds without a connection. The link is stopped and
                // switchP2PDest reconnects to the same default device, which starts another
                // countdown, so retries repeat until a connection is made or the page stops them.
                if (isStop || id != countdownId) return;
                p2PApplication.stopP2P();
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        setProgressDialogShow(false, false);
                        showToast(R.string.playback_connection_fail, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
                        switchP2PDest(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
                    }
                });
            }
        }).start();
    }

    /**
     * Returns null instead of throwing when getActivity() is null, as when the fragment is
     * detached; callers check for null before using it.
     */
    public P2PApplication getP2PApplication() {
        try {
            return (P2PApplication) getActivity().getApplication();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Any old file at the path is deleted first, then exactly dataSize bytes from data are
     * written. A write failure is only logged, so no thumbnail file exists afterwards.
     */
    private void saveThumbData(String path, byte[] data, int dataSize) {
        File photoFile = new File(path);
        if (photoFile.exists()) {
            Log.w(TAG, "saveThumbData exists: " + photoFile.getAbsolutePath());
            photoFile.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(photoFile.getPath());
            fos.write(data, 0, dataSize);
            fos.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception in photoCallback", e);
        }
        Log.w(TAG, "saveThumbData: " + photoFile.getAbsolutePath());
    }

    private void handleResponse(final AVStreamIOHead head, final String json) {
        // A failed reply to this command closes the connecting dialog and shows a failure toast; a
        // successful one is left alone here.
        if (head.getCommand() == 1058) {
            P2PBaseParseClass p2PBaseParseClass = new Gson().fromJson(json, P2PBaseParseClass.class);
            if (!p2PBaseParseClass.isSuccess()) {
                Log.w(TAG, "handleResponse:" + json);
                setProgressDialogShow(false, false);
                showToast(R.string.playback_connection_fail, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
            }
        } else if (head.getCommand() == 1059) {
            // The parsed file list is regrouped into displayList, the empty-list label is shown or
            // hidden, and the dialog is closed before the list reloads.
            final VideoList videoList = new Gson().fromJson(json, VideoList.class);
            convertDataList(videoList.file_list);
            sendHandle(new Runnable() {
                @Override
                public void run() {
                    if (videoList.file_list == null || videoList.file_list.size() == 0) {
                        getActivity().findViewById(R.id.textViewEmpty).setVisibility(View.VISIBLE);
                    } else {
                        getActivity().findViewById(R.id.textViewEmpty).setVisibility(View.INVISIBLE);
                    }
                }
            });
            setProgressDialogShow(false, false);
            rvVideos.reloadData();
        } else if (head.getCommand() == 1070) {
            P2PBaseParseClass p2PBaseParseClass = new Gson().fromJson(json, P2PBaseParseClass.class);
            // After the delete, successful or not, the list is requested again. The 1059 response
            // then refills the list and closes the connecting dialog.
            if (p2PBaseParseClass.isSuccess())
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        showToast(R.string.playback_delete_completed);
                        DvrPost.getVideoList();
                    }
                });
            else
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        showToast(R.string.check_DVR);
                        DvrPost.getVideoList();
                    }
                });
        }
    }

    /**
     * Builds the flat row list in three passes: group videos into one header per getDate() value,
     * sort the headers, then insert the video rows under each header. With no videos, a single
     * header holding the empty message is the whole list.
     */
    private void convertDataList(ArrayList<VideoList.VideoData> videoData) {
        displayList = new ArrayList<>();
        if (videoData == null || videoData.size() == 0) {
            PlaybackVideoDisplayClass data = new PlaybackVideoDisplayClass();
            data.displayType = DISPLAY_TYPE_TITLE;
            data.title = getString(R.string.mydvr_playback_is_empty);
            displayList.add(data);
            return;
        }
        for (int i = 0; i < videoData.size(); i++) {
            boolean isNew = true;
            for (int k = 0; k < displayList.size(); k++) {
                if ((displayList.get(k).title.equals(videoData.get(i).getDate()))) {
                    // Keeps each header's tempItem in descending getTime() order: place counts
                    // leading items with a time at least the new one's. With times [30, 20, 10], a
                    // new 25 passes 30, stops at 20, and goes in at index 1, giving [30, 25, 20,
                    // 10]; equal times go after existing ones.
                    int place = 0;
                    for (int g = 0; g < displayList.get(k).tempItem.size(); g++) {
                        if (videoData.get(i).getTime() <= displayList.get(k).tempItem.get(g).getTime())
                            place++;
                        else
                            break;
                    }
                    displayList.get(k).tempItem.add(place, videoData.get(i));
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                PlaybackVideoDisplayClass data = new PlaybackVideoDisplayClass();
                data.displayType = DISPLAY_TYPE_TITLE;
                data.title = videoData.get(i).getDate();
                data.tempItem.add(videoData.get(i));
                displayList.add(data);
            }
        }
        // Headers sort in descending order of a key where characters 4 to 8 weigh more than
        // characters 0 to 4: title 11223344 gives 3344 * 10000 + 1122 = 33441122. Titles shorter
        // than eight characters or not numeric compare as equal.
        Collections.sort(displayList, new Comparator<PlaybackVideoDisplayClass>() {
            @Override
            public int compare(PlaybackVideoDisplayClass o1, PlaybackVideoDisplayClass o2) {
                try {
                    if (o1.title.length() >= 8 && o2.title.length() >= 8) {
                        int listA = Integer.valueOf(o1.title.substring(4, 8)) * 10000
                                + Integer.valueOf(o1.title.substring(0, 4));
                        int listB = Integer.valueOf(o2.title.substring(4, 8)) * 10000
                                + Integer.valueOf(o2.title.substring(0, 4));
                        return listB - listA;
                    } else
                        return 0;
                } catch (NumberFormatException e) {
                }
                return 0;
            }
        });
        // Walks headers from the end so rows inserted after header i do not shift headers not yet
        // processed. Each header's items are chunked into rows of four placed right after it at i
        // + count: six items give a row of four at i + 1 and a row of two at i + 2.
        for (int i = displayList.size() - 1; i >= 0; i--) {
            int count = 0;
            PlaybackVideoDisplayClass data = new PlaybackVideoDisplayClass();
            ArrayList<VideoList.VideoData> videoDataArray = displayList.get(i).tempItem;
            for (int k = 0; k < videoDataArray.size(); k++) {
                int index = k % 4;
                if (index == 0) {
                    data = new PlaybackVideoDisplayClass();
                    data.displayType = DISPLAY_TYPE_VIDEOS;
                    data.items = new ArrayList<>();
                    count++;
                }
                videoDataArray.get(k).thumbPath = PureCamParameter.getThumbVideoPath(getActivity().getApplicationContext(), videoDataArray.get(k).file_id);
                data.items.add(videoDataArray.get(k));
                if (index == 3) {
                    displayList.add(i + count, data);
                    data = null;
                }
            }
            // Adds a final partial row; after a full row of four data is null, so nothing is added
            // twice.
            if (data != null)
                displayList.add(i + count, data);
        }
    }

    @Override
    protected void onClick(View v) {
        // With items selected, the delete dialog gets their ids as an int[]; with none, the button
        // just leaves selection mode.
        if (v == btnDelete) {
            if (selectedVideoList.size() > 0) {
                PlaybackDeleteDialog dialog = PlaybackDeleteDialog.newInstance(this, REQUEST_CODE_DELETE_CONFIRM, convertIntegers(selectedVideoList));
                dialog.show(getFragmentManager(), "PlaybackDeleteDialog");
            } else
                cancelSelectedMode();
        } else if (v == btnCancel)
            cancelSelectedMode();
    }

    /**
     * Leaves selectedVideoList as it is; a new list is made when selection mode starts again.
     */
    private void cancelSelectedMode() {
        isSelectedMode = false;
        rvVideos.getAdapter().notifyDataSetChanged();
        rlControl.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // On confirmation the list is emptied and the dialog shown before the delete is sent;
            // the delete reply then asks for the list again, and the list reply fills the rows and
            // closes the dialog.
            case REQUEST_CODE_DELETE_CONFIRM:
                if (resultCode == Activity.RESULT_OK) {
                    displayList = new ArrayList<>();
                    rvVideos.reloadData();
                    setProgressDialogShow(true, false, getString(R.string.playback_connecting), getResourceColor(R.color.white_base));
                    DvrPost.getDeleteFile(data.getExtras().getIntArray(PlaybackDeleteDialog.BUNDLE_FILE_ID));
                    cancelSelectedMode();
                }
                break;
            case REQUEST_CODE_VIDEO_DIALOG:
                Log.w(TAG,"onActivityResult: REQUEST_CODE_VIDEO_DIALOG");
                refreshView(resultCode);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs on addLoadThread. After a delete done inside the dialog it empties the list, shows the
     * dialog and, 300 ms later, asks for a fresh list. Otherwise it clears every item's hasRequest
     * so thumbnails can be requested again, holds scrolling off for 300 ms, then redraws and
     * enables scrolling.
     */
    private void refreshView(final int resultCode) {
        addLoadThread(new Runnable() {
            @Override
            public void run() {
                if (resultCode != PlaybackVideoDialog.RESULT_CODE_DEL_COMPLETE) {
                    for (int i = 0; i < displayList.size(); i++) {
                        for (int m = 0; m < displayList.get(i).items.size(); m++) {
                            displayList.get(i).items.get(m).hasRequest = false;
                        }
                    }
                }
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        if (resultCode == PlaybackVideoDialog.RESULT_CODE_DEL_COMPLETE) {
                            displayList = new ArrayList<>();
                            rvVideos.reloadData();
                            setProgressDialogShow(true, false, getString(R.string.playback_connecting), getResourceColor(R.color.white_base));
                        } else {
                            rvVideos.setScrollEnabled(false);
                        }
                    }
                });
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((P2PApplication)getActivity().getApplication()).setP2PReceivedListener(onDataReceivedListener);
                            if (resultCode == PlaybackVideoDialog.RESULT_CODE_DEL_COMPLETE)
                                DvrPost.getVideoList();
                            else {
                                rvVideos.getAdapter().notifyDataSetChanged();
                                rvVideos.setScrollEnabled(true);
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Unboxes each element in order, so [5, 9] becomes {5, 9}; an empty list gives an empty array.
     */
    public int[] convertIntegers(ArrayList<Integer> integers) {
        int[] ret = new int[integers.size()];
        for (int i=0; i < ret.length; i++)
        {
            ret[i] = integers.get(i).intValue();
        }
        return ret;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The radio group listener saves the chosen slot as the default and reconnects to it.
        rgDevice.setOnCheckedChangeListener(onDIDChangeListener);
    }

    private void setDVRName() {
        rbDevice.clear();
        rbDevice.add(rbDevice0);
        rbDevice.add(rbDevice1);
        rbDevice.add(rbDevice2);
        // The button for the saved default position is checked before visibility is set, so that
        // position must be 0 to 2.
        rbDevice.get(pureCamParameter.getPureCamDefaultPosition()).setChecked(true);
        int connectedCount = 0; //  陣列比對DVR位置與選項
        for (int i = 0; i < rbDevice.size(); i++) {
            // A slot with no stored DID has its button hidden and made unclickable; other slots
            // show their stored name and the checked-text color.
            if (pureCamParameter.getPureCamDID(i).equals("")) {
                rbDevice.get(i).setClickable(false);
                rbDevice.get(i).setVisibility(View.GONE);
            }
            else {
                connectedCount++;
                rbDevice.get(i).setClickable(true);
                rbDevice.get(i).setVisibility(View.VISIBLE);
                rbDevice.get(i).setText(pureCamParameter.getPureCamName(i));
                rbDevice.get(i).setTextColor(MenuUI.getCheckedTextStyle(getActivity().getApplicationContext()));
            }
        }

        // With no stored device at all, the whole device selector is hidden.
        if (connectedCount<=0)
            rgDevice.setVisibility(View.INVISIBLE);
    }

    /**
     * The status color is reset before the worker sets isStop, because setConnectionStatusColor
     * does nothing once isStop is true.
     */
    private void switchP2PDest(final String destDID) {
        // 中斷目前連線，連線到新的DVR
        if (destDID.equals("")) return;
        setConnectionStatusColor(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                P2PApplication p2PApplication = getP2PApplication();
                if (p2PApplication != null) {
                    p2PApplication.stopP2P();
                }
                // Setting isStop ends the countdown and query threads and makes onCellCount report
                // zero rows, so the reload below shows an empty list.
                isStop = true;
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isLeave)
                    return;
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        rvVideos.reloadData();
                        setProgressDialogShow(true, false, getString(R.string.playback_connecting), getResourceColor(R.color.white_base));
                    }
                });
                // Waits for the old query thread to end so that two query threads never run at
                // once and the cleared lists are not refilled with old rows.
                while (mThreadToQuery != null && mThreadToQuery.isAlive()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (isLeave)
                    return;
                // After the old thread has ended, isStop is cleared and the lists emptied before a
                // new query thread and the P2P link to the new DID start; the countdown then waits
                // for that link.
                isStop = false;
                displayList.clear();
                mListShow.clear();
                mListSend.clear();
                ThreadToQuery();
                if (p2PApplication != null) {
                    p2PApplication.startP2P(destDID);
                }
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        startConnectingCountdown();
                    }
                });
            }
        }).start();
    }

    /**
     * Does nothing once isStop is set. All three device buttons get the same connected or idle
     * frame, whichever is checked.
     */
    private void setConnectionStatusColor(final boolean isConnected) {
        if (isStop) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnected) {
                    rbDevice0.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame_connected));
                    rbDevice1.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame_connected));
                    rbDevice2.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame_connected));
                } else {
                    rbDevice0.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                    rbDevice1.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                    rbDevice2.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                }
            }
        });
    }

    /**
     * Loops until isStop, looking for rows that were bound but never sent, as happens during
     * scrolling. For each it requests the missing thumbnails, marks the row sent and waits 2
     * seconds before the next, and it skips its work while scrolling or while onBindCell is
     * requesting.
     */
    private void ThreadToQuery() {
        mThreadToQuery = new Thread() {
            public void run() {
                while (!isStop) {
                    for (int a = 0; !isStop && !isScrolling && !mQuerying && a < mListShow.size(); a++) {
                        // displayList may have been replaced by a shorter one (a delete, a new list)
                        // since the row was bound, so the row is looked up in one read of it.
                        ArrayList<PlaybackVideoDisplayClass> rows = displayList;
                        if (isStop || isScrolling || mQuerying || mListSend.size() <= 0 || mListShow.size() <= a || mListSend.contains(mListShow.get(a))
                                || mListShow.get(a) >= rows.size())
                            continue;
                        ArrayList<VideoList.VideoData> videoData = rows.get(mListShow.get(a)).items;
                        for (int i = 0; !isStop && i < videoData.size(); i++) {
                            if (!PureCamParameter.hasThumbVideoJpg(getContext(),videoData.get(i).file_id)
                                    && !videoData.get(i).hasRequest) {
                                Log.w(TAG,"onBindCell: "+videoData.get(i).file_id);
                                videoData.get(i).hasRequest = true;
                                DvrPost.getThumb(videoData.get(i).file_id,videoData.get(i).file_name);
                            }
                        }
                        // Stopping mid-row returns before the row is marked sent, so nothing is
                        // recorded for it.
                        if (isStop)
                            return;
                        // Marking the row sent keeps it from being requested again until onResume
                        // or a device switch clears the lists.
                        mListSend.add(mListShow.get(a));
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        mThreadToQuery.start();
    }
}
