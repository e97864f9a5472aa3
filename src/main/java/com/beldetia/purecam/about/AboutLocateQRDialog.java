/*
 * Shows QRAdapter pages in a ViewPager, starting at the page given by the caller. One factory ties
 * the dialog to a target fragment and lets any tap close it; the other sets whether only the last
 * page may close it and has no target. With that flag set, taps and the back key close the dialog
 * only on the last page, and back is swallowed on the other pages. On dismiss the current page
 * index goes to the target fragment as a RESULT_OK intent and the optional dismiss listener is
 * called.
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

import plugin.base.BaseDialogFragment;

public class AboutLocateQRDialog extends BaseDialogFragment {

    public static final String TAG = "AboutLocateQRDialog";

    /**
     * Argument keys; BUNDLE_INDEX also names the extra that carries the current page back on
     * dismiss.
     */
    public static final String BUNDLE_INDEX = "bundle_index";
    public static final String BUNDLE_LAST_INDEX_CLOSE = "bundle_last_Index_close";

    /**
     * The dialog built here reports to fragment under requestCode and closes on a tap on any page.
     */
    public static AboutLocateQRDialog newInstance(int index, Fragment fragment, int requestCode) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_INDEX, index);
        args.putBoolean(BUNDLE_LAST_INDEX_CLOSE, false);
        AboutLocateQRDialog dialog = new AboutLocateQRDialog();
        dialog.setArguments(args);

        dialog.setTargetFragment(fragment, requestCode);

        return dialog;
    }

    public static AboutLocateQRDialog newInstance(int index, Boolean lastIndexClose) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_INDEX, index);
        args.putBoolean(BUNDLE_LAST_INDEX_CLOSE, lastIndexClose);
        AboutLocateQRDialog dialog = new AboutLocateQRDialog();
        dialog.setArguments(args);

        return dialog;
    }

    private ViewPager vpTutor;

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_about_locate_qr;
    }

    /**
     * Both listeners are built in createListener and used in viewDidLoad, so createListener has to
     * run first.
     */
    private QRAdapter.OnTutorClickListener onTutorClickListener;
    private DialogInterface.OnKeyListener onKeyListener;

    @Override
    protected void createListener() {
        onTutorClickListener = new QRAdapter.OnTutorClickListener() {
            @Override
            public void onItemClick(int position) {
                if (getArguments().getBoolean(BUNDLE_LAST_INDEX_CLOSE)) {
                    // Only a tap on the last page closes the dialog; QRAdapter has one page, position 0.
                    if (position == vpTutor.getAdapter().getCount()-1) {
                        dismiss();
                    }
                }
                else {
                    dismiss();
                }
            }
        };

        // Only the back key is handled: with the flag set it is always consumed, closing the
        // dialog only on the last page, and without the flag false lets the default back handling
        // close the dialog.
        onKeyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (getArguments().getBoolean(BUNDLE_LAST_INDEX_CLOSE)) {
                        if (vpTutor.getCurrentItem() == vpTutor.getAdapter().getCount()-1) {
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
        vpTutor = getViewById(R.id.vpTutor);
        vpTutor.setAdapter(new QRAdapter(getChildFragmentManager(), onTutorClickListener));
        // Opens at the caller's page.
        vpTutor.setCurrentItem(getArguments().getInt(BUNDLE_INDEX));
        getDialog().setOnKeyListener(onKeyListener);
    }

    @Override
    protected void onClick(View view) {

    }

    /**
     * Every way of closing the dialog reports RESULT_OK together with the page that was showing.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (getTargetFragment() != null) {
            Intent intent = new Intent();
            intent.putExtra(BUNDLE_INDEX, vpTutor.getCurrentItem());
            // The target's onActivityResult is called directly, before super.onDismiss.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }

        if (mOnDismissClickListener != null) {
            mOnDismissClickListener.onDismissClick();
        }
        super.onDismiss(dialog);
    }

    @Override
    protected void baseViewDidAppear() {

    }

    /**
     * Optional; set through setOnDismissClickListener and called on every dismiss.
     */
    private OnDismissListener mOnDismissClickListener;

    public void setOnDismissClickListener(OnDismissListener listener) {
        this.mOnDismissClickListener = listener;
    }

    public interface OnDismissListener {
        void onDismissClick();
    }
}
