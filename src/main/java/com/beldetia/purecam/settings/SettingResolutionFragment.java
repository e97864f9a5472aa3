/*
 * Lets the user pick one of up to three saved dashcam devices and choose a video resolution for it
 * over a P2P link. onResume checks login, reconnects if needed, registers the data listener and
 * starts a countdown thread. The thread polls the link every 500 ms for up to 30 s. Once connected
 * it requests the current resolution; on timeout it restarts the link to the same device. Replies
 * pass through sendHandle to handleResponse, which sets the outside picker or shows a toast.
 * isStop and countdownId are shared with the background threads so that paused or superseded work
 * stops.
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
import com.beldetia.p2p.parse.VideoResolution;
import com.beldetia.p2p.post.DvrColumn;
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

public class SettingResolutionFragment extends ToastBaseFragment {
    public static final String TAG = "SettingResolution";



    /**
     * Registered with the application in onResume and cleared in onPause and on failure paths, so
     * replies reach this fragment only while it is in front.
     */
    private OnDataReceivedListener onDataReceivedListener;
    /**
     * Maps the checked radio id to a stored default position (0, 1 or 2), then reconnects to that
     * device's DID.
     */
    private RadioGroup.OnCheckedChangeListener onDIDChangeListener;

    private PureCamParameter pureCamParameter;

    private NumberPicker npSelectOutside;
    private NumberPicker npSelectInside;

    /**
     * Wall-clock start of the current countdown, read by the countdown thread to end its 30000 ms
     * window.
     */
    private long countdownStartTime = 0;

    /**
     * Set in onPause and cleared in onResume; volatile so the countdown and switch threads see the
     * change at their next check.
     */
    private volatile boolean isStop = false;
    /**
     * Bumped for each new countdown; a thread keeps the value it started with and exits once this
     * moves on, so only the newest countdown acts.
     */
    private volatile int countdownId;

    private TextView tvHint;

    private RadioGroup rgDevice;
    private RadioButton rbDevice0;
    private RadioButton rbDevice1;
    private RadioButton rbDevice2;

    /**
     * Index i holds the button for device slot i, matching getPureCamDID(i) and the stored default
     * position.
     */
    private ArrayList<RadioButton> rbDevice = new ArrayList<>();

    private IButton btnOk;

    public static SettingResolutionFragment newInstance() {
        Bundle args = new Bundle();
        SettingResolutionFragment fragment = new SettingResolutionFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_settings_resolution;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs before isStop is set, because setConnectionStatusColor returns early once isStop is
        // true and the frames would keep their connected look.
        setConnectionStatusColor(false);
        isStop = true;
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        isStop = false;
        // check login
        PureCamParameter pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
        // When not logged in, the listener is not registered and no countdown starts, so the
        // screen stays idle.
        if (!pureCamParameter.isLogin()) {
            setProgressDialogShow(false, false);
            showToast(R.string.about_contact_login_sign_up, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
            return;
        }

        // Reconnects only when the link is down; the listener and countdown are set up either way.
        if (!((P2PApplication) getActivity().getApplication()).isP2PConnected()) {
            pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
            ((P2PApplication) getActivity().getApplication()).reConnectP2P(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
        }
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(onDataReceivedListener);
        startConnectingCountdown();
    }

    @Override
    protected void viewDidLoad() {
        npSelectOutside = getViewById(R.id.npSelectOutside);
        npSelectInside = getViewById(R.id.npSelectInside);
        // The hint text lives in the view with id tvTitle.
        tvHint = getViewById(R.id.tvTitle);
        btnOk = getViewById(R.id.btnOk);

        // Posting defers justification until after layout, when getWidth returns the measured
        // width instead of 0.
        tvHint.post(new Runnable() {
            @Override
            public void run() {
                TextViewMethod.setTextToJustify(tvHint, tvHint.getWidth());
            }
        });

        addOnClickListener(btnOk);

        setNumberPicker();
        rgDevice = getViewById(R.id.rgDevice);
        rbDevice0 = getViewById(R.id.rbDevice0);
        rbDevice1 = getViewById(R.id.rbDevice1);
        rbDevice2 = getViewById(R.id.rbDevice2);

        // Must exist before setDVRName and before any radio change or countdown timeout reads it.
        pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());

        setDVRName();
    }

    private void setNumberPicker() {
        // Each picker spans indexes 0 to length-1 and starts in the middle, e.g. five entries give
        // value 2. Blocking descendant focus stops the inner text field from taking input, so
        // values change only by scrolling.
        String []values = getResources().getStringArray(R.array.setting_resolution__front);
        npSelectOutside.setDisplayedValues(values);
        npSelectOutside.setMinValue(0);
        npSelectOutside.setMaxValue(values.length - 1);
        npSelectOutside.setValue(values.length / 2);
        npSelectOutside.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        values = getResources().getStringArray(R.array.setting_resolution_inside);
        npSelectInside.setDisplayedValues(values);
        npSelectInside.setMinValue(0);
        npSelectInside.setMaxValue(values.length - 1);
        npSelectInside.setValue(values.length / 2);
        npSelectInside.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    @Override
    protected void onBackPress() {

    }

    @Override
    protected void setListener() {
        onDataReceivedListener = new OnDataReceivedListener() {

            @Override
            public void onJsonReceived(final AVStreamIOHead responseHead, final String jsonStr) {
                // these commands are not handled here
                if (responseHead.getCommand() == 1004
                        || responseHead.getCommand() == 1006
                        || responseHead.getCommand() == 1001)
                    return;

                // handleResponse runs inside the Runnable handed to sendHandle, not on the thread
                // that delivered the data.
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        handleResponse(responseHead, jsonStr);
                    }
                });
            }

            @Override
            public void onVideoReceived(AVStreamIOHead head, byte[] data, int size) {

            }

            @Override
            public void onAudioReceived(AVStreamIOHead head, byte[] data, int size) {

            }

            @Override
            public void onThumbReceived(AVStreamIOHead head, byte[] data, int size) {

            }
        };

        onDIDChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // rbDevice0 and any unknown id both leave position 0.
                int position = 0;
                switch (checkedId) {
                    case R.id.rbDevice0:
                        break;
                    case R.id.rbDevice1:
                        position = 1;
                        break;
                    case R.id.rbDevice2:
                        position = 2;
                        break;
                }
                // The position is stored first, so a later countdown timeout reconnects to this
                // same device.
                pureCamParameter.setPureCamDefaultPosition(position);
                switchP2PDest(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
            }
        };
    }

    private void startConnectingCountdown() {
        // The dialog stays up until a 1011 or 1012 reply, a failed resolution request, or the
        // timeout.
        setProgressDialogShow(true, false, "", getResourceColor(R.color.white_base));
        // A countdown thread still running from before ends at its next pass, as countdownId has
        // moved on, so the new start time lengthens only the new countdown.
        countdownStartTime = System.currentTimeMillis();
        startCountdownThread();
    }

    private void startCountdownThread() {
        // For example, two quick starts capture ids 1 and 2; countdownId is then 2, so the first
        // thread returns at its next check.
        final int id = ++countdownId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                P2PApplication application = getP2PApplication();
                // Up to 30000 ms at 500 ms per pass, or about 60 polls.
                while (System.currentTimeMillis() - countdownStartTime < 30000 && !isStop && id == countdownId) {

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A stopped or superseded countdown returns silently. A connected link marks
                    // the frames connected and requests the resolution. If that request returns
                    // false, the listener is dropped and the dialog hidden.
                    if (isStop || id != countdownId || (application != null && application.isP2PConnected())) {
                        if (isStop || id != countdownId)
                            return;
                        setConnectionStatusColor(true);
                        if (!DvrPost.getResolution()) {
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
                }
                // On timeout the link is stopped and switchP2PDest targets the same stored DID,
                // which starts a new countdown. Retries therefore repeat about every 30 s until
                // connected or paused.
                if (isStop || id != countdownId)
                    return;
                application.stopP2P();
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
     * Returns null while the fragment has no activity, because getActivity() then throws inside
     * the try.
     */
    public P2PApplication getP2PApplication() {
        try {
            return (P2PApplication) getActivity().getApplication();
        } catch (NullPointerException e) {
            return null;
        }
    }

    private void handleResponse(AVStreamIOHead responseHead, String jsonStr) {
        Gson gson = new Gson();
        P2PBaseParseClass baseParseClass;
        // 1011 hides the dialog and warns on failure. 1013 reports the result of a set but leaves
        // the dialog alone. 1012 hides the dialog and loads the device's value. Other commands
        // fall through with no effect.
        if (responseHead.getCommand() == 1011) {
            setProgressDialogShow(false, false);
            baseParseClass = gson.fromJson(jsonStr, P2PBaseParseClass.class);
            if (!baseParseClass.isSuccess())
                showToast(R.string.check_DVR);
            return;
        }
        if (responseHead.getCommand() == 1013) {
            baseParseClass = gson.fromJson(jsonStr, P2PBaseParseClass.class);
            if (baseParseClass.isSuccess()) {
                showToast(R.string.set_successfully);
                return;
            }
            showToast(R.string.check_DVR);
        } else if (responseHead.getCommand() == 1012){
            setProgressDialogShow(false, false);
            VideoResolution videoResolution = gson.fromJson(jsonStr,VideoResolution.class);
            // The reported position is used as the outside picker index, the same index onClick
            // uses into QualityList.
            npSelectOutside.setValue(videoResolution.getVideoQualityPosition());
            return;
        }
    }

    @Override
    protected void onClick(View view) {
        if (view == btnOk) {
            // The picker value indexes QualityList, so the front-resolution array must list
            // qualities in QualityList order. A false return shows check_DVR at once, while
            // success is reported later by a 1013 reply.
            if (!DvrPost.setResolution(DvrColumn.VideoResolution.QualityList[npSelectOutside.getValue()])) {
                showToast(R.string.check_DVR);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rgDevice must already be bound by viewDidLoad. Since the listener is attached
        // afterwards, the initial setChecked in setDVRName does not trigger a reconnect.
        rgDevice.setOnCheckedChangeListener(onDIDChangeListener);
    }

    private void setDVRName() {
        rbDevice.clear();
        rbDevice.add(rbDevice0);
        rbDevice.add(rbDevice1);
        rbDevice.add(rbDevice2);
        // The stored default position indexes this three-entry list, so it must be 0 to 2.
        rbDevice.get(pureCamParameter.getPureCamDefaultPosition()).setChecked(true);
        int showCount = 0;
        for (int i = 0; i < rbDevice.size(); i++) {
            // An empty DID marks an unused slot, which is hidden and made unclickable; for
            // example, slots 0 and 2 filled give showCount 2.
            if (pureCamParameter.getPureCamDID(i).equals("")) {
                rbDevice.get(i).setClickable(false);
                rbDevice.get(i).setVisibility(View.GONE);
            } else {
                showCount++;
                rbDevice.get(i).setClickable(true);
                rbDevice.get(i).setVisibility(View.VISIBLE);
                rbDevice.get(i).setText(pureCamParameter.getPureCamName(i));
                rbDevice.get(i).setTextColor(MenuUI.getCheckedTextStyle(getActivity().getApplicationContext()));
            }
        }
        // INVISIBLE rather than GONE keeps the group's space in the layout when no device is
        // saved.
        if (showCount <= 0)
            rgDevice.setVisibility(View.INVISIBLE);
    }

    private void switchP2PDest(final String destDID) {
        // An empty DID does nothing, so no countdown is started.
        if (destDID.equals("")) return;
        setConnectionStatusColor(false);
        // Stop, pause and start run off the UI thread, so the 150 ms sleep does not block the
        // screen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                P2PApplication application = getP2PApplication();
                if (application != null)
                    application.stopP2P();
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (application != null)
                    application.startP2P(destDID);

                // Restarting the countdown bumps countdownId, which ends any countdown still
                // running for the old link.
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        startConnectingCountdown();
                    }
                });
            }
        }).start();
    }

    private void setConnectionStatusColor(final boolean isConnected) {
        // The check runs on the calling thread before posting. All three frames share one state,
        // showing the current link rather than each device.
        if (isStop) return;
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
