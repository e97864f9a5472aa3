/*
 * Drives the app's SOS screen end to end under Robolectric. A cloud replacement (CloudHost) runs
 * for the whole class, an account is logged in, and the menu opens EmergencySosFragment. A
 * simulated BLE button (SosButton) then advertises, is pressed or drops its link. Each flow needs
 * a fixed order: tap tvOn, answer the permission request that tap raised, advertise, then let the
 * main looper settle before checking the connection flag, the switch, toasts, texts, call intents
 * and mail. The Application instance and the settings in PureCamParameter are shared by the app
 * and the test.
 */
package com.beldetia.purecam;

import static com.beldetia.purecam.AppHost.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.Switch;

import com.beldetia.api.PureCamPost;
import com.beldetia.purecam.emergency.EmergencySosFragment;
import com.beldetia.purecam.mydvr.MyDvrFragment;
import com.beldetia.storage.MenuParameter;
import com.beldetia.storage.PureCamParameter;

import util.IBluetoothManager;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * J33: the SOS button screen, opened from the menu (Emergency, its second entry).
 * The button is a BLE device on the host's Bluetooth shadow (SosButton); a press texts the numbers that
 * the login (/1006) took from the account's data on the cloud replacement, posts /5001 to it (its
 * outbox shows the mail) and places the call.
 */
@RunWith(RobolectricTestRunner.class)
public class SosTest {
    /**
     * Group index and child index that openSos stores and chooses; child 1 is what the class
     * comment calls the Emergency group's second entry.
     */
    private static final int MENU_EMERGENCY = 5, SOS = 1;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Writes the emergency numbers, message and SOS flag the app reads, and reads back the stored
     * SOS flag after a denial.
     */
    private final PureCamParameter parameter = new PureCamParameter(app);

    /**
     * One server serves every test, so most tests make a fresh account with newEmail instead of
     * reusing one.
     */
    @BeforeClass
    public static void startCloud() throws Exception {
        CloudHost.start();
    }

    @AfterClass
    public static void stopCloud() {
        CloudHost.stop();
    }

    @Test
    public void buttonPressTextsMailsAndCallsThenSwitchingOffDisconnects() throws Exception {
        String email = "sos@example.com";
        String token = CloudHost.account(email, "Sam");
        CloudHost.bind(token, "SOS-DID-1", "Van");
        PureCamPost.postSetEmergencyContact(token, "SOS-DID-1", "kin@example.com", "", "", "Sam needs help");
        // Only the second SMS slot's number and the call number are checked below, because the SMS
        // shadow keeps just the last text sent.
        CloudHost.emergencyData(email, "SMSPhone1", "0611", "SMSPhone3", "0622", "SMSMessage", "Help me",
                "EmergencyPhone", "112");
        SosButton button = SosButton.sos();
        MainActivity main = AppHost.start().get();
        logIn(main, email);
        EmergencySosFragment sos = openSos(main);

        // Tapping on raises the permission request, so answerPermissions must come after it and
        // before the button advertises into the scan.
        tap(sos, R.id.tvOn);
        answerPermissions(main, true);
        button.advertise();
        AppHost.settle(300);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(((DeviceApplication) app).isSOSConnected());
        assertTrue(sosSwitch(sos).isChecked() && sosSwitch(sos).isEnabled());

        // A press is expected to count 1 while linked, against 0 once the switch is off.
        assertEquals(1, button.press());
        AppHost.settle(300);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("0622", sms.getDestinationAddress());
        assertEquals("Help me", sms.getText());
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:112", call.getDataString());
        // The mail goes to the contact set by postSetEmergencyContact, and its body must carry
        // that contact message.
        assertTrue(CloudHost.waitForMail("kin@example.com", "Emergency").contains("Sam needs help"));

        tap(sos, R.id.tvOff);
        assertFalse(((DeviceApplication) app).isSOSConnected());
        // links() holds the GATT links the app opened to this button; switching off must close the
        // first one.
        assertTrue(shadowOf(button.links().get(0)).isClosed());
        assertEquals(0, button.press());
    }

    @Test
    public void onlyADeviceNamedSosButtonWithItsServiceIsTakenAsTheButton() throws IOException {
        CloudHost.logIn(app, CloudHost.newEmail(), "Sam");
        SosButton other = new SosButton("00:11:22:33:44:66", "Headset",
                DeviceApplication.SERVICE_CAR_BUTTON_NEW, DeviceApplication.CHAR_CAR_BUTTON_NEW);
        SosButton lookalike = new SosButton("00:11:22:33:44:77", DeviceApplication.SOS_BUTTON_NAME,
                "0000180F-0000-1000-8000-00805f9b34fb", DeviceApplication.CHAR_CAR_BUTTON_NEW);
        MainActivity main = AppHost.start().get();
        EmergencySosFragment sos = openSos(main);
        tap(sos, R.id.tvOn);
        answerPermissions(main, true);

        other.advertise();
        AppHost.settle(300);
        assertTrue(other.links().isEmpty());

        lookalike.advertise();
        AppHost.settle(300);
        assertEquals(1, lookalike.links().size());
        assertFalse(((DeviceApplication) app).isSOSConnected());
        assertFalse(sosSwitch(sos).isChecked());
        assertEquals(app.getString(R.string.emergency_sos_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondButtonHeardInTheSameScanClosesTheLinkToTheFirst() throws IOException {
        CloudHost.logIn(app, CloudHost.newEmail(), "Sam");
        SosButton first = new SosButton("00:11:22:33:44:88", DeviceApplication.SOS_BUTTON_NAME,
                DeviceApplication.SERVICE_CAR_BUTTON_NEW, DeviceApplication.CHAR_CAR_BUTTON_NEW);
        SosButton second = SosButton.sos();
        MainActivity main = AppHost.start().get();
        EmergencySosFragment sos = openSos(main);
        tap(sos, R.id.tvOn);
        answerPermissions(main, true);

        first.advertise();
        second.advertise();
        AppHost.settle(300);
        assertTrue(shadowOf(first.links().get(0)).isClosed());
        assertTrue(((DeviceApplication) app).isSOSConnected());
        assertEquals(1, second.press());
    }

    @Test
    public void heartRateTakesItsSizeFromTheMeasurementFlags() {
        IBluetoothManager manager = new IBluetoothManager(app);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(
                UUID.fromString(IBluetoothManager.SimpleUUID.HEART_RATE_MEASUREMENT),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // Flags byte 0x01 has bit 0 set, so the rate is a 16-bit little-endian value: 0x2C + 0x01
        // × 256 = 44 + 256 = 300.
        measurement.setValue(new byte[]{0x01, 0x2C, 0x01});
        assertEquals(300, manager.getHeartRate(measurement));
        // Releases what the manager holds, since it was built outside any app flow.
        manager.onDestroy();
    }

    @Test
    public void deniedPermissionsOrAScanWithoutTheButtonTurnSosBackOffAndItCanBeTriedAgainTillTheButtonLeaves() throws IOException {
        CloudHost.logIn(app, CloudHost.newEmail(), "Sam");
        MainActivity main = AppHost.start().get();
        EmergencySosFragment sos = openSos(main);
        tap(sos, R.id.tvOn);
        // A denial must turn the switch off, store SOS off and show the no_permission toast.
        answerPermissions(main, false);
        assertFalse(sosSwitch(sos).isChecked());
        assertFalse(parameter.getSOS());
        assertEquals(app.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());

        tap(sos, R.id.tvOn);
        answerPermissions(main, true);
        assertTrue(scanning());
        // Advancing the main looper by SCAN_PERIOD ends the scan with no button heard, which must
        // give the fail toast and an unchecked switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(IBluetoothManager.SCAN_PERIOD));
        assertFalse(scanning());
        assertFalse(sosSwitch(sos).isChecked());
        assertEquals(app.getString(R.string.emergency_sos_fail), ShadowToast.getTextOfLatestToast());

        tap(sos, R.id.tvOn);
        answerPermissions(main, true);
        assertTrue(scanning());
        SosButton button = SosButton.sos();
        button.advertise();
        AppHost.settle(300);
        assertTrue(((DeviceApplication) app).isSOSConnected());

        // The button leaving is simulated by a disconnection on its link; the app must clear its
        // flag and show the disconnection toast.
        shadowOf(button.links().get(0)).notifyDisconnection(button.device.getAddress());
        AppHost.settle(300);
        assertFalse(((DeviceApplication) app).isSOSConnected());
        assertEquals(app.getString(R.string.emergency_sos_disconnection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pressTextsOnlyTheStoredNumbersAndCallsOnlyWithThePermission() throws IOException {
        CloudHost.logIn(app, CloudHost.newEmail(), "Sam");
        parameter.setEmergencyCall("112");
        SosButton button = SosButton.sos();
        MainActivity main = AppHost.start().get();
        EmergencySosFragment sos = openSos(main);
        tap(sos, R.id.tvOn);
        answerPermissions(main, true);
        button.advertise();
        AppHost.settle(300);
        // CALL_PHONE is taken away only after the link is up, and earlier started activities are
        // cleared so the final null check sees only what the presses start.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(app).clearNextStartedActivities();

        button.press();
        AppHost.settle(300);
        // With no SMS number stored, a press texts nothing even though a call number is stored.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        // The slots hold "0611", an empty string and null; the check expects 0611 as the last
        // destination after this press.
        parameter.setEmergencySMS("0611", "", null);
        parameter.setEmergencySMSMessage("Help me");
        button.press();
        AppHost.settle(300);
        assertEquals("0611", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // Without CALL_PHONE, the press must not start the call activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sosLeftOnReconnectsWhenTheAppStartsAndTheScreenShowsIt() throws IOException {
        CloudHost.logIn(app, CloudHost.newEmail(), "Sam");
        parameter.setSOS(true);
        parameter.setEmergencyCall("112");
        // Permissions are granted ahead of time because no activity exists yet to request them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The process starting again with what was stored.
        app.onCreate();
        // The button advertises only after onCreate, so the connection must come from the scan
        // started by the stored SOS flag.
        SosButton.sos().advertise();
        AppHost.settle(300);
        assertTrue(((DeviceApplication) app).isSOSConnected());

        MainActivity main = AppHost.start().get();
        EmergencySosFragment sos = openSos(main);
        assertTrue(sosSwitch(sos).isChecked());
        tap(sos, R.id.tvOff);
        assertFalse(((DeviceApplication) app).isSOSConnected());
        // Switching off from the screen must also turn the adapter off, not just drop the link.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    /** Logs in on the start screen (MyRegisterFragment, /1005) with the mailed code (MyLoginConfirmFragment, /1006). */
    private static void logIn(MainActivity main, String email) throws IOException {
        CloudHost.fillRegisterForm(main, "Sam", email);
        click(main.findViewById(R.id.btnLogin));
        CloudHost.enterCode(main, CloudHost.code(email));
        // Landing on MyDvrFragment in flMain is what shows the login finished.
        assertTrue(AppHost.fragment(main, R.id.flMain) instanceof MyDvrFragment);
    }

    /** The screen as the menu opens it: Emergency, then its second entry. */
    private EmergencySosFragment openSos(MainActivity main) {
        // The stored child decides which Emergency entry the menu opens, and the title check below
        // confirms it is the SOS screen.
        new MenuParameter(app).setArchedMenuChild(MENU_EMERGENCY, SOS);
        AppHost.choose(main, MENU_EMERGENCY);
        assertEquals(app.getString(R.string.menu_emergency_sos),
                AppHost.text(main.findViewById(R.id.flInfo).findViewById(R.id.tvTitle)));
        return (EmergencySosFragment) AppHost.fragment(main, R.id.flMain);
    }

    /** The host's answer to the last permission request: all granted, or all denied. */
    private void answerPermissions(MainActivity main, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // A new int array is all 0, which is PERMISSION_GRANTED, so the grant path only needs the
        // shadow grant, while the deny path fills in PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // As the system's answer does, this ends the pending request; while one is pending, the
        // activity answers a new request at once with empty arrays, a cancellation.
        ReflectionHelpers.setField(main, "mHasCurrentPermissionsRequest", false);
        // Delivered through the activity, as the system would, so the fragment receives it by the
        // activity's normal routing.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AppHost.settle(300);
    }

    private static void tap(EmergencySosFragment sos, int id) {
        click(sos.getView().findViewById(id));
    }

    /** Whether a Bluetooth LE scan is running. */
    private static boolean scanning() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Both parts are needed: a callback still registered while the adapter is off does not
        // count as a scan.
        return adapter.isEnabled() && !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    private static Switch sosSwitch(EmergencySosFragment sos) {
        return sos.getView().findViewById(R.id.swSos);
    }
}
