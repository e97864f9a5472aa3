/*
 * Confirms a new registration with the code the user received, sending the same login-confirm
 * request and storing the same account, P2P and emergency values on status 0. Success does not
 * leave the screen at once: it asks for the camera permission. A grant opens QRscanDialog with
 * REQUEST_QRCODE, whose result comes back through onActivityResult. A refusal, or either scan
 * result, replaces flMain with MyDvrFragment. The email comes from the arguments set in
 * newInstance, and the loading dialog shown on OK is dismissed in every result branch.
 */
package com.beldetia.purecam.mydvr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import plugin.permission.PermissionUtility;

import util.IButton;

public class MyRegConfirmFragment extends ToastBaseFragment {

    public static final String TAG = "MyRegConfirmFragment";
    /**
     * The two request codes are distinct, so onRequestPermissionsResult and onActivityResult can
     * tell the camera answer apart from the scan result.
     */
    private final int REQUEST_CAMERA = 0x102;
    private final int REQUEST_QRCODE = 0x108;

    private final static String BUNDLE_EMAIL = "email";

    private EditText etCode;
    private IButton btnOk;

    public static MyRegConfirmFragment newInstance(String email) {
        final Bundle args = new Bundle();
        args.putString(BUNDLE_EMAIL, email);
        final MyRegConfirmFragment fragment = new MyRegConfirmFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The language is reapplied from the stored setting on every resume, which also covers a
        // return from the permission prompt or the scan dialog.
        AppLayerMethod.switchLanguage(getContext(), new PureCamParameter(getActivity().getApplicationContext()).getLanguageString());
    }

    @Override
    protected int getLayoutResource() {
        // The layout is the one the login confirmation screen uses, so it has to provide the
        // etCode and btnOk ids looked up below.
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

            // The loading dialog is shown under the tag "LoadingDialogFragment" before the request
            // is queued; every branch below closes it with LoadingDialogFragment.dismiss.
            LoadingDialogFragment.newInstance("").show(getFragmentManager(), "LoadingDialogFragment");

            addLoadThread(getLoginConfirmRunnable());
        }
    }

    private Runnable getLoginConfirmRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                final PureCamParameter parameter = new PureCamParameter(getActivity().getApplicationContext());
                final String token = parameter.getFCMToken();

                // The registration is confirmed through postAppLoginConfirm. It sends the email
                // from the arguments, the code as the field holds it when the runnable runs, and
                // the FCM token.
                String result = PureCamPost.postAppLoginConfirm(getArguments().getString(BUNDLE_EMAIL), etCode.getText().toString(), token);

                Gson gson = new Gson();
                final AppLoginConfirm appLoginConfirm = gson.fromJson(result, AppLoginConfirm.class);

                // Status 0 stores the account, 42 shows the confirmation-code error, and any other
                // value shows the system error; both error branches keep the user here to enter
                // another code.
                if (appLoginConfirm.StatusCode == 0) {

                    // Only a token other than the literal "Empty" sets the update flag.
                    if (!token.equals("Empty")) {
                        parameter.setUpdateFCMToken(true);
                    }

                    // Detail is read only on status 0, so a failed reply never reaches these
                    // fields.
                    parameter.setP2PDID(appLoginConfirm.Detail.MobileData.ClientDID);
                    parameter.setP2PAPILicense(appLoginConfirm.Detail.MobileData.APILicense);
                    parameter.setCurrentToken(appLoginConfirm.Detail.AccountData.CurrentToken);

                    parameter.setUserNickname(appLoginConfirm.Detail.AccountData.NickName);
                    parameter.setUserEmail(appLoginConfirm.Detail.AccountData.Email);

                    parameter.setEmergencyCall(appLoginConfirm.Detail.AccountData.EmergencyPhone);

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
                            // Success shows the finish toast and closes the loading dialog, but
                            // navigation waits for the camera answer handled below.
                            showToast(R.string.mydvr_register_finish);
                            LoadingDialogFragment.dismiss((AppCompatActivity) getActivity());

                            final String[] PermissionNeeded = {Manifest.permission.CAMERA};
                            // The answer arrives in onRequestPermissionsResult with
                            // REQUEST_CAMERA, so this fragment stays until then; both answers go
                            // on to MyDvrFragment from there.
                            requestPermissions(PermissionNeeded, REQUEST_CAMERA);
                        }
                    });

                } else if (appLoginConfirm.StatusCode == 42) {

                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialogFragment.dismiss((AppCompatActivity) getActivity());
                            showToast(R.string.mydvr_register_confirmation_code_error);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //回傳requestPermissions的結果
        final boolean isPermissionGranted = PermissionUtility.isAllGrant(grantResults);

        // Only REQUEST_CAMERA is acted on; any other request code does nothing here beyond the
        // super call.
        if (requestCode == REQUEST_CAMERA) {
            if (isPermissionGranted) {
                // The dialog is given this fragment and REQUEST_QRCODE, which onActivityResult
                // matches; no navigation happens until that result arrives.
                QRscanDialog qRscanDialog = QRscanDialog.newInstance(this, REQUEST_QRCODE, 0);
                qRscanDialog.show(getFragmentManager(), "QRscanFragment");

            } else {
                // Without the camera permission the scan is skipped: a toast, then MyDvrFragment
                // slides in from the top.
                showToast(R.string.no_camera_permission);
                ((MainActivity) getActivity()).replaceFragmentSlide(R.id.flMain, Gravity.TOP, MyDvrFragment.newInstance(), "MyDvrFragment");
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both scan outcomes end on MyDvrFragment, and only the toast differs: success for
        // RESULT_OK, failure for any other code such as RESULT_CANCELED.
        if (requestCode == REQUEST_QRCODE) {
            if (resultCode == Activity.RESULT_OK) {
                showToast(R.string.mydvr_scan_successful);
            } else {
                showToast(R.string.mydvr_scan_failure);
            }
            ((MainActivity) getActivity()).replaceFragmentSlide(R.id.flMain, Gravity.TOP, MyDvrFragment.newInstance(), "MyDvrFragment");
        } else {
            // Other request codes go to the superclass unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onBackPress() {

    }

}
