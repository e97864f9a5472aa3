/*
 * Settings screen that lets the user pick one of three stored device slots and ask the connected
 * device to format its SD card. On resume it checks login, reconnects P2P if needed, installs a
 * JSON reply listener and starts a 30-second countdown thread that polls the connection. Picking a
 * radio button saves the new default position and switches the P2P target, which restarts the
 * countdown. A confirmed format request swaps the title and button for a progress bar until a
 * reply restores them. The fields isStop and countdownId are shared with background threads so
 * that paused or superseded work ends quietly.
 */
package com.beldetia.purecam.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lin.OnDataReceivedListener;
import com.p2p.pppp_api.AVStreamIOHead;
import com.beldetia.p2p.parse.P2PBaseParseClass;
import com.beldetia.p2p.post.DvrPost;
import com.beldetia.purecam.P2PApplication;
import com.beldetia.purecam.R;
import com.beldetia.purecam.base.ToastBaseFragment;
import com.beldetia.purecam.driving.DrivingFragment_MediaProjectManager;
import com.beldetia.purecam.menu.MenuUI;
import com.beldetia.purecam.playback.PlaybackDeleteDialog;
import com.beldetia.storage.PureCamParameter;

import java.util.ArrayList;

import plugin.debug.DebugUtility;

import util.IButton;

public class SettingFormatFragment extends ToastBaseFragment {
    public final static String TAG = "SettingFormatFragment";
    /**
     * Lets onActivityResult tell the confirmation dialog's answer apart; any other request code is
     * passed to super.
     */
    private final static int REQUEST_CODE_FORMAT_CONFIRM = 129;

    /**
     * Connection window of 30 000 ms, measured from countdownStartTime.
     */
    private static final long CountdownTime = 1000 * 30;
    private long countdownStartTime = 0;
    /**
     * Read by the countdown and switch threads; set in onPause so those threads stop and color
     * updates are skipped.
     */
    private volatile boolean isStop = false;
    /**
     * Generation counter: each countdown takes the next value, and an older thread that sees a
     * newer value returns. For example, switching devices while thread 3 runs starts thread 4, and
     * thread 3 exits at its next check.
     */
    private volatile int countdownId;
    private OnDataReceivedListener onDataReceivedListener;
    private PureCamParameter pureCamParameter;

    private TextView tvTitle;
    private ProgressBar pbProgress;
    private IButton btnYes;
    private RadioGroup rgDevice;
    private RadioButton rbDevice0;
    private RadioButton rbDevice1;
    private RadioButton rbDevice2;
    /**
     * Index-aligned with the stored device positions 0 to 2; it is filled in setDVRName.
     */
    private ArrayList<RadioButton> rbDevice = new ArrayList<>();

    public static SettingFormatFragment newInstance() {
        Bundle args = new Bundle();
        SettingFormatFragment fragment = new SettingFormatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void viewDidLoad() {
        pbProgress = getViewById(R.id.pbProgress);
        tvTitle = getViewById(R.id.tvTitle);
        btnYes = getViewById(R.id.btnYes);
        addOnClickListener(btnYes);
        rgDevice = getViewById(R.id.rgDevice);
        rbDevice0 = getViewById(R.id.rbDevice0);
        rbDevice1 = getViewById(R.id.rbDevice1);
        rbDevice2 = getViewById(R.id.rbDevice2);
        // Must exist before setDVRName, which reads positions, DIDs and names from it.
        pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
        setDVRName();
    }

    @Override
    protected void setListener() {
        // Installed on the application in onResume and removed in onPause, so replies only arrive
        // while the screen is active.
        onDataReceivedListener = new OnDataReceivedListener() {
            @Override
            public void onVideoReceived(AVStreamIOHead streamHead, byte[] data, int offset) {
            }

            @Override
            public void onAudioReceived(AVStreamIOHead streamHead, byte[] data, int offset) {
            }

            @Override
            public void onThumbReceived(AVStreamIOHead streamHead, byte[] data, int offset) {
            }

            @Override
            public void onJsonReceived(final AVStreamIOHead streamHead, final String json) {
                // Commands 1004, 1006 and 1001 are not handled here
                if (streamHead.getCommand() == 1004
                        || streamHead.getCommand() == 1006
                        || streamHead.getCommand() == 1001) {
                } else {
                    // Every other command reaches handleResponse through sendHandle.
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            handleResponse(streamHead, json);
                        }
                    });
                }
            }
        };

        onDIDChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

                // Any other checked id leaves the position at 0.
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

                // The choice is saved first and then read back, so the switch targets the slot
                // just picked; checking rbDevice2 saves 2 and switches to the DID stored at index
                // 2.
                pureCamParameter.setPureCamDefaultPosition(position);
                switchP2PDest(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
            }
        };
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_setting_format;
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Must run before isStop is set, because setConnectionStatusColor returns early once
        // isStop is true; this resets the frames to not-connected.
        setConnectionStatusColor(false);
        isStop = true;
        getP2PApplication().setP2PReceivedListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first so that countdowns and color updates work again after a pause.
        isStop = false;
        // When the user is not logged in, the overlay is hidden and a toast shown, and neither the
        // listener nor a countdown is started.
        if (!new PureCamParameter(getActivity().getApplicationContext()).isLogin()) {
            setProgressDialogShow(false, false);
            showToast(R.string.about_contact_login_sign_up, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
            return;
        }
        // Reconnects only when no session is up, using the DID of the stored default position.
        if (!getP2PApplication().isP2PConnected()) {
            PureCamParameter p2pParameter = new PureCamParameter(getActivity().getApplicationContext());
            getP2PApplication().reConnectP2P(p2pParameter.getPureCamDID(p2pParameter.getPureCamDefaultPosition()));
        }

        getP2PApplication().setP2PReceivedListener(onDataReceivedListener);
        // Runs even when already connected; in that case the first poll, after 500 ms, finds the
        // connection and hides the overlay.
        startConnectingCountdown();
    }

    private void startConnectingCountdown() {
        // Each call resets the start time, so every countdown gets a full 30 s.
        setProgressDialogShow(true, false, "", getResourceColor(R.color.white_base));
        countdownStartTime = System.currentTimeMillis();
        startCountdownThread();
    }

    private void startCountdownThread() {
        // The counter is bumped before the thread starts, so any running countdown sees the
        // mismatch at its next check.
        final int id = ++countdownId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                P2PApplication p2PApplication = getP2PApplication();

                // Polls about every 500 ms; an iteration that begins at 29 900 ms still sleeps and
                // checks once more before the loop ends.
                while (!isStop && id == countdownId && (System.currentTimeMillis() - countdownStartTime < CountdownTime)) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Exits quietly when stopped or superseded; otherwise a live connection marks
                    // the frames connected and hides the overlay.
                    if (isStop || id != countdownId || p2PApplication != null && p2PApplication.isP2PConnected()) {
                        if (isStop || id != countdownId) {
                            return;
                        }

                        setConnectionStatusColor(true);

                        sendHandle(new Runnable() {
                            @Override
                            public void run() {
                                setProgressDialogShow(false, false);
                            }
                        });

                        return;
                    }
                }

                // Rechecked after the time runs out so that only a current, unpaused countdown
                // reports failure.
                if (isStop || id != countdownId) {
                    return;
                }

                // On timeout P2P is stopped, a failure toast is shown and the default device is
                // dialled again. switchP2PDest starts a new countdown, so retries repeat about
                // every 30 s while the screen stays active and a DID is stored.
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
     * Returns null when the fragment has no activity, because getActivity() then yields null and
     * the cast throws.
     */
    public P2PApplication getP2PApplication() {
        try {
            return (P2PApplication) getActivity().getApplication();
        } catch (NullPointerException e) {
            return null;
        }

    }

    private void handleResponse(AVStreamIOHead streamHead, String json) {
        DebugUtility.showLog("Command:" + streamHead.getCommand() + "\nJson:" + json);

        // A failed 1047 reply also restores the normal layout.
        if (streamHead.getCommand() == 1047) {
            P2PBaseParseClass commonResult = new Gson().fromJson(json, P2PBaseParseClass.class);
            if (commonResult.isSuccess()) {
                showToast(R.string.set_successfully);
            } else {
                setFormatSDLayout(false);
                showToast(R.string.check_DVR);
            }
        }

        // The layout is restored whatever the 1057 result is, ending the progress view shown after
        // a confirmed request.
        if (streamHead.getCommand() == 1057) {
            P2PBaseParseClass commonResult = new Gson().fromJson(json, P2PBaseParseClass.class);
            if (commonResult.isSuccess()) {
                showToast(R.string.setting_sdformat_complete);
            } else {
                showToast(R.string.setting_sdformat_error);
            }

            setFormatSDLayout(false);
        }
    }

    @Override
    protected void onClick(View view) {
        // Confirmation is offered only while P2P is connected; the request code ties the dialog's
        // answer to onActivityResult below.
        if (view == btnYes) {
            if (getP2PApplication().isP2PConnected()) {
                PlaybackDeleteDialog.newInstance(this, REQUEST_CODE_FORMAT_CONFIRM, getString(R.string.setting_sdformat_content)).show(getFragmentManager(), "PlaybackDeleteDialog");
            } else
                showToast(R.string.check_DVR);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FORMAT_CONFIRM) {
            switch (resultCode) {
                // Only RESULT_OK acts; any other result leaves the screen unchanged.
                case Activity.RESULT_OK: {
                    // When sending the request fails, the layout stays as it is; on success the
                    // progress view shows until a reply arrives.
                    if (!DvrPost.setFormatSD())
                        showToast(R.string.check_DVR, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
                    else
                        setFormatSDLayout(true);
                }
                break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * true shows only the progress bar, and false shows the title and button; INVISIBLE keeps
     * their space in the layout.
     */
    private void setFormatSDLayout(boolean isFormatLayout) {
        if (isFormatLayout) {
            tvTitle.setVisibility(View.INVISIBLE);
            btnYes.setVisibility(View.INVISIBLE);
            pbProgress.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            btnYes.setVisibility(View.VISIBLE);
            pbProgress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // From here on, any change of the checked button saves the position and switches the P2P
        // target.
        rgDevice.setOnCheckedChangeListener(onDIDChangeListener);
    }

    private void setDVRName() {
        rbDevice.clear();
        rbDevice.add(rbDevice0);
        rbDevice.add(rbDevice1);
        rbDevice.add(rbDevice2);

        // The button for the stored default position is checked before the slots are filtered.
        int defaultPosition = pureCamParameter.getPureCamDefaultPosition();
        rbDevice.get(defaultPosition).setChecked(true);

        int devicecount = 0;
        // A slot with an empty DID is hidden and made unclickable, and every other slot shows its
        // stored name. With slots 0 and 2 filled, two buttons show and devicecount ends at 2.
        for (int index = 0; index < rbDevice.size(); index++) {
            if (pureCamParameter.getPureCamDID(index).equals("")) {
                rbDevice.get(index).setClickable(false);
                rbDevice.get(index).setVisibility(View.GONE);
            } else {
                devicecount += 1;
                rbDevice.get(index).setClickable(true);
                rbDevice.get(index).setVisibility(View.VISIBLE);
                rbDevice.get(index).setText(pureCamParameter.getPureCamName(index));
                rbDevice.get(index).setTextColor(MenuUI.getCheckedTextStyle(getActivity().getApplicationContext()));
            }
        }

        // With no stored devices the whole group is hidden, though INVISIBLE keeps its space.
        if (devicecount <= 0) {
            rgDevice.setVisibility(View.INVISIBLE);
        }
    }

    private void switchP2PDest(final String destDID) {
        // An empty DID means nothing is stored for that slot, so no switch happens.
        if (destDID.equals("")) {
            return;
        }
        setConnectionStatusColor(false);
        // Stop, a 150 ms pause and start run off the main thread; the new countdown then replaces
        // any running one through countdownId.
        new Thread(new Runnable() {
            @Override
            public void run() {
                P2PApplication p2PApplication = getP2PApplication();
                if (p2PApplication != null) {
                    p2PApplication.stopP2P();
                }
                try {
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
                        startConnectingCountdown();
                    }
                });
            }
        }).start();
    }

    private void setConnectionStatusColor(final boolean isConnected) {
        // Skipped while paused, so nothing touches the views after onPause.
        if (isStop) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // All three frames get the same drawable, whichever device is selected.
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

    /**
     * Built in setListener and attached to rgDevice in onViewCreated.
     */
    private RadioGroup.OnCheckedChangeListener onDIDChangeListener;

    /**
     * Back presses get no handling of their own on this screen.
     */
    @Override
    protected void onBackPress() {

    }
}
