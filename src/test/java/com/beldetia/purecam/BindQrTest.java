package com.beldetia.purecam;

import static com.beldetia.purecam.AppHost.cell;
import static com.beldetia.purecam.AppHost.dialog;
import static com.beldetia.purecam.AppHost.name;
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
import android.widget.ImageView;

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

import plugin.encryption.RichAES;

/**
 * J7: a dashcam bound by its QR code from My DVR, with the cloud server replacement and the
 * dashcam stand-in, through the app as it starts from LogoActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class BindQrTest {
    /**
     * Static because it is made in the static BeforeClass method and stopped in the static
     * AfterClass method.
     */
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
        // The token comes from an account registered and confirmed on the replacement server, so
        // the device list checked at the end belongs to this account.
        parameter.setCurrentToken(CloudHost.account("qr@example.org", "Quinn"));
        // The phone has a back camera, and the camera permission is granted.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = AppHost.start().get();
        assertTrue(AppHost.fragment(main, R.id.flMain) instanceof MyDvrFragment);

        openScan(main).onQRCodeRead("not a dashcam code", new PointF[0]);
        AppHost.settle(500);
        assertTrue(AppHost.toasts(context).contains(context.getString(R.string.mydvr_scan_failure)));
        // After a refused code, slot 0 still has an empty name.
        assertEquals("", name(main, 0));
        // A code holding a JSON array is refused as well.
        String key = "1234567890ABCDEFGHIJKL0987654321";
        openScan(main).onQRCodeRead(new RichAES(key, 256, key).encrypt("[{\"DID\":\"" + DashcamHost.DID + "\"}]"),
                new PointF[0]);
        AppHost.settle(500);
        assertEquals("", name(main, 0));

        openScan(main).onQRCodeRead(dashcam.dashcam.qrText(), new PointF[0]);
        AppHost.waitFor("the dashcam in slot 0", () -> "PureCam1".equals(name(main, 0)), 10000);
        assertEquals(DashcamHost.DID, parameter.getPureCamDID(0));
        // The server is asked directly with the same token, so this checks the cloud side as well
        // as the slot.
        assertTrue(PureCamPost.postRequestCarDevicesList(parameter.getCurrentToken()).contains(DashcamHost.DID));
        assertTrue(AppHost.toasts(context).contains(context.getString(R.string.mydvr_scan_successful)));
    }

    /** An empty slot tapped, the QR tutorial tapped away: the scan dialog's reader listener. */
    private static QRCodeReaderView.OnQRCodeReadListener openScan(MainActivity main) {
        cell(main, R.id.rvPureCam, 0).findViewById(R.id.ivPic).performClick();
        AppHost.settle(300);
        DialogFragment tutorial = dialog(main, "AboutLocateQRDialog");
        // The tutorial's ImageView is tapped to close it, which starts the delayed scan.
        AppHost.find(tutorial.getView(), ImageView.class).performClick();
        // The scan opens 500 ms after the tutorial closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHost.settle(300);
        // The scan dialog itself is the reader listener, so onQRCodeRead can be given a decoded
        // text without any camera frame.
        return (QRCodeReaderView.OnQRCodeReadListener) dialog(main, "QRscanFragment");
    }
}
