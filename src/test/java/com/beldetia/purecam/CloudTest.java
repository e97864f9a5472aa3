package com.beldetia.purecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldetia.api.PureCamPost;
import com.beldetia.purecam.about.AboutMeFragment;
import com.beldetia.purecam.about.AboutOtherFragment;
import com.beldetia.purecam.emergency.EmergencyContactFragment;
import com.beldetia.purecam.mydvr.MyDvrFragment;
import com.beldetia.purecam.mydvr.MyLoginConfirmFragment;
import com.beldetia.purecam.mydvr.MyRegConfirmFragment;
import com.beldetia.purecam.mydvr.MyRegisterFragment;
import com.beldetia.storage.MenuParameter;
import com.beldetia.storage.PureCamParameter;
import com.qualarix.sectormenu.SectorMenu;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import plugin.okhttp3.OkHttpModule;

import standin.DashcamStandIn;

/**
 * J4-J6, J8-J11, J26, J27, J31, J32: the account and its dashcams on the cloud server replacement
 * (and the dashcam stand-in for J11 and J26),
 * through the app as it starts from LogoActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private static final int MENU_MY_DVR = 2, MENU_ABOUT = 4, MENU_EMERGENCY = 5;
    private static final int ABOUT_ME = 0, ABOUT_OTHER = 4, ABOUT_FACTORY_RESET = 6;
    private static final String LOCATED = "DASHCAM-LOCATE", RESET = "DASHCAM-RESET";
    private static int accounts;
    private static DashcamStandIn dashcams;

    private final Context context = RuntimeEnvironment.getApplication();
    private final PureCamParameter parameter = new PureCamParameter(context);

    @BeforeClass
    public static void startCloud() throws IOException {
        CloudHost.start();
        dashcams = new DashcamStandIn(0);
        dashcams.addDashcam(LOCATED, Files.createTempDirectory("dashcam").toFile());
        dashcams.addDashcam(RESET, Files.createTempDirectory("dashcam").toFile());
        dashcams.start();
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
        CloudHost.account(used, "Used");
        MainActivity main = AppHost.start().get();

        fillRegisterForm(main, "Ann", used);
        click(main, R.id.btnRegister);
        assertTrue(toasts().contains(context.getString(R.string.mydvr_register_account_existed)));

        String email = newEmail();
        fillRegisterForm(main, "Ann", email);
        click(main, R.id.btnRegister);
        assertTrue(fragment(main, R.id.flMain) instanceof MyRegConfirmFragment);

        enterCode(main, "000000".equals(CloudHost.code(email)) ? "111111" : "000000");
        assertTrue(toasts().contains(context.getString(R.string.mydvr_register_confirmation_code_error)));
        enterCode(main, CloudHost.code(email));
        assertTrue(fragment(main, R.id.flMain) instanceof MyDvrFragment);
        assertEquals("Ann", parameter.getUserNickname());
    }

    @Test
    public void logInWithTheMailedCodeOpensMyDvrAndAnUnknownEmailIsTold() throws IOException {
        String email = newEmail();
        CloudHost.account(email, "Bob");
        MainActivity main = AppHost.start().get();

        fillRegisterForm(main, "Bob", newEmail());
        click(main, R.id.btnLogin);
        assertTrue(toasts().contains(context.getString(R.string.mydvr_register_account_not_existed)));

        fillRegisterForm(main, "Bob", email);
        click(main, R.id.btnLogin);
        assertTrue(fragment(main, R.id.flMain) instanceof MyLoginConfirmFragment);
        enterCode(main, CloudHost.code(email));
        assertTrue(fragment(main, R.id.flMain) instanceof MyDvrFragment);
        assertTrue(parameter.isLogin());
    }

    @Test
    public void myDvrListsTheAccountsDashcamsInTheirSlots() throws IOException {
        MainActivity main = startWithDashcams("Front", "Rear");

        assertEquals("Front", name(main, 0));
        assertEquals("Rear", name(main, 1));
        assertEquals("", name(main, 2));
        assertEquals(View.GONE, cell(main, 2).findViewById(R.id.btnDelete).getVisibility());
        assertTrue(parameter.getPureCamDID(1).startsWith("CLOUD-Rear-"));
    }

    @Test
    public void renameGoesToTheServerAndTheLocalFoldersFollow() throws IOException {
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startWithDashcams("Front");
        File photo = new File(parameter.getPureCamGalleryAbsolute(context, 0), "a.jpg");
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());

        cell(main, 0).findViewById(R.id.tvAka).performLongClick();
        AppHost.settle(300);
        DialogFragment dialog = dialog(main, "EditNameDialog");
        find(dialog.getDialog().getWindow().getDecorView(), EditText.class).setText("Family");
        button(dialog.getDialog().getWindow().getDecorView(), context.getString(android.R.string.ok)).performClick();
        AppHost.settle(1000);

        assertEquals("Family", name(main, 0));
        assertTrue(new File(parameter.getPureCamGalleryAbsolute(context, 0), "a.jpg").isFile());
        assertTrue(PureCamPost.postRequestCarDevicesList(parameter.getCurrentToken()).contains("\"DeviceName\":\"Family\""));
    }

    @Test
    public void coverPictureFromTheCropIsStoredForTheSlotAndDrawn() throws Exception {
        MainActivity main = startWithDashcams("Front");
        ShadowActivity host = shadowOf(main);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        cell(main, 0).findViewById(R.id.ivPic).performLongClick();
        ShadowActivity.PermissionsRequest request = host.getLastRequestedPermission();
        int[] granted = new int[request.requestedPermissions.length];
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        AppHost.settle(300);
        ListView sources = find(dialog(main, "ImageSelectDialog").getView(), ListView.class);
        sources.performItemClick(sources, 1, 1);

        // The camera app writes its photo, then UCrop its crop to the file it was given.
        ShadowActivity.IntentForResult capture = host.getNextStartedActivityForResult();
        host.receiveResult(capture.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = host.getNextStartedActivityForResult();
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(164, 105, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        host.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        AppHost.settle(500);

        assertEquals(output.getPath(), parameter.getPureCamPic(0));
        ImageView picture = cell(main, 0).findViewById(R.id.ivPic);
        assertEquals(164, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void removeEmptiesTheSlotOnBothSides() throws IOException {
        MainActivity main = startWithDashcams("Front", "Rear");

        cell(main, 1).findViewById(R.id.btnDelete).performClick();
        AppHost.settle(300);
        dialog(main, "PlaybackDeleteDialog").getView().findViewById(R.id.btnConfirm).performClick();
        AppHost.settle(1500);

        assertEquals("Front", name(main, 0));
        assertEquals("", name(main, 1));
        assertFalse(PureCamPost.postRequestCarDevicesList(parameter.getCurrentToken()).contains("Rear"));
    }

    @Test
    public void locateOpensTheMapAtTheDashcamsPlace() throws IOException {
        dashcams.dashcam(LOCATED).settings().set("latitude", 25.5);
        dashcams.dashcam(LOCATED).settings().set("longitude", 121.25);
        CloudHost.bind(logIn(newEmail(), "Gil"), LOCATED, "Van");
        MainActivity main = AppHost.start().get();

        cell(main, 0).findViewById(R.id.btnTrack).performClick();
        Intent map = null;
        for (long end = System.currentTimeMillis() + 15000; map == null && System.currentTimeMillis() < end; ) {
            AppHost.settle(200);
            map = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull("no map opened", map);
        assertEquals("geo:25.5,121.25?q=25.5,121.25", map.getData().toString());
    }

    @Test
    public void factoryResetResetsTheDashcamAndItsServerSideAndClearsTheSlotsPicture() throws Exception {
        String token = logIn(newEmail(), "Hal");
        CloudHost.bind(token, RESET, "Car");
        PureCamPost.postSetEmerygencyContact(token, RESET, "mum@example.org", "", "", "Help");
        dashcams.dashcam(RESET).settings().set("resolution", 1);
        File picture = new File(context.getCacheDir(), "car.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        parameter.setPureCamDID(0, RESET);
        parameter.setPureCamPic(0, picture.getPath());
        new MenuParameter(context).setArchedMenuChild(MENU_ABOUT, ABOUT_FACTORY_RESET);
        MainActivity main = AppHost.start().get();
        choose(main, MENU_ABOUT);

        for (long end = System.currentTimeMillis() + 10000; !((P2PApplication) main.getApplication()).isP2PConnected()
                && System.currentTimeMillis() < end; ) AppHost.settle(200);
        click(main, R.id.btnOk);
        dialog(main, "PlaybackDeleteDialog").getView().findViewById(R.id.btnConfirm).performClick();
        for (long end = System.currentTimeMillis() + 10000; !parameter.getPureCamPic(0).isEmpty()
                && System.currentTimeMillis() < end; ) AppHost.settle(200);

        assertEquals("", parameter.getPureCamPic(0));
        assertEquals(0, dashcams.dashcam(RESET).settings().get("resolution").getAsInt());
        assertTrue(PureCamPost.postGetEmergency(token, RESET).contains("\"Email1\":\"\""));
    }

    @Test
    public void aboutMeShowsTheAccountAndSignOutEndsTheLoginOnBothSides() throws IOException {
        String email = newEmail();
        String token = logIn(email, "Cleo");
        new MenuParameter(context).setArchedMenuChild(MENU_ABOUT, ABOUT_ME);
        MainActivity main = AppHost.start().get();
        choose(main, MENU_ABOUT);
        assertTrue(fragment(main, R.id.flMain) instanceof AboutMeFragment);

        assertEquals("Cleo", ((TextView) main.findViewById(R.id.etNickName)).getText().toString());
        assertEquals(email, ((TextView) main.findViewById(R.id.etEmail)).getText().toString());
        click(main, R.id.btnOk);

        assertFalse(parameter.isLogin());
        assertTrue(fragment(main, R.id.flMain) instanceof MyRegisterFragment);
        assertTrue(PureCamPost.postRequestCarDevicesList(token).contains("\"StatusCode\":41"));
    }

    @Test
    public void otherShowsTheVersionAndEnablesUpdateOnlyForANewerOne() throws IOException {
        logIn(newEmail(), "Dan");
        new MenuParameter(context).setArchedMenuChild(MENU_ABOUT, ABOUT_OTHER);
        CloudHost.latestVersion("1.0.0-53");
        MainActivity main = AppHost.start().get();
        choose(main, MENU_ABOUT);

        assertTrue(fragment(main, R.id.flMain) instanceof AboutOtherFragment);
        assertTrue(((TextView) main.findViewById(R.id.tvVersion)).getText().toString().contains("1.0.0-53"));
        assertFalse(main.findViewById(R.id.btnUpdate).isEnabled());

        CloudHost.latestVersion("1.0.1");
        choose(main, MENU_MY_DVR);
        choose(main, MENU_ABOUT);
        assertTrue(main.findViewById(R.id.btnUpdate).isEnabled());
    }

    @Test
    public void emergencyContactsRefuseAMissingFieldAndComeBackOnReopen() throws IOException {
        MainActivity main = startWithDashcams("Front");
        choose(main, MENU_EMERGENCY);
        assertTrue(fragment(main, R.id.flMain) instanceof EmergencyContactFragment);

        ((EditText) main.findViewById(R.id.etEmail1)).setText("");
        click(main, R.id.btnOk);
        assertTrue(toasts().contains(context.getString(R.string.mydvr_emergency_star_empty)));

        ((EditText) main.findViewById(R.id.etEmail1)).setText("mum@example.org");
        ((EditText) main.findViewById(R.id.etEmailContent)).setText("Call me");
        click(main, R.id.btnOk);
        assertTrue(toasts().contains(context.getString(R.string.set_successfully)));

        choose(main, MENU_MY_DVR);
        choose(main, MENU_EMERGENCY);
        assertEquals("mum@example.org", ((EditText) main.findViewById(R.id.etEmail1)).getText().toString());
        assertEquals("Call me", ((EditText) main.findViewById(R.id.etEmailContent)).getText().toString());
    }

    @Test
    public void aTokenTheServerNoLongerKnowsClearsTheLogin() {
        parameter.setCurrentToken("unknown-token");
        MainActivity main = AppHost.start().get();

        assertFalse(parameter.isLogin());
        assertTrue(toasts().contains(context.getString(R.string.token_invalid)));
        choose(main, MENU_EMERGENCY);
        assertFalse(fragment(main, R.id.flMain) instanceof EmergencyContactFragment);
    }

    @Test
    public void repliesAreEncryptedBothWaysAndAnUnreadableRequestIsRefused() {
        String reply = PureCamPost.postCheckNewVersion(context);
        assertTrue(reply, reply.startsWith("{\"StatusCode\":0,"));

        Request request = new Request.Builder().url("http://cam-api.example/CamService/api/1003")
                .post(new FormBody.Builder().add(PureCamPost.COLUMN_PARAMS, "not-aes").build()).build();
        reply = OkHttpModule.postHttpResponseSpec(request, true, "AES_KEY_PLACEHOLDER_32_CHARS_XXX",
                "AES_IV_PLACEHOLDER_32_CHARS_XXXX");
        assertTrue(reply, reply.contains("\"StatusCode\":21"));
    }

    private static String newEmail() {
        return "user" + (++accounts) + "@example.org";
    }

    /** An account logged in on this phone as the confirm screens leave it. */
    private String logIn(String email, String nickName) throws IOException {
        String token = CloudHost.account(email, nickName);
        parameter.setCurrentToken(token);
        parameter.setUserEmail(email);
        parameter.setUserNickname(nickName);
        return token;
    }

    private MainActivity startWithDashcams(String... names) throws IOException {
        String token = logIn(newEmail(), "Eve");
        for (String name : names) CloudHost.bind(token, "CLOUD-" + name + "-" + accounts, name);
        MainActivity main = AppHost.start().get();
        assertTrue(fragment(main, R.id.flMain) instanceof MyDvrFragment);
        return main;
    }

    private void fillRegisterForm(MainActivity main, String nickName, String email) {
        ((EditText) main.findViewById(R.id.etNickName)).setText(nickName);
        ((EditText) main.findViewById(R.id.etEmail)).setText(email);
        ((EditText) main.findViewById(R.id.etConfirmEmail)).setText(email);
        if (((android.widget.CheckBox) main.findViewById(R.id.ckPolicy)).isChecked()) return;
        main.findViewById(R.id.ckPolicy).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppHost.settle(300);
        dialog(main, "MyServiceDialog").getView().findViewById(R.id.btnAgreed).performClick();
        AppHost.settle(300);
    }

    private static void enterCode(MainActivity main, String code) {
        ((EditText) main.findViewById(R.id.etCode)).setText(code);
        click(main, R.id.btnOk);
    }

    /** A tap; then the screen's clock runs on past the time a screen ignores a second tap. */
    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        AppHost.settle(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A tier-1 choice on the arched menu, as its touch handler makes it. */
    private static void choose(MainActivity main, int position) {
        find(fragment(main, R.id.flMenu).getView(), SectorMenu.class).getArchedMask().setSelectedPosition(position);
        AppHost.settle(1500);
    }

    private static View cell(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.rvPureCam);
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 720);
        View cell = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("no cell " + position, cell);
        return cell;
    }

    private static String name(MainActivity main, int position) {
        return ((TextView) cell(main, position).findViewById(R.id.tvAka)).getText().toString();
    }

    private static DialogFragment dialog(MainActivity main, String tag) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " not shown", dialog);
        return dialog;
    }

    private static Fragment fragment(MainActivity main, int container) {
        return main.getSupportFragmentManager().findFragmentById(container);
    }

    /** The texts that the screens sent to the toast strip. */
    private List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
            if ("com.beldetia.purecam.action.sidestatus.toast".equals(intent.getAction()))
                texts.add(intent.getStringExtra("bundle_toast"));
        }
        return texts;
    }

    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
