/*
 * Shows the terms of service in a WebView and reports the user's choice to the fragment that
 * opened it. newInstance stores the target fragment and request code. The agree and cancel buttons
 * call that fragment's onActivityResult with RESULT_OK or RESULT_CANCELED, then close the dialog.
 * Links followed inside the page stay in the same WebView, and the back key walks that page
 * history before the dialog handles it.
 */
package com.beldetia.purecam.mydvr;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldetia.purecam.R;

import plugin.base.BaseDialogFragment;

import util.IButton;

public class MyServiceDialog extends BaseDialogFragment {

    public static final String TAG = "MyServiceDialog";

    private WebView wvService;
    private IButton btnAgreed;
    private IButton btnCancel;

    /**
     * onClick later reads the values set by setTargetFragment through getTargetFragment and
     * getTargetRequestCode, so a dialog built without newInstance has no target to answer.
     */
    public static MyServiceDialog newInstance(Fragment targetFragment, int requestCode) {
        final Bundle args = new Bundle();
        final MyServiceDialog dialog = new MyServiceDialog();
        dialog.setArguments(args);
        dialog.setTargetFragment(targetFragment, requestCode);
        return dialog;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_my_service;
    }

    @Override
    protected void createListener() {

    }

    @Override
    protected void viewDidLoad() {
        wvService = getViewById(R.id.wvService);
        btnAgreed = getViewById(R.id.btnAgreed);
        btnCancel = getViewById(R.id.btnCancel);

        setWebView();

        addOnClickListener(btnAgreed, btnCancel);
    }

    private void setWebView(){
        // JavaScript is enabled for the terms page, and the black background is the WebView's own,
        // behind the page content.
        wvService.getSettings().setJavaScriptEnabled(true);
        wvService.setBackgroundColor(Color.BLACK);

        wvService.loadUrl(getResources().getString(R.string.url_terms_of_service));

        wvService.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every followed link inside this
                // WebView instead of handing it to another app.
                view.loadUrl(url); //all links force load in to WebView
                return true;
            }
        });

        // The key listener is set on the Dialog, so getDialog must return the dialog when
        // viewDidLoad runs.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Back steps through page history first, once per press (on key up; key down is
                // only consumed). Returning false on the first page lets the dialog handle back
                // itself, and then no result is sent.
                if (keyCode == KeyEvent.KEYCODE_BACK && wvService.canGoBack()) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        wvService.goBack();
                    }
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected void onClick(View v) {
        if (v == btnAgreed) {
            // The result is delivered before dismiss; MyRegisterFragment uses it to set its policy
            // checkbox.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            dismiss();
        } else if (v == btnCancel) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            dismiss();
        }
    }

}
