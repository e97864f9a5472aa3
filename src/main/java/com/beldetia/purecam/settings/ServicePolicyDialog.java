/*
 * Shows a dialog inflated from R.layout.dialog_my_service. It does no view setup, listener wiring
 * or click handling of its own, so any behaviour comes from the layout and the base class.
 */
package com.beldetia.purecam.settings;

import android.os.Bundle;
import android.view.View;

import com.beldetia.purecam.R;

import plugin.base.BaseDialogFragment;

public class ServicePolicyDialog extends BaseDialogFragment
{
    @Override
    protected void viewDidLoad() {
    }

    @Override
    protected void createListener() {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_my_service;
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected void onClick(View v) {

    }


    /**
     * Sets an empty argument bundle, so getArguments() on the new dialog returns a bundle rather
     * than null.
     */
    public static ServicePolicyDialog newInstance() {
        Bundle args = new Bundle();
        ServicePolicyDialog fragment = new ServicePolicyDialog();
        fragment.setArguments(args);
        return fragment;
    }
}
