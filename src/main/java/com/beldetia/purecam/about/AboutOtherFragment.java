/*
 * Shows the installed version name, a link to the online manual and an update button on an about
 * screen. On view load it fills the version text, sends clicks on the manual link and the update
 * button to onClick, and starts a background version check. That check posts to the server, parses
 * the JSON reply with Gson and posts UI work back through sendHandle. It enables the update button
 * when a newer version exists and shows an error toast when the reply's status code is non-zero.
 */
package com.beldetia.purecam.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.beldetia.api.PureCamPost;
import com.beldetia.api.parse.CheckNewVersion;
import com.beldetia.purecam.R;
import com.beldetia.purecam.base.ToastBaseFragment;
import com.beldetia.purecam.menu.MenuUI;

import plugin.deivce.MachineData;

import util.IButton;

public class AboutOtherFragment extends ToastBaseFragment {

    public static final String TAG = "AboutOtherFragment";
    private TextView tvVersion;
    private TextView tvSetup;
    private IButton btnUpdate;
    /**
     * Parsed reply of the last version check; it is written and read only inside the load-thread
     * Runnable.
     */
    private CheckNewVersion newVersion;

    public static AboutOtherFragment newInstance(){
        Bundle args = new Bundle();
        AboutOtherFragment fragment = new AboutOtherFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected void onBackPress() {

    }

    @Override
    protected void viewDidLoad() {
        tvVersion = getViewById(R.id.tvVersion);
        tvSetup = getViewById(R.id.tvSetup);
        btnUpdate = getViewById(R.id.btnUpdate);

        String version = MachineData.getProgramVersionName(getActivity().getApplicationContext());
        tvVersion.setText(getString(R.string.about_other_version,version));
        addOnClickListener(tvSetup,btnUpdate);

        checkAppVersion();
    }

    private void checkAppVersion(){
        // The button gets the checked text colour from MenuUI before the check starts; whether it
        // can be tapped is left to the layout until a newer version is found.
        btnUpdate.setTextColor(MenuUI.getCheckedTextStyle(getActivity().getApplicationContext()));
        addLoadThread(new Runnable() {
            @Override
            public void run() {
                // The network call and parsing run inside the Runnable given to addLoadThread, and
                // every UI change goes back through sendHandle.
                String jsonResult = PureCamPost.postCheckNewVersion(getActivity().getApplicationContext());
                newVersion = new Gson().fromJson(jsonResult,CheckNewVersion.class);
                // A status code of 0 means the reply is usable; if it reports no new version,
                // nothing on screen changes.
                if(newVersion.StatusCode == 0){
                    if(newVersion.Detail.HasNewVersion){
                        sendHandle(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment may have been detached while the request ran, so
                                // the button is touched only while an activity is still attached.
                                if(getActivity() != null) {
                                    if (btnUpdate != null) {
                                        btnUpdate.setEnabled(true);
                                    }
                                }
                            }
                        });
                    }
                }
                else{
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            if(getActivity() != null && getActivity().getApplicationContext() != null) {
                                showToast(R.string.mydvr_register_system_error);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void onClick(View v) {
        // Views are matched by identity against the fields set in viewDidLoad, and any other view
        // is ignored. Both branches hand a view intent to whatever app handles it: the store
        // listing for the update button, and the manual URL from a string resource for the setup
        // link.
        if(btnUpdate == v){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.beldetia.purecam"));
            startActivity(intent);
        } else if(tvSetup == v){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getResourceString(R.string.mydvr_online_manual_url)));
            startActivity(intent);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_about_other;
    }

    @Override
    protected void baseViewDidAppear() {

    }

}
