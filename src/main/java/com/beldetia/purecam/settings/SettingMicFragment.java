/*
 * Settings screen that reads and sets a microphone on/off flag on a remote device over a P2P link,
 * and lets the user pick one of up to three stored devices. On resume it checks login, reconnects
 * if needed, registers a data listener with the application and starts a 30-second countdown
 * thread that polls the connection every 500 ms. Once connected, the thread calls
 * DvrPost.getMicrophone(). Replies reach the listener, go through sendHandle and are parsed in
 * handleResponse, which sets the switch or shows a toast. Picking another device stores its
 * position, restarts the link and starts a new countdown; isStop and countdownId end stale
 * threads.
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

import plugin.ui.method.TextViewMethod;

import util.IButton;

public class SettingMicFragment extends ToastBaseFragment {
    public static final String TAG = "SettingMicFragment";
    public TextView        tvOff;
    public TextView        tvOn;
    public Switch          swMic;
    public TextView        tvHint;
    public IButton         btnOk;
    /**
     * Shared by all countdown threads. Each startConnectingCountdown resets it; a thread of an
     * older countdown ends at its next check, as countdownId has moved on.
     */
    private long    countdownStartTime = 0;
    private OnDataReceivedListener onDataReceivedListener;
    private RadioGroup              rgDevice;
    private RadioButton             rbDevice0;
    private RadioButton             rbDevice1;
    private RadioButton             rbDevice2;
    /**
     * Indexed by stored device position, 0 to 2; setDVRName rebuilds it from the three buttons.
     */
    private ArrayList<RadioButton> rbDevice = new ArrayList<>();
    private RadioGroup.OnCheckedChangeListener onDIDChangeListener;
    private PureCamParameter pureCamParameter;
    /**
     * Volatile because the countdown and switch threads read it. onPause sets it and onResume
     * clears it; while it is true, setConnectionStatusColor does nothing.
     */
    private volatile     boolean isStop                        = false;
    /**
     * Each countdown thread takes a new value and keeps it. A thread stops acting once this field
     * no longer equals its own value, so only the newest countdown can report success or a
     * timeout.
     */
    private volatile int countdownId;

    public static SettingMicFragment newInstance() {
        Bundle bundle = new Bundle();
        SettingMicFragment fragment = new SettingMicFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must come before isStop is set, because setConnectionStatusColor returns at once while
        // isStop is true; the other order would leave the connected frames showing.
        setConnectionStatusColor(false);
        isStop = true;
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        isStop = false;
        PureCamParameter pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
        // Without a login the screen only hides the dialog and shows a toast; it registers no
        // listener and starts no countdown.
        if (!pureCamParameter.isLogin()) {
            setProgressDialogShow(false, false);
            showToast(R.string.about_contact_login_sign_up, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
            return;
        }

        // Reconnects only when the link is down, using the DID stored at the default position.
        if (!((P2PApplication) getActivity().getApplication()).isP2PConnected()) {
            pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
            ((P2PApplication) getActivity().getApplication()).reConnectP2P(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
        }

        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(onDataReceivedListener);
        // The listener is registered first so replies that follow the connected check reach this
        // screen.
        startConnectingCountdown();
    }

    @Override
    protected void viewDidLoad() {
        tvOff = getViewById(R.id.tvOff);
        tvOn = getViewById(R.id.tvOn);
        swMic = getViewById(R.id.swSos);
        tvHint = getViewById(R.id.tvTitle);
        btnOk = getViewById(R.id.btnOk);

        // Posting defers the call until after layout, so getWidth() returns the measured width
        // instead of 0.
        tvHint.post(new Runnable() {
            @Override
            public void run() {
                TextViewMethod.setTextToJustify(tvHint, tvHint.getWidth());
            }
        });

        addOnClickListener(tvOff, tvOn, btnOk);

        //Select device
        rgDevice = getViewById(R.id.rgDevice);
        rbDevice0 = getViewById(R.id.rbDevice0);
        rbDevice1 = getViewById(R.id.rbDevice1);
        rbDevice2 = getViewById(R.id.rbDevice2);
        pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
        // Needs pureCamParameter, which the previous line sets.
        setDVRName();
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected void setListener() {
        // Commands 1001, 1004 and 1006 are dropped here. All others go to handleResponse through
        // sendHandle, and handleResponse acts only on 1023, 1024 and 1025.
        onDataReceivedListener = new OnDataReceivedListener() {
            @Override
            public void onJsonReceived(final AVStreamIOHead streamIOHead, final String json) {

                // Commands 1001, 1004 and 1006 are not handled by this screen
                if (streamIOHead.getCommand() == 1004) {
                    return;
                } else if (streamIOHead.getCommand() == 1006) {
                    return;
                } else if (streamIOHead.getCommand() == 1001) {
                    return;
                }

                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        handleResponse(streamIOHead, json);
                    }
                });
            }

            @Override
            public void onVideoReceived(AVStreamIOHead streamIOHead, byte[] buffer,
                                        int length) {

            }

            @Override
            public void onAudioReceived(AVStreamIOHead streamIOHead, byte[] buffer,
                                        int length) {

            }

            @Override
            public void onThumbReceived(AVStreamIOHead streamIOHead, byte[] buffer, int length) {

            }
        };

        // Maps the checked button to a position; an unknown id falls back to 0. For example,
        // checking rbDevice2 stores 2 and switches to the DID at slot 2. If that DID is empty,
        // switchP2PDest returns without reconnecting.
        onDIDChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int position = 0;
                switch (checkedId) {
                    case R.id.rbDevice0:
                        position = 0;
                        break;
                    case R.id.rbDevice1:
                        position = 1;
                        break;
                    case R.id.rbDevice2:
                        position = 2;
                        break;
                    default:
                        break;
                }
                pureCamParameter.setPureCamDefaultPosition(position);
                switchP2PDest(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
            }
        };
    }

    private void startConnectingCountdown() {
        // The dialog stays up until a 1023 or 1025 reply, a failed microphone call or the timeout
        // hides it.
        setProgressDialogShow(true, false, "", getResourceColor(R.color.white_base));
        countdownStartTime = System.currentTimeMillis();
        startCountdownThread();
    }

    private void startCountdownThread() {
        // Incrementing here makes any older countdown thread quit at its next check.
        final int id = ++countdownId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                P2PApplication p2PApplication = getP2PApplication();
                // Each pass sleeps 500 ms first, so the link is checked about 60 times within the
                // 30 seconds.
                while (System.currentTimeMillis() - countdownStartTime < 30000 && !isStop && id == countdownId) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // A null application counts as not connected, so the loop keeps waiting until
                    // time runs out.
                    if (!isStop && id == countdownId && (p2PApplication == null || !p2PApplication.isP2PConnected())) {
                        continue;
                    }

                    if (isStop || id != countdownId) {
                        return;
                    }

                    // Connected: all device frames turn to the connected style and one microphone
                    // call is made. The thread then returns whatever the call result.
                    setConnectionStatusColor(true);
                    // A false result counts as failure: the dialog closes and the listener is
                    // dropped, so later replies are ignored until the next resume.
                    if (!DvrPost.getMicrophone()) {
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

                // The loop also exits when the screen pauses or a newer countdown starts; only a
                // real timeout reaches the code below.
                if (isStop || id != countdownId) {
                    return;
                }

                // Connection timed out
                if (p2PApplication != null) {
                    p2PApplication.stopP2P();
                }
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
     * Returns null when getActivity() is null, for example once the fragment is detached, by
     * catching the NullPointerException. Callers treat null as no link.
     */
    public P2PApplication getP2PApplication() {

        P2PApplication p2PApplication = null;
        try {
            p2PApplication = (P2PApplication) getActivity().getApplication();
        } catch (NullPointerException e) {
            return null;
        }

        return p2PApplication;
    }

    private void handleResponse(final AVStreamIOHead streamHead, final String json) {
        // A failed 1023 reply shows the check-device toast; a successful one only hides the
        // dialog.
        if (streamHead.getCommand() == 1023) {
            setProgressDialogShow(false, false);
            Gson gson = new Gson();
            P2PBaseParseClass p2Result = gson.fromJson(json, P2PBaseParseClass.class);
            if (!p2Result.isSuccess()) {
                showToast(R.string.check_DVR);
            }
        } else if (streamHead.getCommand() == 1024) {
            Gson gson = new Gson();
            P2PBaseParseClass p2Result = gson.fromJson(json, P2PBaseParseClass.class);
            if (p2Result.isSuccess()) {
                showToast(R.string.set_successfully);
            } else {
                showToast(R.string.check_DVR);
            }
        } else if (streamHead.getCommand() == 1025) {
            setProgressDialogShow(false, false);
            Gson gson = new Gson();
            BooleanSet set = gson.fromJson(json, BooleanSet.class);
            swMic.setChecked(set.key_bool);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_settings_mic;
    }

    @Override
    protected void onClick(View v) {
        // The two labels change the switch only on screen; nothing is sent until btnOk passes the
        // switch state to DvrPost.setMicrophone.
        if (tvOff == v) {
            if (swMic.isChecked()) {
                swMic.setChecked(false);
            }
        } else if (tvOn == v) {
            if (!swMic.isChecked()) {
                swMic.setChecked(true);
            }
        } else if (btnOk == v) {
            // A false return shows the check-device toast; a true return shows nothing here.
            if (!DvrPost.setMicrophone(swMic.isChecked())) {
                showToast(R.string.check_DVR);
            }
        }
    }

    @Override
    protected void onBackPress() {
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rgDevice must already be set by viewDidLoad. Attaching the listener only now keeps the
        // stored device's initial check in setDVRName from triggering a reconnect.
        rgDevice.setOnCheckedChangeListener(onDIDChangeListener);
    }

    private void setDVRName() {
        rbDevice.clear();
        rbDevice.add(rbDevice0);
        rbDevice.add(rbDevice1);
        rbDevice.add(rbDevice2);

        // The stored position must be 0 to 2. It is checked before any buttons are hidden.
        rbDevice.get(pureCamParameter.getPureCamDefaultPosition()).setChecked(true);

        int countDVR = 0;
        for (int i = 0; i < rbDevice.size(); ++i) {
            // Slots with an empty DID are hidden and made unclickable. For example, with DIDs in
            // slots 0 and 2 only, two named buttons show and countDVR ends at 2.
            if (!pureCamParameter.getPureCamDID(i).equals("")) {
                ++countDVR;
                rbDevice.get(i).setClickable(true);
                rbDevice.get(i).setVisibility(View.VISIBLE);
                rbDevice.get(i).setText(pureCamParameter.getPureCamName(i));
                rbDevice.get(i).setTextColor(MenuUI.getCheckedTextStyle(getActivity().getApplicationContext()));
            } else {
                rbDevice.get(i).setClickable(false);
                rbDevice.get(i).setVisibility(View.GONE);
            }
        }
        // With no stored devices the group becomes INVISIBLE, which keeps its space in the layout,
        // unlike GONE.
        if (countDVR <= 0) {
            rgDevice.setVisibility(View.INVISIBLE);
        }
    }

    private void switchP2PDest(final String destDID) {

        // An empty DID leaves the current link, frames and countdown untouched.
        if (destDID.equals("")) {
            return;
        }

        // Frames show not connected before the restart; the new countdown's connected check sets
        // them back.
        setConnectionStatusColor(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                P2PApplication p2PApplication = getP2PApplication();
                if (p2PApplication != null) {
                    p2PApplication.stopP2P();
                }

                try {
                    // Waits 150 ms between stopping and starting the link.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (p2PApplication != null) {
                    p2PApplication.startP2P(destDID);
                }

                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        // Starting the countdown through the handler bumps countdownId, which ends
                        // any countdown still running for the old device.
                        startConnectingCountdown();
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the UI thread and needs getActivity() to be non-null. All three buttons get the same
     * frame, whichever device is selected.
     */
    private void setConnectionStatusColor(final boolean isConnected) {
        if (isStop) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnected) {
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
