/*
 * Asks the user to confirm a playback deletion and, if they confirm, hands the chosen file ids
 * back to the target fragment as a result. One factory stores file ids in the arguments. The other
 * stores an empty id array plus a hint text, which viewDidLoad uses to blank the title, show the
 * hint and relabel the buttons yes and no. onClick passes the stored array straight to the
 * target's onActivityResult with RESULT_OK. The caller must therefore set a target fragment and
 * request code through newInstance for anything to come back.
 */
package com.beldetia.purecam.playback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.beldetia.purecam.R;

import plugin.base.BaseDialogFragment;

import util.IButton;

public class PlaybackDeleteDialog extends BaseDialogFragment {

    public static final String TAG = "PlaybackDeleteDialog";
    public static final String BUNDLE_FILE_ID = "bundle_file_id";
    public static final String BUNDLE_DELETE_HINT = "BUNDLE_DELETE_HINT";
    private IButton btnConfirm,btnCancel;

    /**
     * The varargs ids are stored as given, so a call with no ids stores an empty array, and
     * confirming returns that same empty array.
     */
    public static PlaybackDeleteDialog newInstance(Fragment targetFragment, int requestCode, int... fileId) {
        Bundle bundle = new Bundle();
        bundle.putIntArray(BUNDLE_FILE_ID, fileId);
        PlaybackDeleteDialog f = new PlaybackDeleteDialog();
        f.setArguments(bundle);
        f.setTargetFragment(targetFragment, requestCode);
        return f;
    }

    public static PlaybackDeleteDialog newInstance(Fragment targetFragment, int requestCode, String hint) {
        Bundle bundle = new Bundle();
        // An empty array is stored so that onClick still finds an int array under BUNDLE_FILE_ID;
        // confirming in hint mode returns zero ids.
        bundle.putIntArray(BUNDLE_FILE_ID,new int[0]);
        bundle.putString(BUNDLE_DELETE_HINT,hint);
        PlaybackDeleteDialog f = new PlaybackDeleteDialog();
        f.setArguments(bundle);
        f.setTargetFragment(targetFragment, requestCode);
        return f;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_playback_delete;
    }

    @Override
    protected void viewDidLoad() {
        btnConfirm=getViewById(R.id.btnConfirm);
        btnCancel=getViewById(R.id.btnCancel);
        String delHint=getArguments().getString(BUNDLE_DELETE_HINT);
        // The hint is null when the dialog came from the id-based factory, and then the layout's
        // own title, hint and button texts are kept.
        if(delHint!=null&&!delHint.equals("")){
            ((TextView)getViewById(R.id.tvTitle)).setText("");
            ((TextView)getViewById(R.id.tvHint)).setText(delHint);
            btnConfirm.setText(R.string.yes);
            btnCancel.setText(R.string.no);
        }
        addOnClickListener(btnConfirm,btnCancel);
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected void onClick(View view) {
        if(view==btnConfirm){
            if (getTargetFragment() != null) {
                Intent data = new Intent();
                Bundle bundle = new Bundle();
                bundle.putIntArray(BUNDLE_FILE_ID, getArguments().getIntArray(BUNDLE_FILE_ID));
                data.putExtras(bundle);
                // The target is called directly, so the result is delivered before dismiss runs;
                // with no target set the dialog only dismisses.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
            }
            dismiss();
        }else if(view==btnCancel) {
            // Cancel sends no result to the target.
            dismiss();
        }
    }

    @Override
    protected void createListener() {

    }
}
