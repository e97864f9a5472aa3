/*
 * A settings screen that lets the user pick one of up to three stored dash cams and turn its
 * parking mode on or off over a P2P link. On resume it checks login, reconnects P2P if needed,
 * registers a reply listener and starts a countdown thread that polls the connection for up to 30
 * s. Once connected it calls DvrPost.getParkingMode. JSON replies reach handleResponse through
 * sendHandle: 1010 sets the switch, 1008 reports a save, and 1009 closes the progress dialog.
 * Picking another device radio restarts P2P against that DID and restarts the countdown. isStop
 * and countdownId are shared with background threads so that stale work can stop itself.
 */
package com.beldetia.purecam.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lin.OnDataReceivedListener;
import com.p2p.pppp_api.AVStreamIOHead;
import com.beldetia.p2p.parse.BooleanSet;
import com.beldetia.p2p.parse.P2PBaseParseClass;
import com.beldetia.p2p.post.DvrPost;
import com.beldetia.purecam.P2PApplication;
import com.beldetia.purecam.R;
import com.beldetia.purecam.base.ToastBaseFragment;
import com.beldetia.purecam.driving.DrivingFragment_MediaProjectManager;
import com.beldetia.purecam.menu.MenuUI;
import com.beldetia.storage.PureCamParameter;

import java.util.ArrayList;

import plugin.debug.DebugUtility;
import plugin.ui.method.TextViewMethod;

import util.IButton;

public class SettingParkingModeFragment extends ToastBaseFragment {

    /**
     * Created in setListener, registered with the application on resume and cleared on pause, so
     * replies are not delivered while the screen is hidden.
     */
    private OnDataReceivedListener onDataReceivedListener;
    public static final String TAG = "SettingParkingModeFragment";

    private RadioGroup rgDevice;
    private RadioButton rbDevice0;
    private RadioButton rbDevice1;
    private RadioButton rbDevice2;
    private RadioGroup.OnCheckedChangeListener onDIDChangeListener;
    /**
     * The index in this list matches the stored device position 0..2; setDVRName rebuilds it.
     */
    private ArrayList<RadioButton> rbDevice = new ArrayList<>();
    private PureCamParameter pureCamParameter;
    /**
     * Start of the current 30 s window, read by the countdown thread and reset by each
     * startConnectingCountdown.
     */
    private long countdownStartTime = 0;

    public TextView tvOff;
    public TextView tvOn;
    public Switch swParking;

    public TextView tvHint;

    public IButton btnOk;

    /**
     * Set in onPause and cleared in onResume; background threads and setConnectionStatusColor
     * check it so they stop acting after a pause.
     */
    private volatile boolean isStop = false;
    /**
     * Generation counter: each countdown thread takes ++countdownId, and an older thread exits
     * once the value no longer matches. For example, thread 3 quits after switchP2PDest starts
     * thread 4.
     */
    private volatile int countdownId;

    public static SettingParkingModeFragment newInstance() {
        Bundle bundle = new Bundle();
        SettingParkingModeFragment fragment = new SettingParkingModeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs before isStop is set, because setConnectionStatusColor returns early once isStop is
        // true; in this order the frames still reset to the unconnected look.
        setConnectionStatusColor(false);
        isStop = true;
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        isStop = false;

        PureCamParameter pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
        // When not logged in, the method returns without registering the listener or starting the
        // countdown.
        if (!pureCamParameter.isLogin()) {
            setProgressDialogShow(false, false);
            showToast(R.string.about_contact_login_sign_up, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
            return;
        }

        // Reconnects to the DID at the stored default position before the listener is registered.
        if (!((P2PApplication) getActivity().getApplication()).isP2PConnected()) {
            PureCamParameter parameter = new PureCamParameter(getActivity().getApplicationContext());
            ((P2PApplication) getActivity().getApplication())
                    .reConnectP2P(parameter.getPureCamDID(parameter.getPureCamDefaultPosition()));
        }
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(onDataReceivedListener);

        startConnectingCountdown();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_setting_parking_mode;
    }

    @Override
    protected void viewDidLoad() {
        tvOff = getViewById(R.id.tvOff);
        tvOn = getViewById(R.id.tvOn);
        swParking = getViewById(R.id.swParking);

        // The hint text lives in the tvTitle view.
        tvHint = getViewById(R.id.tvTitle);
        btnOk = getViewById(R.id.btnOk);

        // Posting defers the justification until after layout, when getWidth returns the measured
        // width instead of 0.
        tvHint.post(new Runnable() {
            @Override
            public void run() {
                TextViewMethod.setTextToJustify(tvHint, tvHint.getWidth());
            }
        });

        addOnClickListener(tvOff, tvOn, btnOk);

        rgDevice = getViewById(R.id.rgDevice);
        rbDevice0 = getViewById(R.id.rbDevice0);
        rbDevice1 = getViewById(R.id.rbDevice1);
        rbDevice2 = getViewById(R.id.rbDevice2);

        // Must be assigned before setDVRName, which reads positions, DIDs and names from it.
        pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());

        setDVRName();
    }

    @Override
    protected void setListener() {
        onDataReceivedListener = new OnDataReceivedListener() {

            @Override
            public void onVideoReceived(AVStreamIOHead streamHead, byte[] data, int videoLen) {

            }

            @Override
            public void onJsonReceived(final AVStreamIOHead streamHead, final String json) {

                // Replies with commands 1004, 1006 or 1001 are dropped; all others are queued
                // through sendHandle using the final head and json.
                if (streamHead.getCommand() == 1004 || streamHead.getCommand() == 1006 || streamHead.getCommand() == 1001) {

                } else {
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            handleResponse(streamHead, json);
                        }
                    });
                }
            }

            @Override
            public void onThumbReceived(AVStreamIOHead streamHead, byte[] data, int videoLen) {

            }

            @Override
            public void onAudioReceived(AVStreamIOHead streamHead, byte[] data, int videoLen) {

            }
        };

        onDIDChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // An unrecognised checkedId leaves index at 0.
                int index = 0;

                switch (checkedId) {
                    case R.id.rbDevice0:
                        index = 0;
                        break;
                    case R.id.rbDevice1:
                        index = 1;
                        break;
                    case R.id.rbDevice2:
                        index = 2;
                        break;
                }

                // The choice is saved first, and the DID is then read back through the saved
                // position.
                pureCamParameter.setPureCamDefaultPosition(index);

                switchP2PDest(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
            }
        };
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected void onBackPress() {

    }

    private void startConnectingCountdown() {
        setProgressDialogShow(true, false, "", getResourceColor(R.color.white_base));
        countdownStartTime = System.currentTimeMillis();

        startCountdownThread();
    }

    private void startCountdownThread() {
        final int id = ++countdownId;
        new Thread(new Runnable() {
            @Override
            public void run() {

                P2PApplication p2PApplication = getP2PApplication();
                // poll the connection state every 500 ms for up to 30 s
                while (System.currentTimeMillis() - countdownStartTime < 30000L && !isStop && id == countdownId) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // While the thread is still current and P2P is not connected, it keeps
                    // polling. If it was paused or superseded, it exits silently. Falling through
                    // means the link is connected.
                    if(!isStop && id == countdownId && !(p2PApplication != null && p2PApplication.isP2PConnected())) {
                        continue;
                    } else if (isStop || id != countdownId) {
                        return;
                    }

                    setConnectionStatusColor(true);

                    // A false return is treated as a failed request: failure toast, dialog closed
                    // and listener cleared on the UI thread. On success the dialog stays open
                    // until a 1009 or 1010 reply closes it.
                    if (!DvrPost.getParkingMode()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast(R.string.playback_connection_fail);
                                setProgressDialogShow(false, false);
                                ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(null);
                            }
                        });
                    }
                    return;
                }

                // The loop can also end because isStop changed or the id is stale, so cancellation
                // is checked again before treating the exit as a timeout.
                if (isStop || id != countdownId) {
                    return;
                }

                // On timeout, P2P is stopped and the handler retries the same stored DID through
                // switchP2PDest. That starts a new countdown, so retries repeat about every 30 s
                // while the screen stays resumed.
                p2PApplication.stopP2P();

                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        setProgressDialogShow(false, false);
                        showToast(R.string.playback_connection_fail, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
                        switchP2PDest(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
                    }
                });
            }
        }).start();
    }



    /**
     * Returns null when the fragment has no activity, by catching the NullPointerException from
     * getActivity().getApplication().
     */
    public P2PApplication getP2PApplication () {
        try {
            return ((P2PApplication) getActivity().getApplication());
        } catch (NullPointerException e) {
            return null;
        }
    }

    private void handleResponse(AVStreamIOHead streamIOHead, String json) {
        DebugUtility.showLog("Command:" + streamIOHead.getCommand() + "\nJson:" + json);
        // Reply to the initial parking mode request: the dialog closes, and check_DVR is shown if
        // the reply reports failure.
        if( streamIOHead.getCommand() == 1009){
            setProgressDialogShow(false, false);

            Gson gson = new Gson();
            P2PBaseParseClass data = gson.fromJson(json, P2PBaseParseClass.class);
            if(!data.isSuccess()) {
                showToast(R.string.check_DVR);
            }
        } else if (streamIOHead.getCommand() == 1008) {
            Gson gson = new Gson();
            P2PBaseParseClass data = gson.fromJson(json, P2PBaseParseClass.class);
            if(data.isSuccess()) {
                showToast(R.string.set_successfully);
            } else {
                showToast(R.string.check_DVR);
            }
        } else if (streamIOHead.getCommand() == 1010) {
            setProgressDialogShow(false, false);

            Gson gson = new Gson();
            BooleanSet data = gson.fromJson(json, BooleanSet.class);
            boolean isOn = data.key_bool;
            swParking.setChecked(isOn);
        }
    }

    @Override
    protected void onClick(View view) {
        // tvOff and tvOn only move the switch locally; nothing is sent to the device until btnOk.
        if (tvOff == view) {
            if(swParking.isChecked()) {
                swParking.setChecked(false);
            }
        } else if(tvOn == view){
            if(!swParking.isChecked()) {
                swParking.setChecked(true);
            }
        } else if(btnOk == view) {
            // Sends the current switch state; a false return shows check_DVR, while success is
            // reported later by a 1008 reply.
            if(!DvrPost.setParkingMode(swParking.isChecked()))
                showToast(R.string.check_DVR);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on rgDevice and onDIDChangeListener having been set by viewDidLoad and
        // setListener. From here on, any check of a device radio switches the P2P destination.
        rgDevice.setOnCheckedChangeListener(onDIDChangeListener);
    }


    /**
     * Shows only slots whose stored DID is non-empty. For example, with DIDs at 0 and 2 and slot 1
     * empty, rbDevice1 is GONE and connectedCount is 2. With no DIDs at all, the whole group turns
     * INVISIBLE.
     */
    private void setDVRName() {

        rbDevice.clear();
        rbDevice.add(rbDevice0);
        rbDevice.add(rbDevice1);
        rbDevice.add(rbDevice2);

        // The default position must be 0..2 or get throws. It is checked before the visibility
        // loop, so a hidden slot can still be the checked one.
        rbDevice.get(pureCamParameter.getPureCamDefaultPosition()).setChecked(true);

        int connectedCount = 0;
        for(int i = 0; i < rbDevice.size(); i++) {
            if(!pureCamParameter.getPureCamDID(i).equals("")) {
                connectedCount++;
                rbDevice.get(i).setClickable(true);
                rbDevice.get(i).setVisibility(View.VISIBLE);
                rbDevice.get(i).setText(pureCamParameter.getPureCamName(i));
                rbDevice.get(i).setTextColor(MenuUI.getCheckedTextStyle(getActivity().getApplicationContext()));
            } else {
                rbDevice.get(i).setClickable(false);
                rbDevice.get(i).setVisibility(View.GONE);
            }
        }

        if(connectedCount <= 0) {
            rgDevice.setVisibility(View.INVISIBLE);
        }
    }

    private void switchP2PDest(final String destDID) {

        // An empty DID is a no-op, so no countdown starts.
        if(destDID.equals("")) {
            return;
        }
                // The frames reset to unconnected; the stop, restart and new countdown then run
                // off the calling thread.
                setConnectionStatusColor(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                P2PApplication p2PApplication = getP2PApplication();
                if(p2PApplication != null)  {
            p2PApplication.stopP2P();
                }

                try {
                    // A short gap between stopping the old session and starting the new one.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if(p2PApplication != null) {
                    p2PApplication.startP2P(destDID);
                }

                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        // Runs through sendHandle because startConnectingCountdown shows the
                        // progress dialog.
                        startConnectingCountdown();
                    }
                });
            }
        }).start();

    }

    private void setConnectionStatusColor(final boolean isConnected) {

        // After a pause this method does nothing. Otherwise it swaps all three radio backgrounds
        // on the UI thread between the connected and plain frame drawables.
        if (isStop) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isConnected) {
                    rbDevice0.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame_connected));
                    rbDevice1.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame_connected));
                    rbDevice2.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame_connected));
                } else {
                    rbDevice0.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                    rbDevice1.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                    rbDevice2.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                }
            }
        });
    }
}
