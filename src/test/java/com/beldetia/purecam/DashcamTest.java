package com.beldetia.purecam;

import static com.beldetia.purecam.AppHost.choose;
import static com.beldetia.purecam.AppHost.click;
import static com.beldetia.purecam.AppHost.fragment;
import static com.beldetia.purecam.AppHost.toasts;
import static com.beldetia.purecam.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.beldetia.purecam.about.AboutApFragment;
import com.beldetia.purecam.settings.SettingFormatFragment;
import com.beldetia.storage.PureCamParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * J13-J20 and J25: the link to the dashcam stand-in, the Settings screens and About > Wi-Fi AP,
 * through the app as it starts from LogoActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class DashcamTest {
    /**
     * Tier-1 menu positions for AppHost.start and choose; MENU_LANGUAGE is used only to leave the
     * current screen.
     */
    private static final int MENU_SETTINGS = 3, MENU_ABOUT = 4, MENU_LANGUAGE = 6;

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Both fields hold the same Robolectric application; app is the cast used for isP2PConnected.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final P2PApplication app = (P2PApplication) RuntimeEnvironment.getApplication();
    private DashcamHost host;
    private ActivityController<MainActivity> main;

    @Before
    public void startDashcam() throws Exception {
        host = DashcamHost.inSlot(context, temp.newFolder("sd"));
    }

    @After
    public void stopAll() {
        host.stop(context, main);
    }

    @Test
    public void j13SavedSlotConnectsAMissingOneStaysOfflineAndRetriesAndTheBackgroundStopsTheLink() {
        new PureCamParameter(context).setPureCamDID(1, "NOT-THERE");
        new PureCamParameter(context).setPureCamName(1, "Van");
        View page = open(MENU_SETTINGS, 0);
        // Waits up to ten seconds for both the link and the connected frame on the slot 0 button.
        waitFor("connected frame", () -> app.isP2PConnected() && framed(page, R.id.rbDevice0), 10000);

        page.findViewById(R.id.rbDevice1).performClick();
        AppHost.settle(3000);
        assertFalse(app.isP2PConnected());
        assertFalse(framed(page, R.id.rbDevice1));
        assertTrue(host.standIn.attempts("NOT-THERE") > 2);

        page.findViewById(R.id.rbDevice0).performClick();
        waitFor("reconnected", () -> app.isP2PConnected() && framed(page, R.id.rbDevice0), 10000);

        // A process entry for the app's package marked IMPORTANCE_CACHED makes the app look
        // backgrounded to anything that asks ActivityManager for running processes; the link must
        // then drop within five seconds.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), 0, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        waitFor("link stopped", () -> !app.isP2PConnected(), 5000);
    }

    @Test
    public void j14Resolution() {
        // Dashcam resolution 2 shows as picker value 0; choosing 2 and OK stores 0 on the dashcam.
        roundTrip(0, "resolution", 2, R.id.npSelectOutside, 0, 2, 0);
    }

    /** A pause and resume while the link is still awaited leaves one countdown, so one timeout. */
    @Test
    public void j14ResolutionAwaitingTheLinkAcrossAPauseTimesOutOnce() {
        new PureCamParameter(context).setPureCamDID(0, "NOT-THERE");
        open(MENU_SETTINGS, 0);
        main.pause();
        main.resume();
        AppHost.settle(31000);
        // Counted with frequency rather than contains, because a second countdown started by the
        // resume would add a second identical toast.
        assertEquals(1, Collections.frequency(toasts(context), context.getString(R.string.playback_connection_fail)));
    }

    @Test
    public void j15Microphone() {
        // Microphone true shows the swSos switch checked (1); unchecking it (chosen 0) stores
        // false.
        roundTrip(1, "microphone", true, R.id.swSos, 1, 0, false);
    }

    @Test
    public void j16Sensitivity() {
        // Sensitivity 2 shows picker value 0; choosing 2 stores 0.
        roundTrip(2, "sensitivity", 2, R.id.npSelect, 0, 2, 0);
    }

    @Test
    public void j17ParkingMode() {
        // Parking mode true shows swParking checked; unchecking it stores false.
        roundTrip(3, "parking_mode", true, R.id.swParking, 1, 0, false);
    }

    @Test
    public void j18ScreenOff() {
        // Screen-off 30 shows picker value 0; choosing 2 stores 0.
        roundTrip(4, "screen_off", 30, R.id.npSelect, 0, 2, 0);
    }

    @Test
    public void j19LoopRecording() {
        // Loop recording 1 shows picker value 0; choosing 2 stores 5.
        roundTrip(5, "loop_recording", 1, R.id.npSelect, 0, 2, 5);
    }

    @Test
    public void j20FormatSdEmptiesTheDashcamsFolder() throws Exception {
        File folder = host.dashcam.getFolder();
        // A 1000-byte recording at the top and a photo inside a subfolder, so the format must
        // empty nested folders as well.
        Files.write(new File(folder, "20240102_120000.ts").toPath(), new byte[1000]);
        new File(folder, "photo").mkdir();
        Files.write(new File(folder, "photo/20240102_120001.jpg").toPath(), new byte[10]);
        // Settings child 6 is the format screen, as the SettingFormatFragment cast below relies
        // on.
        View page = open(MENU_SETTINGS, 6);
        waitFor("connected", () -> framed(page, R.id.rbDevice0), 10000);

        // btnYes only asks first: the PlaybackDeleteDialog it opens must be confirmed before the
        // format starts.
        page.findViewById(R.id.btnYes).performClick();
        AppHost.settle(500);
        SettingFormatFragment format = (SettingFormatFragment) fragment(main.get(), R.id.flMain);
        format.getFragmentManager().findFragmentByTag("PlaybackDeleteDialog").getView()
                .findViewById(R.id.btnConfirm).performClick();
        // The progress bar shows as soon as the confirm is clicked, before the dashcam answers.
        assertEquals(View.VISIBLE, page.findViewById(R.id.pbProgress).getVisibility());

        waitFor("format done", () -> toasts(context).contains(context.getString(R.string.setting_sdformat_complete)), 5000);
        // The folder is left with nothing in it, the photo subfolder included, and btnYes is shown
        // again for another format.
        assertEquals(0, folder.list().length);
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnYes).getVisibility());
    }

    @Test
    public void j25WifiApShowsTheNameRefusesBadInputAndSetsAGoodOne() {
        host.dashcam.settings().set("ap_name", "Road-AP");
        // About child 5 is the Wi-Fi AP screen, as asserted next; it fills etApName from the
        // dashcam's ap_name.
        View page = open(MENU_ABOUT, 5);
        assertTrue(fragment(main.get(), R.id.flMain) instanceof AboutApFragment);
        EditText name = page.findViewById(R.id.etApName);
        waitFor("AP name", () -> name.getText().toString().equals("Road-AP"), 10000);

        // Three refusals in turn: an empty name, a password that is too short, and a confirmation
        // that differs by one character; none of them reaches the dashcam, so ap_name stays
        // Road-AP.
        apSettings(page, "", "secret-pass", "secret-pass", R.string.mydvr_register_star_empty);
        apSettings(page, "Trip-AP", "short", "short", R.string.emergency_ap_length);
        apSettings(page, "Trip-AP", "secret-pass", "secret-pas", R.string.emergency_ap_check_password_hint);
        assertEquals("Road-AP", host.dashcam.settings().get("ap_name").getAsString());

        // Matching input of enough length is sent, and it stores both ap_name and ap_psd.
        apSettings(page, "Trip-AP", "secret-pass", "secret-pass", R.string.set_successfully);
        assertEquals("Trip-AP", host.dashcam.settings().get("ap_name").getAsString());
        assertEquals("secret-pass", host.dashcam.settings().get("ap_psd").getAsString());
    }

    /**
     * Opens Settings entry child with the dashcam holding initial: the view shows shown; choosing
     * chosen and OK leaves stored on the dashcam, and the screen opened again shows chosen.
     */
    private void roundTrip(int child, String setting, Object initial, int viewId, int shown, int chosen, Object stored) {
        // Set before the screen opens, so that the screen's first read gets initial.
        host.dashcam.settings().set(setting, initial);
        View page = open(MENU_SETTINGS, child);
        // shown is the view's value as value() reads it: a NumberPicker's value, or 1 or 0 for a
        // checked or unchecked switch.
        waitFor("dashcam's " + setting, () -> value(page.findViewById(viewId)) == shown, 10000);

        View input = page.findViewById(viewId);
        // For a switch, chosen 1 checks it and any other value unchecks it.
        if (input instanceof NumberPicker) ((NumberPicker) input).setValue(chosen);
        else ((CompoundButton) input).setChecked(chosen == 1);
        page.findViewById(R.id.btnOk).performClick();
        waitFor("set " + setting, () -> toasts(context).contains(context.getString(R.string.set_successfully)), 5000);
        assertEquals(stored.toString(), host.dashcam.settings().get(setting).getAsString());

        // Going to Language and back to Settings rebuilds the screen, so the value it shows must
        // come from the dashcam again.
        choose(main.get(), MENU_LANGUAGE);
        choose(main.get(), MENU_SETTINGS);
        View again = fragment(main.get(), R.id.flMain).getView();
        waitFor("reopened " + setting, () -> value(again.findViewById(viewId)) == chosen, 10000);
    }

    /**
     * Fills the three fields, clicks OK and waits for message as a toast; each call in j25 expects
     * a different message.
     */
    private void apSettings(View page, String name, String password, String confirm, int message) {
        ((EditText) page.findViewById(R.id.etApName)).setText(name);
        ((EditText) page.findViewById(R.id.etApPassword)).setText(password);
        ((EditText) page.findViewById(R.id.etApConfirm)).setText(confirm);
        shadowOf((Application) context).clearBroadcastIntents();
        click(page.findViewById(R.id.btnOk));
        waitFor(context.getString(message), () -> toasts(context).contains(context.getString(message)), 5000);
    }

    /** Starts the app and opens tier-1 entry position on its tier-2 entry child. */
    private View open(int position, int child) {
        // Kept in main so that stopAll can end the activity.
        main = AppHost.start(position, child);
        return fragment(main.get(), R.id.flMain).getView();
    }

    /**
     * A NumberPicker gives its value; any other view is taken as a CompoundButton, giving 1 when
     * checked.
     */
    private static int value(View view) {
        if (view instanceof NumberPicker) return ((NumberPicker) view).getValue();
        return ((CompoundButton) view).isChecked() ? 1 : 0;
    }

    /** Whether the slot button wears the connected frame. */
    private static boolean framed(View page, int slot) {
        // Compares the drawable resource that the background was created from, as Robolectric's
        // shadow records it.
        return shadowOf(page.findViewById(slot).getBackground()).getCreatedFromResId()
                == R.drawable.dvr_select_frame_connected;
    }
}
