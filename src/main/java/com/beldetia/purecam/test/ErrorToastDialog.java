/*
 * Toast-style dialog that shows an error message passed in at creation. newInstance stores the
 * message and a fixed hint in the arguments bundle. getToast reads the message back from that
 * bundle, and getAppStyle supplies an AppStyle built from the current context.
 */
package com.beldetia.purecam.test;

import android.os.Bundle;
import android.util.Log;

import com.beldetia.appstyle.AppStyle;

import plugin.dialog.ToastDialogFragment;
import plugin.style.AppStyleInterface;

public class ErrorToastDialog extends ToastDialogFragment {
    public static final String TAG = "ErrorToastDialog";
    private static final String BUNDLE_TOAST = "bundle_toast";
    private static final String BUNDLE_HINT = "bundle_hint";

    /**
     * Keeping the text in the arguments bundle rather than in a field lets it survive when the
     * system re-creates the fragment.
     */
    public static ErrorToastDialog newInstance(String toast) {
        Log.w(TAG, "ErrorToastDialog:" + toast);
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_TOAST, toast);
        bundle.putString(BUNDLE_HINT, "Asdfasdfaffffff");
        ErrorToastDialog fragment = new ErrorToastDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void baseViewDidAppear() {
    }

    @Override
    protected String getToast() {
        Log.w(TAG, "getToast:" + getArguments().getString(BUNDLE_TOAST));
        // Reads the same key a second time after logging it. A fragment created without
        // newInstance has no such bundle.
        return getArguments().getString(BUNDLE_TOAST);
    }

    @Override
    protected AppStyleInterface getAppStyle() {
        return new AppStyle(getContext());
    }
}
