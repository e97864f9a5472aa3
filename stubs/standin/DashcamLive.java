/*
 * Part of the dashcam stand-in (see DashcamStandIn); not the dashcam's firmware: its live view.
 * On 1003 it streams a recording of its folder to the session as live video and audio frames at
 * the pace of their timestamps, looping the file, until 1004 or the session ends; 1066 switches
 * between its two cameras.
 */
package standin;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cameras' recordings are the .ts files of the folder by name: the first camera streams the
 * first, the second camera the second (the first again when there is only one).
 */
public class DashcamLive implements DashcamHandler {

    private static final int CMD_START_VIDEO = 1003;
    private static final int CMD_STOP_VIDEO = 1004;
    private static final int CMD_START_AUDIO = 1005;
    private static final int CMD_SWITCH_CAMERA = 1066;
    private static final int ERROR_NO_RECORDING = -3;

    /**
     * The gap put between the last frame of the file and the first of its next loop when the file
     * gives none.
     */
    private static final long DEFAULT_FRAME_GAP_MS = 40;

    private final Map<DashcamLink, Stream> mStreams = new ConcurrentHashMap<>();
    /**
     * 0 the first camera, 1 the second.
     */
    private volatile int mCamera;

    @Override
    public boolean handle(Dashcam dashcam, DashcamLink link, int command, int requestCode, JsonObject body)
            throws IOException {
        if (command == CMD_START_VIDEO) {
            File recording = recording(dashcam.getFolder(), mCamera);
            if (recording == null) {
                link.reply(command, requestCode, ERROR_NO_RECORDING);
                return true;
            }
            link.reply(command, requestCode, 0);
            if (!mStreams.containsKey(link)) {
                start(link, recording);
            }
        } else if (command == CMD_STOP_VIDEO) {
            stop(link);
            link.reply(command, requestCode, 0);
        } else if (command == CMD_SWITCH_CAMERA) {
            mCamera = 1 - mCamera;
            link.reply(command, requestCode, 0);
            File recording = recording(dashcam.getFolder(), mCamera);
            for (DashcamLink streaming : new ArrayList<>(mStreams.keySet())) {
                stop(streaming);
                if (recording != null) {
                    start(streaming, recording);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Whether a session is being sent live frames.
     */
    public boolean isStreaming() {
        return !mStreams.isEmpty();
    }

    /**
     * The recording camera serves, null when the folder has none.
     */
    static File recording(File folder, int camera) {
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".ts"));
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        return files[Math.min(camera, files.length - 1)];
    }

    private void start(DashcamLink link, File recording) {
        Stream stream = new Stream(link, recording);
        mStreams.put(link, stream);
        Thread thread = new Thread(stream, "dashcam-live");
        thread.setDaemon(true);
        thread.start();
    }

    private void stop(DashcamLink link) {
        Stream stream = mStreams.remove(link);
        if (stream != null) {
            stream.stopped = true;
        }
    }

    /**
     * Sends one recording to one session, over and over, until stopped or the session ends. The
     * timestamps go on from loop to loop, counted from the start of the stream.
     */
    private final class Stream implements Runnable {
        private final DashcamLink mLink;
        private final File mRecording;
        volatile boolean stopped;

        Stream(DashcamLink link, File recording) {
            mLink = link;
            mRecording = recording;
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            long loopStart = 0;
            try {
                while (!stopped) {
                    long last = -1;
                    long gap = DEFAULT_FRAME_GAP_MS;
                    try (RecordingFrames frames = new RecordingFrames(mRecording)) {
                        RecordingFrames.Frame frame;
                        while (!stopped && (frame = frames.next()) != null) {
                            if (frame.video && last >= 0 && frame.timestampMs > last) {
                                gap = frame.timestampMs - last;
                            }
                            if (frame.video) {
                                last = frame.timestampMs;
                            }
                            long at = loopStart + frame.timestampMs;
                            long wait = start + at - System.currentTimeMillis();
                            if (wait > 0) {
                                Thread.sleep(wait);
                            }
                            if (stopped) {
                                break;
                            }
                            mLink.send(DashcamLink.CHANNEL_DATA, RecordingFrames.packet(frame,
                                    frame.video ? CMD_START_VIDEO : CMD_START_AUDIO, at));
                        }
                    }
                    if (last < 0) {
                        // a file without video frames: nothing to show
                        break;
                    }
                    loopStart += last + gap;
                }
            } catch (IOException | InterruptedException e) {
                // the session went away, or the file cannot be read
            } finally {
                mStreams.remove(mLink, this);
            }
        }
    }
}
