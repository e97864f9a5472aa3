/*
 * Shows the photo files held by a device reached over the application's P2P link in a four-column
 * grid, lets the user open one in a dialog, or pick several and delete them. onResume installs the
 * data listener, reconnects if needed and starts a countdown thread that waits up to 30 seconds
 * for the link before asking for the file list with DvrPost.getPhotoList. The reply comes back
 * through onJsonReceived and is handled in handleResponse, which fills photoList, selectModeList
 * and photoListJson; the grid listener reads those three fields. Thumbnails are requested per cell
 * while binding, written to disk on arrival, and the grid then reloads. Deleting goes through a
 * confirm dialog whose result sends a delete request, after which the list is fetched again.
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
import com.beldetia.p2p.parse.PhotoList;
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
import java.util.Arrays;
import java.util.List;

import plugin.app.AppLayerMethod;

import util.IButton;
import util.irecyclerview.IRecyclerView;
import util.irecyclerview.IRecyclerViewCell;

public class PlaybackAlbumFragment extends ToastBaseFragment {

    public static final String TAG = "PlaybackAlbumFragment" ;

    private RelativeLayout rlControl ;
    private IButton btnCancel ;
    private IButton btnDelete ;
    private IRecyclerView rvAlbum ;

    private IRecyclerView.OnIRecyclerViewListener albumListener ;
    /**
     * Request codes that tell onActivityResult whether a result came from the delete confirm
     * dialog or from the album dialog.
     */
    private final int REQUEST_CODE_DEL_CONFIRM = 0x0110 ;
    private final int REQUEST_CODE_ALBUM_DIALOG = 0x0210 ;

    /**
     * Set only when a 1061 reply arrives, and passed unchanged to the album dialog together with
     * the tapped position.
     */
    private String photoListJson ; // 傳進dialog用的資料
    private PhotoList photoList = new PhotoList() ; // 新增一個空的
    /**
     * Holds one entry per file in photoList, at the same index. It is rebuilt on every list reply
     * and cleared when select mode is entered.
     */
    private Boolean[] selectModeList ; // 是否被勾選
    private boolean isSelectedMode = false ;

    private OnDataReceivedListener onDataReceivedListener ;
    /**
     * Start of the current 30 second wait; startConnectingCountdown resets it.
     */
    private long countdownStartTime = 0L ;
    /**
     * Raised in onPause, so countdown threads exit and setConnectionStatusColor does nothing while
     * paused.
     */
    private volatile boolean isStop = false ;
    /**
     * Each countdown thread keeps the value it incremented. An older thread that sees a different
     * value exits, so only the newest countdown acts.
     */
    private volatile int countdownId ;

    private RadioGroup.OnCheckedChangeListener onDIDChangeListener ;
    private PureCamParameter pureCamParameter ;
    private RadioGroup rgDevice ;
    private RadioButton rbDevice0 ;
    private RadioButton rbDevice1 ;
    private RadioButton rbDevice2 ;
    private ArrayList<RadioButton> rbDevice =new ArrayList<>() ;

    public static PlaybackAlbumFragment newInstance() {

        Bundle args = new Bundle();
        PlaybackAlbumFragment fragment = new PlaybackAlbumFragment();
        fragment.setArguments(args);
        return fragment ;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_playback_album ;
    }


    @Override
    public void onPause() {
        // The frames are reset before isStop is raised, because setConnectionStatusColor returns
        // at once when isStop is true. The listener is then removed so replies no longer reach
        // this screen while it is paused.
        super.onPause();
        setConnectionStatusColor(false);
        isStop = true ;
        ((P2PApplication)getActivity().getApplication()).setP2PReceivedListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the stored language on every resume.
        AppLayerMethod.switchLanguage(getContext(),new PureCamParameter(getActivity().getApplicationContext()).getLanguageString());
        isStop = false ;
        // Without a login, the toast is shown and neither the listener nor the countdown is
        // started.
        if(!new PureCamParameter(getActivity().getApplicationContext()).isLogin()){
            setProgressDialogShow(false,false);
            showToast(R.string.about_contact_login_sign_up, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
            return;
        }

        // When the link is down, the grid is emptied first so files from an earlier link are not
        // shown. It then reconnects to the device at the stored default position.
        if(!((P2PApplication)getActivity().getApplication()).isP2PConnected()){
            photoList.file_list.clear();
            rvAlbum.reloadData();
            PureCamParameter pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
            ((P2PApplication)getActivity().getApplication()).reConnectP2P(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
        }
        ((P2PApplication)getActivity().getApplication()).setP2PReceivedListener(onDataReceivedListener);
        // The countdown starts after the listener is set, so the list reply that the countdown
        // asks for finds the listener in place.
        startConnectingCountdown();

    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected void viewDidLoad() {
        rlControl = getViewById(R.id.rlControl);
        btnCancel = getViewById(R.id.btnCancel);
        btnDelete = getViewById(R.id.btnDelete);
        rvAlbum = getViewById(R.id.rvAlbum);

        // The delete/cancel bar stays hidden until a long click enters select mode.
        rlControl.setVisibility(View.GONE);
        rvAlbum.setOnIRecyclerViewListener(albumListener);
        rvAlbum.setLayoutType(IRecyclerView.LayoutType.Grid, 4,false,false);
        addOnClickListener(btnCancel, btnDelete);

        rgDevice = getViewById(R.id.rgDevice);
        rbDevice0 = getViewById(R.id.rbDevice0);
        rbDevice1 = getViewById(R.id.rbDevice1);
        rbDevice2= getViewById(R.id.rbDevice2);

        pureCamParameter = new PureCamParameter(getActivity().getApplicationContext()) ;
        // setDVRName reads pureCamParameter, which is created on the line before.
        setDVRName() ;
    }

    @Override
    protected void setListener() {
        // viewDidLoad hands this listener to the grid, so it has to exist by then.
        albumListener = new IRecyclerView.OnIRecyclerViewListener() {
            @Override
            public void onSelectCellListener(IRecyclerViewCell cell, int position, int clickAction, Object object) {
                // A tap on the image outside select mode clears every hasRequest flag, so
                // onBindCell may request missing thumbnails again. It then opens the album dialog
                // on the tapped position.
                if(clickAction == PlaybackAlbumCell.TAG_ALBUM && !isSelectedMode){
                    // open the album dialog
                    for(int i=0;i<photoList.file_list.size();i++){ photoList.file_list.get(i).hasRequest = false ;}
                    // In select mode any click toggles the mark, even a click on the image. For
                    // example, position 3 goes from false to true.
                    PlaybackAlbumDialog.newInstance(PlaybackAlbumFragment.this, REQUEST_CODE_ALBUM_DIALOG,photoListJson,position).show(getFragmentManager(),"PlaybackAlbumDialog");
                }else if(clickAction == PlaybackAlbumCell.TAG_CHECKBOX || isSelectedMode){
                    // toggle the cell's checked state
                    selectModeList[position] = !selectModeList[position];
                }else if(clickAction == PlaybackAlbumCell.TAG_LONG_CLICK){
                    // enter select mode
                    rlControl.setVisibility(View.VISIBLE);
                    // Long clicks are only reached outside select mode, since select mode is
                    // caught by the branch above. All marks left from an earlier selection are
                    // cleared.
                    Arrays.fill(selectModeList, false);
                    isSelectedMode = true;
                    rvAlbum.getAdapter().notifyDataSetChanged();
                }

                // The clicked cell's checkbox is updated from selectModeList, then the grid is
                // reloaded.
                if(cell instanceof PlaybackAlbumCell){
                    ((PlaybackAlbumCell)cell).setChecked(selectModeList[position]);
                    rvAlbum.reloadData();
                }
            }

            @Override
            public void onClick(boolean b) {}
            @Override
            public int onCellCount() {
                // The grid size always follows the current photoList, so replacing or clearing it
                // and reloading empties the grid.
                return photoList.file_list.size();
            }
            @Override
            public IRecyclerViewCell onCreateCell(ViewGroup viewGroup, int cellType) {
                return new PlaybackAlbumCell(viewGroup.getContext(), R.layout.cell_playback_album);
            }
            @Override
            public void onBindCell(final IRecyclerViewCell iRecyclerViewCell, final int position) {
                PlaybackAlbumCell cellLayout = (PlaybackAlbumCell)iRecyclerViewCell;
                cellLayout.setAlbumCellState(photoList.file_list.get(position));
                final ArrayList<PhotoList.PhotoData> file_list = photoList.file_list;
                // A thumbnail is requested only when it is not on disk and was not already
                // requested. The flag stops rebinds during scrolling from sending the same request
                // again before the reply arrives.
                if(!PureCamParameter.hasThumbPhotoJpg(getContext(), file_list.get(position).file_id)
                        && !file_list.get(position).hasRequest
                        ){
                    Log.w(TAG, "onBindCell request: "+ file_list.get(position).file_id);
                    file_list.get(position).hasRequest = true ;
                    DvrPost.getThumb(file_list.get(position).file_id, file_list.get(position).file_name);
                }

                // Outside select mode the cell leaves its checkbox state alone, so old marks are
                // not shown.
                if(isSelectedMode){
                    cellLayout.setSelectMode(true);
                    cellLayout.setChecked(selectModeList[position]);
                }else{
                    cellLayout.setSelectMode(false);
                }
            }
            @Override
            public int onCellType(int i) {
                return 0;
            }
            @Override
            public void onSelectCell(IRecyclerViewCell iRecyclerViewCell, int i) {}
        };

        onDataReceivedListener = new OnDataReceivedListener() {
            @Override
            public void onJsonReceived(final AVStreamIOHead streamHead, final String json) {
                // Replies go to handleResponse through sendHandle, which also runs the UI work in
                // it.
                Log.w(TAG, "streamHead.getCommand():"+streamHead.getCommand());
                // commands 1004, 1006 and 1001 are not handled here
                if(streamHead.getCommand() == 1004 ||
                        streamHead.getCommand() == 1006 ||
                        streamHead.getCommand() == 1001
                        ) return;
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        handleResponse(streamHead, json);
                    }
                });
            }

            @Override
            public void onThumbReceived(AVStreamIOHead avStreamIOHead, byte[] bytes, int i) {
                // The bytes are stored under the path derived from the thumbnail's file id; the
                // last argument is the count of bytes to write. The grid is then reloaded so the
                // cell can pick the file up.
                saveThumbData(PureCamParameter.getThumbPhotoPath(getActivity().getApplicationContext(), avStreamIOHead.getThumbnailFileId()), bytes,  i);
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        rvAlbum.reloadData();
                    }
                });
            }

            @Override
            public void onAudioReceived(AVStreamIOHead avStreamIOHead, byte[] bytes, int i) {

            }

            @Override
            public void onVideoReceived(AVStreamIOHead avStreamIOHead, byte[] bytes, int i) {

            }


        };

        onDIDChangeListener = new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Maps the checked button to a position from 0 to 2; any other id keeps 0. The
                // position is stored as the default, and the link is switched to that device's
                // DID.
                int defaultPosition = 0;
                switch (i){
                    case R.id.rbDevice0:
                        defaultPosition = 0;
                        break;
                    case R.id.rbDevice1:
                        defaultPosition = 1;
                        break;
                    case R.id.rbDevice2:
                        defaultPosition = 2;
                        break ;
                }

                pureCamParameter.setPureCamDefaultPosition(defaultPosition);
                switchP2PDest(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
            }
        };



    }

    private void startConnectingCountdown(){
        // Shows the connecting dialog and restarts the 30 second window. The new thread replaces
        // any older countdown through countdownId.
        setProgressDialogShow(true,false,getString(R.string.playback_connecting), getResourceColor(R.color.white_base));
        countdownStartTime = System.currentTimeMillis() ;
        startCountdownThread() ;
    }

    private void startCountdownThread(){
        final int id = ++countdownId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                P2PApplication p2pApplication = getP2PApplication() ;
                // Polls every 500 ms until the link is up. The window is 30000 ms, so there are
                // about 60 polls before it times out.
                while(System.currentTimeMillis() - countdownStartTime < 30000L && !isStop && id == countdownId){
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // While the link is down, or no application is reachable, the loop keeps
                    // waiting.
                    if(!isStop && id == countdownId && (p2pApplication == null || !p2pApplication.isP2PConnected())){
                        continue;
                    }
                    // Once connected, it checks again that this countdown is still current before
                    // acting.
                    if(isStop || id != countdownId) return;
                    setConnectionStatusColor(true);
                    // A false return means the list request could not be sent, so the listener is
                    // removed, the dialog hidden and a failure shown. On true, the dialog stays
                    // open until the 1061 reply closes it.
                    boolean isWebConnect = DvrPost.getPhotoList() ;
                    if(!isWebConnect){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((P2PApplication)getActivity().getApplication()).setP2PReceivedListener(null);
                                setProgressDialogShow(false,false);
                                showToast(R.string.playback_connection_fail,DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
                            }
                        });
                    }
                    // Returns in both cases; the loop only repeats while the link is down.
                    return ;
                }
                // On timeout the link is stopped, the failure is shown, and switchP2PDest
                // reconnects to the same device. That starts a new countdown, so the attempt
                // repeats about every 30 seconds until the screen pauses.
                if(isStop || id != countdownId) return;
                p2pApplication.stopP2P();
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
     * Returns null when the fragment has no activity, since the NullPointerException is caught.
     */
    public P2PApplication getP2PApplication(){
        try{
            return (P2PApplication)getActivity().getApplication() ;
        }catch (NullPointerException e){
            return null ;
        }
    }


    /**
     * An existing thumbnail file is kept as it is; otherwise the first i bytes of thumbData are
     * written.
     */
    private void saveThumbData(String thumbPhotoPath, byte[] thumbData, int i) {
        File thumbnailFile = new File(thumbPhotoPath);
        if(thumbnailFile.exists()) {
            Log.w(TAG, "saveThumbData exists: " + thumbnailFile.getAbsolutePath());
            return;
        }
        FileOutputStream outputStream;

        try {
            outputStream = new FileOutputStream(thumbnailFile.getPath());
            outputStream.write(thumbData, 0, i);
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception in photoCallback", e);
        }
        Log.w(TAG, "saveThumbData: "+thumbnailFile.getAbsolutePath());
    }

    /**
     * Runs through sendHandle from onJsonReceived.
     */
    private void handleResponse(AVStreamIOHead streamHead, String json) {
        // For a 1060 reply, only a failure status has any effect: it closes the dialog and reports
        // a failed connection.
        if(streamHead.getCommand() == 1060) {
            P2PBaseParseClass p2PBaseParseClass = new Gson().fromJson(json, P2PBaseParseClass.class);
            if(!p2PBaseParseClass.isSuccess()) {
                Log.w(TAG, "handleResponse:"+ json);
                setProgressDialogShow(false,false);
                showToast(R.string.playback_connection_fail,DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
            }
        }else if(streamHead.getCommand() == 1061) {
            // 取得檔案列表
            photoList = new Gson().fromJson(json, PhotoList.class);
            // The empty-list text is shown only for a list with no files.
            if(photoList.file_list.size() == 0){
                getActivity().findViewById(R.id.textViewEmpty).setVisibility(View.VISIBLE);
            } else {
                getActivity().findViewById(R.id.textViewEmpty).setVisibility(View.INVISIBLE);
            }
            // Rebuilt with the same size as the new list, so positions in the grid index it
            // directly.
            selectModeList = new Boolean[photoList.file_list.size()];
            Arrays.fill(selectModeList, false);

            photoListJson = json ;
            // Every file gets its thumbnail path here, whether or not the thumbnail exists on disk
            // yet.
            for(int i=0;i<photoList.file_list.size();i++){
                photoList.file_list.get(i).thumbPath = PureCamParameter.getThumbPhotoPath(getContext(), photoList.file_list.get(i).file_id) ;
            }
            setProgressDialogShow(false,false);
            Log.w(TAG, "handleResponse photoList size:" +photoList.file_list.size());

            rvAlbum.reloadData();
        }else if(streamHead.getCommand() == 1070) {
            // 回傳狀態，成功回傳檔案列表
            P2PBaseParseClass p2PBaseParseClass = new Gson().fromJson(json, P2PBaseParseClass.class);

            // The list is requested again whether or not the delete succeeded. Its 1061 reply
            // refills the grid and closes the progress dialog opened on delete.
            if(p2PBaseParseClass.isSuccess()){
                // Both branches post the list request to the handler after the toast.
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        showToast(R.string.playback_delete_completed);
                        DvrPost.getPhotoList() ;
                    }
                });
            }else{
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        showToast(R.string.check_DVR);
                        DvrPost.getPhotoList() ;
                    }
                });
            }
        }
    }

    @Override
    protected void onBackPress() {

    }

    @Override
    protected void onClick(View button) {
        // Collects the file ids at the checked positions. For example, with ids [5, 8, 9] and
        // marks at positions 0 and 2, the result is [5, 9].
        if(button == btnDelete) {
            List<Integer> deleteFileId = new ArrayList<>();
            for(int i=0;i<selectModeList.length;i++){
                if(selectModeList[i]){
                    deleteFileId.add(photoList.file_list.get(i).file_id);
                }
            }
            // If nothing is checked, there is nothing to confirm, so select mode simply ends.
            if(deleteFileId.size() == 0) {
                cancelSelectedMode();
                return;
            }
            // Unboxed into an int array for the delete dialog.
            int []array = new int[deleteFileId.size()];
            for(int j=0;j<deleteFileId.size();j++){
                array[j] = deleteFileId.get(j);
            }
            PlaybackDeleteDialog.newInstance(this,REQUEST_CODE_DEL_CONFIRM, array).show(getFragmentManager(),"PlaybackDeleteDialog");
        }else if(button == btnCancel){
            cancelSelectedMode();
        }
    }

    /**
     * Leaves the marks in selectModeList; the next long click clears them.
     */
    private void cancelSelectedMode() {
        isSelectedMode = false;
        rlControl.setVisibility(View.GONE);
        rvAlbum.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(TAG, "onActivityResult");
        if(requestCode == REQUEST_CODE_DEL_CONFIRM) {
            // On confirmation, the grid is emptied and the progress dialog shown. The ids returned
            // by the dialog are sent for deletion; the 1070 reply then leads to a fresh list.
            if(resultCode == Activity.RESULT_OK){
                photoList = new PhotoList() ; // 新增一個空的
                rvAlbum.reloadData();
                setProgressDialogShow(true,false,getString(R.string.playback_connecting), getResourceColor(R.color.white_base));
                DvrPost.getDeleteFile(data.getExtras().getIntArray(PlaybackDeleteDialog.BUNDLE_FILE_ID));
                cancelSelectedMode();
            }
        }else if(requestCode == REQUEST_CODE_ALBUM_DIALOG) {
            Log.w(TAG, "onActivityResult: REQUEST_CODE_ALBUM_DIALOG");
            // Every result from the album dialog goes to refreshView, including a cancel.
            refreshView(resultCode);
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }



    }

    private void refreshView(final int resultCode) {

        // The thumbnail flags are reset on a load thread; the UI changes are posted to the
        // handler.
        addLoadThread(new Runnable() {
            @Override
            public void run() {

                // result code 257: files were deleted in the album dialog
                if (resultCode != PlaybackAlbumDialog.RESULT_CODE_DEL_COMPLETE) {
                    for (int i = 0; i < photoList.file_list.size(); i++) {
                        photoList.file_list.get(i).hasRequest = false;
                    }
                }
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        if (resultCode == PlaybackAlbumDialog.RESULT_CODE_DEL_COMPLETE) {
                            photoList = new PhotoList();
                            rvAlbum.reloadData();
                            setProgressDialogShow(true, false, getString(R.string.playback_connecting), getResourceColor(R.color.white_base));
                        } else {
                            // Scrolling stays off during the 300 ms pause and is turned back on
                            // together with the refresh below.
                            rvAlbum.setScrollEnabled(false);

                        }

                    }
                });

                try {
                    // Waits 300 ms before the listener is installed again and the grid refreshed.
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have gone in the 300 ms, e.g. its activity re-created
                        // while the album dialog was open.
                        if (!isAdded()) return;
                        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(onDataReceivedListener);
                        // After a delete in the dialog, the list is requested again; its 1061
                        // reply closes the progress dialog opened above.
                        if (resultCode == PlaybackAlbumDialog.RESULT_CODE_DEL_COMPLETE) {
                            DvrPost.getPhotoList();
                        } else {
                            rvAlbum.getAdapter().notifyDataSetChanged();
                            rvAlbum.setScrollEnabled(true);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rgDevice is only assigned in viewDidLoad, so that method has already run. The default
        // button it checked therefore does not trigger this listener.
        rgDevice.setOnCheckedChangeListener(onDIDChangeListener);
    }
    private void setDVRName(){
        int dvrCount = 0 ;
        rbDevice.clear() ;
        rbDevice.add(rbDevice0) ;
        rbDevice.add(rbDevice1) ;
        rbDevice.add(rbDevice2) ;
        // The stored default position indexes this list, so it must be 0, 1 or 2.
        rbDevice.get(pureCamParameter.getPureCamDefaultPosition()).setChecked(true);

        for(int i = 0 ; i<rbDevice.size() ; i++) {
            // An empty DID marks an unused slot, whose button is hidden and made unclickable. For
            // example, with DIDs only at slots 0 and 2, two buttons show and dvrCount ends at 2.
            if (pureCamParameter.getPureCamDID(i).equals("")) {
                rbDevice.get(i).setClickable(false);
                rbDevice.get(i).setVisibility(View.GONE);
                continue;
            }
            dvrCount += 1 ;
            rbDevice.get(i).setClickable(true) ;
            rbDevice.get(i).setVisibility(View.VISIBLE);
            rbDevice.get(i).setText(pureCamParameter.getPureCamName(i));
            rbDevice.get(i).setTextColor(MenuUI.getCheckedTextStyle(getActivity().getApplicationContext()));
        }
        // With no device at all, the group is made invisible but keeps its space.
        if(dvrCount<=0) rgDevice.setVisibility(View.INVISIBLE);
    }

    private void switchP2PDest(final String destDID){

        // An empty DID is ignored, and the current link stays as it is.
        if(destDID.equals("")) return ;
        setConnectionStatusColor(false);
        // The grid is cleared before switching, so files of the previous device are not shown.
        photoList.file_list.clear();
        rvAlbum.reloadData();

        new Thread(new Runnable() {
            @Override
            public void run() {
                P2PApplication p2pApplication = getP2PApplication() ;
                if(p2pApplication != null){
                    // Stops the current link, waits 150 ms, starts the link to the new DID, then
                    // starts a new countdown on the handler.
                    p2pApplication.stopP2P();
                };
                try {
                    Thread.sleep(150L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(p2pApplication != null){
                    p2pApplication.startP2P(destDID);
                };
                sendHandle(new Runnable() {

                    @Override
                    public void run() {
                        startConnectingCountdown();
                    }
                });

            }
        }).start();

    }

    private void setConnectionStatusColor(final boolean isConnected) {
        // Does nothing once paused. Otherwise it sets the same frame on all three buttons on the
        // UI thread.
        if(isStop) return ;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isConnected){
                    rbDevice0.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame_connected));
                    rbDevice1.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame_connected));
                    rbDevice2.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame_connected));
                }else{
                    rbDevice0.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                    rbDevice1.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                    rbDevice2.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                }
            }
        });
    }
}
