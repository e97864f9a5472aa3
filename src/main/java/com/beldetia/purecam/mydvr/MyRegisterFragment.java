/*
 * Collects a nickname and an email for a new account or a login, checks them with isTypeData, and
 * sends one of two requests from a queued runnable while a loading dialog shows. A registration
 * that returns status 0 stores the P2P and account values and moves to MyRegConfirmFragment. A
 * login with status 0 moves to MyLoginConfirmFragment. Both pass the email on. The policy checkbox
 * does not toggle on touch: a touch opens MyServiceDialog with REQUEST_SERVICE, and
 * onActivityResult sets the box from the dialog's answer.
 */
package com.beldetia.purecam.mydvr;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.beldetia.api.PureCamPost;
import com.beldetia.api.parse.BaseParseClass;
import com.beldetia.api.parse.RegisterNewAccount;
import com.beldetia.purecam.MainActivity;
import com.beldetia.purecam.R;
import com.beldetia.purecam.base.ToastBaseFragment;
import com.beldetia.storage.PureCamParameter;

import plugin.app.AppLayerMethod;
import plugin.dialog.LoadingDialogFragment;

import util.IButton;
import util.base.Util;

public class MyRegisterFragment extends ToastBaseFragment {

    public static final String TAG = "MyRegisterFragment";
    /**
     * This is the request code given to MyServiceDialog and matched in onActivityResult to set the
     * policy checkbox.
     */
    public static final int REQUEST_SERVICE = 0x101;

    private TextView tvHintTitle, tvManual;
    private EditText etNickName, etEmail, etConfirmEmail;
    private CheckBox ckPolicy;
    private IButton btnRegister, btnLogin;
    /**
     * Created in setListener and attached to ckPolicy in viewDidLoad; if it were still null at
     * that point, null would be attached and the box would toggle as a normal checkbox.
     */
    private View.OnTouchListener checkListener;

    public static MyRegisterFragment newInstance() {
        final Bundle args = new Bundle();
        final MyRegisterFragment fragment = new MyRegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLayerMethod.switchLanguage(getContext(), new PureCamParameter(getActivity().getApplicationContext()).getLanguageString());
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_mydvr_register;
    }

    @Override
    protected void viewDidLoad() {
        etNickName = getViewById(R.id.etNickName);
        etEmail = getViewById(R.id.etEmail);
        etConfirmEmail = getViewById(R.id.etConfirmEmail);
        ckPolicy = getViewById(R.id.ckPolicy);
        btnRegister = getViewById(R.id.btnRegister);
        btnLogin = getViewById(R.id.btnLogin);
        tvManual = getViewById(R.id.tvManual);

        addOnClickListener(btnRegister, btnLogin, tvManual);

        // checkListener must already have been built by setListener when this line runs.
        ckPolicy.setOnTouchListener(checkListener);
    }

    @Override
    protected void setListener() {
        checkListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only ACTION_DOWN opens the dialog, so one tap opens it once rather than again on
                // the move or up events of the same gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //checkbox本來的功能,狀態會直接切換,不使用

                    MyServiceDialog myServiceDialog = MyServiceDialog.newInstance(MyRegisterFragment.this, REQUEST_SERVICE);
                    myServiceDialog.show(getFragmentManager(), MyServiceDialog.TAG);
                }

                // Returning true for every event consumes the whole gesture, so the checkbox never
                // gets its click and its state changes only in onActivityResult.
                return true;
            }
        };
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected void onClick(View v) {
        if (v == btnRegister) {
            // Both buttons run the same checks, so a login also needs a nickname, a matching
            // confirmation email and the policy box checked.
            if (isTypeData()) {

                // The loading dialog is shown before the request is queued, and each result branch
                // of the runnable dismisses it.
                LoadingDialogFragment.newInstance("").show(getFragmentManager(), "LoadingDialogFragment");

                addLoadThread(getRegisterRunnable());
            }
        } else if (v == btnLogin) {
            if (isTypeData()) {

                LoadingDialogFragment.newInstance("").show(getFragmentManager(), "LoadingDialogFragment");

                addLoadThread(getLoginRunnable());
            }
        } else if (v == tvManual) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The manual URL comes from string resources and is opened with ACTION_VIEW, so the
            // system picks the app that shows it.
            intent.setData(Uri.parse(getResourceString(R.string.mydvr_online_manual_url)));
            startActivity(intent);
        }
    }

    private Runnable getLoginRunnable() {
        return new Runnable() {
            @Override
            public void run() {

                PureCamParameter parameter = new PureCamParameter(getActivity().getApplicationContext());

                // The login request carries only the email, read from etEmail when the runnable
                // runs, and the stored language.
                String result = PureCamPost.postAppLogin(etEmail.getText().toString(), parameter.getLanguage());

                Gson gson = new Gson();
                final BaseParseClass baseParseClass = gson.fromJson(result, BaseParseClass.class);

                // 0 moves to the code screen, 3 reports that no account exists for the email, and
                // any other value reports a system error; the error branches leave the entered
                // data in place for another try.
                if (baseParseClass.StatusCode == 0) {

                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            // The email passed to MyLoginConfirmFragment is read from etEmail
                            // again at this point, and that fragment sends it back with the code.
                            LoadingDialogFragment.dismiss((AppCompatActivity) getActivity());
                            ((MainActivity) getActivity()).replaceFragmentSlide(R.id.flMain, Gravity.TOP, MyLoginConfirmFragment.newInstance(etEmail.getText().toString()), MyLoginConfirmFragment.TAG);
                        }
                    });

                } else if (baseParseClass.StatusCode == 3) {

                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialogFragment.dismiss((AppCompatActivity) getActivity());
                            showToast(R.string.mydvr_register_account_not_existed);
                        }
                    });


                } else {

                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialogFragment.dismiss((AppCompatActivity) getActivity());
                            showToast(R.string.mydvr_register_system_error);
                        }
                    });

                }

            }
        };
    }

    private Runnable getRegisterRunnable() {
        return new Runnable() {
            @Override
            public void run() {


                PureCamParameter parameter = new PureCamParameter(getActivity().getApplicationContext());
                final String token = parameter.getFCMToken();

                // Registration sends the email, the nickname and the FCM token; the confirmation
                // email is only compared locally in isTypeData.
                String result = PureCamPost.postRegisterNewAccount(etEmail.getText().toString(), etNickName.getText().toString(), token);

                Gson gson = new Gson();
                final RegisterNewAccount registerNewAccount = gson.fromJson(result, RegisterNewAccount.class);

                // 0 stores the account and moves on, 2 reports an account that already exists, and
                // any other value reports a system error.
                if (registerNewAccount.StatusCode == 0){

                    // Only a token other than the literal "Empty" sets the update flag.
                    if (!token.equals("Empty")){
                        parameter.setUpdateFCMToken(true);
                    }

                    // Only the P2P and account values are stored here; the emergency contacts are
                    // written later by MyRegConfirmFragment on its own status 0.
                    parameter.setP2PDID(registerNewAccount.Detail.MobileData.ClientDID);
                    parameter.setP2PAPILicense(registerNewAccount.Detail.MobileData.APILicense);
                    parameter.setCurrentToken(registerNewAccount.Detail.AccountData.CurrentToken);
                    parameter.setUserNickname(registerNewAccount.Detail.AccountData.NickName);
                    parameter.setUserEmail(registerNewAccount.Detail.AccountData.Email);

                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            // As with login, the email is re-read from etEmail here and handed to
                            // MyRegConfirmFragment, which confirms it with the code.
                            LoadingDialogFragment.dismiss((AppCompatActivity) getActivity());
                            ((MainActivity) getActivity()).replaceFragmentSlide(R.id.flMain, Gravity.TOP, MyRegConfirmFragment.newInstance(etEmail.getText().toString()), MyRegConfirmFragment.TAG);
                        }
                    });

                } else if (registerNewAccount.StatusCode == 2){

                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialogFragment.dismiss((AppCompatActivity) getActivity());
                            showToast(R.string.mydvr_register_account_existed);
                        }
                    });

                } else {

                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialogFragment.dismiss((AppCompatActivity) getActivity());
                            showToast(R.string.mydvr_register_system_error);
                        }
                    });

                }


            }
        };
    }

    private boolean isTypeData() {

        if (Util.isEmptyString(etNickName.getText().toString()) || Util.isEmptyString(etEmail.getText().toString())) {
            //Nick-name 和 email 不可為空白
            showToast(R.string.mydvr_register_star_empty);
            return false;
        } else if (!Util.isEmailFormat(etEmail.getText().toString()) ||
                !(etConfirmEmail.getText().toString()).equals(etEmail.getText().toString())   ) {
            //要輸入有效的email,並再次確認email
            showToast(R.string.mydvr_register_email_empty);
            return false;
        } else if (!ckPolicy.isChecked()) {
            showToast(R.string.mydvr_register_agree_terms_empty);
            return false;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from the agree button checks the box. Any other code, including
        // RESULT_CANCELED from the cancel button, clears it, so cancelling also withdraws an
        // earlier agreement.
        if (requestCode == REQUEST_SERVICE) {
            if (resultCode == Activity.RESULT_OK) {
                ckPolicy.setChecked(true);
            } else {
                ckPolicy.setChecked(false);
            }
        } else {
            // Other request codes go to the superclass unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onBackPress() {

    }

}
