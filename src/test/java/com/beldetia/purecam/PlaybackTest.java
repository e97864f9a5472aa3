package com.beldetia.purecam;

import static com.beldetia.purecam.AppHost.click;
import static com.beldetia.purecam.AppHost.find;
import static com.beldetia.purecam.AppHost.fragment;
import static com.beldetia.purecam.AppHost.text;
import static com.beldetia.purecam.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.beldetia.p2p.P2PFileDownloadRunnable;
import com.beldetia.purecam.playback.VideoContentFragment;
import com.beldetia.storage.PureCamParameter;
import com.p2p.pppp_api.PPCS_APIs;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * J21-J23: Playback > Videos, the player and Playback > Album against the dashcam stand-in serving
 * a folder of small files (src/test/data/playback), from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the cells show their thumbnails by ImageView.setImageURI
@Config(qualifiers = "h1200dp") // every row of the lists on the screen at once
public class PlaybackTest {
    /**
     * VIDEOS and ALBUM are Playback's tier-2 entries, passed to open.
     */
    private static final int MENU_PLAYBACK = 1, VIDEOS = 0, ALBUM = 1;

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private DashcamHost host;
    private ActivityController<MainActivity> main;

    @Before
    public void startDashcam() throws Exception {
        host = DashcamHost.inSlot(context, temp.newFolder("sd"));
        // Granted before the app starts, ahead of the downloads to Movies and Pictures.
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Buffers as large as a device's decoders have: Robolectric's default is smaller than a key frame.
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in));
        // One copying decoder serves both the video and the audio track.
        ShadowMediaCodec.addDecoder("video/avc", copy);
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", copy);
    }

    @After
    public void stopAll() {
        host.stop(context, main);
    }

    @Test
    public void j21VideosGroupedByDateNewestFirstWithThumbnailsAndSelectedOnesDeletedAndAnotherDashcamsListed() throws Exception {
        // Names follow month, day, year, _F_ and time: two videos on 01012024, one on 12312023,
        // and a .jpg that shares the 120000 video's name.
        put("recording.ts", "12312023_F_235959.ts");
        put("recording.ts", "01012024_F_000001.ts");
        put("recording.ts", "01012024_F_120000.ts");
        put("recording.jpg", "01012024_F_120000.jpg");
        File second = host.standIn.addDashcam("DASHCAM-TEST-2", temp.newFolder("sd2")).getFolder();
        Files.write(new File(second, "02022024_F_080000.ts").toPath(), resource("recording.ts"));
        new PureCamParameter(context).setPureCamDID(1, "DASHCAM-TEST-2");
        new PureCamParameter(context).setPureCamName(1, "Van");
        View page = open(VIDEOS);
        // Dates are listed newest first: 01012024, then 12312023.
        waitFor("dates", () -> texts(page, R.id.tvDate).equals(Arrays.asList("01012024", "12312023")), 10000);
        byte[] thumbnail = resource("recording.jpg");
        // A thumbnail cached under thumb_video_ must hold exactly the bytes of recording.jpg, the
        // .jpg paired with the video.
        waitFor("thumbnail", () -> cached("thumb_video_", thumbnail), 10000);

        List<View> videos = all(page, R.id.ivVideoBk1);
        // A long click enters selection mode, which shows the delete check boxes.
        videos.get(0).performLongClick();
        AppHost.settle(300);
        // Rows hold up to two videos: both 01012024 videos are in row 0 (ckDelete1 and ckDelete2)
        // and the 12312023 video is in row 1 (ckDelete1), so all three get selected.
        click(all(page, R.id.ckDelete1).get(0));
        click(all(page, R.id.ckDelete2).get(0));
        click(all(page, R.id.ckDelete1).get(1));
        click(page.findViewById(R.id.btnDelete));
        click(dialog("PlaybackDeleteDialog").getView().findViewById(R.id.btnConfirm));

        waitFor("empty text", () -> main.get().findViewById(R.id.textViewEmpty).getVisibility() == View.VISIBLE, 10000);
        // The folder ends empty, so the .jpg beside the deleted video went too.
        assertEquals(0, host.dashcam.getFolder().list().length);

        // The other dashcam's button, while the list is empty: the page reconnects and shows its list.
        click(page.findViewById(R.id.rbDevice1));
        // A longer wait, because the switch reconnects before it lists.
        waitFor("second dashcam's dates", () -> texts(page, R.id.tvDate).equals(Arrays.asList("02022024")), 15000);
    }

    @Test
    public void j22PlayerPlaysPausesResumesSeeksDownloadsAnMp4AndDeletes() throws Exception {
        put("recording.ts", "01012024_F_120000.ts");
        put("recording.ts", "12312023_F_235959.ts");
        View page = open(VIDEOS);
        waitFor("list", () -> all(page, R.id.ivVideoBk1).size() == 2, 10000);
        // Row 0's first cell is the newest video, 01012024_F_120000.
        click(all(page, R.id.ivVideoBk1).get(0));
        Fragment player = dialog("PlaybackVideoDialog");
        // The player counts as ready once a playing VideoContentFragment reports progress above
        // zero.
        waitFor("frames", () -> content(player) != null && content(player).getVideoProgress() > 0, 10000);
        VideoContentFragment video = content(player);

        click(player.getView().findViewById(R.id.btnPause));
        long paused = video.getVideoProgress();
        // Half a second after the pause, the progress must not have moved.
        AppHost.settle(500);
        assertEquals(paused, video.getVideoProgress());
        click(player.getView().findViewById(R.id.btnPlay));
        waitFor("resumed", () -> video.getVideoProgress() > paused, 5000);
        SeekBar seekBar = player.getView().findViewById(R.id.sbProgress);
        seekBar.setProgress(600);
        // setProgress alone doesn't run the listener's end-of-drag code, so onStopTrackingTouch is
        // called by hand to make the seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // Only a lower bound is checked, because playback keeps moving after the seek.
        waitFor("seeked", () -> video.getVideoProgress() >= 1800, 5000);

        click(player.getView().findViewById(R.id.btnDownload));
        PureCamParameter parameter = new PureCamParameter(context);
        File movies = new File(parameter.getPureCamMoviesAbsolute(context, 0));
        // The .mp4 must exist, and no .ts of the same name may remain in Movies.
        waitFor("mp4", () -> new File(movies, "01012024_F_120000.mp4").exists() && !new File(movies, "01012024_F_120000.ts").exists(), 10000);
        // The saved .mp4 holds the recording's bytes unchanged.
        assertArrayEquals(resource("recording.ts"), Files.readAllBytes(new File(movies, "01012024_F_120000.mp4").toPath()));

        click(player.getView().findViewById(R.id.btnDelete));
        click(dialog("PlaybackDeleteDialog").getView().findViewById(R.id.btnConfirm));
        // Deleting from the player closes it, reloads the list with only 12312023 left, and
        // removes the file from the dashcam.
        waitFor("player closed", () -> main.get().getSupportFragmentManager().findFragmentByTag("PlaybackVideoDialog") == null, 10000);
        waitFor("list reloaded", () -> texts(page, R.id.tvDate).equals(Arrays.asList("12312023")), 10000);
        assertFalse(new File(host.dashcam.getFolder(), "01012024_F_120000.ts").exists());
    }

    @Test
    public void j23AlbumGridOpensAPhotoFullSizeSavesItToPicturesAndDeletesIt() throws Exception {
        put("photo.jpg", "a.jpg");
        put("photo.jpg", "b.jpg");
        View page = open(ALBUM);
        // One cached thumbnail per photo, each 320 pixels wide, read with ImageIO on the JVM.
        waitFor("thumbnails", () -> cacheFiles("thumb_photo_").size() == 2, 10000);
        assertEquals(320, ImageIO.read(cacheFiles("thumb_photo_").get(0)).getWidth());

        click(all(page, R.id.ivAlbumFrame).get(0));
        Fragment album = dialog("PlaybackAlbumDialog");
        byte[] photo = resource("photo.jpg");
        // The full-size photo is cached under photo_ with the dashcam's bytes unchanged.
        waitFor("full photo", () -> cached("photo_", photo), 10000);
        // A short settle lets the dialog hide its progress bar once the photo shows.
        AppHost.settle(300);
        assertEquals(View.INVISIBLE, album.getView().findViewById(R.id.pbProgress).getVisibility());

        click(album.getView().findViewById(R.id.btnDownload));
        PureCamParameter parameter = new PureCamParameter(context);
        // Saved byte for byte into slot 0's gallery under the dashcam's name, a.jpg.
        assertArrayEquals(photo,
                Files.readAllBytes(new File(parameter.getPureCamGalleryAbsolute(context, 0), "a.jpg").toPath()));

        click(album.getView().findViewById(R.id.btnDelete));
        click(dialog("PlaybackDeleteDialog").getView().findViewById(R.id.btnConfirm));
        // After the delete, the grid lists only b.jpg, the file is gone from the dashcam, and the
        // dialog is closed.
        waitFor("grid reloaded", () -> all(page, R.id.ivAlbumFrame).size() == 1, 10000);
        assertFalse(new File(host.dashcam.getFolder(), "a.jpg").exists());
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("PlaybackAlbumDialog"));
    }

    /** A swipe starts the next video 2 s later, but not once the screen has been left meanwhile. */
    @Test
    public void j22ASwipedPageStartsNoVideoAfterTheScreenIsLeft() throws Exception {
        put("recording.ts", "01012024_F_120000.ts");
        put("recording.ts", "12312023_F_235959.ts");
        View page = open(VIDEOS);
        waitFor("list", () -> all(page, R.id.ivVideoBk1).size() == 2, 10000);
        click(all(page, R.id.ivVideoBk1).get(0));
        Fragment player = dialog("PlaybackVideoDialog");
        waitFor("playing", () -> content(player) != null, 10000);

        ((ViewPager) player.getView().findViewById(R.id.vpContent)).setCurrentItem(1);
        main.pause();
        AppHost.settle(3000);
        assertNull(content(player));
        // Ended by hand and main cleared, so that host.stop in stopAll does not pause it a second
        // time.
        main.stop().destroy();
        main = null;
    }

    /** A delete the dashcam refuses (the photo went meanwhile) lists the album again. */
    @Test
    public void j23AlbumDeleteTheDashcamRefusesListsTheAlbumAgain() throws Exception {
        put("photo.jpg", "a.jpg");
        put("photo.jpg", "b.jpg");
        View page = open(ALBUM);
        waitFor("grid", () -> all(page, R.id.ivAlbumFrame).size() == 2, 10000);
        // The long click enters selection mode, and the click then selects a.jpg, the first cell.
        all(page, R.id.ivAlbumFrame).get(0).performLongClick();
        AppHost.settle(300);
        click(all(page, R.id.ivAlbumFrame).get(0));
        // Removed without the app knowing, so the dashcam refuses the delete.
        new File(host.dashcam.getFolder(), "a.jpg").delete();
        click(page.findViewById(R.id.btnDelete));
        click(dialog("PlaybackDeleteDialog").getView().findViewById(R.id.btnConfirm));
        // The grid is listed again from the dashcam and shows only b.jpg.
        waitFor("grid listed again", () -> all(page, R.id.ivAlbumFrame).size() == 1, 10000);
    }

    /** Re-creating the activity (the phone turned) while a photo is open closes it without a crash. */
    @Test
    public void j23AlbumRecreatedWhileAPhotoIsOpen() throws Exception {
        put("photo.jpg", "a.jpg");
        View page = open(ALBUM);
        waitFor("grid", () -> all(page, R.id.ivAlbumFrame).size() == 1, 10000);
        click(all(page, R.id.ivAlbumFrame).get(0));
        dialog("PlaybackAlbumDialog");

        // recreate rebuilds the activity as a rotation would; the album dialog must not survive
        // it.
        main.recreate();
        AppHost.settle(1000);
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("PlaybackAlbumDialog"));
    }

    /**
     * The file reader on channel 3 keeps the chunks that start the file or continue it, skips
     * others (a stale chunk of an earlier transfer, one of another file) and completes at the
     * total; a link that closes half way deletes what it wrote.
     */
    @Test
    public void channel3ChunksAreCheckedInOrderAndIdAndAClosedLinkLeavesNoFile() throws Exception {
        byte[] whole = "0123456789".getBytes();
        // Worked through: id 7's two chunks are skipped. Id 5's "0123" has sent 4, equal to its
        // size 4, so it starts the file (4/10). "xyz" claims sent 9 where 4 + 3 = 7 is next, so it
        // is skipped. "456" reaches 7, and "789" reaches 10, the total, which completes file 5.
        List<String> events = download(
                chunk(7, 3, 3, 10, "old"), chunk(7, 3, 9, 10, "old"), chunk(5, 4, 4, 10, "0123"),
                chunk(5, 3, 9, 10, "xyz"), chunk(5, 3, 7, 10, "456"), chunk(5, 3, 10, 10, "789"));
        assertEquals(Arrays.asList("4/10", "7/10", "10/10", "completed 5"), events);
        assertArrayEquals(whole, Files.readAllBytes(new File(temp.getRoot(), "got").toPath()));

        // One chunk, then the peer closes with six bytes still missing: the reader reports 4/10,
        // then an error, and deletes got.
        events = download(chunk(5, 4, 4, 10, "0123"));
        assertEquals("4/10", events.get(0));
        assertTrue(events.get(1).startsWith("error"));
        assertFalse(new File(temp.getRoot(), "got").exists());
    }

    /** The thumbnails a list keeps are found under their own kind and id only. */
    @Test
    public void thumbnailCacheFindsAThumbnailUnderItsOwnKindAndId() throws Exception {
        // Id 17's photo thumbnail exists; id 1, and the video and full-photo kinds for 17, must
        // each miss.
        Files.write(new File(PureCamParameter.getThumbPhotoPath(context, 17)).toPath(), new byte[1]);
        assertTrue(PureCamParameter.hasThumbPhotoJpg(context, 17));
        assertFalse(PureCamParameter.hasThumbPhotoJpg(context, 1));
        assertFalse(PureCamParameter.hasThumbVideoJpg(context, 17));
        assertFalse(PureCamParameter.hasPhotoJpg(context, 17));
    }

    /** Opens Playback on its tier-2 entry child from the app's start. */
    private View open(int child) {
        // Kept in main so that stopAll can end the activity.
        main = AppHost.start(MENU_PLAYBACK, child);
        return fragment(main.get(), R.id.flMain).getView();
    }

    private void put(String resource, String name) throws IOException {
        Files.write(new File(host.dashcam.getFolder(), name).toPath(), resource(resource));
    }

    /** A file of src/test/data/playback (not a filtered resource: these are binary). */
    private static byte[] resource(String name) throws IOException {
        // Relative to the working directory the tests run in.
        return Files.readAllBytes(new File("src/test/data/playback", name).toPath());
    }

    private Fragment dialog(String tag) {
        FragmentManager manager = main.get().getSupportFragmentManager();
        // Waits for both the fragment and its view, since callers go straight to getView().
        waitFor(tag, () -> manager.findFragmentByTag(tag) != null && manager.findFragmentByTag(tag).getView() != null, 5000);
        return manager.findFragmentByTag(tag);
    }

    private static VideoContentFragment content(Fragment player) {
        // Returns the first child page that is playing, or null when none is, which the swipe test
        // relies on.
        for (Fragment page : player.getChildFragmentManager().getFragments()) {
            if (page instanceof VideoContentFragment && ((VideoContentFragment) page).isPlaying())
                return (VideoContentFragment) page;
        }
        return null;
    }

    private List<File> cacheFiles(String prefix) {
        List<File> files = new ArrayList<>();
        // The prefixes thumb_video_, thumb_photo_ and photo_ keep the cached kinds apart, since
        // none starts with another.
        for (File file : context.getCacheDir().listFiles()) {
            if (file.getName().startsWith(prefix)) files.add(file);
        }
        return files;
    }

    /**
     * Compares whole file contents; an IOException becomes an AssertionError so that this can run
     * inside waitFor's conditions without a checked exception.
     */
    private boolean cached(String prefix, byte[] content) {
        try {
            for (File file : cacheFiles(prefix)) {
                if (Arrays.equals(content, Files.readAllBytes(file.toPath()))) return true;
            }
            return false;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The views with id in the list on page, top to bottom. */
    private static List<View> all(View page, int id) {
        List<View> views = new ArrayList<>();
        // Only rows the RecyclerView has laid out are searched, and the h1200dp qualifier makes
        // that all of them.
        RecyclerView list = find(page, RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) collect(list.getChildAt(i), id, views);
        return views;
    }

    private static void collect(View view, int id, List<View> views) {
        // Searches depth first, so matches come in layout order; a view with the id that isn't
        // visible is not counted.
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, views);
        }
    }

    private static List<String> texts(View page, int id) {
        List<String> texts = new ArrayList<>();
        // text is AppHost's reading of each matched view.
        for (View view : all(page, id)) texts.add(text(view));
        return texts;
    }

    /** A file chunk on channel 3: its head (see AVStreamIOHead) and its bytes. */
    private static byte[] chunk(int fileId, int size, int sent, int total, String data) {
        // Worked example: chunk(5, 4, 4, 10, "0123") is 24 bytes. Byte 0 is 3; bytes 1-4 hold 4
        // (size), 5-8 hold 5 (id), 9-12 hold 4 (sent) and 13-16 hold 10 (total), each
        // little-endian. Bytes 17-19 stay zero, and "0123" fills bytes 20-23.
        byte[] chunk = new byte[20 + data.length()];
        chunk[0] = 3;
        int[] fields = {size, fileId, sent, total};
        for (int f = 0; f < fields.length; f++) {
            // Byte b of a field holds its bits 8b to 8b+7, least significant byte first.
            for (int b = 0; b < 4; b++) chunk[1 + 4 * f + b] = (byte) (fields[f] >>> (8 * b));
        }
        System.arraycopy(data.getBytes(), 0, chunk, 20, data.length());
        return chunk;
    }

    /**
     * Runs the app's reader of file 5 on a session to a peer that sends chunks on channel 3 and
     * then closes; returns what the reader reported.
     */
    private List<String> download(byte[]... chunks) throws Exception {
        List<String> events = new ArrayList<>();
        // Backlog 1 on loopback, for the single session made below.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("p2p.dashcam", "127.0.0.1:" + peer.getLocalPort());
            Thread serve = new Thread(() -> {
                try (Socket socket = peer.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // Consumes the client's first message, one byte and then a little-endian
                    // length, and skips its body without checking it.
                    in.read();
                    in.skipBytes(Integer.reverseBytes(in.readInt()));
                    OutputStream out = socket.getOutputStream();
                    // A fixed six-byte answer, sent before any chunk.
                    out.write(new byte[]{0, 1, 0, 0, 0, 0});
                    for (byte[] chunk : chunks) {
                        // Each chunk is framed as channel byte 3, then its length as four
                        // little-endian bytes, then the chunk itself.
                        out.write(3);
                        for (int b = 0; b < 4; b++) out.write(chunk.length >>> (8 * b));
                        out.write(chunk);
                    }
                    out.flush();
                    // Holds the socket open 300 ms after the last chunk; the close that follows is
                    // what the reader meets when the file is incomplete.
                    Thread.sleep(300);
                } catch (IOException | InterruptedException ignored) {
                }
            });
            serve.start();
            // Initialize and connect run on the test thread while serve waits in accept.
            PPCS_APIs.PPCS_Initialize("");
            int session = PPCS_APIs.PPCS_Connect("PEER");
            // run() is called directly, so the reader works on the test thread and events is
            // filled before it returns.
            new P2PFileDownloadRunnable(session, 5, new File(temp.getRoot(), "got").getPath(),
                    new P2PFileDownloadRunnable.OnDownloadListener() {
                        public void onDownloading(int current, int total) { events.add(current + "/" + total); }
                        public void onCompleted(int id, String path) { events.add("completed " + id); }
                        public void onError(String message) { events.add("error " + message); }
                        public void onStop() { events.add("stop"); }
                    }).run();
            // serve.join waits for the peer's sleep and close before the ServerSocket is closed.
            PPCS_APIs.PPCS_Close(session);
            serve.join();
        }
        return events;
    }
}
