/*
 * Checks the My DVR cloud clip page against CloudHost: clips written into the server's data folder
 * appear grouped by day with thumbnails, play from the server, download through
 * OkHttpDownloadService and are deleted on the server. Each test binds a new dashcam through
 * dashcam(), whose counter gives every test its own clip folder. Clips are placed before the app
 * starts, and the page is opened by tapping the cover of slot 0. download drives the download
 * service by hand, with the activity paused while it runs.
 */
package com.beldetia.purecam;

import static com.beldetia.purecam.AppHost.cell;
import static com.beldetia.purecam.AppHost.click;
import static com.beldetia.purecam.AppHost.dialog;
import static com.beldetia.purecam.AppHost.fragment;
import static com.beldetia.purecam.AppHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.beldetia.purecam.mydvr.MyDvrVideoFragment;
import com.beldetia.storage.PureCamParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import plugin.okhttp3.OkHttpDownloadService;

/**
 * J12: a dashcam's cloud clips on the cloud server replacement, through the app as it starts from
 * LogoActivity: listed by date with thumbnails, played, downloaded and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudVideoTest {
    /**
     * Counter that gives each test's dashcam its own id, and so its own clip folder on the server.
     */
    private static int dashcams;

    private final Context context = RuntimeEnvironment.getApplication();
    private final PureCamParameter parameter = new PureCamParameter(context);

    @BeforeClass
    public static void startCloud() throws IOException {
        CloudHost.start();
    }

    @AfterClass
    public static void stopCloud() {
        CloudHost.stop();
    }

    @Test
    public void cloudClipsAreListedByDateAndOneIsPlayedDownloadedAndDeleted() throws Exception {
        String did = dashcam();
        // The newest clip's bytes are kept to compare with what is played and saved.
        byte[] newer = clip(did, "20240302111500M");
        clip(did, "20240302101500M");
        clip(did, "20240301090000M");
        ActivityController<MainActivity> app = AppHost.start();
        MainActivity main = app.get();
        // Tapping the cover of slot 0 opens that dashcam's cloud clips.
        cell(main, R.id.rvPureCam, 0).findViewById(R.id.ivPic).performClick();
        AppHost.settle(1500);
        assertTrue(fragment(main, R.id.flMain) instanceof MyDvrVideoFragment);

        // Newest day first: row 0 is the header of the later day and row 2 that of the earlier
        // day; rows 1 and 3 hold their clips.
        assertEquals("20240302", text(cell(main, R.id.rvVideos, 0).findViewById(R.id.tvDate)));
        assertEquals("20240301", text(cell(main, R.id.rvVideos, 2).findViewById(R.id.tvDate)));
        ImageView thumb = cell(main, R.id.rvVideos, 3).findViewById(R.id.ivVideoThumb1);
        // Thumbnails load asynchronously, so the test polls up to 5 seconds.
        for (long end = System.currentTimeMillis() + 5000; thumb.getDrawable() == null
                && System.currentTimeMillis() < end; ) AppHost.settle(100);
        assertNotNull("no thumbnail", thumb.getDrawable());

        // The first clip of row 1 is the newest one, as the bytes checked below show.
        cell(main, R.id.rvVideos, 1).findViewById(R.id.ivVideoBk1).performClick();
        AppHost.settle(1000);
        View player = dialog(main, "MyDVRVideoDialog").getView();
        ShadowVideoView video = shadowOf(playing(player));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The video's uri must serve exactly the bytes of that clip.
        assertArrayEquals(newer, get(video.getVideoURIString()));

        File saved = download(app, player, "20240302111500M"); // ends while the app is in the background
        assertTrue(player.findViewById(R.id.btnDownload).isEnabled());
        assertArrayEquals(newer, Files.readAllBytes(saved.toPath()));

        click(player.findViewById(R.id.btnDelete));
        click(dialog(main, "PlaybackDeleteDialog").getView().findViewById(R.id.btnConfirm));
        AppHost.settle(1000);
        assertFalse(new File(CloudHost.data(), "clips/" + did + "/20240302111500M.mp4").exists());
        // After the delete only one clip is left in row 1, so its second thumbnail is hidden.
        assertEquals(View.INVISIBLE, cell(main, R.id.rvVideos, 1).findViewById(R.id.ivVideoThumb2).getVisibility());
    }

    @Test
    public void aDaysClipsGoInRowsOfFour() throws Exception {
        String did = dashcam();
        // Five clips of one day.
        for (int i = 0; i < 5; i++) clip(did, "2024030510000" + i + "M");
        MainActivity main = AppHost.start().get();
        cell(main, R.id.rvPureCam, 0).findViewById(R.id.ivPic).performClick();
        AppHost.settle(1500);

        // One header, a row of four and a row of one make 3 items.
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.rvVideos)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, cell(main, R.id.rvVideos, 1).findViewById(R.id.ivVideoThumb4).getVisibility());
        assertEquals(View.VISIBLE, cell(main, R.id.rvVideos, 2).findViewById(R.id.ivVideoThumb1).getVisibility());
        assertEquals(View.INVISIBLE, cell(main, R.id.rvVideos, 2).findViewById(R.id.ivVideoThumb2).getVisibility());
    }

    @Test
    public void aClipGoneFromTheServerFailsToDownloadAndIsNotSaved() throws Exception {
        String did = dashcam();
        clip(did, "20240303080000M");
        ActivityController<MainActivity> app = AppHost.start();
        MainActivity main = app.get();
        cell(main, R.id.rvPureCam, 0).findViewById(R.id.ivPic).performClick();
        AppHost.settle(1500);
        cell(main, R.id.rvVideos, 1).findViewById(R.id.ivVideoBk1).performClick();
        AppHost.settle(1000);
        // The clip is removed on the server after the player has opened, so the download must
        // fail.
        assertTrue(new File(CloudHost.data(), "clips/" + did + "/20240303080000M.mp4").delete());

        File saved = download(app, dialog(main, "MyDVRVideoDialog").getView(), "20240303080000M");
        assertEquals(context.getString(R.string.playback_download_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(saved.exists());
    }

    /**
     * Downloads the shown clip through the download service, with the app paused until the
     * download has ended; the file it is saved to.
     */
    private File download(ActivityController<MainActivity> app, View player, String name) {
        // Granted so the download may be written to the movies folder on external storage.
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(player.findViewById(R.id.btnDownload));
        // The click only starts the service; the test takes that intent and runs the service
        // itself.
        Intent download = shadowOf(app.get()).getNextStartedService();
        // Paused first, so the download ends while the app is in the background.
        app.pause();
        Robolectric.buildService(OkHttpDownloadService.class, download).create().startCommand(0, 1);
        // The download button is enabled again once the download has ended, successfully or not.
        for (long end = System.currentTimeMillis() + 5000; !player.findViewById(R.id.btnDownload).isEnabled()
                && System.currentTimeMillis() < end; ) AppHost.settle(100);
        app.resume();
        // The movies folder of slot 0, with the clip's name and .mp4.
        return new File(parameter.getPureCamMoviesAbsolute(context, 0), name + ".mp4");
    }

    /** A dashcam bound to a new account that is logged in on this phone. */
    private String dashcam() throws IOException {
        // CLIPS- with the counter, bound to a fresh account that is then logged in on this phone.
        String did = "CLIPS-" + (++dashcams);
        CloudHost.bind(CloudHost.logIn(context, CloudHost.newEmail(), "Cam"), did, "Car");
        return did;
    }

    /** A clip of a few random bytes in the server's folder of that dashcam, with its thumbnail. */
    private static byte[] clip(String did, String name) throws IOException {
        File folder = new File(CloudHost.data(), "clips/" + did);
        folder.mkdirs();
        // 3000 random bytes, so the clip's content cannot be matched by chance.
        byte[] bytes = new byte[3000];
        new Random().nextBytes(bytes);
        Files.write(new File(folder, name + ".mp4").toPath(), bytes);
        try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".jpg"))) {
            // A small JPEG with the same name serves as the clip's thumbnail on the server.
            Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return bytes;
    }

    private static byte[] get(String url) throws IOException {
        // Fetches a url directly, outside the app, to compare what the server serves.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }

    /** The player page whose video is shown. */
    private static VideoView playing(View view) {
        // Depth-first search that returns the first visible VideoView, skipping hidden ones, or
        // null if there is none.
        if (view instanceof VideoView && view.getVisibility() == View.VISIBLE) return (VideoView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView found = playing(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
