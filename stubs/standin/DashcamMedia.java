/*
 * Part of the dashcam stand-in (see DashcamStandIn); not the dashcam's firmware: the recordings
 * and photos on its SD card, the files of its folder. It lists them, sends their thumbnails,
 * transfers a file on the file channel and deletes files.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.p2p.pppp_api.AVStreamIOHead;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The recordings are the .ts files of the folder (MPEG-TS, see RecordingFrames), the photos its
 * .jpg files but those that are a recording's thumbnail: a JPEG with a recording's base name
 * ("x.ts" and "x.jpg"). Each file keeps the id it was first listed under. A recording named in
 * the dashcam's form MMddyyyy_X_HHmmss... (the app groups by that date and sorts by that time) is
 * listed under its name; another gets that form from its last-modified time in front of its name.
 */
public class DashcamMedia implements DashcamHandler {

    private static final int CMD_REQUEST_VIDEO_LIST = 1058;
    private static final int CMD_SERVER_VIDEO_LIST = 1059;
    private static final int CMD_REQUEST_PHOTO_LIST = 1060;
    private static final int CMD_SERVER_PHOTO_LIST = 1061;
    private static final int CMD_REQUEST_FILE = 1062;
    private static final int CMD_CLIENT_CANCEL_FILE = 1065;
    private static final int CMD_REQUEST_THUMBNAIL = 1068;
    private static final int CMD_SERVER_THUMBNAIL = 1069;
    private static final int CMD_REQUEST_DEL_FILE = 1070;

    private static final byte TYPE_FILE = 3;
    /**
     * The most the app's file reader takes in one chunk.
     */
    private static final int CHUNK_SIZE = 256 * 1024;
    private static final int THUMBNAIL_WIDTH = 320;
    private static final Pattern DASHCAM_NAME = Pattern.compile("\\d{8}.{3}\\d{6}.*");

    private final Map<String, Integer> mIds = new HashMap<>();
    private int mNextId = 1;
    /**
     * Per recording name: its last-modified time, its length and its duration in ms.
     */
    private final Map<String, long[]> mDurations = new HashMap<>();
    private final Map<DashcamLink, Transfer> mTransfers = new ConcurrentHashMap<>();

    @Override
    public boolean handle(Dashcam dashcam, DashcamLink link, int command, int requestCode, JsonObject body)
            throws IOException {
        switch (command) {
            case CMD_REQUEST_VIDEO_LIST:
            case CMD_REQUEST_PHOTO_LIST: {
                boolean videos = command == CMD_REQUEST_VIDEO_LIST;
                JsonArray list = new JsonArray();
                for (File file : files(dashcam.getFolder(), videos)) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("file_id", id(file));
                    entry.addProperty("file_name", videos ? listedName(file) : file.getName());
                    if (videos) {
                        entry.addProperty("file_duration", duration(file));
                    }
                    list.add(entry);
                }
                link.reply(command, requestCode, 0);
                JsonObject reply = DashcamLink.result(0);
                reply.add("file_list", list);
                link.sendJson(videos ? CMD_SERVER_VIDEO_LIST : CMD_SERVER_PHOTO_LIST, requestCode, reply);
                return true;
            }
            case CMD_REQUEST_THUMBNAIL: {
                int id = fileId(body);
                File file = file(dashcam.getFolder(), id);
                byte[] thumbnail = file == null ? null : thumbnail(file);
                link.reply(command, requestCode, thumbnail == null ? DashcamLink.ERROR_PARAMETERS : 0);
                if (thumbnail != null) {
                    byte[] packet = new byte[AVStreamIOHead.HEAD_SIZE + thumbnail.length];
                    System.arraycopy(AVStreamIOHead.commandHead(CMD_SERVER_THUMBNAIL, requestCode, thumbnail.length),
                            0, packet, 0, AVStreamIOHead.HEAD_SIZE);
                    writeInt(packet, 13, id);
                    System.arraycopy(thumbnail, 0, packet, AVStreamIOHead.HEAD_SIZE, thumbnail.length);
                    link.send(DashcamLink.CHANNEL_DATA, packet);
                }
                return true;
            }
            case CMD_REQUEST_FILE: {
                int id = fileId(body);
                File file = file(dashcam.getFolder(), id);
                link.reply(command, requestCode, file == null ? DashcamLink.ERROR_PARAMETERS : 0);
                if (file != null) {
                    Transfer transfer = new Transfer(link, file, id);
                    Transfer old = mTransfers.put(link, transfer);
                    if (old != null) {
                        old.canceled = true;
                    }
                    Thread thread = new Thread(transfer, "dashcam-file");
                    thread.setDaemon(true);
                    thread.start();
                }
                return true;
            }
            case CMD_CLIENT_CANCEL_FILE: {
                Transfer transfer = mTransfers.remove(link);
                if (transfer != null) {
                    transfer.canceled = true;
                }
                link.reply(command, requestCode, 0);
                return true;
            }
            case CMD_REQUEST_DEL_FILE: {
                boolean deleted = body.has("file_list") && body.get("file_list").isJsonArray();
                if (deleted) {
                    for (JsonElement entry : body.getAsJsonArray("file_list")) {
                        File file = entry.isJsonObject() ? file(dashcam.getFolder(), fileId(entry.getAsJsonObject())) : null;
                        deleted &= file != null && file.delete();
                        File thumbnail = file == null ? null : beside(file);
                        if (thumbnail != null) {
                            thumbnail.delete();
                        }
                    }
                }
                link.reply(command, requestCode, deleted ? 0 : DashcamLink.ERROR_PARAMETERS);
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * The recording listed under id, null when there is none.
     */
    File recording(File folder, int id) {
        File file = file(folder, id);
        return file != null && isRecording(file) ? file : null;
    }

    static int fileId(JsonObject body) {
        JsonElement id = body.get("file_id");
        return id != null && id.isJsonPrimitive() && id.getAsJsonPrimitive().isNumber() ? id.getAsInt() : -1;
    }

    /**
     * The recordings or the photos of folder, by name.
     */
    private static List<File> files(File folder, boolean recordings) {
        File[] all = folder.listFiles();
        List<File> files = new ArrayList<>();
        if (all != null) {
            Arrays.sort(all);
            for (File file : all) {
                if (file.isFile() && (recordings ? isRecording(file) : isPhoto(file) && !isThumbnail(file, all))) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private static boolean isRecording(File file) {
        return file.getName().toLowerCase(Locale.US).endsWith(".ts");
    }

    private static boolean isPhoto(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        return name.endsWith(".jpg") || name.endsWith(".jpeg");
    }

    private static boolean isThumbnail(File photo, File[] all) {
        for (File file : all) {
            if (isRecording(file) && baseName(file).equals(baseName(photo))) {
                return true;
            }
        }
        return false;
    }

    private static String baseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * The JPEG beside a recording that is its thumbnail, null when it has none.
     */
    private static File beside(File recording) {
        if (!isRecording(recording)) {
            return null;
        }
        File[] all = recording.getParentFile().listFiles();
        for (File file : all == null ? new File[0] : all) {
            if (isPhoto(file) && baseName(file).equals(baseName(recording))) {
                return file;
            }
        }
        return null;
    }

    private synchronized int id(File file) {
        Integer id = mIds.get(file.getName());
        if (id == null) {
            id = mNextId++;
            mIds.put(file.getName(), id);
        }
        return id;
    }

    private synchronized File file(File folder, int id) {
        for (File file : files(folder, true)) {
            if (id(file) == id) {
                return file;
            }
        }
        for (File file : files(folder, false)) {
            if (id(file) == id) {
                return file;
            }
        }
        return null;
    }

    static String listedName(File recording) {
        String name = recording.getName();
        if (DASHCAM_NAME.matcher(name).matches()) {
            return name;
        }
        return new SimpleDateFormat("MMddyyyy'_F_'HHmmss'_'", Locale.US).format(new Date(recording.lastModified())) + name;
    }

    /**
     * From the first frame to the end of the last video frame (its time plus the gap before it),
     * in ms; 0 for a file that cannot be read.
     */
    private synchronized long duration(File recording) {
        long[] known = mDurations.get(recording.getName());
        if (known != null && known[0] == recording.lastModified() && known[1] == recording.length()) {
            return known[2];
        }
        long last = 0;
        long gap = 0;
        try (RecordingFrames frames = new RecordingFrames(recording)) {
            RecordingFrames.Frame frame;
            while ((frame = frames.next()) != null) {
                if (frame.video) {
                    gap = frame.timestampMs - last;
                    last = frame.timestampMs;
                }
            }
        } catch (IOException e) {
            last = 0;
            gap = 0;
        }
        long duration = last + Math.max(gap, 0);
        mDurations.put(recording.getName(), new long[]{recording.lastModified(), recording.length(), duration});
        return duration;
    }

    /**
     * A recording's JPEG beside it; a photo scaled to THUMBNAIL_WIDTH wide (as it is when it is
     * not wider or cannot be read as an image). Null when there is none.
     */
    private static byte[] thumbnail(File file) throws IOException {
        if (isRecording(file)) {
            File jpeg = beside(file);
            return jpeg == null ? null : Files.readAllBytes(jpeg.toPath());
        }
        byte[] photo = Files.readAllBytes(file.toPath());
        BufferedImage image = ImageIO.read(file);
        if (image == null || image.getWidth() <= THUMBNAIL_WIDTH) {
            return photo;
        }
        int height = Math.max(1, image.getHeight() * THUMBNAIL_WIDTH / image.getWidth());
        BufferedImage scaled = new BufferedImage(THUMBNAIL_WIDTH, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, THUMBNAIL_WIDTH, height, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", out);
        return out.toByteArray();
    }

    private static void writeInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    /**
     * Sends one file on the file channel in chunks, each with a head of its size, the file id,
     * the bytes sent so far (this chunk included) and the total (see AVStreamIOHead); an empty
     * file is one empty chunk.
     */
    private final class Transfer implements Runnable {
        private final DashcamLink mLink;
        private final File mFile;
        private final int mId;
        volatile boolean canceled;

        Transfer(DashcamLink link, File file, int id) {
            mLink = link;
            mFile = file;
            mId = id;
        }

        @Override
        public void run() {
            try (InputStream in = new FileInputStream(mFile)) {
                long total = mFile.length();
                long sent = 0;
                byte[] chunk = new byte[CHUNK_SIZE];
                do {
                    int size = in.read(chunk, 0, (int) Math.min(CHUNK_SIZE, total - sent));
                    if (size < 0) {
                        break;
                    }
                    sent += size;
                    byte[] packet = new byte[AVStreamIOHead.HEAD_SIZE + size];
                    packet[0] = TYPE_FILE;
                    writeInt(packet, 1, size);
                    writeInt(packet, 5, mId);
                    writeInt(packet, 9, (int) sent);
                    writeInt(packet, 13, (int) total);
                    System.arraycopy(chunk, 0, packet, AVStreamIOHead.HEAD_SIZE, size);
                    mLink.send(DashcamLink.CHANNEL_FILE, packet);
                } while (sent < total && !canceled);
            } catch (IOException e) {
                // the session went away, or the file cannot be read
            } finally {
                mTransfers.remove(mLink, this);
            }
        }
    }
}
