/*
 * Shows one photo stored on the camera in a zoomable view: first its local thumbnail, then the
 * full photo if it is already on disk, otherwise after asking the device for it over P2P. A
 * download goes from startDownload, which registers onDataReceivedListener with the application,
 * through sendPhotoRequest and DvrPost, to a 1062 reply that starts a P2PFileDownloadRunnable
 * thread; that thread's listener posts progress and completion back through sendHandle. Deletion
 * goes from DvrPost.getDeleteFile to a 1070 reply. The OnAlbumActionListener given to newInstance
 * receives start, completion and error events.
 */
package com.beldetia.purecam.playback;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lin.OnDataReceivedListener;
import com.p2p.pppp_api.AVStreamIOHead;
import com.beldetia.p2p.P2PFileDownloadRunnable;
import com.beldetia.p2p.parse.P2PBaseParseClass;
import com.beldetia.p2p.parse.PhotoList;
import com.beldetia.p2p.post.DvrPost;
import com.beldetia.purecam.P2PApplication;
import com.beldetia.purecam.R;
import com.beldetia.storage.PureCamParameter;

import java.io.File;

import plugin.debug.DebugUtility;

import uk.co.senab.photoview.PhotoView;

import util.base.BaseFragment;

public class AlbumContentFragment extends BaseFragment {
    public static final String TAG = "AlbumContentFragment";

    private static final String BUNDLE_PHOTO = "bundle_photo";

    /**
     * The running transfer; null until the first successful 1062 reply, and replaced each time
     * getAlbumFile runs.
     */
    private P2PFileDownloadRunnable downloadRunnable = null;
    /**
     * Set by the runnable's onStop callback and read by the 1065 branch, so a stopped transfer can
     * be requested again.
     */
    private boolean isDownloadStop = false;

    private ProgressBar pbProgress;
    private TextView tvHint;
    private PhotoView pvPhoto;
    private OnAlbumActionListener onAlbumActionListener;

    private PhotoList.PhotoData mPhotoData;

    private OnDataReceivedListener onDataReceivedListener;

    /**
     * The photo goes into the arguments bundle, but the listener is kept only in a field, not in
     * the arguments.
     */
    public static AlbumContentFragment newInstance(PhotoList.PhotoData photoData, @NonNull OnAlbumActionListener onActionListener){
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_PHOTO,photoData);
        AlbumContentFragment fragment = new AlbumContentFragment();
        fragment.setArguments(bundle);
        fragment.setActionListener(onActionListener);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends any live transfer when the page leaves the foreground; stopDownload does nothing
        // when none runs.
        stopDownload();
    }

    @Override
    public void onStop() {
        // Unregisters from the application so P2P replies stop reaching this fragment's callbacks;
        // the null checks cover a detached fragment.
        if(getActivity() != null && getActivity().getApplication() != null){
            ((P2PApplication)getActivity().getApplication()).setP2PReceivedListener(null);
        }
        super.onStop();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_album_content;
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected void onClick(View v) {

    }

    public void startDelete(){
        // mPhotoData is set only in viewDidLoad. The result comes back as command 1070, which
        // reaches this fragment only while startDownload's registration is active.
        DvrPost.getDeleteFile(mPhotoData.file_id);
        onAlbumActionListener.onDeleteStart();
    }

    /**
     * Returns true when a request went out, false when the photo was already on disk and shown.
     * Example: the file exists, sendPhotoRequest returns true, onDownloadStart is skipped and
     * false is returned.
     */
    public boolean startDownload(){
        ((P2PApplication)getActivity().getApplication()).setP2PReceivedListener(onDataReceivedListener);
        boolean result = sendPhotoRequest(true);
        if(!result){
            onAlbumActionListener.onDownloadStart();
        }
        return !result;
    }

    public void stopDownload(){
        if(isDownloading()){
            Log.w(TAG, "stopDownload: " );
            downloadRunnable.stop();
        }
    }

    @Override
    protected void onBackPress() {

    }

    /**
     * Returns true only when the full photo exists at the local path; it is then shown and any
     * live transfer is stopped. Otherwise, with needResponse true, it asks the device for the
     * file, or stops the live transfer instead. With needResponse false it only checks the disk.
     */
    private boolean sendPhotoRequest(boolean needResponse){
        String localPath = PureCamParameter.getPhotoPath(getActivity().getApplication(),mPhotoData.file_id);

        File file = new File(localPath);
        if(file.exists()){

            DebugUtility.showLog(TAG,"photoFile.exists():"+Uri.fromFile(file));

            setPhotoView(file);
            if(isDownloading()){
                downloadRunnable.stop();
            }
            return true;
        }else if(needResponse) {
            if(!isDownloading()) {
                DvrPost.getMediaFile(mPhotoData.file_id, mPhotoData.file_name);
            }else{
                downloadRunnable.stop();
            }
        }
        return false;
    }

    /**
     * True only when a runnable exists and has not reported itself stopped.
     */
    private boolean isDownloading(){
        return downloadRunnable != null && !downloadRunnable.isStop();
    }

    @Override
    protected void viewDidLoad() {
        pvPhoto = getViewById(R.id.pvPhoto);
        pbProgress = getViewById(R.id.pbProgress);
        tvHint = getViewById(R.id.tvHintTitle);
        // Every other method that reads mPhotoData depends on this line having run.
        mPhotoData = getArguments().getParcelable(BUNDLE_PHOTO);

        // The thumbnail is shown first as a placeholder; a missing thumbnail leaves the view
        // empty.
        File file = new File(mPhotoData.thumbPath);
        if(file.exists()){
            pvPhoto.setImageURI(Uri.fromFile(file));
        }
        tvHint.setText(mPhotoData.file_name);

        // false: show a photo that is already on disk, but send no request when the page is first
        // built.
        sendPhotoRequest(false);
    }

    @Override
    protected void setListener() {
        // The video, audio and thumb callbacks ignore their data. Each JSON reply is parsed into
        // P2PBaseParseClass and handled by its command number, and UI work is posted through
        // sendHandle.
        onDataReceivedListener = new OnDataReceivedListener() {
            @Override
            public void onVideoReceived(AVStreamIOHead headerData, byte[] videoBuffer, int videoBufSize) {

            }

            @Override
            public void onAudioReceived(AVStreamIOHead headerData, byte[] audioBuffer, int audioBufSize) {

            }

            @Override
            public void onThumbReceived(AVStreamIOHead headerData, byte[] videoBuffer, int videoBufSize) {

            }

            @Override
            public void onJsonReceived(AVStreamIOHead headerData, String jsonResult) {
                DebugUtility.showLog(TAG,"onJsonReceived: "+jsonResult);

                // 1070: delete file response
                if(headerData.getCommand() == 1070) {
                    // On success: a toast and onDeleteCompleted. On failure: a toast and
                    // onError("delete fail").
                    if (new Gson().fromJson(jsonResult, P2PBaseParseClass.class).isSuccess()) {
                        sendHandle(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.playback_delete_completed, Toast.LENGTH_SHORT).show();
                                onAlbumActionListener.onDeleteCompleted();
                            }
                        });
                    } else {
                        sendHandle(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.check_DVR, Toast.LENGTH_SHORT).show();
                                onAlbumActionListener.onError("delete fail");
                            }
                        });
                    }
                // 1062: download file request response
                }else if(headerData.getCommand() == 1062) {
                    // On failure only a toast appears and no listener method is called. On success
                    // getAlbumFile opens the transfer.
                    if(!new Gson().fromJson(jsonResult, P2PBaseParseClass.class).isSuccess()){
                        sendHandle(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.check_DVR, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else{

                        sendHandle(new Runnable() {
                            @Override
                            public void run() {
                                getAlbumFile();
                            }
                        });
                    }
                // 1065: stop download response
                }else if(headerData.getCommand() == 1065){
                    if(!new Gson().fromJson(jsonResult, P2PBaseParseClass.class).isSuccess()){
                        sendHandle(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.check_DVR, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else{
                        // The flag is cleared here, so one stop leads to at most one new request.
                        if(isDownloadStop) {
                            isDownloadStop = false;
                            DvrPost.getMediaFile(mPhotoData.file_id, mPhotoData.file_name);
                        }
                    }
                }
            }
        };
    }


    private void getAlbumFile(){
        // The runnable writes to the same path that sendPhotoRequest checks, so a finished
        // download is found on disk next time.
        int handle = ((P2PApplication)getActivity().getApplication()).getHandleSession();
        downloadRunnable = new P2PFileDownloadRunnable(handle,mPhotoData.file_id, PureCamParameter.getPhotoPath(getActivity().getApplicationContext(),mPhotoData.file_id),getDownloadListener());
        // Each call starts a new thread, and the field then points only at the newest runnable.
        new Thread(downloadRunnable).start();
    }

    private P2PFileDownloadRunnable.OnDownloadListener getDownloadListener(){
        return new P2PFileDownloadRunnable.OnDownloadListener() {
            @Override
            public void onDownloading(final int currently, final int total) {

                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        // Example: currently 512 and total 2048 give 0.25 × 100 = 25, shown as
                        // "25%". Float division does not throw when total is 0.
                        tvHint.setText(String.format("%2.0f%%", ((float) currently / total) * 100.0f));
                    }
                });
            }

            @Override
            public void onCompleted(final int fileID, final String localPath) {
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        // Completions for a file id other than this page's photo are ignored.
                        if(fileID == mPhotoData.file_id){
                            File file = new File(localPath);
                            DebugUtility.showLog(TAG,"onCompleted:"+Uri.fromFile(file));
                            setPhotoView(file);
                            onAlbumActionListener.onDownloadCompleted();
                        }
                    }
                });

            }

            @Override
            public void onError(final String reason) {
                Log.w(TAG, "onError:"+reason );
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        // The toast is skipped when the fragment is detached, but the listener is
                        // still told.
                        if(getActivity() != null && getActivity().getApplicationContext() != null) {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.check_DVR, Toast.LENGTH_SHORT).show();
                        }
                        onAlbumActionListener.onError(reason);
                    }
                });
            }

            @Override
            public void onStop() {
                // Not posted through sendHandle; it only sets the flag that the 1065 branch reads.
                isDownloadStop = true;
            }
        };
    }

    private void setPhotoView(File file){
        // Acts only while the progress bar is visible, so the photo is set once. For example, a
        // file found on disk at load hides the bar, and a later onCompleted leaves the image
        // unchanged.
        if(pbProgress.getVisibility() == View.VISIBLE) {
            pbProgress.setVisibility(View.INVISIBLE);
            tvHint.setVisibility(View.INVISIBLE);
            pvPhoto.setImageURI(Uri.fromFile(file));
        }
    }

    private void setActionListener(OnAlbumActionListener listener){
        onAlbumActionListener = listener;
    }


    /**
     * onDownloadStart fires only when a request was actually sent, not when the photo was already
     * local.
     */
    public interface OnAlbumActionListener{
        void onDownloadStart();
        void onDownloadCompleted();
        void onDeleteStart();
        void onDeleteCompleted();
        void onError(String message);
    }
}
