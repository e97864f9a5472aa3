/*
 * Shows one photo at a time from a PhotoList JSON and fetches photos that are not cached over the
 * P2P session held by P2PApplication. sendPhotoRequest shows the cached file if there is one.
 * Otherwise it sends DvrPost.getMediaFile, and a successful reply with command 1062 starts a
 * P2PFileDownloadRunnable on a new thread. Download progress fills the hint text, and completion
 * shows the file if it is still the current photo. A running download is stopped when the user
 * moves on. onStop records this, and a later successful reply with command 1065 sends the request
 * again for the current photo. The listener is registered only between onResume and onPause.
 */
package com.beldetia.purecam.playback;

import android.net.Uri;
import android.os.Bundle;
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

import plugin.base.BaseDialogFragment;
import plugin.debug.DebugUtility;

import uk.co.senab.photoview.PhotoView;

import util.IButton;

@Deprecated
public class PlaybackAlbumDialogOld extends BaseDialogFragment {
    public static final    String                    TAG             = "PlaybackAlbumDialog";
    private static final   String                    IMAGE_RESOURCE  = "resource";
    private static final   String                    IMAGE_POSITION  = "position";
    private                PhotoList                 photoList;
    private                int                       position;
    private                TextView                  tvPictureName, tvHint;
    private                IButton                   btnPrevious, btnNext, btnClose;
    private                PhotoView                 pvPhoto;
    private                ProgressBar               pbProgress;
    private                P2PFileDownloadRunnable         downloadService;
    private                OnDataReceivedListener          onDataReceivedListener;
    /**
     * Set by the download's onStop and cleared by the command-1065 handler, so the media request
     * is sent again once per recorded stop.
     */
    private                boolean                         isDownloadStop  = false;

    public static PlaybackAlbumDialogOld newInstance(String resource, int position) {
        Bundle b = new Bundle();
        b.putString(IMAGE_RESOURCE, resource);
        b.putInt(IMAGE_POSITION, position);
        PlaybackAlbumDialogOld dialog = new PlaybackAlbumDialogOld();
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The download is stopped and the listener removed so that P2P replies stop reaching a
        // paused dialog.
        if (isDownloading()) downloadService.stop();
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(onDataReceivedListener);
        // The listener is registered before sendPhotoRequest, so the reply to the request can
        // reach it. A cache miss keeps Previous and Next disabled until the download completes.
        setControllerView(sendPhotoRequest());
    }

    @Override
    protected void baseViewDidAppear() {
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_playback_album_old;
    }

    @Override
    protected void createListener() {
        onDataReceivedListener = new OnDataReceivedListener() {
            @Override
            public void onVideoReceived(AVStreamIOHead head, byte[] data, int len) {

            }

            @Override
            public void onAudioReceived(AVStreamIOHead head, byte[] data, int len) {

            }

            @Override
            public void onThumbReceived(AVStreamIOHead head, byte[] data, int len) {

            }

            @Override
            public void onJsonReceived(AVStreamIOHead head, String json) {
                // A failed reply only shows a toast, and no download starts. Buttons locked by the
                // cache miss stay locked.
                if (head.getCommand() == 1062) {
                    P2PBaseParseClass parse = new Gson().fromJson(json, P2PBaseParseClass.class);
                    if (!parse.isSuccess()) {
                        sendHandle(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.check_DVR, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            getAlbumFile();
                        }
                    });
                } else if (head.getCommand() == 1065) {
                    P2PBaseParseClass parse = new Gson().fromJson(json, P2PBaseParseClass.class);
                    if (!parse.isSuccess()) {
                        sendHandle(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.check_DVR, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    // The request is sent again only after a stop has been recorded, using the
                    // photo index at that moment, which may differ from the stopped one.
                    if (isDownloadStop) {
                        isDownloadStop = false;
                        DvrPost.getMediaFile(photoList.file_list.get(position).file_id, photoList.file_list.get(position).file_name);
                    }
                }
            }
        };
    }

    private void getAlbumFile() {
        // Each call builds a new runnable on a new thread. The file is written to the same cache
        // path that sendPhotoRequest checks, so later visits find it.
        int handleSession = ((P2PApplication) getActivity().getApplication()).getHandleSession();
        PhotoList.PhotoData fileData = photoList.file_list.get(position);
        downloadService = new P2PFileDownloadRunnable(handleSession, fileData.file_id, PureCamParameter.getPhotoPath(getActivity().getApplicationContext(),
                fileData.file_id), getDownloadListener());
        new Thread(downloadService).start();
    }

    private P2PFileDownloadRunnable.OnDownloadListener getDownloadListener() {
        return new P2PFileDownloadRunnable.OnDownloadListener() {
            @Override
            public void onDownloading(final int currently, final int total) {
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        // Shown as "received/total", in whatever units the runnable reports.
                        tvHint.setText(currently + "/" + total);
                    }
                });
            }

            @Override
            public void onCompleted(final int fileID, final String filePath) {
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        // The photo is shown only if the finished file_id still matches the
                        // current photo. The buttons are unlocked either way.
                        if (fileID == photoList.file_list.get(position).file_id) {
                            File photoFile = new File(filePath);
                            DebugUtility.showLog(TAG, "onCompleted:" + Uri.fromFile(photoFile));
                            setPhotoView(photoFile);
                        }
                        setControllerView(true);
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                Log.w(TAG, "onError:" + errorMessage);
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog may be detached when this runs, and then the toast is
                        // skipped.
                        if (getActivity() == null || getActivity().getApplicationContext() == null) return;
                        Toast.makeText(getActivity().getApplicationContext(), R.string.check_DVR, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onStop() {
                isDownloadStop = true;
            }
        };
    }

    @Override
    protected void viewDidLoad() {
        btnPrevious = getViewById(R.id.btnPrevious);
        btnNext = getViewById(R.id.btnNext);
        btnClose = getViewById(R.id.btnClose);
        pvPhoto = getViewById(R.id.pvPhoto);
        tvPictureName = getViewById(R.id.tvPictureName);
        pbProgress = getViewById(R.id.pbProgress);
        tvHint = getViewById(R.id.tvHintTitle);
        initData();
        // The title is set here, and again in sendPhotoRequest, for the starting index.
        tvPictureName.setText(photoList.file_list.get(position).file_name);
        addOnClickListener(btnClose, btnNext, btnPrevious);
    }

    @Override
    protected void onClick(View view) {
        if (btnClose == view) {
            dismiss();
        } else if (btnPrevious == view) {
            // There is no bounds check. setControllerView disables Previous at index 0 and Next at
            // the last index, which keeps position in range.
            position--;
            initLoading();
            setControllerView(sendPhotoRequest());
        } else if (btnNext == view) {
            position++;
            initLoading();
            setControllerView(sendPhotoRequest());
        }
    }

    private boolean sendPhotoRequest() {
        // Returns true when a cached file was shown. It returns false when the photo still has to
        // arrive, and the caller then locks navigation.
        tvPictureName.setText(photoList.file_list.get(position).file_name);
        String photoFileStr = PureCamParameter.getPhotoPath(getActivity().getApplicationContext(), photoList.file_list.get(position).file_id);
        File photoFile = new File(photoFileStr);
        if (photoFile.exists()) {
            DebugUtility.showLog(TAG, "photoFile.exists():" + Uri.fromFile(photoFile));
            setPhotoView(photoFile);
            // A cached hit makes any running download unneeded, so it is stopped.
            if (isDownloading()) downloadService.stop();
            return true;
        } else {
            // With a download running, only the stop happens here, and the new request is sent
            // later from the command-1065 handler once onStop has set the flag.
            if (!isDownloading())
                DvrPost.getMediaFile(photoList.file_list.get(position).file_id, photoList.file_list.get(position).file_name);
            else downloadService.stop();
            return false;
        }
    }

    private boolean isDownloading() {
        // false both before the first download and after a download has stopped.
        return (downloadService != null && !downloadService.isStop());
    }

    private void setPhotoView(File file) {
        // The image changes only while the spinner is visible. Once initLoading has run and this
        // has run, a second call does nothing until initLoading runs again.
        if (pbProgress.getVisibility() == View.VISIBLE) {
            pbProgress.setVisibility(View.INVISIBLE);
            tvHint.setVisibility(View.INVISIBLE);
            pvPhoto.setImageURI(Uri.fromFile(file));
        }
    }

    private void initLoading() {
        // Resets the view to loading with a "0/1" hint and a blank image. It does nothing if
        // loading is already showing.
        if (pbProgress.getVisibility() == View.INVISIBLE) {
            pbProgress.setVisibility(View.VISIBLE);
            tvHint.setVisibility(View.VISIBLE);
            tvHint.setText("0/1");
            pvPhoto.setImageURI(null);
        }
    }

    private void setControllerView(boolean enable) {
        // false disables only Previous and Next, since these two are the only buttons here that
        // change the photo.
        if (!enable) {
            btnPrevious.setEnabled(false);
            btnNext.setEnabled(false);
        } else {
            if (photoList.file_list.size() == 1) {
                btnPrevious.setEnabled(false);
                btnNext.setEnabled(false);
            } else if (position == 0) {
                btnPrevious.setEnabled(false);
                btnNext.setEnabled(true);
            } else if (position == photoList.file_list.size() - 1) {
                btnPrevious.setEnabled(true);
                btnNext.setEnabled(false);
            } else {
                btnPrevious.setEnabled(true);
                btnNext.setEnabled(true);
            }
        }
    }

    private void initData() {
        // position is not checked against the list size, and later calls index file_list with it
        // directly.
        String photoJson = getArguments().getString(IMAGE_RESOURCE);
        photoList = new Gson().fromJson(photoJson, PhotoList.class);
        position = getArguments().getInt(IMAGE_POSITION);
    }
}
