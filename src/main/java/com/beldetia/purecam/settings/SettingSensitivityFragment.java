/*
 * Shows a sensitivity setting as a wheel of fixed labels, sends the chosen level to the connected
 * recorder over P2P, and lets the user pick which of up to three saved recorders to use. Each
 * resume checks the login, reconnects if needed, registers the JSON listener and starts a
 * background countdown of up to 30 seconds that waits for the link. Once the link is up, the
 * countdown calls DvrPost.getSensitivity(). Replies are posted through sendHandle to
 * handleResponse, which updates the picker or shows toasts. Picking another device restarts P2P
 * and the countdown. The isStop and countdownId fields are shared between the UI and worker
 * threads so that old countdowns stop.
 */
package com.beldetia.purecam.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lin.OnDataReceivedListener;
import com.p2p.pppp_api.AVStreamIOHead;
import com.beldetia.p2p.parse.P2PBaseParseClass;
import com.beldetia.p2p.parse.Sensitivity;
import com.beldetia.p2p.post.DvrColumn;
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

public class SettingSensitivityFragment extends ToastBaseFragment {

    public static final String TAG = SettingSensitivityFragment.class.getSimpleName();

    private OnDataReceivedListener onDataReceivedListener;

    /**
     * Wall-clock time when the current countdown began. The countdown thread compares against it
     * to stop after 30000 ms.
     */
    private long countdownStartTime = 0;
    /**
     * onPause sets this and onResume clears it. It is volatile so the worker threads see the
     * change at their next check.
     */
    private volatile boolean isStop = false;
    /**
     * Generation counter. Each startCountdownThread call bumps it, and any older thread whose
     * captured id no longer matches quits without touching the UI.
     */
    private volatile int countdownId;

    private NumberPicker npSelect;
    private TextView tvHint;
    private IButton btnOk;
    private PureCamParameter pureCamParameter;
    private RadioButton rbDevice0, rbDevice1, rbDevice2;
    private RadioGroup rgDevice;
    /**
     * The index in this list equals the stored device position, 0 to 2. setDVRName rebuilds it.
     */
    private ArrayList<RadioButton> rbDevice = new ArrayList<>();
    private RadioGroup.OnCheckedChangeListener onDIDChangeListener;

    public static SettingSensitivityFragment newInstance() {

        Bundle args = new Bundle();

        SettingSensitivityFragment fragment = new SettingSensitivityFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // This must run before isStop is set, because setConnectionStatusColor returns early once
        // isStop is true. Calling it first resets the frames to the unconnected look.
        setConnectionStatusColor(false);
        isStop = true;
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        isStop = false;
        // When the user is not logged in, the dialog is hidden and a toast is shown. The listener
        // is not registered and no countdown starts.
        if (!(new PureCamParameter(getActivity().getApplicationContext())).isLogin()) {
            setProgressDialogShow(false, false);
            showToast(R.string.about_contact_login_sign_up, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
            return;
        }

        if (!((P2PApplication) getActivity().getApplication()).isP2PConnected()) {
            PureCamParameter pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
            ((P2PApplication) getActivity().getApplication()).reConnectP2P(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
        }

        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(onDataReceivedListener);

        // Shows the dialog and starts a countdown even if already connected. The thread sleeps 500
        // ms before its first check, so it sees the link then.
        startConnectingCountdown();
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_settings_sensitivity;
    }

    @Override
    protected void viewDidLoad() {
        npSelect = getViewById(R.id.npSelect);

        tvHint = getViewById(R.id.tvTitle);
        btnOk = getViewById(R.id.btnOk);
        tvHint.post(new Runnable() {
            @Override
            public void run() {
                TextViewMethod.setTextToJustify(tvHint, tvHint.getWidth());
            }
        });
        setNumberPicker(getResources().getStringArray(R.array.setting_sensitivity_sensitivity), npSelect);

        addOnClickListener(btnOk);
        rgDevice = getViewById(R.id.rgDevice);
        rbDevice0 = getViewById(R.id.rbDevice0);
        rbDevice1 = getViewById(R.id.rbDevice1);
        rbDevice2 = getViewById(R.id.rbDevice2);

        pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());

        setDVRName();
    }

    private void setNumberPicker(String[] data, NumberPicker... npList) {
        for (NumberPicker np : npList) {
            np.setDisplayedValues(data);
            np.setMinValue(0);
            np.setMaxValue(data.length - 1);
            // For example, 5 labels give max 4 and a start value of 2.
            np.setValue(data.length / 2);  //设置np的init值,data.length/2表示中间值
            np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);//不能输入
        }
    }

    @Override
    protected void setListener() {
        onDataReceivedListener = new OnDataReceivedListener() {
            @Override
            public void onJsonReceived(AVStreamIOHead msg, final String json) {

                // Commands 1004, 1006 and 1001 are not handled by this screen
                if(msg.getCommand() == 1004 ||
                        msg.getCommand() == 1006 ||
                        msg.getCommand() == 1001)
                    return;

                // The reply is posted through sendHandle so that handleResponse, which touches
                // views and toasts, runs on the base fragment's handler and not on the P2P receive
                // thread.
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        handleResponse(msg, json);
                    }
                });
            }

            @Override
            public void onAudioReceived(AVStreamIOHead head, byte[] data, int length) {

            }

            @Override
            public void onVideoReceived(AVStreamIOHead head, byte[] data, int length) {

            }

            @Override
            public void onThumbReceived(AVStreamIOHead head, byte[] data, int length) {

            }
        };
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
                }

                // The chosen slot is stored first, then its DID is read back from the stored
                // default, so both always agree.
                pureCamParameter.setPureCamDefaultPosition(position);
                switchP2PDest(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
            }
        };
    }

    private void startConnectingCountdown() {
        setProgressDialogShow(true, false, "", getResourceColor(R.color.white_base));
        countdownStartTime = System.currentTimeMillis();
        startCountdownThread();
    }

    private void startCountdownThread() {
        // This thread's generation. A later countdown or a device switch bumps countdownId and
        // makes this loop quit.
        final int id = ++countdownId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                P2PApplication mP2PApplication = getP2PApplication();
                // The loop wakes every 500 ms, so a full 30000 ms timeout takes about 60 passes.
                // The loop quits early on pause, when superseded, or when connected.
                while ((System.currentTimeMillis() - countdownStartTime) < 30000 && !isStop && id == countdownId) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // && binds tighter than ||, so the connection check only runs when the
                    // application object is non-null.
                    if (isStop || id != countdownId || mP2PApplication != null && mP2PApplication.isP2PConnected())
                        break;
                }

                // A paused or superseded thread returns silently and leaves the dialog to whoever
                // now owns it.
                if (isStop || id != countdownId)
                    return;

                // The link is up, so the frames turn to the connected look. If the sensitivity
                // request cannot be sent, a toast is shown, the dialog is hidden and the listener
                // is removed. Otherwise the dialog stays until a 1026 or 1028 reply hides it.
                if (mP2PApplication != null && mP2PApplication.isP2PConnected()) {
                    setConnectionStatusColor(true);
                    if(!DvrPost.getSensitivity()) {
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
                // The countdown timed out while still disconnected. The session is stopped, then
                // the handler hides the dialog, shows a toast and calls switchP2PDest. That
                // restarts P2P and a new countdown, so retries repeat about every 30 s until
                // connected, paused, or the DID is empty.
                mP2PApplication.stopP2P();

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
     * Returns null once the fragment is detached and getActivity() yields null. It does this by
     * catching the resulting NullPointerException.
     */
    public P2PApplication getP2PApplication() {
        try {
            return (P2PApplication) getActivity().getApplication();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Dispatches on the command number. 1026 hides the dialog and warns on failure. 1027 reports
     * success or failure of a set. 1028 carries a sensitivity that moves the picker.
     */
    private void handleResponse(AVStreamIOHead head, String json) {
        DebugUtility.showLog("Command:" + head.getCommand() + "\nJson:" + json);
        if (head.getCommand() == 1026) {
            setProgressDialogShow(false, false);
            Gson gson = new Gson();
            P2PBaseParseClass p2PBaseParseClass = gson.fromJson(json, P2PBaseParseClass.class);
            if (!p2PBaseParseClass.isSuccess()) {
                showToast(R.string.check_DVR);
            }
        } else if (head.getCommand() == 1027) {
            Gson gson = new Gson();
            P2PBaseParseClass p2PBaseParseClass = gson.fromJson(json, P2PBaseParseClass.class);
            if (p2PBaseParseClass.isSuccess()) {
                showToast(R.string.set_successfully);
            } else {
                showToast(R.string.check_DVR);
            }
        } else if (head.getCommand() == 1028) {
            setProgressDialogShow(false, false);
            Gson gson = new Gson();
            Sensitivity sensitivity = gson.fromJson(json, Sensitivity.class);
            // The position from the reply is used directly as the picker index, so it must follow
            // the same order as the label array.
            npSelect.setValue(sensitivity.getSensitivityPosition());
        }
    }

    @Override
    protected void onClick(View v) {
        if (btnOk == v) {
            // The picker index picks an entry from DvrColumn.Sensitivity.SensitivityList, so that
            // list must be in the same order as the displayed labels and at least as long. A false
            // return means the request was not sent. The outcome of a sent request comes later
            // through the JSON listener.
            if (!DvrPost.setSensitivity(DvrColumn.Sensitivity.SensitivityList[npSelect.getValue()]))
                showToast(R.string.check_DVR);
        }
    }

    @Override
    protected void onBackPress() {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rgDevice is assigned in viewDidLoad, so that must have run already. Because setDVRName
        // checks the stored default before this listener is attached, that first check does not
        // trigger a device switch.
        rgDevice.setOnCheckedChangeListener(onDIDChangeListener);
    }

    private void setDVRName() {
        rbDevice.clear();
        rbDevice.add(rbDevice0);
        rbDevice.add(rbDevice1);
        rbDevice.add(rbDevice2);
        // The stored default position must be between 0 and 2, or get() throws
        // IndexOutOfBoundsException.
        rbDevice.get(pureCamParameter.getPureCamDefaultPosition()).setChecked(true);
        int count = 0;
        for (int i = 0; i < rbDevice.size(); i++) {
            // A slot with an empty DID is unused, so its button is hidden and made unclickable.
            if (pureCamParameter.getPureCamDID(i).equals("")) {
                rbDevice.get(i).setClickable(false);
                rbDevice.get(i).setVisibility(View.GONE);
            } else {
                count += 1;
                rbDevice.get(i).setClickable(true);
                rbDevice.get(i).setVisibility(View.VISIBLE);
                rbDevice.get(i).setText(pureCamParameter.getPureCamName(i));
                rbDevice.get(i).setTextColor(MenuUI.getCheckedTextStyle(getActivity().getApplicationContext()));
            }
        }

        // With no configured devices the whole group is made invisible. Unlike GONE, INVISIBLE
        // keeps its space in the layout.
        if (count <= 0) {
            rgDevice.setVisibility(View.INVISIBLE);
        }
    }

    private void switchP2PDest(final String DID) {
        // An empty DID means the slot is unused, so the method does nothing: P2P is not stopped
        // and no countdown starts.
        if (DID.equals(""))
            return;

        // The frames show unconnected until the next countdown sees the link.
        setConnectionStatusColor(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                P2PApplication app = getP2PApplication();
                if (app != null) {
                    app.stopP2P();
                }

                try {
                    // A short fixed pause separates stopping the old session from starting the new
                    // one. Both steps run on this worker thread, off the UI thread.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (app != null) {
                    app.startP2P(DID);
                }

                // The countdown is restarted through the handler. That resets countdownStartTime
                // and bumps countdownId, so any earlier countdown quits.
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        startConnectingCountdown();
                    }
                });
            }
        }).start();
    }

    private void setConnectionStatusColor(final boolean connected) {
        // Does nothing while paused. This is why onPause calls it before setting isStop.
        if (isStop) return;
        // This is posted to the UI thread because the countdown and switch threads also call it.
        // All three buttons get the same frame, whichever one is selected.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connected) {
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
