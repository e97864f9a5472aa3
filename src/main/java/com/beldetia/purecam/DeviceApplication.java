/*
 * Watches for a Bluetooth LE panic button and runs the emergency actions when it fires. At startup
 * it checks two stored settings: an emergency call number must be present and the SOS option must
 * be on. If both hold, it turns Bluetooth on and scans for a device advertising the name "SOS
 * Button". From there control runs through the IBluetoothManager callbacks: scan hit, connect,
 * service discovery, then a notification subscription. Each later notification runs onButtonClick,
 * which sends SMS, posts an emergency mail and places a phone call. The isConnected and
 * isConnecting flags are shared by those callbacks and read through isSOSConnected and
 * isSOSConnecting, while an optional listener receives each connection step.
 */
package com.beldetia.purecam;

import android.Manifest.permission;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.beldetia.api.PureCamPost;
import com.beldetia.purecam.info.InfoFragment;
import com.beldetia.storage.PureCamParameter;

import java.util.List;
import java.util.UUID;

import plugin.app.AppLayerMethod;
import plugin.app.LocaleHelper;
import plugin.debug.DebugUtility;
import plugin.deivce.SettingUtility;

import util.IBluetoothManager;
import util.base.Util;

public class DeviceApplication extends Application {

    public static final String TAG = "DeviceApplication";
    public static final String SOS_BUTTON_NAME = "SOS Button";
    public static final String SERVICE_CAR_BUTTON_NEW = "0000180A-0000-1000-8000-00805f9b34fb";
    public static final String CHAR_CAR_BUTTON_NEW = "00002A50-0000-1000-8000-00805f9b34fb";
    /**
     * Becomes true only in servicesDiscovered, once the button characteristic is registered. It is
     * cleared by any disconnect, by a failed service lookup, by disconnectSosButton and by turning
     * Bluetooth off.
     */
    private boolean isConnected = false;
    private boolean isConnecting = false;
    private PureCamParameter pureCamParameter;
    private IBluetoothManager iBluetoothManager;
    /**
     * May be null: onCreate connects with no listener, and clearSOSListener removes it, so every
     * callback checks it before use.
     */
    private BluetoothButtonListener mButtonListener;

    @Override
    public void onCreate() {
        super.onCreate();
        pureCamParameter = new PureCamParameter(getApplicationContext());

        // Both conditions must hold: with no emergency number or with SOS off, Bluetooth is left
        // as it is and no scan starts.
        if (!Util.isEmptyString(pureCamParameter.getEmergencyCall()) && pureCamParameter.getSOS()) {
            // The result of turnOnBluetooth is ignored, and the scan below starts right after the
            // enable request.
            turnOnBluetooth(true);
            if (SettingUtility.isTurnOnLocation(this, true))
                connectSosButton(null);
            else
                Toast.makeText(this, R.string.turn_on_gps, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the settings object is built here from
        // newBase to read the language. onCreate later replaces it with one built from the
        // application context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (pureCamParameter == null) {
                pureCamParameter = new PureCamParameter(newBase);
            }
            super.attachBaseContext(LocaleHelper.onAttach(newBase, pureCamParameter.getLanguageString()));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    public boolean turnOnBluetooth(boolean turnOn) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        final boolean isOpen = mBluetoothAdapter.isEnabled();

        // Returns true when the adapter is already in the requested state, and otherwise the
        // result of enable() or disable(). Turning off also clears both connection flags.
        if (turnOn && !isOpen) {
            return mBluetoothAdapter.enable();
        } else if (!turnOn && isOpen) {
            isConnected = false;
            isConnecting = false;
            return mBluetoothAdapter.disable();
        }

        return true;
    }

    public void disconnectSosButton() {
        // The flags are cleared before the null check, so status reads as disconnected even when
        // no manager exists.
        isConnected = false;
        isConnecting = false;
        if (iBluetoothManager == null)
            return;

        // Stops an active scan before destroying the manager. Dropping the reference afterwards
        // lets the next connectSosButton build a fresh one.
        if(iBluetoothManager.isScanning())
            iBluetoothManager.scanDevice(false);

        iBluetoothManager.onDestroy();
        iBluetoothManager = null;
        turnOnBluetooth(false);
    }

    public void setBluetoothButtonListener(BluetoothButtonListener btnListener) {
        mButtonListener = btnListener;
    }

    /**
     * Replaces any earlier listener. It then builds a new IBluetoothManager and starts scanning,
     * so progress arrives later through the callbacks.
     */
    public void connectSosButton(BluetoothButtonListener btnListener) {
        mButtonListener = btnListener;
        isConnecting = true;
        setBluetoothManager();
    }

    public void clearSOSListener(){
        this.mButtonListener = null;
    }

    private void setBluetoothManager() {
        // The listener is added before scanDevice(true) so that no scan callback is missed.
        iBluetoothManager = new IBluetoothManager(getApplicationContext());
        iBluetoothManager.addOnIBluetoothManagerListener(new IBluetoothManager.OnIBluetoothManagerListener() {
            @Override
            public void onEnabled(boolean b) {
                DebugUtility.showLog(TAG, "onEnabled: " + b);
            }

            @Override
            public void onScanning(boolean b) {
                DebugUtility.showLog(TAG, "onScanning: " + b);
                // A scan that ends without a connection ends the attempt and is reported as a
                // failure. Once connected, the end of the scan is silent.
                if (!b && !isConnected) {
                    isConnecting = false;
                    if (mButtonListener != null)
                        mButtonListener.onConnectFail();
                }
            }

            @Override
            public void onScanDevice(BluetoothDevice bluetoothDevice, int i) {
                DebugUtility.showLog(TAG, "onScanDevice RSSI: " + i + "/t name:" + bluetoothDevice.getName());
                // Matches the exact advertised name; equals also copes with a device that has no
                // name.
                if (SOS_BUTTON_NAME.equals(bluetoothDevice.getName())) {
                    iBluetoothManager.connectToDevice(bluetoothDevice, true);
                    DebugUtility.showLog(TAG, "連線中");
                    if (mButtonListener != null)
                        mButtonListener.onConnecting();
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt bluetoothGatt, IBluetoothManager.GattStatus gattStatus, IBluetoothManager.GattState gattState) {
                if (bluetoothGatt != null && bluetoothGatt.getDevice() != null)
                    DebugUtility.showLog(TAG, "onConnectionStateChange: " + bluetoothGatt.getDevice().getName() + "\t status:" + gattStatus.name());

                // Statuses are compared by enum name. Anything other than Success with the link
                // connected counts as a disconnect and clears both flags.
                if (gattStatus.name().equals(IBluetoothManager.GattStatus.Success.name())
                        && gattState == IBluetoothManager.GattState.Connected) {
                    DebugUtility.showLog(TAG, "已連線，啟用按鈕功能...");
                    // Discovery is asynchronous; its result arrives in onServicesDiscovered, which
                    // finishes the connection.
                    bluetoothGatt.discoverServices();
                } else {
                    DebugUtility.showLog(TAG, "已斷線");
                    isConnected = false;
                    isConnecting = false;
                    if (mButtonListener != null)
                        mButtonListener.onDisconnect();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt bluetoothGatt, List<BluetoothGattService> list, IBluetoothManager.GattStatus gattStatus) {
                DebugUtility.showLog(TAG, "onServicesDiscovered: status:" + gattStatus.name());
                servicesDiscovered(bluetoothGatt);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                DebugUtility.showLog(TAG, "收到求救");
                // The characteristic value is not inspected, so any notification counts as a
                // button press.
                onButtonClick();
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int i) {
                DebugUtility.showLog(TAG, "onCharacteristicRead: " + bluetoothGattCharacteristic.getUuid());

            }
        });
        iBluetoothManager.scanDevice(true);
    }

    /**
     * Runs three independent actions in order: SMS on the calling thread, the mail on a new
     * thread, and then the phone call.
     */
    void onButtonClick() {
        // Send a text message
        DebugUtility.showLog(TAG, "onButtonClick()");
        String[] emSMS = pureCamParameter.getEmergencySMS();
        SmsManager smsManager = SmsManager.getDefault();
        // Null or empty entries are skipped. Every other stored number gets the same stored
        // message.
        for (int i = 0; i < emSMS.length; i++) {
            if (emSMS[i] != null && !Util.isEmptyString(emSMS[i]))
                smsManager.sendTextMessage(emSMS[i], null, pureCamParameter.getEmergencySMSMessage(), null, null);
        }

        // Send a mail
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The token is read inside the worker thread; with none stored, no mail is sent.
                if (Util.isEmptyString(pureCamParameter.getCurrentToken())) {
                    return;
                }
                String strResult = PureCamPost.postSendEmergencyMail(pureCamParameter.getCurrentToken());
                DebugUtility.showLog(TAG, strResult);
            }
        }).start();

        // Make a phone call
        String number = pureCamParameter.getEmergencyCall();
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without CALL_PHONE granted only the call is skipped, because the SMS and the mail
        // request have already gone out.
        if (ActivityCompat.checkSelfPermission(this, permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivity(callIntent);
    }


    private void servicesDiscovered(BluetoothGatt gatt) {
        // The service list comes from the manager's own connection, not from the gatt argument.
        List<BluetoothGattService> gattServices = iBluetoothManager.getBluetoothGatt().getServices();
        Log.w(TAG, "servicesDiscovered: Service size:" + gattServices.size());
        UUID service = UUID.fromString(SERVICE_CAR_BUTTON_NEW);
        BluetoothGattService serviceItem = null;
        // The loop runs over every service and logs each one; if the UUID appeared twice, the last
        // match would win.
        for (int i = 0; i < gattServices.size(); i++) {
            if (gattServices.get(i).getUuid().equals(service)) {
                serviceItem = gattServices.get(i);
            }
            Log.w(TAG, "servicesDiscovered service: " + gattServices.get(i).getUuid());
        }

        // The device connected but lacks the expected service, so the attempt ends as a failure.
        if (serviceItem == null) {
            isConnected = false;
            isConnecting = false;
            if (mButtonListener != null)
                mButtonListener.onConnectFail();
            return;
        }

        UUID charUUID = UUID.fromString(CHAR_CAR_BUTTON_NEW);
        // Each characteristic with the expected UUID is registered and reported as a success.
        for (int i = 0; i < serviceItem.getCharacteristics().size(); i++) {
            Log.w(TAG, "servicesDiscovered Characteristics: " + serviceItem.getCharacteristics().get(i).getUuid());
            if (serviceItem.getCharacteristics().get(i).getUuid().equals(charUUID)) {
                registerCharacteristic(gatt, serviceItem.getCharacteristics().get(i));
                DebugUtility.showLog(TAG, "已啟用按鈕功能");
                isConnected = true;
                isConnecting = false;
                if (mButtonListener != null)
                    mButtonListener.onConnectSuccess();
            }
        }

        // Reached with isConnected false when the service has no matching characteristic.
        if (!isConnected) {
            if (mButtonListener != null)
                mButtonListener.onConnectFail();
        }
    }

    private void registerCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        gatt.setCharacteristicNotification(characteristic, true);
        // The button notifies only once its client configuration descriptor (0x2902) is written.
        // If it has none, only the local notification flag is set and nothing is written.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(IBluetoothManager.SimpleUUID.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    public boolean isSOSConnected() {
        return isConnected;
    }

    public boolean isSOSConnecting() {
        return isConnecting;
    }

    public void sendSideStatus(@StringRes int mess) {
        // The stored language is applied first so that getString resolves the message in that
        // language.
        AppLayerMethod.switchLanguage(this, new PureCamParameter(getApplicationContext()).getLanguageString());
        Intent intent = new Intent(InfoFragment.BROADCAST_SIDE_STATUS);
        intent.putExtra(InfoFragment.BUNDLE_STATUS, getString(mess));
        // Only the resolved text is sent; InfoFragment receivers pick it up by action name.
        sendBroadcast(intent);
    }

    public void sendSideColor() {
        sendBroadcast(new Intent(InfoFragment.BROADCAST_SIDE_COLOR));
    }

    /**
     * Callbacks are called from the IBluetoothManager callbacks above, which set the connection
     * flags themselves.
     */
    public interface BluetoothButtonListener {
        void onConnectSuccess();

        void onConnecting();

        void onDisconnect();

        void onConnectFail();
    }
}
