/*
 * Shows the fg_about_contact_us_dvr_ver layout and nothing more; every lifecycle hook and the
 * click handler in it are empty.
 */
package com.beldetia.purecam.about;

import android.os.Bundle;
import android.view.View;

import com.beldetia.purecam.R;

import util.base.BaseFragment;

public class AboutContactUsDVRVerFragment extends BaseFragment {
    public static final String TAG = "AboutContactUsDVRVerFragment";

    public static AboutContactUsDVRVerFragment newInstance() {
        Bundle arg = new Bundle();
        AboutContactUsDVRVerFragment fragment = new AboutContactUsDVRVerFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_about_contact_us_dvr_ver;
    }

    @Override
    protected void onBackPress() {

    }

    @Override
    protected void viewDidLoad() {

    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void onClick(View v) {

    }
}
