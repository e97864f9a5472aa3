/*
 * Shows the user's DVRs in three fixed cells and lets them open, add, rename, picture, delete or
 * locate each one. The device list comes from a server request on a load thread. Its DIDs and
 * names are copied into the PureCamParameter slots that the cells are drawn from. A location
 * lookup either reuses the application's P2P connection for the default slot or opens a temporary
 * Device for another slot. Replies from both routes are posted to the UI thread and go through
 * handleResponse, which updates or dismisses the shared loadingDialogFragment and opens a map for
 * a location reply. devicesList, loadingDialogFragment and otherDevice are shared between the UI
 * thread and the worker threads.
 */
package com.beldetia.purecam.mydvr;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.lin.OnDataReceivedListener;
import com.p2p.pppp_api.AVStreamIOHead;
import com.beldetia.api.PureCamPost;
import com.beldetia.api.parse.BaseParseClass;
import com.beldetia.api.parse.RequestCarDevicesList;
import com.beldetia.p2p.parse.Location;
import com.beldetia.p2p.parse.P2PBaseParseClass;
import com.beldetia.p2p.post.DvrPost;
import com.beldetia.purecam.Device;
import com.beldetia.purecam.MainActivity;
import com.beldetia.purecam.P2PApplication;
import com.beldetia.purecam.R;
import com.beldetia.purecam.about.AboutLocateQRDialog;
import com.beldetia.purecam.base.ToastBaseFragment;
import com.beldetia.purecam.info.InfoFragment;
import com.beldetia.purecam.playback.PlaybackDeleteDialog;
import com.beldetia.storage.PureCamParameter;
import com.thirdpartnet.NetworkCallback;

import plugin.debug.DebugUtility;
import plugin.dialog.LoadingDialogFragment;
import plugin.image.ImageSelectDialog;
import plugin.permission.PermissionUtility;

import util.irecyclerview.IRecyclerView;
import util.irecyclerview.IRecyclerViewCell;

public class MyDvrFragment extends ToastBaseFragment {
    /**
     * Request codes for permission results, dialog results and activity results; each value
     * differs from the others so that onRequestPermissionsResult and onActivityResult can tell
     * them apart.
     */
    final private int REQUEST_CAMERA = 258;
    final private int REQUEST_SELECTOR = 259;
    final private int REQUEST_QRCODE = 264;
    final private int REQUEST_PURECAM_NAME = 265;
    private static final int REQUEST_CODE_DELETE_CONFIRM = 129;

    public static final String TAG = "MyDvrFragment";
    /**
     * Number of cells and of stored slots; the list always shows this many cells, and slots past
     * the server list are drawn as empty "add" cells.
     */
    public static final int MYDVR_MAX = 3;

    private PureCamParameter pureCamParameter;

    private IRecyclerView rvPureCam;
    private IRecyclerView.OnIRecyclerViewListener recyclerViewListener;

    /**
     * Last list parsed with StatusCode 0; it is set on the UI thread inside loadingPureCam, and
     * cell binding, naming and QR scanning read its Detail array.
     */
    private RequestCarDevicesList devicesList;
    private OnDataReceivedListener onDataReceivedListener;
    private AboutLocateQRDialog.OnDismissListener onDismissListener;
    private LoadingDialogFragment loadingDialogFragment;
    /**
     * Temporary connection for a non-default slot; it is volatile because the worker thread in
     * createNewDevice, the UI thread and device callbacks all read and replace it.
     */
    private volatile Device otherDevice;

    /**
     * Slot chosen for deletion, kept until the confirm dialog returns its result in
     * onActivityResult.
     */
    private int mPosition;
    /**
     * Longest time in milliseconds that either connect loop waits for a device to come online.
     */
    private final long CONNECTING_TIMEOUT = 13000;

    public static MyDvrFragment newInstance() {
        Bundle args = new Bundle();
        MyDvrFragment fragment = new MyDvrFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        // A temporary lookup still running is stopped together with the application's P2P before
        // the default connection is handed back below.
        if(otherDevice != null) {
            otherDevice.stop();
            otherDevice = null;
            ((P2PApplication)getActivity().getApplication()).stopP2P();
        }
        // A non-negative session is handed back to the application; otherwise the DID stored for
        // the default slot is reconnected, so that the app's main connection points at the default
        // DVR again after leaving this screen.
        if(currentlySession >= 0){
            Log.w(TAG,"onDestroyView: currentlySession >= 0");
            ((P2PApplication) getActivity().getApplication()).setHandleSession(currentlySession);
        }else{
            Log.w(TAG,"onDestroyView: currentlySession < 0");
            PureCamParameter pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
            String DID = pureCamParameter.getPureCamDID(pureCamParameter.getPureCamDefaultPosition());
            ((P2PApplication) getActivity().getApplication()).reConnectP2P(DID);
        }
        super.onDestroyView();
    }

    @Override
    protected void viewDidLoad() {
        // The progress dialog opened here is hidden by whichever branch of loadingPureCam runs.
        rvPureCam = getViewById(R.id.rvPureCam);
        rvPureCam.setOnIRecyclerViewListener(recyclerViewListener);
        pureCamParameter = new PureCamParameter(getActivity().getApplicationContext());
        setProgressDialogShow(true,false);
        loadingPureCam();
    }


    /**
     * Fetches the device list with the stored token on a load thread, parses it with Gson and
     * posts the result handling to the UI thread.
     */
    private void loadingPureCam() {
        addLoadThread(new Runnable() {
            @Override
            public void run() {
                String data = PureCamPost.postRequestCarDevicesList(pureCamParameter.getCurrentToken());
                // An empty Detail sent as an object is rewritten to an empty array so Gson can
                // fill the array field, which the code reads with .length; without this an empty
                // account would fail to parse.
                data = data.replace("\"Detail\":{}","\"Detail\":[]");

                Gson gson = new Gson();
                final RequestCarDevicesList list = gson.fromJson(data, RequestCarDevicesList.class);
                DebugUtility.showLog(TAG,data);
                // Status 0 rebuilds the stored slots. Status 41 clears the login profile and shows
                // token_invalid. Any other status only shows the error toast and keeps the list
                // the cells were drawn from. Every branch hides the progress dialog opened before
                // loading.
                if(list.StatusCode == 0) {
                    // This block runs on the load thread, so the list field, stored parameters and
                    // views are touched only inside sendHandle.
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            devicesList = list;
                            // All three slots are blanked first so that slots past the new list
                            // end empty: with three stored DVRs and two returned, slot 2 is left
                            // with an empty DID and name. Pictures are left as they are.
                            for(int i=0; i<MYDVR_MAX; i++){
                                pureCamParameter.setPureCamDID(i,"");
                                pureCamParameter.setPureCamName(i,"");
                            }
                            // Keeps the default slot within the list: with two devices and a
                            // default of 2, the default becomes 1. An empty list keeps the old
                            // default.
                            if(devicesList.Detail.length <=  pureCamParameter.getPureCamDefaultPosition() && devicesList.Detail.length > 0)
                                pureCamParameter.setPureCamDefaultPosition(devicesList.Detail.length - 1);

                            for(int i=0; i<devicesList.Detail.length; i++){
                                pureCamParameter.setPureCamDID(i,devicesList.Detail[i].ClientDID);
                                DebugUtility.showLog(TAG,"DID:" +devicesList.Detail[i].ClientDID);
                                pureCamParameter.setPureCamName(i,devicesList.Detail[i].DeviceName);
                            }
                            setProgressDialogShow(false,false);
                            rvPureCam.reloadData();
                            // A pending emergency DID on the application opens the video screen
                            // for it straight after the list loads.
                            if(getActivity() != null && getActivity().getApplication() != null){//連線
                                if(((P2PApplication)getActivity().getApplication()).mEmergencyDID != null
                                        && !((P2PApplication)getActivity().getApplication()).mEmergencyDID.isEmpty()){
                                    ((MainActivity)getActivity()).replaceFragmentSlide(R.id.flMain,Gravity.TOP,MyDvrVideoFragment.newInstance(((P2PApplication)getActivity().getApplication()).mEmergencyDID),TAG);
                                    String PureCamName = "";
                                    // Finds the slot name by a case-insensitive DID match; when
                                    // nothing matches, an empty name is broadcast. If several
                                    // slots match, the last one wins.
                                    for(int i = 0; i<MYDVR_MAX; i++){
                                        if(pureCamParameter.getPureCamDID(i).equalsIgnoreCase(((P2PApplication)getActivity().getApplication()).mEmergencyDID))
                                            PureCamName = getPureCamName(i);
                                    }
                                    // The emergency DID is emptied after use so that the next
                                    // reload does not open the video screen again.
                                    sendSideStatus(PureCamName);
                                    ((P2PApplication)getActivity().getApplication()).mEmergencyDID = "";
                                }
                            }
                        }
                    });
                } else if(list.StatusCode == 41){
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            pureCamParameter.clearLoginProfile();
                            setProgressDialogShow(false,false);
                            try {
                                showToast(R.string.token_invalid);
                            }catch (NullPointerException e) {
                                Log.e(TAG,"NullPointerException");
                            }
                        }
                    });
                }else{
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            setProgressDialogShow(false,false);
                            try {
                                showToast(R.string.mydvr_register_system_error);
                            }catch (NullPointerException e) {
                                Log.e(TAG,"NullPointerException");
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_mydvr_dvr;
    }

    @Override
    protected void setListener() {
        // Binds the three cells and turns cell taps into actions on the tapped slot.
        recyclerViewListener = new IRecyclerView.OnIRecyclerViewListener() {
            @Override
            public IRecyclerViewCell onCreateCell(ViewGroup parent, int type) {
                return new MyDVRCell(getActivity().getApplicationContext());
            }

            @Override
            public void onBindCell(IRecyclerViewCell cell, int position) {
                // Only positions below the server list length have a device. The bound cell shows
                // the name from getPureCamName and the stored picture, and the other positions get
                // the empty cell.
                if(position < devicesList.Detail.length) {
                    String name = getPureCamName(position);
                    ((MyDVRCell) cell).setCarImage(name, pureCamParameter.getPureCamPic(position));
                }else
                    ((MyDVRCell) cell).setEmptyImage(position);
            }

            @Override
            public void onSelectCell(IRecyclerViewCell cell, int position) {
            }

            @Override
            public void onSelectCellListener(IRecyclerViewCell cell, int position, int action, Object data) {
                if (action == MyDVRCell.MYDVR_CONTENT) {
                    // cell body: open the DVR or add a new one
                    setDVRContent(position);
                } else if(action == MyDVRCell.MYDVR_PIC) {
                    // picture: choose a cover image
                    startSelector(position);
                } else if(action == MyDVRCell.MYDVR_AKA){
                    // pen: rename
                    EditNameDialog.newInstance(MyDvrFragment.this, REQUEST_PURECAM_NAME, position, getPureCamName(position))
                                    .show(getFragmentManager(), "EditNameDialog");
                } else if(action == MyDVRCell.MYDVR_TRACK){
                    // emergency: fetch the DVR location
                    loadingDialogFragment = LoadingDialogFragment.newInstance(getString(R.string.emergency_sos_scanning));
                    // The dialog must exist before switchP2PDest, because every lookup route later
                    // sets its hint or dismisses it.
                    loadingDialogFragment.show(getFragmentManager(),"LoadingDialogFragment");
                    switchP2PDest(position,pureCamParameter.getPureCamDID(position));
                } else if (action == MyDVRCell.MYDVR_DELETE) {
                    // delete

                    PlaybackDeleteDialog.newInstance(MyDvrFragment.this,REQUEST_CODE_DELETE_CONFIRM,String.format(getString(R.string.my_dvr_alert), pureCamParameter.getPureCamName(position)))
                            .show(getFragmentManager(),"PlaybackDeleteDialog");
                    // The position is stored for the delete confirmation, which arrives later in
                    // onActivityResult under REQUEST_CODE_DELETE_CONFIRM.
                    mPosition = position;
                }
            }

            @Override
            public int onCellCount() {
                return MYDVR_MAX;
            }

            @Override
            public int onCellType(int position) {
                return 0;
            }

            @Override
            public void onClick(boolean vertical) {
            }
        };

        // Listener for replies on the application's own P2P connection, installed by switchP2PDest
        // for the default-slot lookup.
        onDataReceivedListener = new OnDataReceivedListener() {
            @Override
            public void onVideoReceived(final AVStreamIOHead streamHead, final byte[] data, final int length) {

            }

            @Override
            public void onThumbReceived(AVStreamIOHead streamHead, byte[] data, int length) {

            }

            @Override
            public void onAudioReceived(AVStreamIOHead streamHead, byte[] data, int length) {

            }

            @Override
            public void onJsonReceived(final AVStreamIOHead streamHead, final String urlContent) {
                // Commands 1004 and 1006 are dropped here. Every other reply is posted to the UI
                // thread, because handleResponse touches the dialog and starts activities.
                if (streamHead.getCommand() == 1004) {
                    return;
                } else if (streamHead.getCommand() == 1006) {
                    return;
                }

                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        handleResponse(streamHead, urlContent);
                    }
                });
            }
        };

        onDismissListener = new AboutLocateQRDialog.OnDismissListener() {
            @Override
            public void onDismissClick() {
                // Waits 500 ms after the about dialog closes before opening the QR scan dialog,
                // passing the number of devices already listed.
                sendHandleDelayed(new Runnable() {
                    @Override
                    public void run() {
                        QRscanDialog.newInstance(MyDvrFragment.this,REQUEST_QRCODE,devicesList.Detail.length).show(getFragmentManager(),"QRscanFragment");
                    }
                }, 500);
            }
        };
    }

    /**
     * Chooses a lookup route from the tapped slot and the connection state. With default slot 0
     * connected, tapping slot 0 asks over the live connection. With slot 0 not connected, it
     * reconnects first. Tapping slot 1 or 2 opens a temporary Device.
     */
    private void switchP2PDest(int position,String DID) {
        ((P2PApplication)getActivity().getApplication()).setP2PReceivedListener(onDataReceivedListener);
        // The application's listener is replaced before any request, so that replies on its
        // connection reach handleResponse.
        int currentDefaultPosition = pureCamParameter.getPureCamDefaultPosition();
        if(currentDefaultPosition == position && ((P2PApplication)getActivity().getApplication()).isP2PConnected()){
            DvrPost.getLocation();
            loadingDialogFragment.setHint(R.string.emergency_sos_enable);
            // Here the dialog is closed right after the request is sent, and the map opens later
            // when the location reply arrives.
            loadingDialogFragment.dismiss();
        }else if (currentDefaultPosition == position){
            getLocationData(DID);
        }
        else{
            createNewDevice(DID);
        }
    }

    /**
     * Opens a temporary Device to a non-default DVR on a new thread and waits up to
     * CONNECTING_TIMEOUT for it to come online. It then asks for the location through that device.
     * The location reply stops it again.
     */
    private void createNewDevice(final String destDID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A previous temporary device and the application's P2P are stopped before
                // connecting to destDID, so that only one lookup connection stays open.
                if(otherDevice != null) {
                    otherDevice.stop();
                    otherDevice = null;
                }
                ((P2PApplication)getActivity().getApplication()).stopP2P();
                ((P2PApplication)getActivity().getApplication()).startP2P(destDID);
                // Kept in a local: leaving the screen or a newer lookup sets the field to null or
                // to another Device meanwhile.
                final Device device = new Device(destDID, getNetworkCallback(), getOnDataReceivedListener());
                otherDevice = device;
                device.start();
                long currentTime = System.currentTimeMillis();
                // Polls every 100 ms until online or 13000 ms have passed, which is about 130
                // checks at most, or until this Device is no longer the current one.
                while (device == otherDevice && !device.isOnline() && System.currentTimeMillis() - currentTime < CONNECTING_TIMEOUT) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Stopped by leaving the screen or by a newer lookup, which owns the dialog now.
                if (device != otherDevice) {
                    return;
                }
                // The request goes through this device, and its reply arrives through the listener
                // built in getOnDataReceivedListener.
                if (device.isOnline()) {
                    DvrPost.getLocation(device);
                } else {
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            showToast(R.string.check_DVR);
                            loadingDialogFragment.dismiss();
                        }
                    });

                }
            }

            // On a state change with threadID 1, logs in with fixed credentials on whatever device
            // is current in the field at that moment.
            private NetworkCallback getNetworkCallback() {
                return new NetworkCallback() {
                    @Override
                    public void onDeviceStateChanged(int threadID) {
                        if (1 == threadID) {
                            DvrPost.sendLogin(otherDevice, "admin", "admin");
                        }
                    }
                };
            }

            // Listener for the temporary device: it drops the same two commands as the application
            // listener and passes the rest to handleResponse on the UI thread.
            private OnDataReceivedListener getOnDataReceivedListener() {
                return new OnDataReceivedListener() {
                    @Override
                    public void onVideoReceived(final AVStreamIOHead streamHead, final byte[] data, final int length) {

                    }

                    @Override
                    public void onThumbReceived(AVStreamIOHead streamHead, byte[] data, int length) {

                    }

                    @Override
                    public void onAudioReceived(AVStreamIOHead streamHead, byte[] data, int length) {

                    }

                    @Override
                    public void onJsonReceived(final AVStreamIOHead streamHead, final String urlContent) {
                        if (streamHead.getCommand() == 1004) {
                            return;
                        } else if (streamHead.getCommand() == 1006) {
                            return;
                        }
                        sendHandle(new Runnable() {
                            @Override
                            public void run() {
                                handleResponse(streamHead, urlContent);

                                // the location reply ends the temporary connection
                                if(otherDevice != null && streamHead.getCommand() == 1050) {
                                    otherDevice.stop();
                                    otherDevice = null;
                                    ((P2PApplication)getActivity().getApplication()).stopP2P();
                                }

                            }
                        });
                    }

                };
            }
        }).start();
    }

    /**
     * Restarts the application's P2P to the default slot's DID on a new thread, polls every 100 ms
     * for up to 13000 ms, then asks for the location or reports failure.
     */
    private void getLocationData(final String DID) {
        // Taken on the UI thread: once the user leaves during the wait, getActivity() is null.
        final P2PApplication application = (P2PApplication) getActivity().getApplication();
        new Thread(new Runnable() {
            @Override
            public void run() {
                application.stopP2P();
                application.startP2P(DID);
                long startTime = System.currentTimeMillis();
                while (!application.isP2PConnected() && System.currentTimeMillis() - startTime < CONNECTING_TIMEOUT) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The user left during the wait: no request, toast or dialog for a gone screen.
                if (!isAdded()) {
                    return;
                }
                if (application.isP2PConnected()) {
                    DvrPost.getLocation();
                } else {
                    sendHandle(new Runnable() {
                        @Override
                        public void run() {
                            showToast(R.string.check_DVR);
                            loadingDialogFragment.dismiss();
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * Handles replies from both lookup routes on the UI thread by command number; each branch
     * updates the loading dialog hint, dismisses it, or does both.
     */
    private void handleResponse(AVStreamIOHead streamIOHead, String response){
        DebugUtility.showLog("Command:" + streamIOHead.getCommand() + "\n" +"Json:" + response);
        // A login success only changes the hint and leaves the dialog up while the location is
        // awaited; a failure dismisses it.
        if (1001 == streamIOHead.getCommand()) {
            // login
            P2PBaseParseClass baseParseClass = new Gson().fromJson(response, P2PBaseParseClass.class);
            if (baseParseClass.isSuccess()) {
                loadingDialogFragment.setHint(R.string.emergency_sos_connecting);
            } else {
                loadingDialogFragment.setHint(R.string.emergency_sos_disconnection);
                loadingDialogFragment.dismiss();
            }
        } else if(1049 == streamIOHead.getCommand()){
            // emergency
            P2PBaseParseClass baseParseClass = new Gson().fromJson(response, P2PBaseParseClass.class);
            if (baseParseClass.isSuccess()) {
                loadingDialogFragment.setHint(R.string.emergency_sos_enable);
            } else {
                showToast(R.string.check_DVR);
                loadingDialogFragment.setHint(R.string.emergency_sos_disconnection);
                loadingDialogFragment.dismiss();
            }
        } else if (1050 == streamIOHead.getCommand()) {
            // location
            loadingDialogFragment.dismiss();
            // A reply with latitude and longitude both 0.0 is treated as no position: a toast is
            // shown and no map is opened.
            final Location myLocation = new Gson().fromJson(response, Location.class);
            if(myLocation.latitude == 0.0 && myLocation.longitude ==0.0){
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        showToast(R.string.setting_sdformat_error);
                    }
                });
                return;
            }
            // Builds a geo URI that centres on the point and also searches for it; for example,
            // latitude 25.0 and longitude 121.5 give "geo:25.0,121.5?q=25.0,121.5".
            String geoUri = "geo:" + String.valueOf(myLocation.latitude) + "," +
                    String.valueOf(myLocation.longitude) + "?q=" +
                    String.valueOf(myLocation.latitude) + "," + String.valueOf(myLocation.longitude);

            Uri uri = Uri.parse(geoUri);
            Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, uri);
            //google maps package
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        } else{
            // Any command not handled above closes the dialog with the check_DVR toast.
            loadingDialogFragment.dismiss();
            showToast(R.string.check_DVR);
        }
    }

    /**
     * Slot whose picture is being chosen; it is set before the permission request and read when
     * the crop finishes.
     */
    private int currentlyPosition = 0;

    /**
     * Asks for camera and storage permissions, and the image dialog opens only after
     * onRequestPermissionsResult reports all of them granted.
     */
    private void startSelector(int position) {
        currentlyPosition = position;
        String permissions[] = {
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        requestPermissions(permissions, REQUEST_SELECTOR);
    }


    private ImageSelectDialog.OnSelectedListener getSelectedListener() {
        return new ImageSelectDialog.OnSelectedListener() {
            @Override
            public void onSelected(String filePath) {
                DebugUtility.showLog(TAG, "FilePath:" + filePath);
            }

            @Override
            public void onCrop(String cropFile) {
                DebugUtility.showLog(TAG, "cropPath:" + cropFile);
            }

            @Override
            public void onFinish(String cropFile) {
                // The cropped file path is stored for the slot recorded in startSelector, and the
                // visible cells redraw to show it.
                pureCamParameter.setPureCamPic(currentlyPosition, cropFile);
                rvPureCam.reloadVisibleCells();
            }

            @Override
            public void onFail(String cropFile) {
            }
        };
    }

    /**
     * A stored custom name wins. When it is empty, the server's DeviceName for that position is
     * used, which needs position to be below devicesList.Detail.length.
     */
    private String getPureCamName(int position) {
        String name = pureCamParameter.getPureCamName(position);
        return name.equals("") ? devicesList.Detail[position].DeviceName : name;
    }

    /**
     * A slot with a device opens its video screen and broadcasts its name. An empty slot starts
     * adding a DVR, which needs camera permission for the QR scan.
     */
    private void setDVRContent(int position) {
        if(position < devicesList.Detail.length) {//連線
            ((MainActivity)getActivity()).replaceFragmentSlide(R.id.flMain,Gravity.TOP,MyDvrVideoFragment.newInstance(devicesList.Detail[position].ClientDID),TAG);
            sendSideStatus(getPureCamName(position));
        }
        else {
            // Without camera permission the request is made first, and the dialog is opened from
            // onRequestPermissionsResult under REQUEST_CAMERA.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                AboutLocateQRDialog temp = AboutLocateQRDialog.newInstance(0, true);
                temp.setOnDismissClickListener(onDismissListener);
                temp.show(getFragmentManager(), "AboutLocateQRDialog");
            } else
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A request passes only when every listed permission is granted; for REQUEST_SELECTOR,
        // refusing one of the three storage or camera permissions shows the gallery toast.
        boolean isGrant = PermissionUtility.isAllGrant(grantResults);
        switch (requestCode) {
            case REQUEST_CAMERA:
                //camera
                if (isGrant) {
                    AboutLocateQRDialog temp = AboutLocateQRDialog.newInstance(0, true);
                    temp.setOnDismissClickListener(onDismissListener);
                    temp.show(getFragmentManager(), "AboutLocateQRDialog");
                } else {
                    showToast(R.string.no_camera_permission);
                }
                break;
            case REQUEST_SELECTOR:
                //gallery
                if (isGrant) {
                    showSelectDialog();
                } else {
                    showToast(R.string.no_gallery_perission);
                }
                break;
        }
    }

    /**
     * Builds the image picker with gallery and camera buttons and cropping on, and reports the
     * result to getSelectedListener.
     */
    private void showSelectDialog() {
        final String Title = getResourceString(R.string.custom_select_image);
        final String BtnLeft = getResourceString(R.string.custom_select_image_gallery);
        final String BtnRight = getResourceString(R.string.custom_select_image_camera);

        ImageSelectDialog dialog = new ImageSelectDialog.Builder(getString(R.string.file_provider_authorities))
                .setText(Title, BtnLeft, BtnRight)
                .setResultListener(getSelectedListener())
                .setCrop(true, 820, 525, 164,105)
                .setCropStyle(R.style.AppTheme)
                .build();
        dialog.show(getFragmentManager(), "ImageSelectDialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful scan reloads the list from the server so that the new DVR fills the next
        // slot.
        if(REQUEST_QRCODE == requestCode){
            if (resultCode == Activity.RESULT_OK) {//開新的
                showToast(R.string.mydvr_scan_successful);
                setProgressDialogShow(true,false);
                loadingPureCam();
            } else {
                showToast(R.string.mydvr_scan_failure);
            }
        } else if(REQUEST_PURECAM_NAME == requestCode){//更改名字完畢
            // A finished rename only redraws the cells, because getPureCamName reads the stored
            // names.
            rvPureCam.reloadData();
        } else if (requestCode == REQUEST_CODE_DELETE_CONFIRM) {
            // A cancelled confirmation leaves everything unchanged; a confirmed one deletes the
            // slot recorded in mPosition.
            if(resultCode != Activity.RESULT_OK) return;
            setProgressDialogShow(true, false, "", getResourceColor(R.color.white_base));
            ThreadToDeletePureCam(mPosition);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onClick(View view) {

    }

    @Override
    protected void onBackPress() {

    }

    /**
     * Broadcasts the selected DVR name under InfoFragment's side-status action.
     */
    private void sendSideStatus(String PureCamName){
        Intent intent = new Intent(InfoFragment.BROADCAST_SIDE_STATUS);
        intent.putExtra(InfoFragment.BUNDLE_STATUS, PureCamName);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Runs the delete request off the UI thread, then hides the progress dialog on the UI thread.
     * On success it calls switchToMyDVR on the activity, and on failure it shows a toast.
     */
    private void ThreadToDeletePureCam(final int position) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                final boolean bRet = deletePureCam(position);
                // The user left during the request: getActivity() is null and there is no screen
                // to update.
                if (!isAdded()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressDialogShow(false, false);
                        if (bRet) {
                            ((MainActivity) getActivity()).switchToMyDVR();
                        } else {
                            showToast(R.string.check_DVR);
                        }
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Sends the delete for the slot's DID with the stored token. Only StatusCode 0 clears the
     * slot's picture and DID and returns true, and the stored name is kept.
     */
    private boolean deletePureCam(int position) {
        String token = pureCamParameter.getCurrentToken();
        String deviceDID = pureCamParameter.getPureCamDID(position);
        String data = PureCamPost.postDeleteDevice(token, deviceDID);
        BaseParseClass devicesList = new Gson().fromJson(data, BaseParseClass.class);
        if (devicesList.StatusCode == 0) {
            pureCamParameter.setPureCamPic(position, "");
            pureCamParameter.setPureCamDID(position, "");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Confirmation dialog that deletes the given slot directly on Yes through
     * ThreadToDeletePureCam; on Lollipop and later it uses the Material alert theme.
     */
    private void alert(final int position) {
        AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(getActivity());
        }
        alertDialog
                .setMessage(String.format(getString(R.string.my_dvr_alert), pureCamParameter.getPureCamName(position)))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog is shown before the delete thread starts, and the
                        // thread hides it when the request returns.
                        setProgressDialogShow(true, false, "", getResourceColor(R.color.white_base));
                        ThreadToDeletePureCam(position);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }

    /**
     * Session index that onDestroyView checks: a non-negative value is handed to the application,
     * and -1 makes it reconnect the default DID instead.
     */
    private int currentlySession = -1;
    @Override
    protected void baseViewDidAppear() {
    }
}
