/*
 * Lets the user pick a screen-off option from a list and send it to the connected DVR, and switch
 * between up to three saved devices with radio buttons. On resume it checks login, reconnects P2P
 * if needed, registers a JSON listener and starts a 30-second connection countdown on a background
 * thread. The shared fields countdownStartTime, countdownId and isStop let a newer countdown or a
 * pause end older countdown threads. JSON replies other than 1001, 1004 and 1006 are passed
 * through sendHandle to handleResponse. Choosing another device stores its position, restarts P2P
 * to that device's DID and then starts a new countdown.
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
import com.beldetia.p2p.parse.ScreenOff;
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

public class SettingScreenFragment extends ToastBaseFragment {
    public static final String TAG = SettingScreenFragment.class.getSimpleName();
    /**
     * Start of the current countdown in milliseconds; every countdown thread measures its 30
     * seconds from this one shared value.
     */
    private long countdownStartTime = 0;
    /**
     * Set on pause and cleared on resume; volatile so countdown threads see the change and exit,
     * and so setConnectionStatusColor skips updates while paused.
     */
    private volatile boolean isStop = false;
    /**
     * Raised once per new countdown; each thread keeps its own copy and quits once the two differ,
     * so only the newest countdown acts.
     */
    private volatile int countdownId;

    /**
     * Filled by setDVRName with the three buttons in order, so a list index equals a stored device
     * position from 0 to 2.
     */
    private ArrayList<RadioButton> rbDevice = new ArrayList<>();
    private RadioButton rbDevice0, rbDevice1, rbDevice2;

    private OnDataReceivedListener onDataReceivedListener;
    private RadioGroup.OnCheckedChangeListener onDIDChangeListener;

    private PureCamParameter pureCamParameter;

    private TextView tvHint;
    private IButton btnOk;
    private NumberPicker npSelect;
    private RadioGroup rgDevice;

    public static SettingScreenFragment newInstance() {
        Bundle args = new Bundle();
        SettingScreenFragment fragment = new SettingScreenFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        setConnectionStatusColor(false);
        // Set after the colour reset, because setConnectionStatusColor returns early once isStop
        // is true; with the order swapped the backgrounds would stay unchanged.
        isStop = true;
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first so that countdown threads started below keep running and colour updates
        // apply again.
        isStop = false;
        PureCamParameter pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
        // When not logged in, no connection or countdown is started; only the dialog is hidden and
        // a toast shown.
        if (!pureCamParameter.isLogin()) {
            setProgressDialogShow(false, false);
            showToast(R.string.about_contact_login_sign_up, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
        } else {
            if (!((P2PApplication) getActivity().getApplication()).isP2PConnected()) {
                PureCamParameter parameter = new PureCamParameter(getActivity().getApplicationContext());
                ((P2PApplication) getActivity().getApplication()).reConnectP2P(parameter.getPureCamDID(parameter.getPureCamDefaultPosition()));
            }

            ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(onDataReceivedListener);

            // Runs even when already connected; the thread's first poll after 500 ms then ends the
            // countdown.
            startConnectingCountdown();
        }
    }

    @Override
    protected void viewDidLoad() {
        npSelect = getViewById(R.id.npSelect);
        tvHint = getViewById(R.id.tvTitle);

        btnOk = getViewById(R.id.btnOk);

        // Posted so justification runs after layout, when getWidth returns the measured width
        // instead of 0.
        tvHint.post(new Runnable() {
            @Override
            public void run() {
                TextViewMethod.setTextToJustify(tvHint, tvHint.getWidth());
            }
        });

        setNumberPicker(npSelect);

        addOnClickListener(btnOk);

        rgDevice = getViewById(R.id.rgDevice);
        rbDevice0 = getViewById(R.id.rbDevice0);
        rbDevice1 = getViewById(R.id.rbDevice1);
        rbDevice2 = getViewById(R.id.rbDevice2);
        pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
        setDVRName();
    }

    /**
     * Shows the demo_screen_off strings as values 0 to length-1 and starts in the middle, e.g. 5
     * entries give value 2. onClick uses the same index into DvrColumn.ScreenOff.ScreenList.
     */
    private void setNumberPicker(NumberPicker np) {
        String[] texts = getResources().getStringArray(R.array.demo_screen_off);

        np.setDisplayedValues(texts);
        np.setMinValue(0);
        np.setMaxValue(texts.length - 1);
        np.setValue((texts.length) / 2);
        // Keeps the picker's inner text field from taking focus, so values change only by
        // scrolling.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    @Override
    protected void setListener() {
        // Registered with P2PApplication in onResume and cleared in onPause, so replies arrive
        // only while this screen is resumed.
        onDataReceivedListener = new OnDataReceivedListener() {
            @Override
            public void onAudioReceived(AVStreamIOHead avStreamIOHead, byte[] bytes, int i) {

            }

            @Override
            public void onJsonReceived(final AVStreamIOHead avStreamIOHead, final String dataJsonString) {
                final int cmd = avStreamIOHead.getCommand();
                switch (cmd) {
                    // Stream-related commands are not handled on this screen
                    case 1004:
                    case 1006:
                    case 1001:
                        break;
                    default:
                        // Handed to sendHandle, the same path this class uses for view updates
                        // requested from background threads.
                        sendHandle(new Runnable() {
                            @Override
                            public void run() {
                                handleResponse(avStreamIOHead, dataJsonString);
                            }
                        });
                }
            }

            @Override
            public void onThumbReceived(AVStreamIOHead avStreamIOHead, byte[] bytes, int i) {

            }

            @Override
            public void onVideoReceived(AVStreamIOHead avStreamIOHead, byte[] bytes, int i) {

            }
        };

        onDIDChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Defaults to 0 for rbDevice0 or any other id; e.g. checking rbDevice2 gives 2.
                int position = 0;
                switch (i) {
                    case R.id.rbDevice1:
                        position = 1;
                        break;
                    case R.id.rbDevice2:
                        position = 2;
                        break;
                }
                pureCamParameter.setPureCamDefaultPosition(position);
                // Reads back the stored position to get its DID; switchP2PDest ignores an empty
                // DID.
                switchP2PDest(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
            }
        };
    }

    private void startConnectingCountdown() {
        // The dialog has no text; it is hidden by replies 1029 and 1031 or when the countdown runs
        // out.
        setProgressDialogShow(true, false, "", getResourceColor(R.color.white_base));
        // This field is shared; an older countdown thread still polling ends at its next check, as
        // countdownId has moved on.
        countdownStartTime = System.currentTimeMillis();
        startCountdownThread();
    }

    private void startCountdownThread() {
        // Pre-increment gives this thread the new value; e.g. if countdownId was 3, this thread
        // holds 4 and any thread holding 3 stops at its next check.
        final int id = ++countdownId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                P2PApplication p2PApplication = getP2PApplication();
                // Polls every 500 ms for up to 30000 ms after countdownStartTime, which is about
                // 60 polls.
                while (System.currentTimeMillis() - countdownStartTime < 30000L && !isStop && id == countdownId) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Leaves the loop when paused, superseded or connected.
                    if (isStop || id != countdownId || (p2PApplication != null && p2PApplication.isP2PConnected())) {
                        // Return when the thread was stopped; once connected, end the countdown
                        if (isStop || id != countdownId) return;
                        setConnectionStatusColor(true);
                        if (!DvrPost.getScreenOff()) {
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
                // Checked again after the time runs out, so a paused or superseded countdown does
                // not stop the P2P session.
                if (isStop || id != countdownId) return;
                // After a timeout P2P is stopped and, on the handler, the current DID is
                // reconnected through switchP2PDest, which starts another countdown. Retries
                // therefore repeat about every 30 seconds until connected or paused.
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
     * Returns null when getActivity() is null, by catching the resulting NullPointerException.
     */
    public P2PApplication getP2PApplication() {
        try {
            return ((P2PApplication) getActivity().getApplication());
        } catch (NullPointerException e) {
            return null;
        }
    }

    private void handleResponse(AVStreamIOHead avStreamIOHead, String jsonString) {
        DebugUtility.showLog("Command:" + avStreamIOHead.getCommand() + "\nJson:" + jsonString);
        // 1029 hides the dialog and shows a toast only on failure; 1030 shows a result toast and
        // leaves the dialog as it is; 1031 hides the dialog and moves the picker to the reported
        // position.
        if (avStreamIOHead.getCommand() == 1029) {
            setProgressDialogShow(false, false);
            Gson gson = new Gson();
            P2PBaseParseClass parseClass = gson.fromJson(jsonString, P2PBaseParseClass.class);
            if (!parseClass.isSuccess()) {
                showToast(R.string.check_DVR);
            }
        } else if (avStreamIOHead.getCommand() == 1030) {
            if (new Gson().fromJson(jsonString, P2PBaseParseClass.class).isSuccess()) {
                showToast(R.string.set_successfully);
            } else {
                showToast(R.string.check_DVR);
            }
        } else if (avStreamIOHead.getCommand() == 1031) {
            setProgressDialogShow(false, false);
            Gson gson = new Gson();
            ScreenOff screenOff = gson.fromJson(jsonString, ScreenOff.class);
            // The reported position becomes the picker value, so it must lie within 0 and the
            // array length minus one.
            npSelect.setValue(screenOff.getScreenOffPosition());
        }
    }

    @Override
    protected void onClick(View view) {
        if (btnOk == view) {
            // Sends the option at the picker index; a false return shows check_DVR, and the
            // device's 1030 reply gives the later result toast.
            if (!DvrPost.setScreenOff(DvrColumn.ScreenOff.ScreenList[npSelect.getValue()])) {
                showToast(R.string.check_DVR);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // From here on, checking a device button stores its position and reconnects through
        // onDIDChangeListener.
        rgDevice.setOnCheckedChangeListener(onDIDChangeListener);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_settings_screen;
    }

    @Override
    protected void onBackPress() {

    }

    @Override
    protected void baseViewDidAppear() {

    }

    /**
     * Checks the button for the stored position, then hides buttons whose DID is empty and names
     * the rest. E.g. with DIDs only at 0 and 2, buttons 0 and 2 show, button 1 is GONE and
     * countVisibleBtn is 2.
     */
    private void setDVRName() {
        rbDevice.clear();
        rbDevice.add(rbDevice0);
        rbDevice.add(rbDevice1);
        rbDevice.add(rbDevice2);
        // The stored position indexes this three-item list, so it must be 0, 1 or 2.
        rbDevice.get(pureCamParameter.getPureCamDefaultPosition()).setChecked(true);
        int countVisibleBtn = 0;
        for (int i = 0; i < rbDevice.size(); i++) {
            if (pureCamParameter.getPureCamDID(i).equals("")) {
                rbDevice.get(i).setClickable(false);
                rbDevice.get(i).setVisibility(View.GONE);
            } else {
                countVisibleBtn++;
                rbDevice.get(i).setClickable(true);
                rbDevice.get(i).setVisibility(View.VISIBLE);
                rbDevice.get(i).setText(pureCamParameter.getPureCamName(i));
                rbDevice.get(i).setTextColor(MenuUI.getCheckedTextStyle(getActivity().getApplicationContext()));
            }
        }
        if (countVisibleBtn <= 0) {
            // INVISIBLE keeps the group's space in the layout, unlike the GONE used for single
            // buttons.
            rgDevice.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing for an empty DID. Otherwise it resets the button colours and, on a new thread,
     * stops P2P, waits, starts P2P to destDID, then starts the countdown through the handler.
     */
    private void switchP2PDest(final String destDID) {
        if (destDID.equals("")) return;
        setConnectionStatusColor(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                P2PApplication p2PApplication = getP2PApplication();
                if (p2PApplication != null) p2PApplication.stopP2P();
                try {
                    // A 150 ms gap between stopping and starting the session.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (p2PApplication != null) p2PApplication.startP2P(destDID);

                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        //Start count down
                        startConnectingCountdown();
                    }
                });
            }
        }).start();
    }

    private void setConnectionStatusColor(final boolean isConnected) {
        // Does nothing while paused; otherwise the three buttons get the same background on the UI
        // thread, whichever one is checked.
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
