/*
 * Lets fragments show a side toast by broadcast: the text, looked up from a string resource, and a
 * duration go into an intent for ToastFragment.BROADCAST_SIDE_TOAST, which is sent through the
 * host activity.
 */
package com.beldetia.purecam.base;

import android.content.Intent;
import android.support.annotation.StringRes;

import com.beldetia.purecam.info.ToastFragment;

import util.base.BaseFragment;

public abstract class ToastBaseFragment extends BaseFragment {
    public static final long TOAST_DURATION_LONG = 3500L;

    public void showToast(@StringRes final int resString) {
        this.showToast(resString, TOAST_DURATION_LONG);
    }

    /**
     * getString needs an attached fragment, so while it is not added the call reschedules itself
     * through sendHandleDelayed with 100 and retries until it is.
     */
    public void showToast(@StringRes int resString, long duration) {
        if (isAdded()) {
            Intent toastIntent = new Intent(ToastFragment.BROADCAST_SIDE_TOAST);
            toastIntent.putExtra(ToastFragment.BUNDLE_TOAST, getString(resString));
            toastIntent.putExtra(ToastFragment.BUNDLE_DURATION, duration);
            if (getActivity() != null) {
                getActivity().sendBroadcast(toastIntent);
            }
        } else {
            sendHandleDelayed(new Runnable() {
                @Override
                public void run() {
                    showToast(resString, duration);
                }
            }, 100);
        }
    }

}
