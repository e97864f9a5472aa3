/*
 * Guides a factory reset of the DVR chosen among up to three stored devices. When the fragment
 * resumes it requires a login, reconnects P2P if needed, registers the JSON listener and starts a
 * 30-second connect countdown behind a progress dialog. Checking a radio button stores that device
 * as the default position and switches the P2P link, which starts a new countdown. A confirmed
 * reset first calls DvrPost.setRecovery, then posts the server reset on a worker thread and moves
 * to My DVR on success. Background threads share isStop, set in onPause, and countdownId, so they
 * stop touching the UI once the fragment is paused or a newer countdown starts.
 */
package com.beldetia.purecam.about;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.lin.OnDataReceivedListener;
import com.p2p.pppp_api.AVStreamIOHead;
import com.beldetia.api.PureCamPost;
import com.beldetia.api.parse.BaseParseClass;
import com.beldetia.p2p.parse.P2PBaseParseClass;
import com.beldetia.p2p.post.DvrPost;
import com.beldetia.purecam.MainActivity;
import com.beldetia.purecam.P2PApplication;
import com.beldetia.purecam.R;
import com.beldetia.purecam.base.ToastBaseFragment;
import com.beldetia.purecam.driving.DrivingFragment_MediaProjectManager;
import com.beldetia.purecam.menu.MenuUI;
import com.beldetia.purecam.playback.PlaybackDeleteDialog;
import com.beldetia.storage.PureCamParameter;

import java.util.ArrayList;

import util.IButton;

public class AboutFactoryResetFragment extends ToastBaseFragment {

    /**
     * Request code passed to the confirmation dialog; onActivityResult starts the reset only for
     * this code with RESULT_OK.
     */
    private final static int REQUEST_CODE_FACTORY_RESET_CONFIRM = 129;

    public static final String TAG = "AboutFactoryResetFragment";

    public static AboutFactoryResetFragment newInstance() {
        Bundle args = new Bundle();
        AboutFactoryResetFragment fragment = new AboutFactoryResetFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_about_factory;
    }

    private IButton btnOk;

    private RadioGroup rgDevice;
    private RadioButton rbDevice0;
    private RadioButton rbDevice1;
    private RadioButton rbDevice2;
    /**
     * Holds the three buttons in position order 0 to 2, the same indices PureCamParameter uses for
     * DIDs and names.
     */
    private ArrayList<RadioButton> rbDevice = new ArrayList<RadioButton>();
    private PureCamParameter pureCamParameter;
    /**
     * Start of the current 30 s window, written by startConnectingCountdown and read by the
     * polling thread.
     */
    private long countdownStartTime = 0;
    /**
     * Set in onPause and cleared in onResume; worker threads and posted runnables check it so that
     * they leave the views alone while paused.
     */
    private volatile boolean isStop = false;
    /**
     * Raised by each new countdown, so a thread of an older countdown ends as it does on isStop.
     */
    private volatile int countdownId;

    @Override
    public void onPause() {
        super.onPause();
        // Runs before isStop is set, because setConnectionStatusColor returns without effect once
        // isStop is true.
        setConnectionStatusColor(false);
        isStop = true;
        // 移除監聽器
        P2PApplication app = ((P2PApplication) getActivity().getApplication());
        // With the listener removed, device responses no longer reach handleResponse while paused.
        app.setP2PReceivedListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first, so the countdown thread and setConnectionStatusColor may act again.
        isStop = false;
        // 假如沒有登入，則提示登入
        PureCamParameter parameter = new PureCamParameter(getActivity().getApplicationContext());
        // Without a login the method returns before the listener is registered or any connection
        // or countdown is started.
        if (!parameter.isLogin()) {
            // 關閉Progress Bar Dialog
            setProgressDialogShow(false, false);
            showToast(R.string.about_contact_login_sign_up, DrivingFragment_MediaProjectManager.TOAST_DURATION_TIME);
            return;
        }

        // 假如未連線中
        if (!((P2PApplication) getActivity().getApplication()).isP2PConnected()) {
            // Reconnects to the DID stored at the default position.
            PureCamParameter pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
            // 重連設定中的裝置
            ((P2PApplication) getActivity().getApplication()).reConnectP2P(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
        }
        ((P2PApplication) getActivity().getApplication()).setP2PReceivedListener(onDataReceivedListener);
        // Runs even when already connected; the polling thread then sees the connection after its
        // first 500 ms sleep and closes the dialog.
        startConnectingCountdown();
    }

    @Override
    public void onDestroyView() {
        Log.w(TAG, "onDestroyView: ");
        super.onDestroyView();
    }

    @Override
    protected void baseViewDidAppear() {
    }

    @Override
    protected void viewDidLoad() {
        btnOk = getViewById(R.id.btnOk);
        btnOk.setText(getString(R.string.menu_factory));
        addOnClickListener(btnOk);

        rgDevice = getViewById(R.id.rgDevice);
        rbDevice0 = getViewById(R.id.rbDevice0);
        rbDevice1 = getViewById(R.id.rbDevice1);
        rbDevice2 = getViewById(R.id.rbDevice2);

        // Kept as a field because the radio listener and the timeout path read and write the
        // default position through it.
        pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());

        // setDVRName reads pureCamParameter, so it must run after the line above.
        setDVRName();
    }

    @Override
    protected void onBackPress() {

    }

    @Override
    protected void setListener() {
        onDataReceivedListener = new OnDataReceivedListener() {
            @Override
            public void onJsonReceived(AVStreamIOHead avStreamIOHead, String jsonValue) {
                // Commands 1004, 1006 and 1001 are dropped here; any other command is handed to
                // sendHandle and then to handleResponse.
                if (avStreamIOHead.getCommand() == 1004 ||
                        avStreamIOHead.getCommand() == 1006 ||
                        avStreamIOHead.getCommand() == 1001) {
                    return;
                }
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        // The server reset thread may have left for My DVR meanwhile.
                        if (isStop) {
                            return;
                        }
                        handleResponse(avStreamIOHead, jsonValue);
                    }
                });
            }

            @Override
            public void onThumbReceived(AVStreamIOHead avStreamIOHead, byte[] data, int dataType) {
            }

            @Override
            public void onAudioReceived(AVStreamIOHead avStreamIOHead, byte[] data, int dataType) {
            }

            @Override
            public void onVideoReceived(AVStreamIOHead avStreamIOHead, byte[] data, int dataType) {
            }
        };

        onDIDChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int radioButtonId) {
                // Maps the checked button to a position from 0 to 2; any id not listed falls into
                // the default case shared with rbDevice0 and gives 0.
                int position = 0;

                switch (radioButtonId) {
                    case R.id.rbDevice0:
                    default:
                        position = 0;
                        break;
                    case R.id.rbDevice1:
                        position = 1;
                        break;
                    case R.id.rbDevice2:
                        position = 2;
                        break;
                }

                // The position is stored first, so the DID read on the next line belongs to the
                // newly checked device.
                pureCamParameter.setPureCamDefaultPosition(position);
                switchP2PDest(pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition()));
            }
        };
    }

    @Override
    protected void onClick(View view) {
        // The confirmation dialog opens only while P2P is connected; otherwise only a toast is
        // shown.
        if (view == btnOk) {
            // 如果相機是連線狀態
            if (((P2PApplication) getActivity().getApplication()).isP2PConnected()) {
                // The dialog answers through onActivityResult with
                // REQUEST_CODE_FACTORY_RESET_CONFIRM.
                PlaybackDeleteDialog.newInstance(this, REQUEST_CODE_FACTORY_RESET_CONFIRM,
                        getString(R.string.factory_alert))
                        .show(getFragmentManager(), "PlaybackDeleteDialog");
            }
            // 相機未連線狀態
            else {
                showToast(R.string.check_DVR);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FACTORY_RESET_CONFIRM) {
            // Cancel, or any result other than RESULT_OK, leaves the device and the server
            // untouched.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            // This dialog stays open until the setRecovery failure branch or the runnable posted
            // by ThreadToFactoryPureCam closes it.
            setProgressDialogShow(true, false, "", getResourceColor(R.color.white_base));

            // setRecovery runs on the calling thread. When it returns false, the progress dialog
            // is closed, a toast is shown and the server side is left as it is.
            if (!DvrPost.setRecovery()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressDialogShow(false, false);
                        showToast(R.string.check_DVR);
                    }
                });
                return;
            }
            // The server reset starts only after the device side has accepted setRecovery.
            ThreadToFactoryPureCam();
        }
        else {
            // Other request codes go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each call restarts the 30-second window and starts a new polling thread; a thread of an
     * earlier call ends within one 500 ms poll.
     */
    private void startConnectingCountdown() {
        setProgressDialogShow(true, false, getString(R.string.playback_connecting), getResourceColor(R.color.white_base));
        countdownStartTime = System.currentTimeMillis();
        startCountdownThread();
    }

    /**
     * Polls every 500 ms. It leaves the loop when connected, after 30 s, or when isStop is set or a
     * newer countdown starts. The connection is checked after each sleep, so success can take up to
     * 500 ms to be noticed.
     */
    private void startCountdownThread() {
        // Raising the id before the thread starts makes every older thread exit at its next check;
        // for example, with a first call id is 1, and a second call sets it to 2, so thread 1 sees
        // 1 != 2 and returns without touching the UI.
        final int id = ++countdownId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read once; null when the fragment is no longer attached, and the rest of the
                // thread checks it before use.
                P2PApplication p2PApplication = getP2PApplication();
                while (true) {
                    // The window is 1000 * 30 = 30000 ms; started at t = 0, the thread polls at
                    // about 500, 1000, … ms and leaves here once 30000 ms have passed, after about
                    // 60 polls.
                    if (System.currentTimeMillis()-countdownStartTime >= 1000 * 30 || isStop || id != countdownId) {
                        break;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the loop keeps polling until one of its
                        // exit checks holds.
                        e.printStackTrace();
                    }

                    // 檢查是否Stop Thread
                    if (isStop || id != countdownId || (p2PApplication != null && p2PApplication.isP2PConnected())) {
                        break;
                    }
                }

                // 檢查是否Stop Thread
                if (isStop || id != countdownId) {
                    // Once paused or replaced, the thread exits without touching the UI.
                    return;
                }

                // Timeout path: the link is stopped, the dialog closed, a toast shown, and
                // switchP2PDest then starts the same stored DID again with a fresh countdown, so
                // attempts repeat about every 30 s while the fragment stays resumed.
                if (p2PApplication == null || !p2PApplication.isP2PConnected()) {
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
                else {
                    // Stop The Thread
                    if (isStop || id != countdownId) {
                        // Checked again before the UI is changed on the connected path.
                        return;
                    }

                    // 設定顏色
                    setConnectionStatusColor(true);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setProgressDialogShow(false, false);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Gives null instead of throwing when getActivity() returns null, through the caught
     * NullPointerException, for worker threads that may outlive the fragment's attachment.
     */
    public P2PApplication getP2PApplication() {
        try {
            return (P2PApplication) getActivity().getApplication();
        }
        catch (NullPointerException  e) {
            return null;
        }
    }

    /**
     * Built in setListener, registered in onResume and removed in onPause.
     */
    private OnDataReceivedListener onDataReceivedListener;

    /**
     * Only command 1048 is acted on. A failure shows a toast. On success nothing more is done here:
     * ThreadToFactoryPureCam, started with the command, resets the server side and leaves for My DVR.
     */
    private void handleResponse(AVStreamIOHead streamIOHead, final String jsonValue) {
        if (streamIOHead.getCommand() == 1048) {
            Gson gson = new Gson();
            P2PBaseParseClass p2PBaseParseClass = gson.fromJson(jsonValue, P2PBaseParseClass.class);
            if (!p2PBaseParseClass.isSuccess()) {
                showToast(R.string.check_DVR);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rgDevice has to be set by viewDidLoad by this point; the listener is attached only here,
        // so the setChecked call in setDVRName does not switch the P2P link.
        rgDevice.setOnCheckedChangeListener(onDIDChangeListener);
    }

    /**
     * Shows one button for each stored device with a non-empty DID, checks the default position,
     * and hides the group when no device is stored.
     */
    private void setDVRName() {
        // 將控制項置入ArrayList; cleared first, since viewDidLoad runs again when the view is recreated
        rbDevice.clear();
        // The stored default position indexes this list below, so it has to lie between 0 and 2.
        rbDevice.add(rbDevice0);
        rbDevice.add(rbDevice1);
        rbDevice.add(rbDevice2);

        // 調整Radio Button Select Item
        rbDevice.get(pureCamParameter.getPureCamDefaultPosition()).setChecked(true);

        // Counts the devices that have a DID; for example, DIDs "A", "" and "B" show buttons 0 and
        // 2, hide button 1 and give size 2.
        int size = 0;

        for (int i=0; i<rbDevice.size(); i++) {
            if (pureCamParameter.getPureCamDID(i).equals("")) {
                // A button without a DID is made unclickable and GONE, so it cannot be checked and
                // takes no space.
                rbDevice.get(i).setClickable(false);
                rbDevice.get(i).setVisibility(View.GONE);
            }
            else {
                size++;
                rbDevice.get(i).setClickable(true);
                rbDevice.get(i).setVisibility(View.VISIBLE);
                rbDevice.get(i).setText(pureCamParameter.getPureCamName(i));
                rbDevice.get(i).setTextColor(MenuUI.getCheckedTextStyle(getActivity().getApplicationContext()));
            }
        }

        // 假如沒有裝置可以設定，則隱藏
        if (size <= 0) {
            // INVISIBLE hides the group but keeps its space in the layout.
            rgDevice.setVisibility(View.INVISIBLE);
        }
    }

    private RadioGroup.OnCheckedChangeListener onDIDChangeListener;

    /**
     * Ignores an empty DID; otherwise it resets the frame colors, stops the current link on a
     * worker thread, waits 150 ms, starts the new DID and then restarts the countdown through
     * sendHandle.
     */
    private void switchP2PDest(final String destDID) {
        if (destDID.equals("")) {
            return;
        }
        setConnectionStatusColor(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // 終止原本之連線
                P2PApplication p2PApplication = getP2PApplication();
                if (p2PApplication != null) {
                    p2PApplication.stopP2P();
                }

                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 連線新的連線
                if (p2PApplication != null) {
                    // When the application is null nothing is started, but the countdown below
                    // still runs and ends on its timeout path.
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

    /**
     * Sets the same frame on all three buttons, connected or not, on the UI thread; it does
     * nothing while isStop is set.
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
                }
                else {
                    rbDevice0.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                    rbDevice1.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                    rbDevice2.setBackground(getResources().getDrawable(R.drawable.dvr_select_frame));
                }
            }
        });
    }

    /**
     * Runs factoryPureCam off the UI thread, since it waits for a network reply, then closes the
     * dialog and either moves to My DVR or shows a toast.
     */
    private void ThreadToFactoryPureCam() {
        new Thread(){
            // Carries the result of factoryPureCam from the worker thread into the runnable posted
            // to the UI thread.
            boolean bRet = false;

            @Override
            public void run() {
                bRet = factoryPureCam();

                // Once paused, nothing is posted to the UI.
                if(isStop){
                    return;
                }

                // 執行成功，則跳回我的DVR
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The user may have left meanwhile.
                        if(isStop){
                            return;
                        }
                        setProgressDialogShow(false, false);

                        if (bRet) {
                            ((MainActivity) getActivity()).switchToMyDVR();
                        }
                        else {
                            showToast(R.string.check_DVR);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Posts the current token and the DID of the default position and reports success only when
     * the reply's StatusCode is 0; the call blocks until the reply arrives.
     */
    private boolean factoryPureCam() {
        PureCamParameter parameter = new PureCamParameter(getActivity().getApplicationContext());
        String jsonValue = PureCamPost.postFactoryDevice(parameter.getCurrentToken(),
                parameter.getPureCamDID(parameter.getPureCamDefaultPosition()));
        Gson gson = new Gson();
        BaseParseClass baseParseClass = gson.fromJson(jsonValue, BaseParseClass.class);

        // SUCCESS
        if (baseParseClass.StatusCode == 0) {
            // On success the stored picture of that position is cleared as well.
            parameter.setPureCamPic(parameter.getPureCamDefaultPosition(), "");
            return true;
        }
        return false;
    }


    /**
     * Shows the same confirmation as a framework AlertDialog; on Yes it runs the same steps as the
     * RESULT_OK branch of onActivityResult.
     */
    private void alert() {

            AlertDialog.Builder builder;
            // From Lollipop the Material alert theme is used; below it the builder's default
            // theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
            }
            else {
                builder = new AlertDialog.Builder(getActivity());
            }
            builder.setMessage(getString(R.string.factory_alert))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setProgressDialogShow(true, false, "", getResourceColor(R.color.white_base));

                            if (!DvrPost.setRecovery()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setProgressDialogShow(false, false);
                                        showToast(R.string.check_DVR);
                                    }
                                });
                                return;
                            }
                            ThreadToFactoryPureCam();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        // No leaves everything as it is; setCancelable(false) below means a tap
                        // outside or back does not close the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .show();
        }




}
