package com.beldetia.purecam;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A BLE button on the host's Bluetooth shadow, for tests: it advertises under a name, and a GATT
 * connection to it comes up at once with its services. A press notifies its characteristic, as the
 * stack delivers it, only to a link that is up and that wrote "enable notification" to the
 * characteristic's client configuration descriptor (0x2902).
 */
final class SosButton {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    private final BluetoothGattCharacteristic characteristic;

    /** A button named name with the characteristic charUuid in the service serviceUuid. */
    SosButton(String address, String name, String serviceUuid, String charUuid) {
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        final BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(UUID.fromString(charUuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt link = shadowOf(gatt);
            link.addDiscoverableService(service);
            link.allowCharacteristicNotification(characteristic);
            link.notifyConnection(address);
        });
    }

    /** The SOS button the app looks for. */
    static SosButton sos() {
        return new SosButton("00:11:22:33:44:55", DeviceApplication.SOS_BUTTON_NAME,
                DeviceApplication.SERVICE_CAR_BUTTON_NEW, DeviceApplication.CHAR_CAR_BUTTON_NEW);
    }

    /** One advertisement, heard by every scan running now and by the next ones. */
    void advertise() {
        ScanResult result = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** A press; returns how many links were notified. */
    int press() {
        characteristic.setValue(new byte[]{1});
        int notified = 0;
        BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD);
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            ShadowBluetoothGatt link = shadowOf(gatt);
            if (link.isConnected() && !link.isClosed()
                    && Arrays.equals(link.getLatestWrittenBytes(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    && Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                link.getGattCallback().onCharacteristicChanged(gatt, characteristic);
                notified++;
            }
        }
        return notified;
    }

    /** The links the app opened to this button. */
    List<BluetoothGatt> links() {
        return shadowOf(device).getBluetoothGatts();
    }
}
