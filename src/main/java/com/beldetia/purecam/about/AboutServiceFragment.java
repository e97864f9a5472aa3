/*
 * Shows the terms of service page in a WebView with JavaScript on. Links the page follows load
 * inside the same WebView. Once the view is attached, it takes focus and gets a key listener, so
 * back steps through the page history.
 */
package com.beldetia.purecam.about;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldetia.purecam.R;

import util.base.BaseFragment;

public class AboutServiceFragment extends BaseFragment {

    public static final String TAG = "AboutServiceFragment";
    private WebView wvService;

    public static AboutServiceFragment newInstance(){
        Bundle args = new Bundle();
        AboutServiceFragment fragment = new AboutServiceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onClick(View v){

    }

    @Override
    protected void onBackPress() {

    }

    @Override
    protected void viewDidLoad() {
        wvService = getViewById(R.id.wvService);
        setWebView();
    }

    private void setWebView(){
        wvService.getSettings().setJavaScriptEnabled(true);
        // Shown before the page draws.
        wvService.setBackgroundColor(Color.BLACK);
        // The address comes from a string resource rather than being fixed in code.
        wvService.loadUrl(getResources().getString(R.string.url_terms_of_service));
        // Loading the URL in the same view and returning true keeps every followed link inside
        // this WebView instead of handing it to another app.
        wvService.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // Posted so it runs on the UI thread after the view is attached. Being focusable and
        // focused in touch mode is what lets the WebView receive the back key events handled
        // below.
        wvService.post(new Runnable() {
            @Override
            public void run() {
                wvService.setFocusableInTouchMode(true);
                wvService.requestFocus();
                wvService.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Back goes back through history while there is any, once per press (on
                        // key up; key down is only consumed). On the first page it returns false
                        // so the host handles back.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (wvService.canGoBack()) {
                                if (event.getAction() == KeyEvent.ACTION_UP) {
                                    wvService.goBack();
                                }
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }
        });

    }

    @Override
    protected void setListener() {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_about_service;
    }

    @Override
    protected void baseViewDidAppear() {

    }

}
