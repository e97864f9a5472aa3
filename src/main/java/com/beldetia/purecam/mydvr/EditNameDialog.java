/*
 * A text dialog that renames the device stored at one slot position. On confirm it first makes the
 * name unique among the other slots. It then starts a background request to rename the device on
 * the server. If storage write permission is granted, it moves the device's gallery and movies
 * folders to paths that carry the new name. Finally it stores the name and reports RESULT_OK to
 * the target fragment; cancelling or entering an empty name reports RESULT_CANCELED instead. The
 * slot position and hint come from the fragment arguments, so the dialog must be created through
 * newInstance.
 */
package com.beldetia.purecam.mydvr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.inputmethod.EditorInfo;

import com.google.gson.Gson;
import com.beldetia.api.PureCamPost;
import com.beldetia.api.parse.BaseParseClass;
import com.beldetia.appstyle.AppStyle;
import com.beldetia.purecam.R;
import com.beldetia.purecam.base.ToastBaseFragment;
import com.beldetia.purecam.info.ToastFragment;
import com.beldetia.storage.PureCamParameter;

import java.io.File;

import plugin.dialog.EditDialogFragment;
import plugin.storage.FileManager;
import plugin.style.AppStyleInterface;

public class EditNameDialog extends EditDialogFragment {
    public static final String TAG = "EditNameDialog";
    private static final String BUNDLE_POSITION = "bundle_position";
    private static final String BUNDLE_HINT = "bundle_hint";

    /**
     * The hint is the title prefixed with "* ". The slot position travels in the arguments, and
     * requestCode is handed back to target with the result.
     */
    public static EditNameDialog newInstance(Fragment target, int requestCode, int position, String title) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_HINT, "* " + title);
        bundle.putInt(BUNDLE_POSITION, position);

        EditNameDialog dialog = new EditNameDialog();
        dialog.setTargetFragment(target, requestCode);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.menu_mydvr);
    }

    @Override
    protected String getHint() {
        return getArguments().getString(BUNDLE_HINT);
    }

    @Override
    protected void onCancel() {
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        dismiss();
    }

    @Override
    protected void onConfirm(String content) {
        // An empty name reports RESULT_CANCELED and shows a toast, but the dialog stays open for
        // another try.
        if (content.equals("")) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            showToast(R.string.mydvr_register_star_empty);
            return;
        }

        PureCamParameter parameter = new PureCamParameter(getActivity().getApplicationContext());
        int position = getArguments().getInt(BUNDLE_POSITION);

        // Append a random suffix if the name is already used by another device
        for (int i = 0; i < MyDvrFragment.MYDVR_MAX; i++) {
            if (i != position && content.equals(parameter.getPureCamName(i))) {
                content = content + "_" + (int) (Math.random() * 1000);
            }
        }

        // The remote rename starts whatever the permission result is; only the folder moves below
        // depend on it.
        int per = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ThreadToRenamePureCam(content);

        if (per == PackageManager.PERMISSION_GRANTED) {

            // Both paths are built before setPureCamName stores the new name, so
            // getPureCamName(position) still returns the old one. String.replace swaps every
            // occurrence: with old name Car and new name Truck, .../Car/... becomes .../Truck/....
            String oldPath = parameter.getPureCamGalleryAbsolute(getActivity().getApplicationContext(), position);
            String newPath = oldPath.replace(parameter.getPureCamName(position), content);
            moveFile(oldPath, newPath);

            oldPath = parameter.getPureCamMoviesAbsolute(getActivity().getApplicationContext(), position);
            newPath = oldPath.replace(parameter.getPureCamName(position), content);
            moveFile(oldPath, newPath);
        }

        parameter.setPureCamName(getArguments().getInt(BUNDLE_POSITION), content);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        dismiss();
    }

    private void moveFile(String oldPath, String newPath) {
        File oldDir = new File(oldPath);
        File newDir = new File(newPath);

        // The old listing is taken before renameTo, because the old directory no longer exists
        // afterwards. Only when the rename succeeds are the new file paths and the former file
        // paths handed to FileManager.scanMedia.
        File[] old_files = oldDir.listFiles();
        if (oldDir.renameTo(newDir)) {
            File[] new_file = newDir.listFiles();
            for (File file : new_file) {
                FileManager.scanMedia(getActivity(), file.getAbsolutePath());
            }

            for (File file : old_files) {
                FileManager.scanMedia(getActivity(), file.getAbsolutePath());
            }
        }
    }


    public void showToast(@StringRes int stringId) {
        showToast(stringId, ToastBaseFragment.TOAST_DURATION_LONG);
    }

    /**
     * The text is resolved here and sent by broadcast with the ToastFragment action; nothing is
     * sent once the dialog is detached from its activity.
     */
    public void showToast(@StringRes int stringId, long time) {
        Intent intent = new Intent(ToastFragment.BROADCAST_SIDE_TOAST);
        intent.putExtra(ToastFragment.BUNDLE_TOAST, getString(stringId));
        intent.putExtra(ToastFragment.BUNDLE_DURATION, time);
        if (getActivity() != null) {
            getActivity().sendBroadcast(intent);
        }
    }

    @Override
    protected AppStyleInterface getAppStyle() {
        return new AppStyle(getActivity().getApplicationContext());
    }

    @Override
    protected void baseViewDidAppear() {
        // IME_FLAG_NO_FULLSCREEN stops the keyboard from switching to the full-screen extract
        // editor, for example in landscape.
        getEditText().setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
    }

    /**
     * The server call runs off the UI thread and its boolean result is discarded. onConfirm
     * therefore goes on to move folders and store the name without waiting for the call.
     */
    private void ThreadToRenamePureCam(final String name) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                renamePureCam(name);
            }
        };
        thread.start();
    }

    private boolean renamePureCam(String name) {
        PureCamParameter parameter = new PureCamParameter(getActivity().getApplicationContext());
        int position = getArguments().getInt(BUNDLE_POSITION);
        // Sends the current token, the device DID stored for this slot and the new name. A
        // StatusCode of 0 in the parsed JSON reply counts as success.
        String json = PureCamPost.postRenameDevice(parameter.getCurrentToken(), parameter.getPureCamDID(position), name);

        Gson gson = new Gson();
        BaseParseClass base = gson.fromJson(json, BaseParseClass.class);
        if (base.StatusCode == 0) {
            return true;
        } else {
            return false;
        }
    }
}
