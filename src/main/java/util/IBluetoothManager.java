/*
 * Wraps the platform Bluetooth adapter for Bluetooth LE. It scans for nearby devices, keeps one
 * GATT connection at a time, and forwards scan, connection, service, characteristic and adapter
 * on/off events to every registered listener. Scan hits from either the API 21+ scanner or the
 * older LeScanCallback meet in onScanDevice, which drops repeated addresses within one scan
 * session. GATT callbacks and scan hits are posted to mHandler, so those listener calls run on the
 * thread that built this object; the adapter on/off receiver calls listeners on the main thread.
 * The constructor registers that receiver, and onDestroy must be called to unregister it and close
 * the GATT connection.
 */
package util;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

public class IBluetoothManager {
    private static final String TAG = "IBluetooth";
    private BluetoothManager mBluetoothMgr;
    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    private Handler mHandler;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Devices already reported in the current scan, keyed by MAC address. It is cleared when a
     * scan starts, so each device is reported once per scan.
     */
    private HashMap<String, BluetoothDevice> mDeviceHMap;
    /**
     * Listeners are keyed by their hashCode. A listener whose hash equals one already present is
     * not added, and removal drops whichever listener holds that hash.
     */
    private HashMap<Integer, OnIBluetoothManagerListener> onIBluetoothManagerListenerHMap;
    /**
     * True from a scan start until scanDevice(false) or connectToDevice stops it. It blocks a
     * second start while a scan runs.
     */
    private boolean bScanning;
    /**
     * Only one of these two scan callbacks is created, chosen by API level in setListener. The
     * start and stop calls in scanDevice pick the same one with the same test.
     */
    private ScanCallback onScanCallback;
    private BluetoothAdapter.LeScanCallback onLeScanCallback;
    private BluetoothGattCallback onBluetoothGattCallback;
    /** 掃描時間均30秒 */
    public static final long SCAN_PERIOD = 30000;

    /**
     * Must run on a thread with a Looper, because new Handler() binds to the calling thread's
     * Looper and throws otherwise. setListener must run before any scan, since it creates the
     * callbacks that scanDevice hands to the adapter.
     */
    public IBluetoothManager(Context ctx) {
        mHandler = new Handler();
        onIBluetoothManagerListenerHMap = new HashMap<>();
        mContext = ctx;
        mBluetoothMgr = (BluetoothManager) ctx
                .getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothMgr.getAdapter();
        setListener();
        // Stays registered for the object's lifetime. onDestroy unregisters it, and unregistering
        // twice throws.
        mContext.registerReceiver(mBluetoothReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));
        mDeviceHMap = new HashMap<>();
    }

    /**
     * Builds the scan and GATT callbacks once; every connectToDevice call reuses the same GATT
     * callback.
     */
    private void setListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            onScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    onScan(result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                @Override
                public void onScanFailed(int errorCode) {
                }
            };
        } else {
            onLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    onScanDevice(device, rssi);
                }
            };
        }

        onBluetoothGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Codes are converted here on the Bluetooth callback thread, and listeners receive
                // them later on mHandler's thread. Codes outside the enums arrive as Unknown.
                final GattStatus gattStatus = GattStatus.fromValue(status);
                final GattState gattState = GattState.fromValue(newState);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Object key : onIBluetoothManagerListenerHMap.keySet()) {
                            onIBluetoothManagerListenerHMap.get(key).onConnectionStateChange(gatt, gattStatus, gattState);
                        }
                    }
                });
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        GattStatus gattStatus = GattStatus.fromValue(status);
                        for (Object key : onIBluetoothManagerListenerHMap.keySet()) {
                            onIBluetoothManagerListenerHMap.get(key).onServicesDiscovered(gatt, gatt.getServices(), gattStatus);
                        }
                    }
                });
            }

            @Override
            public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                             final int status) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Object key : onIBluetoothManagerListenerHMap.keySet()) {
                            // The status is passed on as the raw int here, while the other GATT
                            // callbacks convert it to GattStatus.
                            onIBluetoothManagerListenerHMap.get(key).onCharacteristicRead(gatt, characteristic, status);
                        }
                    }
                });
            }

            // Write results and descriptor results are not forwarded to listeners.
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                              int status) {
            }

            @Override
            public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Object key : onIBluetoothManagerListenerHMap.keySet()) {
                            onIBluetoothManagerListenerHMap.get(key).onCharacteristicChanged(gatt, characteristic);
                        }
                    }
                });
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                         int status) {
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                          int status) {
            }
        };
    }

    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // STATE_TURNING_ON, STATE_TURNING_OFF and a missing extra (read as -1) are all
            // ignored, so listeners see only settled on/off changes.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    boolean enabled = state == BluetoothAdapter.STATE_ON;
                    for (Object key : onIBluetoothManagerListenerHMap.keySet()) {
                        onIBluetoothManagerListenerHMap.get(key).onEnabled(enabled);
                    }
                }
            }
        }
    };

    /**
     * Formats one byte as two uppercase hex digits, high nibble first. The >> operator binds
     * tighter than &, so the first index is (b >> 4) & 0xf, and that mask removes sign extension:
     * (byte) 0xF0 is -16, -16 >> 4 is -1, masked gives 15, and the result is "F0".
     */
    private String toHex(byte b) {
        String hex = "";
        hex += "0123456789ABCDEF".charAt(0xf & b >> 4);
        hex += "0123456789ABCDEF".charAt(b & 0xf);
        return hex;
    }

    /**
     * Unwraps the API 21 ScanResult into the same device and RSSI pair that the older callback
     * supplies.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onScan(ScanResult result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            onScanDevice(result.getDevice(), result.getRssi());
        }
    }

    /**
     * Runs on the scanner's callback thread. Only the first hit for each address in a scan is
     * posted, so later RSSI readings for that device are not reported.
     */
    private void onScanDevice(final BluetoothDevice device, final int rssi) {
        if (mDeviceHMap.get(device.getAddress()) != null) {
            return;
        }
        mDeviceHMap.put(device.getAddress(), device);
        mHandler.post(new Runnable() {
            public void run() {
                for (Object key : onIBluetoothManagerListenerHMap.keySet()) {
                    onIBluetoothManagerListenerHMap.get(key).onScanDevice(device, rssi);
                }
            }
        });
    }

    /**
     * The field is cleared after closing, so a later call, including the one in onDestroy, does
     * nothing.
     */
    private void closeBluetoothGatt() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Unregisters the adapter receiver and releases any GATT connection. Call it once, because a
     * second unregister throws.
     */
    public void onDestroy() {
        mContext.unregisterReceiver(mBluetoothReceiver);
        closeBluetoothGatt();
    }

    /** 判斷裝置是否支援藍牙低功耗功能 */
    public boolean isSupportBluetoothLE() {
        return mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** 判斷藍牙裝置功能是否開啟 */
    public boolean isEnabled() {
        return mBluetoothAdapter.isEnabled();
    }

    /** 是不是正在搜尋裝置中 */
    public boolean isScanning() {
        return bScanning;
    }

    /** 指定藍牙功能電源開啟 */
    public void intentRequestBluetooth() {
        // The system shows its enable prompt; no result comes back here. Listeners learn of the
        // change through the receiver's onEnabled.
        Intent enableBleIntent = new Intent(
                BluetoothAdapter.ACTION_REQUEST_ENABLE);
        mContext.startActivity(enableBleIntent);
    }

    /**
     * 是否需要啟動藍牙裝置搜尋，除了指定開始與結束兩種狀態提供使用者遞入指令
     * 也會預設SCAN_PERIOD秒時間作為自動停止藍牙搜尋用
     */
    public void scanDevice(boolean bEnable) {
        // With the adapter off, listeners are told scanning is off and nothing else changes, even
        // for a start request. bScanning keeps its value.
        if (isEnabled() == false) {
            for (Object key : onIBluetoothManagerListenerHMap.keySet()) {
                onIBluetoothManagerListenerHMap.get(key).onScanning(false);
            }
            return;
        }
        if (bEnable) {
            // A second start while scanning is ignored, so the device map and the timer are not
            // reset.
            if (bScanning) {
                return;
            }
            mDeviceHMap.clear();
            // Schedules the automatic stop SCAN_PERIOD, 30000 ms, after this start.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    scanDevice(false);
                }
            }, SCAN_PERIOD);
            // Listeners hear onScanning(true) before the scanner starts, and bScanning is set only
            // after the start call returns.
            for (Object key : onIBluetoothManagerListenerHMap.keySet()) {
                onIBluetoothManagerListenerHMap.get(key).onScanning(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.getBluetoothLeScanner().startScan(onScanCallback);
            } else {
                mBluetoothAdapter.startLeScan(onLeScanCallback);
            }
            bScanning = true;
        } else {
            // Listeners are told only if a scan was running, but the scanner stop call runs every
            // time.
            if (bScanning) {
                for (Object key : onIBluetoothManagerListenerHMap.keySet()) {
                    onIBluetoothManagerListenerHMap.get(key).onScanning(false);
                }
            }
            bScanning = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(onScanCallback);
            } else {
                mBluetoothAdapter.stopLeScan(onLeScanCallback);
            }
        }
    }

    public void connectToDevice(BluetoothDevice device, boolean autoConnect) {
        // bScanning is cleared before scanDevice(false) runs, so this stop sends no
        // onScanning(false) to listeners.
        if (bScanning) {
            bScanning = false;
            scanDevice(false);
        }
        // connectGatt returns at once, and the result arrives later through
        // onConnectionStateChange. Only the most recent BluetoothGatt is kept, so an earlier one
        // is closed first.
        closeBluetoothGatt();
        mBluetoothGatt = device.connectGatt(mContext, autoConnect, onBluetoothGattCallback);
        Log.w(TAG, "connectToDevice: connected");
    }

    /**
     * Null until connectToDevice runs, and null again after onDestroy. Each connect replaces and
     * closes the previous instance, so callers should fetch it again rather than keep an old one.
     */
    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    /**
     * Bit 0 of the value's first byte (the measurement's flags) selects UINT16 when set, otherwise
     * UINT8. The rate is read from byte offset 1, so value bytes {0x00, 0x48} give 72 and
     * {0x01, 0x2C, 0x01} give 300. A value too short for the chosen size makes getIntValue return
     * null, which throws when unboxed to int.
     */
    public int getHeartRate(BluetoothGattCharacteristic characteristic) {
        int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int format = -1;
        if ((flag & 0x01) != 0) {
            format = BluetoothGattCharacteristic.FORMAT_UINT16;
        }
        else {
            format = BluetoothGattCharacteristic.FORMAT_UINT8;
        }

        return characteristic.getIntValue(format, 1);
    }

    public void addOnIBluetoothManagerListener(OnIBluetoothManagerListener onIBluetoothManagerListener) {
        if (onIBluetoothManagerListenerHMap.get(onIBluetoothManagerListener.hashCode()) == null) {
            onIBluetoothManagerListenerHMap.put(onIBluetoothManagerListener.hashCode(), onIBluetoothManagerListener);
        }
    }

    public void removeOnIBluetoothManagerListener(OnIBluetoothManagerListener onIBluetoothManagerListener) {
        onIBluetoothManagerListenerHMap.remove(onIBluetoothManagerListener.hashCode());
    }

    /**
     * Every method is called on mHandler's thread except two. onEnabled comes from the broadcast
     * receiver. onScanning runs on the thread that called scanDevice, or on mHandler's thread for
     * the timed stop.
     */
    public interface OnIBluetoothManagerListener {
        void onEnabled(boolean bEnabled);

        void onScanning(boolean bScanning);

        void onScanDevice(BluetoothDevice device, int rssi);

        void onConnectionStateChange(BluetoothGatt gatt, GattStatus status, GattState state);

        void onServicesDiscovered(BluetoothGatt gatt, List<BluetoothGattService> services, GattStatus status);

        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                  int status);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    /**
     * 簡單將兩個會需要使用到的UUID定義，
     * CLIENT_CHARACTERISTIC_CONFIG 讓 Client 端要求 Server 端要有 Notify 的功能
     * HEART_RATE_MEASUREMENT 讓 Client 端取得 Server 端 HEART_RATE_MEASUREMENT 的資料內容
     */
    public static class SimpleUUID {
        public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
        public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    }

    /**
     * Mirrors the BluetoothProfile connection states 0 to 3. fromValue maps any other code to
     * Unknown, whose rawValue is -1.
     */
    public enum GattState {
        Unknown(-1),
        Disconnect(0x00),
        Connecting(0x01),
        Connected(0x02),
        Disconnecting(0x03);

        private int mValue;

        GattState(int value) {
            mValue = value;
        }

        public int rawValue() {
            return mValue;
        }

        public static GattState fromValue(int value) {
            switch (value) {
                case 0x00:
                    return Disconnect;
                case 0x01:
                    return Connecting;
                case 0x02:
                    return Connected;
                case 0x03:
                    return Disconnecting;
            }
            return Unknown;
        }
    }

    /**
     * fromValue maps only the listed codes. Any other status, for example 0x08, becomes Unknown
     * with rawValue -1, so the original code is lost.
     */
    public enum GattStatus {
        Unknown(-1),
        Success(0x00), // BluetoothGatt.GATT_SUCCESS
        ReadNotPermitted(0x02), // BluetoothGatt.GATT_READ_NOT_PERMITTED
        WriteNOtPermitted(0x03), // BluetoothGatt.GATT_WRITE_NOT_PERMITTED
        InsufficientAuthentication(0x05), // BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
        RequestNotSupported(0x06), // BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED
        InsufficientEncryption(0x0f),   // BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION
        InvalidOffset(0x07),    // BluetoothGatt.GATT_INVALID_OFFSET
        InvalidAttributeLength(0x0d),   // BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH
        ConnectionCongested(0x8f),  // BluetoothGatt.GATT_CONNECTION_CONGESTED
        Failure(0x101); // BluetoothGatt.GATT_FAILURE

        private int mValue;

        GattStatus(int value) {
            mValue = value;
        }

        public int rawValue() {
            return mValue;
        }

        public static GattStatus fromValue(int value) {
            switch (value) {
                case 0x00:
                    return Success;
                case 0x02:
                    return ReadNotPermitted;
                case 0x03:
                    return WriteNOtPermitted;
                case 0x05:
                    return InsufficientAuthentication;
                case 0x06:
                    return RequestNotSupported;
                case 0x0f:
                    return InsufficientEncryption;
                case 0x07:
                    return InvalidOffset;
                case 0x0d:
                    return InvalidAttributeLength;
                case 0x8f:
                    return ConnectionCongested;
                case 0x101:
                    return Failure;
            }
            return Unknown;
        }
    }
}
