/*
 * Lets the user switch a Bluetooth SOS button on or off. Turning the switch on first checks that
 * location is on, then requests Bluetooth, location, SMS and call permissions. When they are
 * granted, it stores the SOS setting, shows a scanning dialog and has the application connect the
 * button, reporting back through bluetoothButtonListener. The connection callbacks dismiss the
 * dialog, re-enable the switch and show a toast, and a 31-second timer resets the switch if no
 * callback finishes the attempt. The switch stays disabled while an attempt is pending, and code
 * that resets it detaches switchListener first so the reset does not start another attempt.
 */
package com.beldetia.purecam.emergency;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.beldetia.purecam.DeviceApplication;
import com.beldetia.purecam.P2PApplication;
import com.beldetia.purecam.R;
import com.beldetia.storage.PureCamParameter;

import plugin.deivce.SettingUtility;
import plugin.dialog.LoadingDialogFragment;
import plugin.permission.PermissionUtility;

import util.base.BaseFragment;

public class EmergencySosFragment extends BaseFragment {

    public static final String TAG = EmergencySosFragment.class.getSimpleName();

    /**
     * Request code passed with the permission request in switchListener and matched in
     * onRequestPermissionsResult; results with any other code go only to the superclass.
     */
    private static final int REQUEST_CODE_BLUETOOTH = 0xaa44;

    private TextView tvOn;
    private TextView tvOff;
    private Switch swSos;

    /**
     * Receives connection progress from the application; it is built in setListener and handed to
     * connectSosButton or setBluetoothButtonListener.
     */
    private DeviceApplication.BluetoothButtonListener bluetoothButtonListener;

    /**
     * Runs on every change of swSos, whether from the user or from code; code that must change the
     * switch without starting a connect or disconnect removes it first and reattaches it
     * afterwards.
     */
    private CompoundButton.OnCheckedChangeListener switchListener;

    /**
     * Created only after permissions are granted, so it is null until the first attempt; every
     * callback checks both null and visibility before touching it.
     */
    private LoadingDialogFragment loadingDialog;

    public static EmergencySosFragment newInstance() {

        Bundle args = new Bundle();

        EmergencySosFragment fragment = new EmergencySosFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_emergency_sos;
    }

    /**
     * Asks the application to clear its SOS listener before the view goes away, since the
     * callbacks touch swSos and loadingDialog.
     */
    @Override
    public void onDestroyView() {
        ((DeviceApplication) getActivity().getApplication()).clearSOSListener();
        super.onDestroyView();
    }

    @Override
    protected void onBackPress() {

    }

    @Override
    protected void viewDidLoad() {
        tvOff = getViewById(R.id.tvOff);
        tvOn = getViewById(R.id.tvOn);
        swSos = getViewById(R.id.swSos);
        // The switch starts from the application's connection state, and it is set before the
        // listener is attached, so this initial value does not trigger switchListener.
        if(getActivity().getApplication() instanceof DeviceApplication){
            swSos.setChecked(((DeviceApplication) getActivity().getApplication()).isSOSConnected());
        }
        // finish set listener
        swSos.setOnCheckedChangeListener(switchListener);
        // tvOff and tvOn drive the switch through onClick.
        addOnClickListener(tvOff, tvOn);
    }

    @Override
    protected void setListener() {
        bluetoothButtonListener = new DeviceApplication.BluetoothButtonListener() {
            @Override
            public void onConnecting() {
                // Only the dialog text changes here; the switch stays disabled while the
                // connection is in progress.
                if (loadingDialog != null && loadingDialog.isVisible()) {
                    loadingDialog.setHint(R.string.emergency_sos_connecting);
                }
            }

            @Override
            public void onConnectSuccess() {

                if (loadingDialog != null && loadingDialog.isVisible()) {
                    loadingDialog.dismiss();
                }

                // Re-enabled here because switchListener disabled it when the attempt began.
                swSos.setEnabled(true);
                Toast.makeText(getActivity().getApplicationContext(), R.string.emergency_sos_enable, Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onConnectFail() {
                if (loadingDialog != null && loadingDialog.isVisible()) {
                    loadingDialog.setHint(R.string.emergency_sos_fail);
                    loadingDialog.dismiss();
                }

                Toast.makeText(getActivity().getApplicationContext(), R.string.emergency_sos_fail, Toast.LENGTH_SHORT)
                        .show();
                swSos.setEnabled(true);
                // Detach the listener so unchecking here does not run the disconnect branch of
                // switchListener; it is reattached straight after.
                swSos.setOnCheckedChangeListener(null);
                swSos.setChecked(false);
                swSos.setOnCheckedChangeListener(switchListener);

            }

            @Override
            public void onDisconnect() {
                if (loadingDialog != null && loadingDialog.isVisible()) {
                    loadingDialog.dismiss();
                }
                Toast.makeText(getActivity().getApplicationContext(), R.string.emergency_sos_disconnection, Toast.LENGTH_SHORT).show();
            }
        };

        switchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Location must be on before any change is acted on; otherwise the switch is
                // forced back to off.
                if (!SettingUtility.isTurnOnLocation(getActivity().getApplicationContext(), true)) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.turn_on_gps, Toast.LENGTH_LONG).show();
                    swSos.setChecked(false);
                } else {
                    // Stays disabled until a connection callback, a permission denial or the
                    // startTimer check re-enables it; the off branch re-enables it at once after
                    // disconnecting.
                    swSos.setEnabled(false);
                    if (isChecked) {
                        String[] permissionArray = new String[]{
                                Manifest.permission.BLUETOOTH_ADMIN,
                                Manifest.permission.BLUETOOTH,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.SEND_SMS,
                                Manifest.permission.CALL_PHONE
                        };

                        // The result arrives in onRequestPermissionsResult with
                        // REQUEST_CODE_BLUETOOTH.
                        requestPermissions(permissionArray, REQUEST_CODE_BLUETOOTH);
                    } else {
                        ((P2PApplication) getActivity().getApplication()).disconnectSosButton();
                        swSos.setEnabled(true);

                    }
                }
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean isSetReady = PermissionUtility.isAllGrant(grantResults);

        if (requestCode == REQUEST_CODE_BLUETOOTH) {
            if (isSetReady) {

                PureCamParameter parameter = new PureCamParameter(getActivity().getApplicationContext());
                // The SOS preference is stored as on as soon as permissions are granted, before
                // the connection outcome is known.
                parameter.setSOS(true);

                loadingDialog = LoadingDialogFragment.newInstance(getString(R.string.emergency_sos_scanning));
                loadingDialog.show(getFragmentManager(), "LoadingDialogFragment");


                // If a connection is already in progress, only this fragment's listener is
                // attached and no second connect is started; otherwise Bluetooth is turned on and
                // a new connect begins.
                if (((P2PApplication) getActivity().getApplication()).isSOSConnecting()) {
                    ((P2PApplication) getActivity().getApplication()).setBluetoothButtonListener(bluetoothButtonListener);
                } else {
                    ((P2PApplication) getActivity().getApplication()).turnOnBluetooth(true);
                    ((P2PApplication) getActivity().getApplication()).connectSosButton(bluetoothButtonListener);
                }

                // Fallback for the case where no callback re-enables the switch.
                startTimer();
            } else {
                swSos.setEnabled(true);

                // Same detach, reset and reattach as in onConnectFail, so the denial does not
                // trigger switchListener.
                swSos.setOnCheckedChangeListener(null);
                swSos.setChecked(false);
                swSos.setOnCheckedChangeListener(switchListener);

                Toast.makeText(getActivity().getApplicationContext(), R.string.no_permission, Toast.LENGTH_SHORT)
                        .show();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Posts a check to run 31000 ms later. If the dialog is still visible and the switch still
     * disabled, no callback has ended the attempt, so the dialog is dismissed and the switch is
     * reset. That setChecked(false) runs with switchListener attached, so when location is on it
     * also goes through the disconnect branch.
     */
    private void startTimer() {

        sendHandleDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isVisible() && !swSos.isEnabled()) {
                    loadingDialog.dismiss();
                    swSos.setEnabled(true);
                    swSos.setChecked(false);

                }
            }
        }, 31000);
    }


    @Override
    protected void onClick(View v) {
        // A tap on the side that is already selected does nothing; otherwise the change goes
        // through switchListener.
        if (tvOff == v) {
            if (swSos.isChecked()) {
                swSos.setChecked(false);
            }
        } else if (tvOn == v) {
            if (!swSos.isChecked()) {
                swSos.setChecked(true);
            }
        }


    }
}
