/*
 * Shows the recorded videos of one device, whose ID comes from the fragment arguments, as a list
 * of title rows each followed by rows of up to four video thumbnails. viewDidLoad starts
 * getDIDPlayback on a load thread; it fetches and parses the list, converts it with
 * convertAPI2DisplayList, and posts the result to the UI through sendHandle. Tapping a thumbnail
 * opens MyDVRVideoDialog, while a long press switches to a selection mode in which taps toggle
 * video UIDs in selectedVideoList. The Delete button confirms through PlaybackDeleteDialog, and
 * onActivityResult then runs deleteVideo and reloads the list.
 */
package com.beldetia.purecam.mydvr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.beldetia.api.PureCamPost;
import com.beldetia.api.parse.BaseParseClass;
import com.beldetia.api.parse.RequestVideoList;
import com.beldetia.purecam.R;
import com.beldetia.purecam.base.ToastBaseFragment;
import com.beldetia.purecam.playback.PlaybackDeleteDialog;
import com.beldetia.storage.PureCamParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import plugin.app.AppLayerMethod;
import plugin.debug.DebugUtility;

import util.IButton;
import util.irecyclerview.IRecyclerView;
import util.irecyclerview.IRecyclerViewCell;

public class MyDvrVideoFragment extends ToastBaseFragment {

    /**
     * Request code for the delete confirmation dialog; onActivityResult tells it apart from
     * REQUEST_CODE_DIALOG_DEL, so the two values must stay different.
     */
    private final int REQUEST_CODE_DELETE_CONFIRM = 0x11;
    private static final int DISPLAY_TYPE_TITLE = 1;
    private static final int DISPLAY_TYPE_VIDEOS = 2;
    /**
     * Replaced by each parse in getDIDPlayback; the UI runnable reads its Detail afterwards to
     * decide whether the empty-list text is shown.
     */
    private RequestVideoList videoList = new RequestVideoList();
    /**
     * Flattened adapter rows in display order: a title row, then its video rows. It is replaced as
     * a whole on the UI thread, never edited in place.
     */
    private ArrayList<MyVideoVideoDisplayClass> displayList = new ArrayList<MyVideoVideoDisplayClass>();
    private IRecyclerView rvVideos;
    /**
     * Built in setListener and registered in viewDidLoad, so setListener must have run before
     * viewDidLoad or the list gets no callbacks.
     */
    private IRecyclerView.OnIRecyclerViewListener videosListener;
    public static final String TAG = "MyDvrVideoFragment";
    private static final String BUNDLE_DID = "did";

    private RelativeLayout rlControl;
    private IButton btnDelete;
    private IButton btnCancel;
    private final int REQUEST_CODE_DIALOG_DEL = 0x22;
    /**
     * When true, thumbnail taps toggle selection instead of opening the video dialog, and the
     * Delete/Cancel bar is visible.
     */
    private boolean isSelectedMode = false;
    /**
     * UIDs of the videos picked for deletion. A long press that enters selection mode resets it,
     * but cancelSelectMode leaves it as it is.
     */
    private ArrayList<String> selectedVideoList = new ArrayList<String>();

    /**
     * Stores the device ID under BUNDLE_DID; every request and stream URL later reads it back from
     * getArguments().
     */
    public static MyDvrVideoFragment newInstance(String DID) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_DID, DID);
        MyDvrVideoFragment fragment = new MyDvrVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void viewDidLoad() {
        rlControl = getViewById(R.id.rlControl);
        btnDelete = getViewById(R.id.btnDelete);
        btnCancel = getViewById(R.id.btnCancel);
        rvVideos = getViewById(R.id.rvVideos);
        rlControl.setVisibility(View.GONE);
        rvVideos.setLayoutType(IRecyclerView.LayoutType.Linear, 1, false, false);
        rvVideos.setOnIRecyclerViewListener(videosListener);
        rvVideos.reloadData();
        setProgressDialogShow(true, false);
        addLoadThread(getDIDPlayback());
        addOnClickListener(btnDelete, btnCancel);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLayerMethod.switchLanguage(getContext(), new PureCamParameter(getActivity().getApplicationContext()).getLanguageString());
    }

    /**
     * Runs on a load thread: it posts the stored token and device ID, parses the JSON, and moves
     * all UI work into sendHandle runnables. Status 0 fills the list, 41 clears the login profile
     * and shows the invalid-token toast, and any other status shows a system-error toast.
     */
    private Runnable getDIDPlayback() {
        return new Runnable() {
            @Override
            public void run() {
                final PureCamParameter pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
                String response = PureCamPost.postRequestVideoList(pureCamParameter.getCurrentToken(), getArguments().getString(BUNDLE_DID));
                DebugUtility.showLog(TAG, "response: " + response);
                Gson gson = new Gson();
                videoList = gson.fromJson(response, RequestVideoList.class);
                // The conversion runs here, off the UI thread, so only the finished list is handed
                // to the adapter.
                if (videoList.StatusCode == 0) {
                    final ArrayList<MyVideoVideoDisplayClass> list = convertAPI2DisplayList(videoList.Detail);
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            // Swapping the field and reloading in the same UI runnable keeps
                            // onCellCount and onBindCell working on one consistent list.
                            displayList = list;
                            rvVideos.reloadData();
                            setProgressDialogShow(false, false);
                            if (videoList.Detail == null || videoList.Detail.size() == 0) {
                                getActivity().findViewById(R.id.textViewEmpty).setVisibility(View.VISIBLE);
                            } else {
                                getActivity().findViewById(R.id.textViewEmpty).setVisibility(View.INVISIBLE);
                            }
                        }
                    });

                } else if (videoList.StatusCode == 41) {
                    // Status 41: the stored login profile is cleared and displayList is left
                    // unchanged.
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            pureCamParameter.clearLoginProfile();
                            setProgressDialogShow(false, false);
                            showToast(R.string.token_invalid);
                        }
                    });
                } else {
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            setProgressDialogShow(false, false);
                            showToast(R.string.mydvr_register_system_error);
                        }
                    });
                }
            }
        };
    }

    /**
     * Groups videos by getTitleName, newest first within each group, sorts the groups, then
     * expands each group into rows of at most four videos placed right after its title.
     */
    private ArrayList<MyVideoVideoDisplayClass> convertAPI2DisplayList(ArrayList<RequestVideoList.VideoData> data) {
        // A fresh list is built on the load thread and returned; the adapter only sees it once the
        // runnable posted through sendHandle puts it in the field and calls reloadData.
        ArrayList<MyVideoVideoDisplayClass> displayList = new ArrayList<MyVideoVideoDisplayClass>();
        // With no data, the list is a single title row holding the empty-playback message, so the
        // adapter still has one row to draw.
        if (data == null || data.size() == 0) {
            MyVideoVideoDisplayClass mvvdc = new MyVideoVideoDisplayClass();
            mvvdc.displayType = DISPLAY_TYPE_TITLE;
            mvvdc.title = getString(R.string.mydvr_playback_is_empty);
            displayList.add(mvvdc);
            return displayList;
        }
        // Each video goes into the first title group with an equal name. At this stage groups hold
        // raw data in tempItem, and every group gets at least one entry.
        for (int i = 0; i < data.size(); i++) {
            String tempTitle = data.get(i).getTitleName();
            boolean isFind = false;
            for (int lc = 0; lc < displayList.size(); lc++) {
                if (displayList.get(lc).title.equals(tempTitle)) {
                    // Finds the first entry with an older timestamp and inserts before it, giving
                    // descending order; for example, a 200 into [300, 100] lands at index 1,
                    // giving [300, 200, 100]. Equal timestamps go after the entries already there.
                    int index = 0;
                    for (; index < displayList.get(lc).tempItem.size(); index++) {
                        if (data.get(i).UploadTime_TimeStamp > displayList.get(lc).tempItem.get(index).UploadTime_TimeStamp) {
                            break;
                        }
                    }
                    displayList.get(lc).tempItem.add(index, data.get(i));
                    isFind = true;
                    break;
                }
            }
            // No matching group was found, so a new title row is opened with this video as its
            // first entry.
            if (!isFind) {
                Log.w(TAG, "convertAPI2DisplayList: new title :" + displayList.size());
                MyVideoVideoDisplayClass mvvdc = new MyVideoVideoDisplayClass();
                mvvdc.displayType = DISPLAY_TYPE_TITLE;
                mvvdc.title = data.get(i).getTitleName();
                mvvdc.tempItem.add(data.get(i));
                displayList.add(mvvdc);
            }

        }

        // Orders titles by a numeric key, highest first. Collections.sort is stable, so titles
        // that compare as 0 keep the order in which they were first met.
        Collections.sort(displayList, new Comparator<MyVideoVideoDisplayClass>() {
            @Override
            public int compare(MyVideoVideoDisplayClass lhs, MyVideoVideoDisplayClass rhs) {
                try {
                    if (lhs.title.length() >= 8 && rhs.title.length() >= 8) {
                        // Key = chars 4–8 × 10000 + chars 0–4; for example, "03152024" gives 2024
                        // × 10000 + 315 = 20240315.
                        int leftDay = Integer.valueOf(lhs.title.substring(4, 8)) * 10000
                                + Integer.valueOf(lhs.title.substring(0, 4));
                        int rightDay = Integer.valueOf(rhs.title.substring(4, 8)) * 10000
                                + Integer.valueOf(rhs.title.substring(0, 4));
                        return rightDay - leftDay;
                    }
                    // Titles shorter than 8 characters, or with non-digit characters in those
                    // positions, compare as equal rather than failing the sort.
                    return 0;
                } catch (NumberFormatException ex) {
                    return 0;
                }
            }
        });

        // Insert rows of up to four videos after each title
        for (int po = displayList.size() - 1; po >= 0; po--) {
            // The outer loop walks titles from last to first, so inserting video rows after
            // position po never shifts the indices of titles still to be processed.
            MyVideoVideoDisplayClass mvvdc = new MyVideoVideoDisplayClass();
            ArrayList<RequestVideoList.VideoData> items = displayList.get(po).tempItem;
            int itemTimes = 0;
            for (int j = 0; j < items.size(); j++) {
                // A new row starts at every fourth video; for example, 6 videos give row 1 with
                // j=0..3 (itemTimes 1) and row 2 with j=4..5 (itemTimes 2).
                int alt = j % 4;
                if (alt == 0) {
                    mvvdc = new MyVideoVideoDisplayClass();
                    mvvdc.displayType = DISPLAY_TYPE_VIDEOS;
                    mvvdc.items = new ArrayList<MyVideoVideoDisplayClass.VideoItemClass>();
                    itemTimes++;
                }
                MyVideoVideoDisplayClass.VideoItemClass vic = new MyVideoVideoDisplayClass.VideoItemClass();
                vic.name = items.get(j).FileName;
                vic.imgThumb = items.get(j).getThumbPath();
                Log.w(TAG, "ThumbPath:" + items.get(j).getThumbPath());
                vic.videoURL = PureCamPost.getVideoStreamURL(getArguments().getString(BUNDLE_DID), items.get(j).VideoUID);
                vic.videoUID = items.get(j).VideoUID;
                mvvdc.items.add(vic);
                if (alt == 3) {
                    // A full row goes at po + itemTimes, directly after the title and the rows
                    // added before it. Nulling mvvdc stops it from being added a second time after
                    // the loop.
                    displayList.add(po + itemTimes, mvvdc);
                    mvvdc = null;
                }
            }
            // Adds a last row with fewer than four videos; when the count is a multiple of four,
            // mvvdc is already null and nothing more is added.
            if (mvvdc != null) {
                displayList.add(po + itemTimes, mvvdc);
            }
        }
        return displayList;
    }


    @Override
    protected void setListener() {
        // The adapter callbacks all read displayList and the selection fields directly, so they
        // reflect whatever the UI thread last stored in them.
        videosListener = new IRecyclerView.OnIRecyclerViewListener() {
            @Override
            public int onCellCount() {
                return displayList.size();
            }

            @Override
            public int onCellType(int position) {
                // Title rows and video rows use different cell types, DISPLAY_TYPE_TITLE and
                // DISPLAY_TYPE_VIDEOS.
                return displayList.get(position).displayType;
            }

            @Override
            public IRecyclerViewCell onCreateCell(ViewGroup parent, int type) {
                if (type == DISPLAY_TYPE_TITLE) {
                    return new MyDVRVideoTitleCell(parent.getContext(), R.layout.cell_playback_video_title);
                } else if (type == DISPLAY_TYPE_VIDEOS) {
                    return new MyDVRVideoCell(parent.getContext(), R.layout.cell_playback_video);
                }
                // Any unknown type falls back to a video cell.
                return new MyDVRVideoCell(parent.getContext(), R.layout.cell_playback_video);
            }

            @Override
            public void onBindCell(IRecyclerViewCell cell, int position) {
                // Video cells receive the row together with the current mode and selected UIDs, so
                // a rebind after notifyDataSetChanged redraws their checkboxes.
                if (cell instanceof MyDVRVideoCell) {
                    ((MyDVRVideoCell) cell).setImageDemo(displayList.get(position));
                    ((MyDVRVideoCell) cell).setSelectedMode(displayList.get(position), isSelectedMode);
                    ((MyDVRVideoCell) cell).setChecked(displayList.get(position), selectedVideoList);
                } else if (cell instanceof MyDVRVideoTitleCell) {
                    ((MyDVRVideoTitleCell) cell).setTitle(displayList.get(position));
                }
            }

            @Override
            public void onClick(boolean isClicked) {

            }

            @Override
            public void onSelectCell(IRecyclerViewCell cell, int index) {

            }

            @Override
            public void onSelectCellListener(IRecyclerViewCell cell, int index, int act, Object objectExtra) {
                // act tells which of the row's four thumbnails (0–3) was hit, and index is the row
                // in displayList.
                if (cell instanceof MyDVRVideoCell) {

                    // The checks run in order: outside selection mode TAG_n opens the dialog at
                    // row index and column n, so a plain TAG_n reaches the toggle branches below
                    // only in selection mode.
                    if (act == MyDVRVideoCell.TAG_0 && !isSelectedMode) {
                        MyDVRVideoDialog.newInstance(
                                MyDvrVideoFragment.this, REQUEST_CODE_DIALOG_DEL,
                                getArguments().getString(BUNDLE_DID),
                                index, 0, displayList).show(getFragmentManager(), "MyDVRVideoDialog");
                    } else if (act == MyDVRVideoCell.TAG_1 && !isSelectedMode) {
                        MyDVRVideoDialog.newInstance(
                                MyDvrVideoFragment.this, REQUEST_CODE_DIALOG_DEL,
                                getArguments().getString(BUNDLE_DID),
                                index, 1, displayList).show(getFragmentManager(), "MyDVRVideoDialog");
                    } else if (act == MyDVRVideoCell.TAG_2 && !isSelectedMode) {
                        MyDVRVideoDialog.newInstance(
                                MyDvrVideoFragment.this, REQUEST_CODE_DIALOG_DEL,
                                getArguments().getString(BUNDLE_DID),
                                index, 2, displayList).show(getFragmentManager(), "MyDVRVideoDialog");
                    } else if (act == MyDVRVideoCell.TAG_3 && !isSelectedMode) {
                        MyDVRVideoDialog.newInstance(
                                MyDvrVideoFragment.this, REQUEST_CODE_DIALOG_DEL,
                                getArguments().getString(BUNDLE_DID),
                                index, 3, displayList).show(getFragmentManager(), "MyDVRVideoDialog");
                    } else if (act == MyDVRVideoCell.TAG_0_SELECTED || act == MyDVRVideoCell.TAG_0) {
                        // Toggles the UID at column n: the first case-insensitive match is
                        // removed, otherwise the UID is added. For example, tapping the same
                        // thumbnail twice leaves the list as it was.
                        String temp_uid = displayList.get(index).items.get(0).videoUID;
                        boolean was_rem = false;
                        for (int sv = 0; sv < selectedVideoList.size(); sv++) {
                            if (selectedVideoList.get(sv).equalsIgnoreCase(temp_uid)) {
                                selectedVideoList.remove(sv);
                                was_rem = true;
                                break;
                            }
                        }
                        if (!was_rem) {
                            selectedVideoList.add(temp_uid);
                        }
                    } else if (act == MyDVRVideoCell.TAG_1_SELECTED || act == MyDVRVideoCell.TAG_1) {
                        String temp_uid = displayList.get(index).items.get(1).videoUID;
                        boolean was_rem = false;
                        for (int sv = 0; sv < selectedVideoList.size(); sv++) {
                            if (selectedVideoList.get(sv).equalsIgnoreCase(temp_uid)) {
                                selectedVideoList.remove(sv);
                                was_rem = true;
                                break;
                            }
                        }
                        if (!was_rem) {
                            selectedVideoList.add(temp_uid);
                        }
                    } else if (act == MyDVRVideoCell.TAG_2_SELECTED || act == MyDVRVideoCell.TAG_2) {
                        String temp_uid = displayList.get(index).items.get(2).videoUID;
                        boolean was_rem = false;
                        for (int sv = 0; sv < selectedVideoList.size(); sv++) {
                            if (selectedVideoList.get(sv).equalsIgnoreCase(temp_uid)) {
                                selectedVideoList.remove(sv);
                                was_rem = true;
                                break;
                            }
                        }
                        if (!was_rem) {
                            selectedVideoList.add(temp_uid);
                        }
                    } else if (act == MyDVRVideoCell.TAG_3_SELECTED || act == MyDVRVideoCell.TAG_3) {
                        String temp_uid = displayList.get(index).items.get(3).videoUID;
                        boolean was_rem = false;
                        for (int sv = 0; sv < selectedVideoList.size(); sv++) {
                            if (selectedVideoList.get(sv).equalsIgnoreCase(temp_uid)) {
                                selectedVideoList.remove(sv);
                                was_rem = true;
                                break;
                            }
                        }
                        if (!was_rem) {
                            selectedVideoList.add(temp_uid);
                        }
                    } else if (act == MyDVRVideoCell.TAG_LONG_CLICK && !isSelectedMode) {
                        // A long press enters selection mode, rebinds all cells to show
                        // checkboxes, shows the control bar and starts an empty selection.
                        isSelectedMode = true;
                        rvVideos.getAdapter().notifyDataSetChanged();
                        rlControl.setVisibility(View.VISIBLE);
                        selectedVideoList = new ArrayList<String>();
                    }


                    // Runs after any action in selection mode, including the long press that just
                    // entered it, so the tapped cell's checked state and the list stay in step
                    // with selectedVideoList.
                    if (isSelectedMode) {
                        ((MyDVRVideoCell) cell).setChecked(displayList.get(index), selectedVideoList);
                        rvVideos.reloadData();
                    }
                }
            }
        };
    }

    @Override
    protected void onClick(View v) {
        // Delete with nothing selected just leaves selection mode instead of opening a
        // confirmation.
        if (v == btnCancel) {
            cancelSelectMode();
        } else if (v == btnDelete) {
            if (selectedVideoList.size() > 0) {
                // The confirmation result comes back through onActivityResult under
                // REQUEST_CODE_DELETE_CONFIRM.
                PlaybackDeleteDialog.newInstance(MyDvrVideoFragment.this, REQUEST_CODE_DELETE_CONFIRM,
                        new int[]{0}).show(getFragmentManager(), "PlaybackDeleteDialog");
            } else {
                cancelSelectMode();
            }
        }
    }

    /**
     * Leaves selection mode and rebinds the cells; the selected UIDs stay in the list until the
     * next long press replaces it.
     */
    private void cancelSelectMode() {
        isSelectedMode = false;
        rvVideos.getAdapter().notifyDataSetChanged();
        rlControl.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_DELETE_CONFIRM) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    deleteVideo();
                    break;
            }
        } else if (requestCode == REQUEST_CODE_DIALOG_DEL) {
            switch (resultCode) {
                case MyDVRVideoDialog.RESULT_CODE_DEL_COMPLETE:
                    addLoadThread(getDIDPlayback());
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sends all selected UIDs in a single request; on success the UI thread leaves selection mode,
     * shows a toast and queues a fresh load. On failure the selection stays in place.
     */
    private void deleteVideo() {
        addLoadThread(new Runnable() {
            @Override
            public void run() {
                // selectedVideoList is read on the load thread, so it must not change between the
                // confirmation and this call.
                String response = PureCamPost.postDeleteVideo(
                        new PureCamParameter(getContext()).getCurrentToken(), selectedVideoList);
                Gson gson = new Gson();

                BaseParseClass data = gson.fromJson(response, BaseParseClass.class);
                if (data.StatusCode == 0) {
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            cancelSelectMode();
                            showToast(R.string.playback_delete_completed);
                            addLoadThread(getDIDPlayback());
                        }
                    });
                } else {
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            showToast(R.string.check_DVR);
                        }
                    });
                }
            }
        });
    }


    @Override
    protected int getLayoutResource() {
        // This layout has to contain the rlControl, btnDelete, btnCancel and rvVideos ids looked
        // up in viewDidLoad; textViewEmpty is looked up in the activity's view tree instead.
        return R.layout.fg_mydvr_video;
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected void onBackPress() {

    }
}
