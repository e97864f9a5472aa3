/*
 * Confirms a login with the code the user typed. A click on OK shows a loading dialog and queues a
 * runnable through addLoadThread. That runnable posts the email from the fragment arguments, the
 * typed code and the stored FCM token, then parses the reply with Gson. On status 0 the account,
 * P2P and emergency-contact values in the reply are written to PureCamParameter before the UI
 * steps run through sendHandle. Every branch dismisses the loading dialog, and the email must be
 * supplied through newInstance because the runnable reads it back from the arguments.
 */
package com.beldetia.purecam.mydvr;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.beldetia.api.PureCamPost;
import com.beldetia.api.parse.AppLoginConfirm;
import com.beldetia.purecam.MainActivity;
import com.beldetia.purecam.R;
import com.beldetia.purecam.base.ToastBaseFragment;
import com.beldetia.storage.PureCamParameter;

import plugin.app.AppLayerMethod;
import plugin.dialog.LoadingDialogFragment;

import util.IButton;

public class MyLoginConfirmFragment extends ToastBaseFragment {

    public static final String TAG = "MyLoginConfirmFragment";

    private final static String BUNDLE_EMAIL = "email";

    private EditText etCode;
    private IButton btnOk;

    public static MyLoginConfirmFragment newInstance(String email) {
        final Bundle args = new Bundle();
        args.putString(BUNDLE_EMAIL, email);
        final MyLoginConfirmFragment fragment = new MyLoginConfirmFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The language is reapplied on each resume from the stored language string, so a language
        // changed on another screen shows up when the user returns here.
        AppLayerMethod.switchLanguage(getContext(), new PureCamParameter(getActivity().getApplicationContext()).getLanguageString());
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_mydvr_login_confirm;
    }

    @Override
    protected void viewDidLoad() {
        etCode = getViewById(R.id.etCode);
        btnOk = getViewById(R.id.btnOk);

        addOnClickListener(btnOk);
    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected void onClick(View v) {
        if (btnOk == v) {

            // The loading dialog is added with commitAllowingStateLoss, so the click still goes
            // through after the activity state has been saved; each result branch removes it with
            // dismissAllowingStateLoss.
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(LoadingDialogFragment.newInstance(""), "LoadingDialogFragment");
            transaction.commitAllowingStateLoss();

            addLoadThread(getLoginConfirmRunnable());
        }
    }

    private Runnable getLoginConfirmRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                final PureCamParameter parameter = new PureCamParameter(getActivity().getApplicationContext());
                final String token = parameter.getFCMToken();

                // The code is read from etCode inside the runnable, so it is whatever the field
                // holds when the runnable runs, not at the moment of the click.
                String result = PureCamPost.postAppLoginConfirm(getArguments().getString(BUNDLE_EMAIL), etCode.getText().toString(), token);

                Gson gson = new Gson();
                final AppLoginConfirm appLoginConfirm = gson.fromJson(result, AppLoginConfirm.class);

                // StatusCode picks one of three outcomes: 0 stores the account and moves on, 42
                // shows the confirmation-code error, and any other value, such as 7, shows the
                // system error and leaves the user on this screen to try again.
                if (appLoginConfirm.StatusCode == 0) {

                    // The token is compared with the literal "Empty"; only a token other than that
                    // literal sets the update flag.
                    if (!token.equals("Empty")) {
                        parameter.setUpdateFCMToken(true);
                    }

                    // Detail.MobileData and Detail.AccountData are read only in this branch, so
                    // the error branches do not depend on Detail being present in the reply.
                    parameter.setP2PDID(appLoginConfirm.Detail.MobileData.ClientDID);
                    parameter.setP2PAPILicense(appLoginConfirm.Detail.MobileData.APILicense);
                    parameter.setCurrentToken(appLoginConfirm.Detail.AccountData.CurrentToken);

                    parameter.setUserNickname(appLoginConfirm.Detail.AccountData.NickName);
                    parameter.setUserEmail(appLoginConfirm.Detail.AccountData.Email);

                    parameter.setEmergencyCall(appLoginConfirm.Detail.AccountData.EmergencyPhone);

                    // The three emergency emails and the three SMS numbers are each stored as
                    // ordered triples, fields 1 to 3 in turn.
                    parameter.setEmergencyEmail(appLoginConfirm.Detail.AccountData.Email1,
                                                appLoginConfirm.Detail.AccountData.Email2,
                                                appLoginConfirm.Detail.AccountData.Email3);
                    parameter.setEmergencyEmailMessage(appLoginConfirm.Detail.AccountData.EmailMessage);

                    parameter.setEmergencySMS(appLoginConfirm.Detail.AccountData.SMSPhone1,
                                              appLoginConfirm.Detail.AccountData.SMSPhone2,
                                              appLoginConfirm.Detail.AccountData.SMSPhone3);
                    parameter.setEmergencySMSMessage(appLoginConfirm.Detail.AccountData.SMSMessage);

                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            // After the toast, the dialog is dismissed and flMain is replaced by a
                            // new MyDvrFragment sliding in from the top; the cast means this
                            // fragment must be hosted by MainActivity.
                            showToast(R.string.mydvr_login_finish);
                            LoadingDialogFragment.dismissAllowingStateLoss((AppCompatActivity) getActivity());
                            ((MainActivity) getActivity()).replaceFragmentSlide(R.id.flMain, Gravity.TOP, MyDvrFragment.newInstance(), "MyDvrFragment");
                        }
                    });

                } else if (appLoginConfirm.StatusCode == 42) {

                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialogFragment.dismissAllowingStateLoss((AppCompatActivity) getActivity());
                            showToast(R.string.mydvr_register_confirmation_code_error);
                        }
                    });

                } else {

                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialogFragment.dismissAllowingStateLoss((AppCompatActivity) getActivity());
                            showToast(R.string.mydvr_register_system_error);
                        }
                    });

                }

            }
        };
    }

    @Override
    protected void onBackPress() {

    }

}
