/*
 * Shows a read-only dump of stored account and camera values in a dialog. When the view loads,
 * viewDidLoad reads the user email, session token, push token, default position, the DID and name
 * of camera slots 0 to 2, and the app version name, joins them into one newline-separated string
 * and puts it into the tvDebug text view. The other lifecycle hooks and the click handler are
 * empty.
 */
package com.beldetia.purecam.test;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.beldetia.purecam.R;
import com.beldetia.storage.PureCamParameter;

import plugin.base.BaseDialogFragment;
import plugin.deivce.MachineData;

public class DataLogDialog extends BaseDialogFragment {
    public static final String TAG = "DataLogDialog";

    /**
     * Attaches an empty arguments bundle, since this dialog takes no parameters.
     */
    public static DataLogDialog newInstance() {
        Bundle bundle = new Bundle();
        DataLogDialog fragment = new DataLogDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_data_log;
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected void viewDidLoad() {
        PureCamParameter pureCamParameter = new PureCamParameter(getActivity());
        String debugMessage = "";
        debugMessage += "Email:" + pureCamParameter.getUserEmail() + "\n";
        debugMessage += "Token:" + pureCamParameter.getCurrentToken() + "\n";
        debugMessage += "FCM Token:" + pureCamParameter.getFCMToken() + "\n";
        debugMessage += "Default position:" + pureCamParameter.getPureCamDefaultPosition() + "\n";
        // Walks slots 0 to 2, the same three slots that PureCamParameter.clearLoginProfile resets.
        for (int i = 0; i < 3; i++) {
            debugMessage += "DID:" + pureCamParameter.getPureCamDID(i) + "\t\t" + " Name:" + pureCamParameter.getPureCamName(i) + "\n";
        }
        debugMessage += "App Version:" + MachineData.getProgramVersionName(getActivity().getApplicationContext()) + "\n";

        TextView tvDebug = getViewById(R.id.tvDebug);
        tvDebug.setText(debugMessage);
    }

    @Override
    protected void createListener() {

    }

    @Override
    protected void onClick(View v) {

    }
}
