/*
 * Shows up to three saved devices as radio buttons and lets the user set the chosen device's
 * access-point name and password over a P2P link. On resume it checks login, reconnects P2P if
 * needed, registers a JSON listener and starts a 30-second countdown on a background thread that
 * polls for the connection. Each countdown thread carries an id from countdownId, and a thread
 * whose id is no longer the newest quits without touching the UI. Picking another device stores
 * the new position, and switchP2PDest restarts P2P to that DID and then the countdown. Incoming
 * replies are filtered and passed through sendHandle to handleResponse, which updates the progress
 * dialog, toasts and the name field.
 */
package com.beldetia.purecam.about;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.lin.OnDataReceivedListener;
import com.p2p.pppp_api.AVStreamIOHead;
import com.beldetia.p2p.parse.APSet;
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

import util.IButton;

public class AboutApFragment extends ToastBaseFragment {
    public static final String TAG = "EmergencyApFragment";

    /**
     * Arguments bundle is empty; the fragment reads everything it needs from PureCamParameter and
     * the application.
     */
    public static AboutApFragment newInstance() {
        Bundle bundle = new Bundle();
        AboutApFragment fragment = new AboutApFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_about_ap;
    }

    @Override
    protected void baseViewDidAppear() {

    }
    private EditText etApName;
    private EditText etApPassword;
    private EditText etApConfirm;

    /**
     * Start of the current 30 s window, read by the countdown thread on each pass of its loop.
     */
    private long countdownStartTime = 0;
    /**
     * Set in onPause and cleared in onResume, read from background threads, so that a running
     * countdown stops within one 500 ms poll.
     */
    private volatile boolean isStop = false;
    /**
     * Bumped by every startCountdownThread call; a thread compares its captured id with this to
     * learn it has been replaced.
     */
    private volatile int countdownId;

    private IButton btnOK;

    /**
     * Built in setListener, registered with the application in onResume and removed in onPause.
     */
    private OnDataReceivedListener onDataReceivedListener;
    private RadioGroup rgDevice;
    private RadioButton rbDevice0;
    private RadioButton rbDevice1;
    private RadioButton rbDevice2;
    private RadioGroup.OnCheckedChangeListener onDIDChangeListener;

    /**
     * Indexed by stored device position, so positions 0 to 2 map to rbDevice0 to rbDevice2.
     */
    private ArrayList<RadioButton> rbDevice = new ArrayList<>();
    private PureCamParameter pureCamParameter;


    @Override
    public void onPause() {
        super.onPause();
        // Must run before isStop is set, because setConnectionStatusColor returns at once when
        // isStop is true, and the frames would stay in the connected style.
        setConnectionStatusColor(false);
        isStop = true;
        ( (P2PApplication) getActivity().getApplication() ).setP2PReceivedListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        isStop = false;

        // Without login the progress dialog is hidden and a toast shown; no listener is registered
        // and no countdown starts.
        if( !new PureCamParameter(getActivity().getApplicationContext()).isLogin() ) {
            setProgressDialogShow(false, false);
            showToast(R.string.about_contact_login_sign_up, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
            return;
        }

        if (!((P2PApplication) getActivity().getApplication()).isP2PConnected()) {
            // Reconnects to the DID stored at the default position, the same slot setDVRName
            // checks.
            PureCamParameter pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
            ((P2PApplication) getActivity().getApplication()).reConnectP2P(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
        }
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(onDataReceivedListener);

        startConnectingCountdown();
    }

    @Override
    protected void viewDidLoad() {
        // init every view
        etApName = getViewById(R.id.etApName);
        etApPassword = getViewById(R.id.etApPassword);
        etApConfirm = getViewById(R.id.etApConfirm);
        btnOK = getViewById(R.id.btnOk);
        addOnClickListener(btnOK);

        rgDevice = getViewById(R.id.rgDevice);
        rbDevice0 = getViewById(R.id.rbDevice0);
        rbDevice1 = getViewById(R.id.rbDevice1);
        rbDevice2 = getViewById(R.id.rbDevice2);

        // Must be set before setDVRName, which reads the stored positions, DIDs and names from it.
        pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
        setDVRName();
    }

    @Override
    protected void setListener() {

        onDataReceivedListener = new OnDataReceivedListener() {
            @Override
            public void onVideoReceived(AVStreamIOHead head, byte[] data, int ch) { }

            @Override
            public void onAudioReceived(AVStreamIOHead head, byte[] data, int ch) { }

            @Override
            public void onThumbReceived(AVStreamIOHead head, byte[] data, int ch) { }

            @Override
            public void onJsonReceived(final AVStreamIOHead streamHead, final String json) {
                // Replies with commands 1004, 1006 and 1001 are dropped on the receiving thread
                // and never reach handleResponse.
                if( streamHead.getCommand() == 1004 ||
                        streamHead.getCommand() == 1006 ||
                        streamHead.getCommand() == 1001 ) {
                    return;
                }

                // Other replies go through sendHandle, the same route the countdown uses for its
                // UI updates, before handleResponse runs.
                sendHandle(new Runnable(){
                    @Override
                    public void run() {
                        handleResponse(streamHead, json);
                    }
                });
            }
        };

        onDIDChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any id other than rbDevice1 or rbDevice2 gives position 0; for example checking
                // rbDevice2 stores 2.
                int PureCamDIDPosition = 0;
                switch (i) {
                    case R.id.rbDevice1:
                        PureCamDIDPosition = 1;
                        break;

                    case R.id.rbDevice2:
                        PureCamDIDPosition = 2;
                        break;
                }

                // Clears the fields so that text typed for the previously selected device is not
                // left in place for the new one.
                etApName.setText("");
                etApPassword.setText("");
                etApConfirm.setText("");
                pureCamParameter.setPureCamDefaultPosition(PureCamDIDPosition);
                // Reads the position back from storage and reconnects to that slot's DID; an empty
                // DID leaves the connection as it is.
                switchP2PDest(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
            }
        };
    }


    private void startConnectingCountdown() {
        // Shows the progress dialog, which stays until the countdown ends, a reply hides it, or
        // the user is not logged in.
        setProgressDialogShow(true, false, "", getResourceColor(R.color.white_base));
        // Every call restarts the 30 s window. A thread still running from an earlier call ends
        // within one 500 ms poll, as the new countdown takes its place.
        countdownStartTime = System.currentTimeMillis();

        startCountdownThread();
    }

    private void startCountdownThread() {
        // Capturing the incremented id marks any older thread as replaced, since their id no
        // longer equals countdownId.
        final int id = ++countdownId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                P2PApplication p2PApplication = getP2PApplication();
                // wait up to 30 seconds for the P2P connection
                while( ( System.currentTimeMillis() - countdownStartTime ) < 30 * 1000 && !(isStop || id != countdownId) ) {

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Leaves early once paused, replaced, or when the P2P link reports connected.
                    if( isStop || id != countdownId || p2PApplication != null && p2PApplication.isP2PConnected() ) {
                        break;
                    }
                }

                // Once paused or replaced by a newer countdown, leave without toasts, stopping P2P or
                // retrying.
                if( isStop || id != countdownId ) {
                    return;
                }

                // On timeout or no application, P2P is stopped and, after the failure toast,
                // switchP2PDest reconnects to the stored DID, which starts a new countdown, so
                // retries go on until a connection or a pause.
                if ( p2PApplication == null || !p2PApplication.isP2PConnected() || isStop || id != countdownId) {
                    if( p2PApplication != null ) {
                        p2PApplication.stopP2P();
                    }

                    sendHandle(new Runnable(){
                        @Override
                        public void run() {
                            setProgressDialogShow(false, false);
                            showToast(R.string.playback_connection_fail, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
                            switchP2PDest(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
                        }
                    });
                } else {
                    // Runs its background swap on the UI thread, so the frames change even though
                    // this is a worker thread.
                    setConnectionStatusColor(true);
                    // DvrPost.getAPSetting is called on this worker thread; when it returns true
                    // the progress dialog stays until handleResponse hides it for a 1054 or 1056
                    // reply.
                    if( DvrPost.getAPSetting() ) {
                        return;
                    }

                    // When getAPSetting returns false, the listener is removed so no later reply
                    // reaches handleResponse, and the dialog is closed with a toast.
                    getActivity().runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(null);
                            setProgressDialogShow(false, false);
                            showToast(R.string.playback_connection_fail, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns null when getActivity() is null, such as after the fragment is detached; the
     * background threads check for null before use.
     */
    public P2PApplication getP2PApplication() {
        try {
            return (P2PApplication) getActivity().getApplication();
        } catch ( NullPointerException e ) {
            return null;
        }
    }

    /**
     * Dispatches on the reply command: 1054 hides the dialog and toasts only on failure, 1055
     * toasts success or failure without touching the dialog, and 1056 fills the name field; other
     * commands are only logged.
     */
    private void handleResponse(AVStreamIOHead streamHead, String json) {
        DebugUtility.showLog("EmergencyApFragment", json);
        if( streamHead.getCommand() == 1054 ) {
            P2PBaseParseClass baseParseClass;

            setProgressDialogShow(false, false);
            baseParseClass = new Gson().fromJson(json, P2PBaseParseClass.class);
            if( !baseParseClass.isSuccess() ) {
                showToast(R.string.check_DVR);
            }
        }

        else if( streamHead.getCommand() == 1055 ) {
            P2PBaseParseClass baseParseClass;
            baseParseClass = new Gson().fromJson(json, P2PBaseParseClass.class);
            if( baseParseClass.isSuccess() ) {
                showToast(R.string.set_successfully);
            } else {
                showToast(R.string.check_DVR);
            }
        }

        else if( streamHead.getCommand() == 1056 ) {
            // Only the name is shown; the password fields are left as the user typed them.
            APSet apSet = (new Gson()).fromJson(json, APSet.class);

            setProgressDialogShow(false, false);
            etApName.setText(apSet.ap_name);
        }
    }

    @Override
    protected void onClick(View v) {
        if( v == btnOK ) {
            // Checks run in order and stop at the first failure: empty name, password under 8
            // characters (7 is rejected, 8 passes), then a confirmation that differs.
            if (etApName.getText().toString().equals("")) {
                showToast(R.string.mydvr_register_star_empty);
                return;
            } else if (etApPassword.getText().toString().length() < 8) {
                showToast(R.string.emergency_ap_length);
                return;
            } else if (!etApPassword.getText().toString().equals(etApConfirm.getText().toString())) {
                showToast(R.string.emergency_ap_check_password_hint);
                return;
            }

            // Only the send happens here; no progress dialog is shown, and any feedback depends on
            // a later reply reaching handleResponse.
            DvrPost.setAPSetting(etApName.getText().toString(), etApPassword.getText().toString());
            return;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Attached after viewDidLoad has run, so the setChecked call in setDVRName does not fire a
        // device switch while the view is being built.
        rgDevice.setOnCheckedChangeListener(onDIDChangeListener);
    }

    private void setDVRName() {

        // Cleared first, since viewDidLoad runs again each time the view is recreated.
        rbDevice.clear();
        rbDevice.add(rbDevice0);
        rbDevice.add(rbDevice1);
        rbDevice.add(rbDevice2);

        // The stored default position must be 0 to 2, or get throws IndexOutOfBoundsException.
        rbDevice.get(pureCamParameter.getPureCamDefaultPosition()).setChecked(true);
        int visibleCount = 0;
        for( int position = 0; position < rbDevice.size(); position ++ ) {
            String PureCamDID = pureCamParameter.getPureCamDID(position);
            // A slot with an empty DID is hidden and made unclickable; for example, with DIDs only
            // in slots 0 and 2, rbDevice1 is gone and visibleCount ends at 2.
            if( PureCamDID.equals("") ) {
                rbDevice.get(position).setClickable(false);
                rbDevice.get(position).setVisibility(View.GONE);
            }
            else {
                visibleCount ++;
                rbDevice.get(position).setClickable(true);
                rbDevice.get(position).setVisibility(View.VISIBLE);
                rbDevice.get(position).setText(pureCamParameter.getPureCamName(position));
                rbDevice.get(position).setTextColor(MenuUI.getCheckedTextStyle(getActivity().getApplicationContext()));
            }
        }

        // The group is hidden only when no slot has a DID; INVISIBLE keeps its space in the
        // layout.
        if( visibleCount <= 0 ) {
            rgDevice.setVisibility(View.INVISIBLE);
        }
    }

    private void switchP2PDest(final String destDID) {
        // An empty DID returns before anything changes, so no countdown is restarted.
        if( destDID.equals("") ) {
            return;
        }

        setConnectionStatusColor(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stops P2P, waits 150 ms, starts it with the new DID, then restarts the countdown
                // through sendHandle, all off the UI thread.
                P2PApplication p2PApplication = getP2PApplication();
                if( p2PApplication != null ) {
                    p2PApplication.stopP2P();
                }

                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if( p2PApplication != null ) {
                    p2PApplication.startP2P(destDID);
                }

                sendHandle( new Runnable() {
                    @Override
                    public void run() {
                        startConnectingCountdown();
                    }
                });
            }
        }).start();
    }

    private void setConnectionStatusColor(final boolean isConnected) {
        // Does nothing once paused, so the pause path must call it before setting isStop.
        if( isStop ) {
            return;
        }

        getActivity().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( isConnected ) {
                    rbDevice0.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame_connected));
                    rbDevice1.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame_connected));
                    rbDevice2.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame_connected));
                }
                else {
                    rbDevice0.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                    rbDevice1.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                    rbDevice2.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                }
            }
        });
    }

    @Override
    protected void onBackPress() {
    }
}
