/*
 * Part of the dashcam stand-in (see DashcamStandIn); not the dashcam's firmware: the playback of
 * one of its recordings to a session. The recording's frames (see RecordingFrames) go out as video
 * and audio frames at the pace of their timestamps, between a start (1074) and an end (1075);
 * the session pauses, resumes and seeks, and turns the sound on and off.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One playback a session. Its frames carry their time from the start of the recording, so a seek
 * goes on counting from the position. Audio frames are sent while the session has the sound on.
 */
public class DashcamPlayback implements DashcamHandler {

    private static final int CMD_STOP_VIDEO = 1004;
    private static final int CMD_START_AUDIO = 1005;
    private static final int CMD_STOP_AUDIO = 1006;
    private static final int CMD_REQUEST_PLAY_FILE = 1067;
    private static final int CMD_CLIENT_PAUSE_VIDEO = 1071;
    private static final int CMD_CLIENT_RESUME_VIDEO = 1072;
    private static final int CMD_CLIENT_SEEK_VIDEO = 1073;
    private static final int CMD_SERVER_VIDEO_START = 1074;
    private static final int CMD_SERVER_VIDEO_END = 1075;

    private static final long PAUSE_STEP_MS = 10;

    private final DashcamMedia mMedia;
    private final Map<DashcamLink, Player> mPlayers = new ConcurrentHashMap<>();
    private final Set<DashcamLink> mSound = ConcurrentHashMap.newKeySet();

    DashcamPlayback(DashcamMedia media) {
        mMedia = media;
    }

    /**
     * 1004 is this handler's only while the session has a playback; the live view has it else.
     */
    @Override
    public boolean handle(Dashcam dashcam, DashcamLink link, int command, int requestCode, JsonObject body)
            throws IOException {
        Player player = mPlayers.get(link);
        int id = DashcamMedia.fileId(body);
        switch (command) {
            case CMD_REQUEST_PLAY_FILE: {
                File recording = mMedia.recording(dashcam.getFolder(), id);
                link.reply(command, requestCode, recording == null ? DashcamLink.ERROR_PARAMETERS : 0);
                if (recording != null) {
                    play(new Player(link, recording, id, 0, requestCode));
                }
                return true;
            }
            case CMD_CLIENT_PAUSE_VIDEO:
            case CMD_CLIENT_RESUME_VIDEO:
                if (player != null && player.mId == id) {
                    player.paused = command == CMD_CLIENT_PAUSE_VIDEO;
                }
                link.reply(command, requestCode, player != null && player.mId == id ? 0 : DashcamLink.ERROR_PARAMETERS);
                return true;
            case CMD_CLIENT_SEEK_VIDEO: {
                JsonElement position = body.get("video_position");
                boolean accepted = player != null && player.mId == id && position != null
                        && position.isJsonPrimitive() && position.getAsJsonPrimitive().isNumber();
                link.reply(command, requestCode, accepted ? 0 : DashcamLink.ERROR_PARAMETERS);
                if (accepted) {
                    play(new Player(link, player.mRecording, id, Math.max(0, position.getAsLong()), requestCode));
                }
                return true;
            }
            case CMD_STOP_VIDEO:
                if (player == null) {
                    return false;
                }
                mPlayers.remove(link, player);
                player.stopped = true;
                link.reply(command, requestCode, 0);
                return true;
            case CMD_START_AUDIO:
            case CMD_STOP_AUDIO:
                if (command == CMD_START_AUDIO) {
                    mSound.add(link);
                } else {
                    mSound.remove(link);
                }
                link.reply(command, requestCode, 0);
                return true;
            default:
                return false;
        }
    }

    /**
     * Ends the session's playback, if any, and starts player.
     */
    private void play(Player player) {
        Player old = mPlayers.put(player.mLink, player);
        if (old != null) {
            old.stopped = true;
        }
        Thread thread = new Thread(player, "dashcam-playback");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sends one recording from a position (its first key frame there or after) to its end.
     */
    private final class Player implements Runnable {
        private final DashcamLink mLink;
        private final File mRecording;
        private final int mId;
        private final long mFrom;
        private final int mRequestCode;
        volatile boolean paused;
        volatile boolean stopped;

        Player(DashcamLink link, File recording, int id, long from, int requestCode) {
            mLink = link;
            mRecording = recording;
            mId = id;
            mFrom = from;
            mRequestCode = requestCode;
        }

        @Override
        public void run() {
            try (RecordingFrames frames = new RecordingFrames(mRecording)) {
                mLink.sendJson(CMD_SERVER_VIDEO_START, mRequestCode, DashcamLink.result(0));
                long first = -1;
                long clock = 0;
                RecordingFrames.Frame frame;
                while (!stopped && (frame = frames.next()) != null) {
                    if (first < 0) {
                        if (!frame.video || !frame.keyFrame || frame.timestampMs < mFrom) {
                            continue;
                        }
                        first = frame.timestampMs;
                        clock = System.currentTimeMillis();
                    }
                    // Waits for the frame's time; a pause holds the clock.
                    while (!stopped) {
                        if (paused) {
                            long at = System.currentTimeMillis();
                            Thread.sleep(PAUSE_STEP_MS);
                            clock += System.currentTimeMillis() - at;
                            continue;
                        }
                        long wait = clock + frame.timestampMs - first - System.currentTimeMillis();
                        if (wait <= 0) {
                            break;
                        }
                        Thread.sleep(Math.min(wait, PAUSE_STEP_MS));
                    }
                    if (!stopped && (frame.video || mSound.contains(mLink))) {
                        mLink.send(DashcamLink.CHANNEL_DATA, RecordingFrames.packet(frame,
                                frame.video ? CMD_REQUEST_PLAY_FILE : CMD_START_AUDIO, frame.timestampMs));
                    }
                }
                if (!stopped) {
                    mLink.sendJson(CMD_SERVER_VIDEO_END, mRequestCode, DashcamLink.result(0));
                }
            } catch (IOException | InterruptedException e) {
                // the session went away, or the recording cannot be read
            }
        }
    }
}
