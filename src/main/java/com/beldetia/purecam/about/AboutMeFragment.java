/*
 * Shows the stored nickname and email as read-only fields and turns the button into a sign-out. A
 * tap reads the token, posts the logout from a worker thread, and at the same time stops a live
 * P2P link, clears the stored login profile, the launcher badge and the notifications, then moves
 * to My DVR. The local sign-out does not wait for the server's reply.
 */
package com.beldetia.purecam.about;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.beldetia.api.PureCamPost;
import com.beldetia.api.parse.BaseParseClass;
import com.beldetia.purecam.MainActivity;
import com.beldetia.purecam.P2PApplication;
import com.beldetia.purecam.R;
import com.beldetia.storage.PureCamParameter;

import me.leolin.shortcutbadger.ShortcutBadger;

import util.IButton;
import util.base.BaseFragment;

public class AboutMeFragment extends BaseFragment {

    public static final String TAG = "AboutMeFragment";

    public static AboutMeFragment newInstance() {
        Bundle args = new Bundle();
        AboutMeFragment fragment = new AboutMeFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_about_me;
    }

    private EditText etNickName, etEmail;
    private IButton btnOk;
    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    public void onDestroyView() {
        Log.w(TAG, "onDestroyView: " );
        super.onDestroyView();
    }

    @Override
    protected void viewDidLoad() {
        etNickName = getViewById(R.id.etNickName);
        etEmail = getViewById(R.id.etEmail);
        btnOk = getViewById(R.id.btnOk);

        // Both fields are disabled, so they only display the stored profile.
        etNickName.setEnabled(false);
        etEmail.setEnabled(false);
        btnOk.setText(getString(R.string.BTN_SIGNOUT));

        PureCamParameter parameter = new PureCamParameter(getActivity().getApplicationContext());

        etNickName.setText(parameter.getUserNickname());
        etEmail.setText(parameter.getUserEmail());

        addOnClickListener(btnOk);
    }

    @Override
    protected void onBackPress() {

    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void onClick(View view) {
        if (view == btnOk) {
            // call api -> log out; the token is read here, before clearLoginProfile below empties it
            final String token = new PureCamParameter(getActivity()).getCurrentToken();
            // Runs beside the local sign-out below, which goes ahead whatever the server replies.
            new Thread() {
                @Override
                public void run() {
                    String jsonValue = PureCamPost.postLogout(token);
                    Gson gson = new Gson();
                    BaseParseClass baseParseClass = gson.fromJson(jsonValue, BaseParseClass.class);
                    int statusCode = baseParseClass.StatusCode;
                }
            }.start();
            // clear the userProfile in SharePref
            PureCamParameter parameter = new PureCamParameter(getActivity());

            // 終止連接
            if(((P2PApplication) getActivity().getApplication()).isP2PConnected()){
                ((P2PApplication) getActivity().getApplication()).stopP2P();
            }

            // Runs after the P2P link is stopped and after the token has been captured for the
            // logout thread.
            parameter.clearLoginProfile();

            // 清除Badge
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Only for API levels 23 to 25, by the check above.
                ShortcutBadger.removeCount(getActivity().getApplicationContext());
            }

            // 清除通知
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels every notification this app has posted.
            notificationManager.cancelAll();

            // change to My DVR
            ((MainActivity) getActivity()).switchToMyDVR();


        }
    }
}
