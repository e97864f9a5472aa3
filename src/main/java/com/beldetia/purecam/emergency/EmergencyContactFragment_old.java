/*
 * An older emergency contact form that keeps the emails and message in local PureCamParameter
 * storage. viewDidLoad fills the three email boxes from the stored array. OK requires a non-empty
 * message and saves all fields locally. Without a token it only toasts success; with one it shows
 * a loading dialog and queues the runnable from getRegisterEmergencyRunnable.
 */
package com.beldetia.purecam.emergency;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.beldetia.purecam.R;
import com.beldetia.storage.PureCamParameter;

import plugin.dialog.LoadingDialogFragment;

import util.IButton;
import util.base.BaseFragment;
import util.base.Util;

@Deprecated
public class EmergencyContactFragment_old extends BaseFragment {
    static public final String TAG = "EmergencyFragmentO";
    private EditText etEmail1;
    private EditText etEmail2;
    private EditText etEmail3;
    private EditText etEmailContent;
    private IButton btnOk;
    private PureCamParameter pureCamParameter;


    public static EmergencyContactFragment_old newInstance() {
        final Bundle args = new Bundle();
        final EmergencyContactFragment_old fragment = new EmergencyContactFragment_old();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_emergency_contact;
    }

    @Override
    protected void baseViewDidAppear() {
    }

    @Override
    protected void viewDidLoad() {
        etEmail1 = getViewById(R.id.etEmail1);
        etEmail2 = getViewById(R.id.etEmail2);
        etEmail3 = getViewById(R.id.etEmail3);
        etEmailContent = getViewById(R.id.etEmailContent);
        btnOk = getViewById(R.id.btnOk);
        pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
        // The stored array is read at indexes 0 to 2, so it needs at least three entries.
        String[] emails = pureCamParameter.getEmergencyEmail();
        // Read from the box just after lookup, so it holds whatever text the layout supplies.
        String content = etEmailContent.getText().toString();

        etEmail1.setText(emails[0]);
        etEmail2.setText(emails[1]);
        etEmail3.setText(emails[2]);
        if (!Util.isEmptyString(content)) {
            etEmailContent.setText(content);
        }
        addOnClickListener(btnOk);
    }

    @Override
    protected void onBackPress() {

    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void onClick(final View v) {
        if (v == btnOk) {

            final String content = etEmailContent.getText().toString();

            if (Util.isEmptyString(content)) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.mydvr_emergency_star_empty, Toast.LENGTH_LONG).show();
            } else {
                // All three emails are saved even when empty; unlike the newer fragment, only the
                // message is required here.
                pureCamParameter.setEmergencyEmail(etEmail1.getText().toString(), etEmail2.getText().toString(), etEmail3.getText().toString());
                pureCamParameter.setEmergencyEmailMessage(etEmailContent.getText().toString());


                // With no token the values stay in local storage only, and success is reported at
                // once.
                if (pureCamParameter.getCurrentToken() == null || pureCamParameter.getCurrentToken().equals("")) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.set_successfully, Toast.LENGTH_SHORT).show();
                } else {
                    LoadingDialogFragment.newInstance("").show(getFragmentManager(), "LoadingDialogFragment");
                    addLoadThread(getRegisterEmergencyRunnable());
                }
            }
        }
    }

    private Runnable getRegisterEmergencyRunnable() {
        return new Runnable() {
            @Override
            public void run() {
            }
        };

    }
}
