/*
 * Shows a swipeable album of photos described by the PhotoList JSON in the arguments, with one
 * AlbumContentFragment page per entry. Page selection and the first post after setup both go
 * through startViewPagerContent, which asks the current page to start its download and sets the
 * title. Callbacks from the pages lock the buttons, and during downloads the swiping too, until
 * the work ends. Download copies the cached photo into the gallery folder after a
 * storage-permission check. Delete first asks a confirm dialog, whose OK result starts the page's
 * delete. The target fragment gets RESULT_CODE_DEL_COMPLETE after a delete, otherwise
 * RESULT_CANCELED on dismiss.
 */
package com.beldetia.purecam.playback;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.beldetia.p2p.parse.PhotoList;
import com.beldetia.purecam.R;
import com.beldetia.storage.PureCamParameter;

import java.io.File;
import java.io.IOException;

import plugin.base.BaseDialogFragment;
import plugin.permission.PermissionUtility;
import plugin.storage.FileManager;
import plugin.ui.FragmentPositionPagerAdapter;
import plugin.ui.view.hViewPager;

import util.IButton;

public class PlaybackAlbumDialog extends BaseDialogFragment {
    public static final    String  TAG                 = "PlaybackAlbumDialog";
    /**
     * Result code passed to the target fragment's onActivityResult once a page reports its delete
     * finished.
     */
    public static final    int     RESULT_CODE_DEL_COMPLETE = 0x101;
    private static final   String  IMAGE_RESOURCE      = "resource";
    private static final   String  IMAGE_POSITION      = "position";
    private final          int     REQUEST_CODE_STORAGE    = 0xA0;
    private final          int     REQUEST_CODE_DEL_CONFIRM    = 0xA0;
    /**
     * Index into photoList.file_list of the page on screen. onPageSelected keeps it in step with
     * the pager, and the buttons, download and delete all read it.
     */
    private                int     mCurrentPosition;
    private                PhotoList photoList;
    private                TextView    tvPictureName;
    private                IButton     btnPrevious, btnNext, btnClose, btnDownload, btnDelete;
    private                hViewPager  vpPhoto;
    private                ViewPager.OnPageChangeListener      onPageChangeListener;
    private                AlbumContentFragment.OnAlbumActionListener onAlbumActionListener;
    /**
     * Set to RESULT_CODE_DEL_COMPLETE once that result has gone to the target, so onDismiss does
     * not send RESULT_CANCELED as a second result.
     */
    private                int mResultCode = 0;

    /**
     * resource is the JSON form of a PhotoList and position the index to open at. The target
     * fragment and requestCode are where onDeleteCompleted and onDismiss deliver their results.
     */
    public static PlaybackAlbumDialog newInstance(Fragment fragment, int requestCode, String resource, int position) {
        Bundle b = new Bundle();
        b.putString(IMAGE_RESOURCE, resource);
        b.putInt(IMAGE_POSITION, position);
        PlaybackAlbumDialog dialog = new PlaybackAlbumDialog();
        dialog.setArguments(b);
        dialog.setTargetFragment(fragment, requestCode);
        return dialog;
    }

    @Override
    protected void baseViewDidAppear() {
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_playback_album;
    }

    @Override
    protected void createListener() {
        onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.w(TAG, "onPageSelected: position:" + position);
                // Stored before setControllerView, which reads mCurrentPosition to decide whether
                // Previous and Next are enabled.
                mCurrentPosition = position;
                setControllerView(true);
                position = vpPhoto.getCurrentItem();
                startViewPagerContent(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        onAlbumActionListener = new AlbumContentFragment.OnAlbumActionListener() {
            @Override
            public void onDownloadStart() {
                // Swiping and all buttons are locked so the user cannot leave the page
                // mid-download. onDownloadCompleted or onError unlock them.
                vpPhoto.disableScroll(true);
                setControllerView(false);
            }

            @Override
            public void onDownloadCompleted() {
                vpPhoto.disableScroll(false);
                setControllerView(true);
            }

            @Override
            public void onDeleteStart() {
                // Only the buttons are locked here. Swiping stays enabled during a delete.
                setControllerView(false);
            }

            @Override
            public void onDeleteCompleted() {
                // The target is told first and mResultCode is marked, so the dismiss below does
                // not also report a cancel.
                Fragment fragment = getTargetFragment();
                if (fragment != null) {
                    fragment.onActivityResult(getTargetRequestCode(), RESULT_CODE_DEL_COMPLETE, null);
                    mResultCode = RESULT_CODE_DEL_COMPLETE;
                }
                dismiss();
            }

            @Override
            public void onError(String message) {
                vpPhoto.disableScroll(false);
                setControllerView(true);
            }
        };
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Fragment fragment = getTargetFragment();
        // Any dismissal except one after a reported delete counts as a cancel for the target.
        if (fragment != null && mResultCode != RESULT_CODE_DEL_COMPLETE) fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        super.onDismiss(dialog);
    }

    private void clearNearPager(int selectedPosition) {
        int position = selectedPosition - 1;
        if (position > 0) {
            Fragment tmp = ((FragmentPositionPagerAdapter) (vpPhoto.getAdapter())).getRegisteredFragment(position);
            if (tmp != null && tmp instanceof AlbumContentFragment)
                ((AlbumContentFragment) tmp).stopDownload();
        }
        position = selectedPosition + 1;
        if (position < photoList.file_list.size()) {
            Fragment tmp = ((FragmentPositionPagerAdapter) (vpPhoto.getAdapter())).getRegisteredFragment(position);
            if (tmp != null && tmp instanceof AlbumContentFragment)
                ((AlbumContentFragment) tmp).stopDownload();
        }
    }

    private void startViewPagerContent(int currentItem) {
        // getRegisteredFragment can return null for a page that does not exist yet, and then
        // neither the download nor the title update happens. When startDownload returns false, the
        // buttons keep their current state.
        Fragment fragment = ((FragmentPositionPagerAdapter) (vpPhoto.getAdapter())).getRegisteredFragment(currentItem);
        if (fragment != null && fragment instanceof AlbumContentFragment) {
            boolean isDownloadStart = ((AlbumContentFragment) fragment).startDownload();
            tvPictureName.setText(photoList.file_list.get(currentItem).file_name);
            if (isDownloadStart) setControllerView(false);
        }
    }

    @Override
    protected void viewDidLoad() {
        btnPrevious = getViewById(R.id.btnPrevious);
        btnNext = getViewById(R.id.btnNext);
        btnClose = getViewById(R.id.btnClose);
        btnDownload = getViewById(R.id.btnDownload);
        btnDelete = getViewById(R.id.btnDelete);
        tvPictureName = getViewById(R.id.tvPictureName);
        vpPhoto = getViewById(R.id.vpPhoto);
        initData();
        addOnClickListener(btnNext, btnPrevious, btnClose, btnDownload, btnDelete);
    }

    private void initData() {
        String photoJson = getArguments().getString(IMAGE_RESOURCE);
        photoList = new Gson().fromJson(photoJson, PhotoList.class);
        // Each entry gets its thumbPath, looked up by its file_id, before the adapter hands the
        // list to the pages.
        for (int i = 0; i < photoList.file_list.size(); i++) {
            photoList.file_list.get(i).thumbPath = PureCamParameter.getThumbPhotoPath(getContext(), photoList.file_list.get(i).file_id);
        }
        mCurrentPosition = getArguments().getInt(IMAGE_POSITION);
        AlbumContentAdapter adapter = new AlbumContentAdapter(getChildFragmentManager(), photoList.file_list, onAlbumActionListener);
        // The adapter must be set before setCurrentItem can select the starting page.
        vpPhoto.setAdapter(adapter);
        vpPhoto.setCurrentItem(mCurrentPosition);
        // The listener is added after setCurrentItem, so the initial jump does not run
        // onPageSelected.
        vpPhoto.addOnPageChangeListener(onPageChangeListener);
        // Deferred to a post so the starting page fragment can be created and registered before
        // startViewPagerContent looks it up.
        vpPhoto.post(new Runnable() {
            @Override
            public void run() {
                startViewPagerContent(mCurrentPosition);
            }
        });
    }

    @Override
    protected void onClick(View view) {
        if (view == btnNext) {
            // Next and Previous only move the pager. mCurrentPosition changes later, when
            // onPageSelected fires.
            if (mCurrentPosition + 1 < photoList.file_list.size()) vpPhoto.setCurrentItem(mCurrentPosition + 1, true);
        } else if (view == btnPrevious) {
            if (mCurrentPosition > 0) vpPhoto.setCurrentItem(mCurrentPosition - 1, true);
        } else if (view == btnClose) {
            dismiss();
        } else if (view == btnDownload) {
            // With the write-storage permission the copy runs at once. Otherwise the copy runs
            // from onRequestPermissionsResult if the user grants it.
            if (PermissionUtility.checkPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                downloadLocalFile(photoList.file_list.get(mCurrentPosition));
            } else {
                PermissionUtility.requestPermission(this, REQUEST_CODE_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else if (view == btnDelete) {
            // The user's answer comes back through onActivityResult, and only RESULT_OK deletes
            // the current page.
            PlaybackDeleteDialog dialog = PlaybackDeleteDialog.newInstance(this, REQUEST_CODE_DEL_CONFIRM, new int[]{0});
            dialog.show(getFragmentManager(), "PlaybackDeleteDialog");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_STORAGE) {
            // A refusal only shows a toast, and nothing is copied.
            if (PermissionUtility.isAllGrant(grantResults)) {
                downloadLocalFile(photoList.file_list.get(mCurrentPosition));
            } else {
                Toast.makeText(getContext(), R.string.no_gallery_perission, Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void downloadLocalFile(PhotoList.PhotoData fileData) {
        PureCamParameter purecamparameter = new PureCamParameter(getContext());
        // The source is the cached copy for this file_id. The target is the gallery folder joined
        // directly with the photo's file_name.
        String photoFilePath = PureCamParameter.getPhotoPath(getActivity().getApplicationContext(), fileData.file_id);
        String photoDir = purecamparameter.getPureCamGalleryAbsolute(getContext(), purecamparameter.getPureCamDefaultPosition());
        String photoName = fileData.file_name;
        File cachedFile = new File(photoFilePath);
        File photoFile = new File(photoDir);
        // The gallery folder is created if missing. If no cached file exists, the method ends with
        // no copy and no toast.
        if (!photoFile.exists()) photoFile.mkdirs();
        photoFile = new File(photoDir + photoName);
        if (cachedFile.exists()) {
            try {
                // A file_name that resolves outside the gallery folder is refused, and it gets the
                // same failure toast as a failed copy.
                if (!isInsideDirectory(new File(photoDir), photoFile)) throw new IOException("Invalid file name: " + photoName);
                FileManager.copy(cachedFile, photoFile);
                Uri uri = Uri.fromFile(photoFile);
                // After the copy the new file is passed to FileManager.scanMedia with its path.
                if (uri != null && uri.getPath().length() > 0) FileManager.scanMedia(getActivity(), uri.getPath());
                Toast.makeText(getContext(), R.string.playback_download_completed, Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(getContext(), R.string.playback_download_fail, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_DEL_CONFIRM) {
            if (resultCode == Activity.RESULT_OK) {
                deleteAlbum(mCurrentPosition);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Both paths are canonicalised, so "..", "." and links are resolved before the prefix test. A
     * separator is appended, so "/x/Pics" does not accept "/x/Pics2/a.jpg". Example: dir "/x/Pics"
     * and file "/x/Pics/../a.jpg" give "/x/a.jpg", which lacks the prefix "/x/Pics/", so the
     * result is false.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    private void deleteAlbum(int selectedPosition) {
        // Nothing happens if the page fragment is not registered. Otherwise the page reports its
        // progress through onDeleteStart and onDeleteCompleted.
        Fragment fragment = ((FragmentPositionPagerAdapter) (vpPhoto.getAdapter())).getRegisteredFragment(selectedPosition);
        if (fragment != null && fragment instanceof AlbumContentFragment)
            ((AlbumContentFragment) fragment).startDelete();
    }

    /**
     * false locks all four buttons. true unlocks Delete and Download, and Previous and Next by
     * position. The single-photo case is tested first because its one index is both first and
     * last. Example with 3 photos: index 0 enables only Next, index 2 only Previous, and index 1
     * both.
     */
    private void setControllerView(boolean enable) {
        if (!enable) {
            btnPrevious.setEnabled(false);
            btnNext.setEnabled(false);
            btnDelete.setEnabled(false);
            btnDownload.setEnabled(false);
        } else {
            if (photoList.file_list.size() == 1) {
                btnPrevious.setEnabled(false);
                btnNext.setEnabled(false);
            } else if (mCurrentPosition == 0) {
                btnPrevious.setEnabled(false);
                btnNext.setEnabled(true);
            } else if (mCurrentPosition == photoList.file_list.size() - 1) {
                btnPrevious.setEnabled(true);
                btnNext.setEnabled(false);
            } else {
                btnPrevious.setEnabled(true);
                btnNext.setEnabled(true);
            }
            btnDelete.setEnabled(true);
            btnDownload.setEnabled(true);
        }
    }
}
