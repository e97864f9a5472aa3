/*
 * Drives the app under Robolectric against CloudHost and a DashcamStandIn, covering account
 * registration and login, the My DVR slot list, renaming, cover pictures, removal, locating,
 * factory reset, the About pages, emergency contacts, an expired token and encrypted replies.
 * Class setup starts the cloud and two dashcams once, and passes the dashcams' address to the app
 * through the p2p.dashcam system property. Each test seeds accounts and bindings through
 * CloudHost, then starts the app with AppHost.start, either at its first page or at a given menu
 * and About entry. Because the server and dashcams are shared by all tests, most tests work on a
 * fresh email from newEmail so they do not depend on one another.
 */
package com.beldetia.purecam;

import static com.beldetia.purecam.AppHost.button;
import static com.beldetia.purecam.AppHost.cell;
import static com.beldetia.purecam.AppHost.choose;
import static com.beldetia.purecam.AppHost.click;
import static com.beldetia.purecam.AppHost.dialog;
import static com.beldetia.purecam.AppHost.find;
import static com.beldetia.purecam.AppHost.fragment;
import static com.beldetia.purecam.AppHost.name;
import static com.beldetia.purecam.AppHost.text;
import static com.beldetia.purecam.AppHost.toasts;
import static com.beldetia.purecam.CloudHost.enterCode;
import static com.beldetia.purecam.CloudHost.fillRegisterForm;
import static com.beldetia.purecam.CloudHost.logIn;
import static com.beldetia.purecam.CloudHost.newEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.beldetia.api.PureCamPost;
import com.beldetia.purecam.about.AboutContactUsFragment;
import com.beldetia.purecam.about.AboutMeFragment;
import com.beldetia.purecam.about.AboutOtherFragment;
import com.beldetia.purecam.about.AboutServiceFragment;
import com.beldetia.purecam.emergency.EmergencyContactFragment;
import com.beldetia.purecam.mydvr.MyDvrFragment;
import com.beldetia.purecam.mydvr.MyLoginConfirmFragment;
import com.beldetia.purecam.mydvr.MyRegConfirmFragment;
import com.beldetia.purecam.mydvr.MyRegisterFragment;
import com.beldetia.storage.PureCamParameter;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.FormBody;
import okhttp3.Request;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import plugin.okhttp3.OkHttpModule;

import standin.DashcamStandIn;

/**
 * J4-J6, J8-J11, J26, J27, J31, J32: the account and its dashcams on the cloud server replacement
 * (and the dashcam stand-in for J11 and J26),
 * through the app as it starts from LogoActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * Indexes passed to AppHost.start and choose to open a drawer menu entry, or an entry of the
     * About list, directly.
     */
    private static final int MENU_MY_DVR = 2, MENU_ABOUT = 4, MENU_EMERGENCY = 5;
    private static final int ABOUT_ME = 0, ABOUT_TERMS = 2, ABOUT_CONTACT_US = 3, ABOUT_OTHER = 4, ABOUT_FACTORY_RESET = 6;
    private static final String LOCATED = "DASHCAM-LOCATE", RESET = "DASHCAM-RESET";
    /**
     * Shared by every test: created and started in startCloud, stopped in stopCloud.
     */
    private static DashcamStandIn dashcams;

    /**
     * Each test instance reads the same application context, so values stored by the app are
     * visible here.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reads back what the app stored, such as login state, token, nickname, and the dashcam id and
     * picture per slot.
     */
    private final PureCamParameter parameter = new PureCamParameter(context);

    @BeforeClass
    public static void startCloud() throws IOException {
        CloudHost.start();
        dashcams = new DashcamStandIn(0);
        // Each dashcam gets its own temporary folder.
        dashcams.addDashcam(LOCATED, Files.createTempDirectory("dashcam").toFile());
        dashcams.addDashcam(RESET, Files.createTempDirectory("dashcam").toFile());
        dashcams.start();
        // The app finds the dashcams through this property, so it has to be set before any test
        // starts the app.
        System.setProperty("p2p.dashcam", dashcams.getAddress());
    }

    @AfterClass
    public static void stopCloud() {
        CloudHost.stop();
        dashcams.stop();
        System.clearProperty("p2p.dashcam");
    }

    @Test
    public void registerIsConfirmedByTheMailedCodeAndRefusesAUsedEmailAndAWrongCode() throws IOException {
        String used = newEmail();
        // The account is created on the server directly, so registering this email must be
        // refused.
        CloudHost.account(used, "Used");
        MainActivity main = AppHost.start().get();

        // The register page is what the app shows at start when nobody is logged in.
        fillRegisterForm(main, "Ann", used);
        click(main.findViewById(R.id.btnRegister));
        assertTrue(toasts(context).contains(context.getString(R.string.mydvr_register_account_existed)));

        String email = newEmail();
        fillRegisterForm(main, "Ann", email);
        click(main.findViewById(R.id.btnRegister));
        assertTrue(fragment(main, R.id.flMain) instanceof MyRegConfirmFragment);

        // Picks a code that cannot match: if the mailed code is 000000 it sends 111111, otherwise
        // 000000.
        enterCode(main, "000000".equals(CloudHost.code(email)) ? "111111" : "000000");
        assertTrue(toasts(context).contains(context.getString(R.string.mydvr_register_confirmation_code_error)));
        enterCode(main, CloudHost.code(email));
        // The camera for a QR scan refused: told, and on to My DVR without a scan.
        ShadowActivity.PermissionsRequest camera = shadowOf(main).getLastRequestedPermission();
        // After a good code the app asks for the camera; the test answers that request with a
        // denial.
        main.onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Lets the work the app posted after the answer run before the checks.
        AppHost.settle(300);
        assertTrue(toasts(context).contains(context.getString(R.string.no_camera_permission)));
        assertTrue(fragment(main, R.id.flMain) instanceof MyDvrFragment);
        // The nickname entered at registration is stored once the code is confirmed.
        assertEquals("Ann", parameter.getUserNickname());
    }

    @Test
    public void logInWithTheMailedCodeOpensMyDvrAndAnUnknownEmailIsTold() throws IOException {
        String email = newEmail();
        CloudHost.account(email, "Bob");
        MainActivity main = AppHost.start().get();

        // The register form also serves for login; a fresh email is unknown to the server and must
        // be told so.
        fillRegisterForm(main, "Bob", newEmail());
        click(main.findViewById(R.id.btnLogin));
        assertTrue(toasts(context).contains(context.getString(R.string.mydvr_register_account_not_existed)));

        fillRegisterForm(main, "Bob", email);
        click(main.findViewById(R.id.btnLogin));
        assertTrue(fragment(main, R.id.flMain) instanceof MyLoginConfirmFragment);
        enterCode(main, CloudHost.code(email));
        assertTrue(fragment(main, R.id.flMain) instanceof MyDvrFragment);
        // The login flag is set only after the mailed code is confirmed.
        assertTrue(parameter.isLogin());
    }

    @Test
    public void myDvrListsTheAccountsDashcamsInTheirSlots() throws IOException {
        // Binding two dashcams fills slots 0 and 1; slot 2 stays empty.
        MainActivity main = startWithDashcams("Front", "Rear");

        assertEquals("Front", name(main, 0));
        assertEquals("Rear", name(main, 1));
        // An empty slot shows a blank name and hides its delete button.
        assertEquals("", name(main, 2));
        assertEquals(View.GONE, cell(main, R.id.rvPureCam, 2).findViewById(R.id.btnDelete).getVisibility());
        // The slot keeps the id bound by startWithDashcams, built as CLOUD-, the name, a dash and
        // the email's local part.
        assertTrue(parameter.getPureCamDID(1).startsWith("CLOUD-Rear-"));
    }

    @Test
    public void renameGoesToTheServerAndTheLocalFoldersFollow() throws IOException {
        // Granted so the app may rename the slot's gallery folder on external storage.
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startWithDashcams("Front");
        // A photo in the slot's gallery folder, to show that renaming keeps it reachable under the
        // slot.
        File photo = new File(parameter.getPureCamGalleryAbsolute(context, 0), "a.jpg");
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());

        // Renaming to the current name first must leave the name as it is.
        rename(main, "Front");
        assertEquals("Front", name(main, 0));
        rename(main, "Family");

        assertEquals("Family", name(main, 0));
        assertTrue(new File(parameter.getPureCamGalleryAbsolute(context, 0), "a.jpg").isFile());
        // The server's device list for this login must carry the new name.
        assertTrue(PureCamPost.postRequestCarDevicesList(parameter.getCurrentToken()).contains("\"DeviceName\":\"Family\""));
    }

    @Test
    public void coverPictureFromTheCropIsStoredForTheSlotAndDrawn() throws Exception {
        MainActivity main = startWithDashcams("Front");
        ShadowActivity host = shadowOf(main);
        // Registers an activity for the image capture intent so the app's camera choice resolves
        // to something it can start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        // A long press on the cover asks for permissions before offering picture sources.
        cell(main, R.id.rvPureCam, 0).findViewById(R.id.ivPic).performLongClick();
        ShadowActivity.PermissionsRequest request = host.getLastRequestedPermission();
        // A new int array is all zeros, which is PERMISSION_GRANTED for every permission asked.
        int[] granted = new int[request.requestedPermissions.length];
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        AppHost.settle(300);
        ListView sources = find(dialog(main, "ImageSelectDialog").getView(), ListView.class);
        // Item 1 of the source list is the camera, as the capture intent started next shows.
        sources.performItemClick(sources, 1, 1);

        // The camera app writes its photo, then UCrop its crop to the file it was given.
        ShadowActivity.IntentForResult capture = host.getNextStartedActivityForResult();
        // No result data is given; the app must take the photo from the file it handed to the
        // camera.
        host.receiveResult(capture.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = host.getNextStartedActivityForResult();
        // The crop's output path comes from the app; the test writes a 164 by 105 JPEG there, as
        // UCrop would.
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(164, 105, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        host.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        AppHost.settle(500);

        // The slot's picture setting must now hold the crop's output path.
        assertEquals(output.getPath(), parameter.getPureCamPic(0));
        ImageView picture = cell(main, R.id.rvPureCam, 0).findViewById(R.id.ivPic);
        // A width of 164 proves the drawn bitmap is the one just written and not some default.
        assertEquals(164, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void coverPictureIsNotPickedWhenTheRequestIsCancelledOrTheGalleryGivesNoRow() throws Exception {
        MainActivity main = startWithDashcams("Front");
        ShadowActivity host = shadowOf(main);
        cell(main, R.id.rvPureCam, 0).findViewById(R.id.ivPic).performLongClick();
        // A cancelled permission request answers with empty arrays; the answer ends the request.
        ReflectionHelpers.setField(main, "mHasCurrentPermissionsRequest", false);
        // Empty arrays must end in the no-gallery toast, with no source dialog opened.
        main.onRequestPermissionsResult(host.getLastRequestedPermission().requestCode, new String[0], new int[0]);
        AppHost.settle(300);
        assertTrue(toasts(context).contains(context.getString(R.string.no_gallery_perission)));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ImageSelectDialog"));

        cell(main, R.id.rvPureCam, 0).findViewById(R.id.ivPic).performLongClick();
        ShadowActivity.PermissionsRequest request = host.getLastRequestedPermission();
        // This time every asked permission is granted, so the source dialog opens.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        AppHost.settle(300);
        ListView sources = find(dialog(main, "ImageSelectDialog").getView(), ListView.class);
        // Item 0 is the gallery, answered below with a content uri.
        sources.performItemClick(sources, 0, 0);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // An empty cursor means the gallery has no row for the picked uri; the dialog must not
        // come back after that.
        shadowOf(context.getContentResolver()).setCursor(picked, new RoboCursor());
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        AppHost.settle(300);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ImageSelectDialog"));
    }

    @Test
    public void removeEmptiesTheSlotOnBothSides() throws IOException {
        MainActivity main = startWithDashcams("Front", "Rear");

        // The delete button of slot 1 asks for confirmation in a dialog.
        cell(main, R.id.rvPureCam, 1).findViewById(R.id.btnDelete).performClick();
        AppHost.settle(300);
        dialog(main, "PlaybackDeleteDialog").getView().findViewById(R.id.btnConfirm).performClick();
        // A longer wait because removal waits for the server before the list is redrawn.
        AppHost.settle(1500);

        assertEquals("Front", name(main, 0));
        assertEquals("", name(main, 1));
        // The removed dashcam must also be gone from the server's list for this login.
        assertFalse(PureCamPost.postRequestCarDevicesList(parameter.getCurrentToken()).contains("Rear"));
    }

    @Test
    public void locateOpensTheMapAtTheDashcamsPlace() throws IOException {
        // The location is placed in the dashcam's own settings, which the app reaches over its
        // dashcam connection.
        dashcams.dashcam(LOCATED).settings().set("latitude", 25.5);
        dashcams.dashcam(LOCATED).settings().set("longitude", 121.25);
        // A fresh logged-in account with this dashcam bound, which lands in slot 0.
        CloudHost.bind(logIn(context, newEmail(), "Gil"), LOCATED, "Van");
        MainActivity main = AppHost.start().get();

        cell(main, R.id.rvPureCam, 0).findViewById(R.id.btnTrack).performClick();
        Intent map = null;
        // Polls for up to 15 seconds, since the location arrives asynchronously before the map can
        // be started.
        for (long end = System.currentTimeMillis() + 15000; map == null && System.currentTimeMillis() < end; ) {
            AppHost.settle(200);
            map = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull("no map opened", map);
        // The geo uri carries the same latitude and longitude as its centre and as its query.
        assertEquals("geo:25.5,121.25?q=25.5,121.25", map.getData().toString());
    }

    @Test
    public void factoryResetResetsTheDashcamAndItsServerSideAndClearsTheSlotsPicture() throws Exception {
        String token = logIn(context, newEmail(), "Hal");
        CloudHost.bind(token, RESET, "Car");
        // An emergency contact set on the server, so the reset can be seen to clear it.
        PureCamPost.postSetEmergencyContact(token, RESET, "mum@example.org", "", "", "Help");
        // A non-zero resolution, so the reset back to 0 can be seen.
        dashcams.dashcam(RESET).settings().set("resolution", 1);
        File picture = new File(context.getCacheDir(), "car.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The slot is filled locally with the dashcam id and a picture, so the reset has a picture
        // to clear.
        parameter.setPureCamDID(0, RESET);
        parameter.setPureCamPic(0, picture.getPath());
        // Opens straight at the factory reset page of About.
        MainActivity main = AppHost.start(MENU_ABOUT, ABOUT_FACTORY_RESET).get();

        // Waits up to 10 seconds for the dashcam connection, since the reset is sent to the
        // dashcam.
        for (long end = System.currentTimeMillis() + 10000; !((P2PApplication) main.getApplication()).isP2PConnected()
                && System.currentTimeMillis() < end; ) AppHost.settle(200);
        click(main.findViewById(R.id.btnOk));
        dialog(main, "PlaybackDeleteDialog").getView().findViewById(R.id.btnConfirm).performClick();
        // The cleared picture is the last visible sign of the reset, so the test waits for it
        // before checking both sides.
        for (long end = System.currentTimeMillis() + 10000; !parameter.getPureCamPic(0).isEmpty()
                && System.currentTimeMillis() < end; ) AppHost.settle(200);

        assertEquals("", parameter.getPureCamPic(0));
        assertEquals(0, dashcams.dashcam(RESET).settings().get("resolution").getAsInt());
        // The server's emergency record for the dashcam must have an empty first email.
        assertTrue(PureCamPost.postGetEmergency(token, RESET).contains("\"Email1\":\"\""));
    }

    @Test
    public void aboutMeShowsTheAccountAndSignOutEndsTheLoginOnBothSides() throws IOException {
        String email = newEmail();
        String token = logIn(context, email, "Cleo");
        MainActivity main = AppHost.start(MENU_ABOUT, ABOUT_ME).get();
        assertTrue(fragment(main, R.id.flMain) instanceof AboutMeFragment);

        assertEquals("Cleo", text(main.findViewById(R.id.etNickName)));
        assertEquals(email, text(main.findViewById(R.id.etEmail)));
        // The OK button of About Me signs out.
        click(main.findViewById(R.id.btnOk));

        assertFalse(parameter.isLogin());
        assertTrue(fragment(main, R.id.flMain) instanceof MyRegisterFragment);
        // A list request with the old token must be answered with StatusCode 41 instead of a list.
        assertTrue(PureCamPost.postRequestCarDevicesList(token).contains("\"StatusCode\":41"));
    }

    @Test
    public void otherShowsTheVersionAndEnablesUpdateOnlyForANewerOne() throws IOException {
        logIn(context, newEmail(), "Dan");
        // The latest version is made equal to the app's own version, so no update is offered.
        CloudHost.latestVersion("1.0.0-53");
        MainActivity main = AppHost.start(MENU_ABOUT, ABOUT_OTHER).get();

        assertTrue(fragment(main, R.id.flMain) instanceof AboutOtherFragment);
        assertTrue(text(main.findViewById(R.id.tvVersion)).contains("1.0.0-53"));
        assertFalse(main.findViewById(R.id.btnUpdate).isEnabled());

        // A newer version on the server; leaving About and coming back makes the page ask again.
        CloudHost.latestVersion("1.0.1");
        choose(main, MENU_MY_DVR);
        choose(main, MENU_ABOUT);
        assertTrue(main.findViewById(R.id.btnUpdate).isEnabled());
    }

    @Test
    public void termsGoBackOnePagePerBackPress() throws IOException {
        logIn(context, newEmail(), "Tia");
        MainActivity main = AppHost.start(MENU_ABOUT, ABOUT_TERMS).get();
        assertTrue(fragment(main, R.id.flMain) instanceof AboutServiceFragment);
        WebView terms = main.findViewById(R.id.wvService);
        // The terms page and two links followed from it.
        for (String page : new String[] {"terms", "a", "b"}) shadowOf(terms).pushEntryToHistory("http://terms.example/" + page);
        // One press as View.dispatchKeyEvent hands it on; the WebView stand-in does not.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(terms, "mListenerInfo"), "mOnKeyListener");
        // Key down and key up of a single press; together they must go back only one page.
        keys.onKey(terms, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keys.onKey(terms, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(terms).getGoBackInvocations());
    }

    @Test
    public void contactUsAsksForAMessageAndATopicThenMailsSupport() throws IOException {
        String email = newEmail();
        logIn(context, email, "Eve");
        MainActivity main = AppHost.start(MENU_ABOUT, ABOUT_CONTACT_US).get();
        assertTrue(fragment(main, R.id.flMain) instanceof AboutContactUsFragment);

        // Sending with no message is refused first.
        click(main.findViewById(R.id.btnSend));
        assertTrue(toasts(context).contains(context.getString(R.string.about_contact_send_note)));
        ((EditText) main.findViewById(R.id.etContact)).setText("The screen stays black");
        click(main.findViewById(R.id.btnSend));
        // With a message but no topic, the topic is asked for next.
        assertTrue(toasts(context).contains(context.getString(R.string.about_contact_chose_topic)));

        click(main.findViewById(R.id.tvTopic));
        ListView topics = (ListView) shadowOf((Application) context).getLatestPopupWindow().getContentView();
        // Chooses entry 5 of the popup topic list, which must then show as the topic.
        topics.performItemClick(topics.getAdapter().getView(5, null, topics), 5, 5);
        assertEquals(context.getResources().getStringArray(R.array.about_contact_topic)[5],
                text(main.findViewById(R.id.tvTopic)));
        click(main.findViewById(R.id.btnSend));
        assertTrue(toasts(context).contains(context.getString(R.string.about_contact_finish)));
        // Waits for the mail to support with this subject; its body must end with a tab and the
        // message typed.
        String mail = CloudHost.waitForMail("support@cloud.standin", "Customer service, topic 99, from " + email);
        assertTrue(mail, mail.endsWith("\tThe screen stays black"));
    }

    @Test
    public void emergencyContactsRefuseAMissingFieldAndComeBackOnReopen() throws IOException {
        MainActivity main = startWithDashcams("Front");
        choose(main, MENU_EMERGENCY);
        assertTrue(fragment(main, R.id.flMain) instanceof EmergencyContactFragment);

        ((EditText) main.findViewById(R.id.etEmail1)).setText("");
        click(main.findViewById(R.id.btnOk));
        assertTrue(toasts(context).contains(context.getString(R.string.mydvr_emergency_star_empty)));

        ((EditText) main.findViewById(R.id.etEmail1)).setText("mum@example.org");
        ((EditText) main.findViewById(R.id.etEmailContent)).setText("Call me");
        click(main.findViewById(R.id.btnOk));
        assertTrue(toasts(context).contains(context.getString(R.string.set_successfully)));

        // Leaving and reopening the page makes it load the contacts again; the saved values must
        // come back.
        choose(main, MENU_MY_DVR);
        choose(main, MENU_EMERGENCY);
        assertEquals("mum@example.org", text(main.findViewById(R.id.etEmail1)));
        assertEquals("Call me", text(main.findViewById(R.id.etEmailContent)));
    }

    @Test
    public void aTokenTheServerNoLongerKnowsClearsTheLogin() {
        // A token the server never issued, stored as if logged in.
        parameter.setCurrentToken("unknown-token");
        MainActivity main = AppHost.start().get();

        assertFalse(parameter.isLogin());
        assertTrue(toasts(context).contains(context.getString(R.string.token_invalid)));
        // Without a login the emergency page must not open.
        choose(main, MENU_EMERGENCY);
        assertFalse(fragment(main, R.id.flMain) instanceof EmergencyContactFragment);
    }

    @Test
    public void repliesAreEncryptedBothWaysAndAnUnreadableRequestIsRefused() {
        // An ordinary call goes through encryption both ways and decodes to StatusCode 0.
        String reply = PureCamPost.postCheckNewVersion(context);
        assertTrue(reply, reply.startsWith("{\"StatusCode\":0,"));

        // A params value that is not AES output, posted straight to the API; the server must
        // answer StatusCode 21.
        Request request = new Request.Builder().url("http://cam-api.example/CamService/api/1003")
                .post(new FormBody.Builder().add(PureCamPost.COLUMN_PARAMS, "not-aes").build()).build();
        reply = OkHttpModule.postHttpResponseSpec(request, true, "AES_KEY_PLACEHOLDER_32_CHARS_XXX",
                "AES_IV_PLACEHOLDER_32_CHARS_XXXX");
        assertTrue(reply, reply.contains("\"StatusCode\":21"));
    }

    /**
     * Renames slot 0: a long press on its name opens EditNameDialog, the text is set and OK
     * pressed, then the server round trip is awaited.
     */
    private void rename(MainActivity main, String name) {
        cell(main, R.id.rvPureCam, 0).findViewById(R.id.tvAka).performLongClick();
        AppHost.settle(300);
        DialogFragment dialog = dialog(main, "EditNameDialog");
        find(dialog.getDialog().getWindow().getDecorView(), EditText.class).setText(name);
        button(dialog.getDialog().getWindow().getDecorView(), context.getString(android.R.string.ok)).performClick();
        AppHost.settle(1000);
    }

    /**
     * Logs in a fresh account, binds one dashcam per name into slots in the order given, and
     * starts the app, which must open My DVR.
     */
    private MainActivity startWithDashcams(String... names) throws IOException {
        String email = newEmail();
        String token = logIn(context, email, "Eve");
        // The id is CLOUD-, the name, a dash and the email's local part, so it is unique as long
        // as the email is fresh.
        for (String name : names) CloudHost.bind(token, "CLOUD-" + name + "-" + email.split("@")[0], name);
        MainActivity main = AppHost.start().get();
        assertTrue(fragment(main, R.id.flMain) instanceof MyDvrFragment);
        return main;
    }
}
