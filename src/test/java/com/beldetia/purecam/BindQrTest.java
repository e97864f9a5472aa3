package com.beldetia.purecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetia.api.PureCamPost;
import com.beldetia.purecam.mydvr.MyDvrFragment;
import com.beldetia.storage.PureCamParameter;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * J7: a dashcam bound by its QR code from My DVR, with the cloud server replacement and the
 * dashcam stand-in, through the app as it starts from LogoActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class BindQrTest {
    private static DashcamHost dashcam;

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startParties() throws IOException {
        CloudHost.start();
        dashcam = new DashcamHost(Files.createTempDirectory("dashcam").toFile());
    }

    @AfterClass
    public static void stopParties() {
        CloudHost.stop();
        dashcam.standIn.stop();
        System.clearProperty("p2p.dashcam");
    }

    @Test
    public void anUnreadableCodeIsToldAndTheDashcamsCodeBindsItIntoASlot() throws IOException {
        PureCamParameter parameter = new PureCamParameter(context);
        parameter.setCurrentToken(CloudHost.account("qr@example.org", "Quinn"));
        // The phone has a back camera, and the camera permission is granted.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = AppHost.start().get();
        assertTrue(DashcamHost.fragment(main, R.id.flMain) instanceof MyDvrFragment);

        openScan(main).onQRCodeRead("not a dashcam code", new PointF[0]);
        AppHost.settle(500);
        assertTrue(DashcamHost.toasts(context).contains(context.getString(R.string.mydvr_scan_failure)));
        assertEquals("", name(main, 0));

        openScan(main).onQRCodeRead(dashcam.dashcam.qrText(), new PointF[0]);
        DashcamHost.waitFor("the dashcam in slot 0", () -> "PureCam1".equals(name(main, 0)), 10000);
        assertEquals(DashcamHost.DID, parameter.getPureCamDID(0));
        assertTrue(PureCamPost.postRequestCarDevicesList(parameter.getCurrentToken()).contains(DashcamHost.DID));
        assertTrue(DashcamHost.toasts(context).contains(context.getString(R.string.mydvr_scan_successful)));
    }

    /** An empty slot tapped, the QR tutorial tapped away: the scan dialog's reader listener. */
    private static QRCodeReaderView.OnQRCodeReadListener openScan(MainActivity main) {
        cell(main, 0).findViewById(R.id.ivPic).performClick();
        AppHost.settle(300);
        DialogFragment tutorial = dialog(main, "AboutLocateQRDialog");
        DashcamHost.find(tutorial.getView(), ImageView.class).performClick();
        // The scan opens 500 ms after the tutorial closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHost.settle(300);
        return (QRCodeReaderView.OnQRCodeReadListener) dialog(main, "QRscanFragment");
    }

    private static DialogFragment dialog(MainActivity main, String tag) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog == null) throw new AssertionError(tag + " not shown");
        return dialog;
    }

    private static View cell(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.rvPureCam);
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 720);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String name(MainActivity main, int position) {
        return ((TextView) cell(main, position).findViewById(R.id.tvAka)).getText().toString();
    }
}
