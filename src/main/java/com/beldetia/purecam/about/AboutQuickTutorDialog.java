/*
 * Shows the tutorial images in a pager dialog with a page indicator, opened at a page given in its
 * arguments. A flag in the arguments decides how it closes. When the flag is false, a tap on any
 * page dismisses it and back falls through to default handling. When it is true, only a tap or
 * back press on the last page dismisses it, and back is always consumed. On dismiss, if a target
 * fragment was set, the current page index goes to it through onActivityResult.
 */
package com.beldetia.purecam.about;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.beldetia.purecam.R;

import me.relex.circleindicator.CircleIndicator;

import plugin.base.BaseDialogFragment;

public class AboutQuickTutorDialog extends BaseDialogFragment{

    public static final String TAG = "AboutQuickTutorDialog";
    private ViewPager vpTutor;
    private CircleIndicator ciIndicator;
    private TutorAdapter.OnTutorClickListener onTutorClickListener;
    private DialogInterface.OnKeyListener onKeyListener;
    public static final String BUNDLE_INDEX = "bundle_index";
    public static final String BUNDLE_LAST_INDEX_CLOSE = "bundle_last_Index_close";

    /**
     * Used when a fragment must learn which page the user ended on; the close flag is false, so
     * any tap closes the dialog.
     */
    public static AboutQuickTutorDialog newInstance(int index, Fragment targetFragment, int requestCode){
        Bundle args = new Bundle();
        args.putInt(BUNDLE_INDEX, index);
        args.putBoolean(BUNDLE_LAST_INDEX_CLOSE, false);
        AboutQuickTutorDialog fragment = new AboutQuickTutorDialog();
        fragment.setArguments(args);
        fragment.setTargetFragment(targetFragment, requestCode);
        return fragment;
    }
    /**
     * No target fragment is set here, so onDismiss reports nothing back.
     */
    public static AboutQuickTutorDialog newInstance(int index, Boolean isAutoClose){
        Bundle args = new Bundle();
        args.putInt(BUNDLE_INDEX, index);
        args.putBoolean(BUNDLE_LAST_INDEX_CLOSE, isAutoClose);
        AboutQuickTutorDialog fragment = new AboutQuickTutorDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onClick(View v) {

    }

    @Override
    protected void createListener() {
        onTutorClickListener = new TutorAdapter.OnTutorClickListener() {
            @Override
            public void onItemClick(int index) {
                if (getArguments().getBoolean(BUNDLE_LAST_INDEX_CLOSE)) {// only the last page closes the dialog
                    if (index == vpTutor.getAdapter().getCount() - 1) {
                        dismiss();
                    }
                } else dismiss();
            }
        };

        onKeyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // With the flag set, back is swallowed on every page, so the dialog can only be
                // left from the last page. Without the flag, returning false lets the dialog
                // handle back itself.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (getArguments().getBoolean(BUNDLE_LAST_INDEX_CLOSE)) {
                        if (vpTutor.getCurrentItem() == vpTutor.getAdapter().getCount() - 1) {
                            dismiss();
                        }
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @Override
    protected void viewDidLoad() {
        ciIndicator = getViewById(R.id.ciIndicator);
        vpTutor = getViewById(R.id.vpTutor);
        // The tap listener built in createListener is handed to the adapter here, so it must
        // already exist when this runs.
        vpTutor.setAdapter(new TutorAdapter(getChildFragmentManager(), onTutorClickListener));
        ciIndicator.setViewPager(vpTutor);
        // This is set after the indicator is bound, so the indicator shows the starting page; for
        // example, index 2 opens on the third image.
        vpTutor.setCurrentItem(getArguments().getInt(BUNDLE_INDEX));
        getDialog().setOnKeyListener(onKeyListener);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (getTargetFragment() != null) {
            Intent intent = new Intent();
            // The extra reuses the BUNDLE_INDEX key, which the receiving fragment reads back.
            intent.putExtra(BUNDLE_INDEX, vpTutor.getCurrentItem());
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        super.onDismiss(dialog);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_about_quick_tutor;
    }

    @Override
    protected void baseViewDidAppear() {

    }

}
