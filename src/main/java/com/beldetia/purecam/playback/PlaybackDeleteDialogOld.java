/*
 * An older confirm dialog, built on ConfirmDialog, that asks whether to delete playback files and
 * returns their ids to the target fragment. It supplies the message, button texts and style
 * through overrides. onConfirm passes the ids stored by newInstance to the target's
 * onActivityResult with RESULT_OK, while onCancel only dismisses.
 */
package com.beldetia.purecam.playback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.beldetia.appstyle.AppStyle;
import com.beldetia.purecam.R;

import org.jetbrains.annotations.NotNull;

import plugin.dialog.ConfirmDialog;
import plugin.style.AppStyleInterface;

@Deprecated
public class PlaybackDeleteDialogOld extends ConfirmDialog {

    public static final String TAG = "PlaybackDeleteDialog";

    public static final String BUNDLE_FILE_ID = "bundle_file_id";

    /**
     * The ids are kept in the fragment arguments rather than in fields, so they survive fragment
     * re-creation and are still there when onConfirm runs.
     */
    public static PlaybackDeleteDialogOld newInstance(Fragment targetFragment, int requestCode, int... fileId) {


        Bundle bundle = new Bundle();
        bundle.putIntArray(BUNDLE_FILE_ID, fileId);

        PlaybackDeleteDialogOld f = new PlaybackDeleteDialogOld();
        f.setArguments(bundle);
        f.setTargetFragment(targetFragment, requestCode);
        return f;
    }

    @Override
    protected String getMessage() {
        return getString(R.string.playback_delete_file_title);
    }

    @Override
    protected void onConfirm() {

        if (getTargetFragment() != null) {
            Intent data = new Intent();
            Bundle bundle = new Bundle();
            // This uses the same bundle key string as the newer dialog, so the target reads the
            // ids the same way from either dialog.
            bundle.putIntArray(BUNDLE_FILE_ID, getArguments().getIntArray(BUNDLE_FILE_ID));
            data.putExtras(bundle);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }

        dismiss();
    }

    @Override
    protected void onCancel() {
        dismiss();
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected AppStyleInterface getAppStyle() {
        // A new AppStyle is built from the current context on every call.
        return new AppStyle(getContext());
    }

    @NotNull
    @Override
    protected String getConfirmText() {
        // The text is resolved through getActivity(), so the fragment must be attached when this
        // runs.
        return getActivity().getApplicationContext().getString(R.string.playback_delete);
    }

    @NotNull
    @Override
    protected String getCancelText() {
        return getActivity().getApplicationContext().getString(R.string.cancel);
    }

}
