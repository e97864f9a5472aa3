package com.beldetia.purecam;

import static com.beldetia.purecam.AppHost.choose;
import static com.beldetia.purecam.AppHost.click;
import static com.beldetia.purecam.AppHost.find;
import static com.beldetia.purecam.AppHost.fragment;
import static com.beldetia.purecam.AppHost.toasts;
import static com.beldetia.purecam.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.beldetia.storage.PureCamParameter;
import com.camera.Monitor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;

import standin.RecordingFrames;

/**
 * J24: the live view of the dashcam stand-in (Driving), through the app as it starts from
 * LogoActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrivingTest {
    /**
     * Tier-1 menu positions; MENU_LANGUAGE serves to leave Driving.
     */
    private static final int MENU_DRIVING = 0, MENU_LANGUAGE = 6;
    /** Recordings, not filtered resources as they are binary: 160x96 and 128x96. */
    private static final String FRONT = "src/test/data/playback/recording.ts", REAR = "src/test/data/driving/rear.ts";

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Raised by the decoder lambda for each frame it is given and read by waitFor on the test
     * thread, hence atomic.
     */
    private final AtomicInteger decoded = new AtomicInteger();
    /** The first bytes of each frame the decoder was given, so that a camera's frames can be told. */
    private final List<byte[]> given = new CopyOnWriteArrayList<>();
    private DashcamHost host;
    private ActivityController<MainActivity> main;

    @Before
    public void startDashcam() throws Exception {
        host = DashcamHost.inSlot(context, temp.newFolder("sd"));
        // The phone's H.264 decoder: Robolectric's stand-in codec, with room for a frame, counting them.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> {
                    decoded.incrementAndGet();
                    // Up to 64 bytes, fewer for a shorter frame.
                    byte[] head = new byte[Math.min(in.remaining(), 64)];
                    // duplicate() reads through a separate position, so out.put(in) below still
                    // gets the whole frame.
                    in.duplicate().get(head);
                    given.add(head);
                    out.put(in);
                }));
    }

    @After
    public void stopAll() {
        host.stop(context, main);
        // Drops the decoder registered in startDashcam so that the next test adds its own.
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void j24LiveViewDecodesTheStreamSavesAScreenshotAndStopsTheStreamOnLeaving() throws IOException {
        recordings(FRONT);
        View page = openDriving();
        // More than five decoded frames shows that the stream keeps flowing, beyond a single key
        // frame.
        waitFor("frames decoded", () -> decoded.get() > 5, 10000);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.pbProgress).getVisibility());

        File picture = screenshot(page);
        // The picture lands in slot 0's gallery folder, is named with eight digits, _U_ and six
        // digits, and has the front recording's 160x96 size.
        assertEquals(new File(new PureCamParameter(context).getPureCamGalleryAbsolute(context, 0)),
                picture.getParentFile());
        assertTrue(picture.getName().matches("\\d{8}_U_\\d{6}\\.jpg"));
        assertArrayEquals(new int[]{160, 96}, size(picture));

        assertTrue(host.dashcam.live().isStreaming());
        // Leaving Driving for Language must end the stream on the dashcam.
        choose(main.get(), MENU_LANGUAGE);
        waitFor("stream stopped", () -> !host.dashcam.live().isStreaming(), 5000);
    }

    @Test
    public void cameraSwitchDropsTheDecoderAndShowsTheOtherRecording() throws IOException {
        // Two recordings, front first: they are named 20240102_120000.ts and 20240102_120001.ts.
        recordings(FRONT, REAR);
        View page = openDriving();
        View progress = page.findViewById(R.id.pbProgress);
        waitFor("front camera", () -> progress.getVisibility() == View.INVISIBLE, 10000);

        page.findViewById(R.id.btnSwitchCamera).performClick();
        // The switch shows progress at once, before any rear frame arrives.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // A front key frame still on its way may build the decoder first; the rear's size then
        // builds it again, and the rear is shown once its key frame is decoded.
        byte[] rearKey = Arrays.copyOf(firstVideoFrame(REAR), 64);
        waitFor("rear camera", () -> progress.getVisibility() == View.INVISIBLE
                && given.stream().anyMatch(head -> Arrays.equals(head, rearKey)), 10000);
        // 128x96 is the rear recording's size, so the screenshot shows the rear camera.
        assertArrayEquals(new int[]{128, 96}, size(screenshot(page)));
    }

    @Test
    public void dashcamWithoutRecordingsRefusesTheStreamAndNoScreenshotIsTaken() {
        View page = openDriving();
        waitFor("refusal", () -> toasts(context).contains(context.getString(R.string.playback_connection_fail)), 10000);

        page.findViewById(R.id.btnScreenshot).performClick();
        AppHost.settle(500);
        // No screenshot dialog, no media scan, and no frame ever decoded.
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("ScreenshotEffectDialog"));
        assertNull(scanned());
        assertEquals(0, decoded.get());
    }

    /** Copies recordings into the dashcam's folder under names in camera order. */
    private void recordings(String... paths) throws IOException {
        // Index i becomes the name's last digit, so the names stay in camera order for up to ten
        // paths.
        for (int i = 0; i < paths.length; i++) {
            Files.copy(new File(paths[i]).toPath(), new File(host.dashcam.getFolder(), "20240102_12000" + i + ".ts").toPath());
        }
    }

    /**
     * Starts the app and chooses Driving. The window gives the Monitor its surface as soon as the
     * screen's view is made, as a phone does before the stream can come.
     */
    private View openDriving() {
        main = AppHost.start();
        // Registered before choose so that the callback sees Driving's view being created; false
        // limits it to this manager's fragments and leaves out their children.
        main.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                        Monitor monitor = find(v, Monitor.class);
                        // Only a view that holds a Monitor gets the call; other screens' views are
                        // passed by.
                        if (monitor != null) monitor.surfaceCreated(monitor.getHolder());
                    }
                }, false);
        choose(main.get(), MENU_DRIVING);
        return fragment(main.get(), R.id.flDriving).getView();
    }

    /** Presses the screenshot button; the picture the media store is told of. */
    private File screenshot(View page) {
        click(page.findViewById(R.id.btnScreenshot));
        // Waits for the media-scan broadcast that names the saved picture.
        waitFor("picture", () -> scanned() != null, 5000);
        return scanned();
    }

    private static byte[] firstVideoFrame(String recording) throws IOException {
        try (RecordingFrames frames = new RecordingFrames(new File(recording))) {
            // Skips non-video frames until the first video one.
            RecordingFrames.Frame frame = frames.next();
            while (!frame.video) frame = frames.next();
            return frame.data;
        }
    }

    private File scanned() {
        for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
            // The file path is taken from the intent's data URI.
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) return new File(intent.getData().getPath());
        }
        return null;
    }

    private static int[] size(File picture) throws IOException {
        byte[] jpeg = Files.readAllBytes(picture.toPath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without building a bitmap; under the
        // native graphics mode this reads the real JPEG.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        return new int[]{options.outWidth, options.outHeight};
    }
}
