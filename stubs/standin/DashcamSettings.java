/*
 * Part of the dashcam stand-in (see DashcamStandIn); not the dashcam's firmware: the settings one
 * dashcam keeps (resolution, microphone, sensitivity, parking mode, screen off, loop recording,
 * Wi-Fi AP name and password, location) and the commands that read and set them, format its SD
 * card (its folder) and reset it to factory settings.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A "get" is acked under its own number and the value follows under the setting's server number;
 * a "set" checks the value, keeps it and is acked under its own number.
 */
public class DashcamSettings implements DashcamHandler {

    private static final int CMD_FORMAT_SDCARD = 1047;
    private static final int CMD_SERVER_FORMAT_SDCARD = 1057;
    private static final int CMD_RESTORE_SETTINGS = 1048;
    private static final int CMD_REQUEST_LOCATION = 1049;
    private static final int CMD_SERVER_LOCATION = 1050;
    private static final int CMD_REQUEST_AP_NAME = 1054;
    private static final int CMD_SET_AP_NAME = 1055;
    private static final int CMD_SERVER_AP_NAME = 1056;
    private static final int AP_PASSWORD_MIN_LENGTH = 8;

    /**
     * A setting: its name here, its request / server / set commands, its JSON key, and the codes
     * it may take (none: on/off).
     */
    private static final class Setting {
        final String name;
        final int request;
        final int server;
        final int set;
        final String key;
        final int[] codes;

        Setting(String name, int request, int server, int set, String key, int... codes) {
            this.name = name;
            this.request = request;
            this.server = server;
            this.set = set;
            this.key = key;
            this.codes = codes;
        }

        boolean accepts(JsonElement value) {
            if (value == null || !value.isJsonPrimitive()) {
                return false;
            }
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (codes.length == 0) {
                return primitive.isBoolean();
            }
            if (!primitive.isNumber()) {
                return false;
            }
            for (int code : codes) {
                if (primitive.getAsDouble() == code) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final Setting[] SETTINGS = {
            new Setting("resolution", 1011, 1012, 1013, "video_quality", 0, 1, 2),
            new Setting("microphone", 1023, 1025, 1024, "key_bool"),
            new Setting("sensitivity", 1026, 1028, 1027, "sensitivity", 0, 1, 2),
            new Setting("parking_mode", 1009, 1010, 1008, "key_bool"),
            new Setting("screen_off", 1029, 1031, 1030, "screen_saver", 0, 30, 60),
            new Setting("loop_recording", 1038, 1040, 1039, "looptime", 1, 3, 5),
    };

    private final String mDid;
    private final Map<String, JsonPrimitive> mValues = new HashMap<>();

    DashcamSettings(String did) {
        mDid = did;
        reset();
        set("latitude", 0.0);
        set("longitude", 0.0);
    }

    /**
     * The factory settings; the location stays.
     */
    private synchronized void reset() {
        set("resolution", 0);
        set("microphone", true);
        set("sensitivity", 1);
        set("parking_mode", false);
        set("screen_off", 60);
        set("loop_recording", 3);
        set("ap_name", "DVR-" + mDid);
        set("ap_psd", "12345678");
    }

    /**
     * resolution, microphone, sensitivity, parking_mode, screen_off, loop_recording (the codes the
     * app sends), ap_name, ap_psd, latitude, longitude.
     */
    public synchronized JsonPrimitive get(String name) {
        return mValues.get(name);
    }

    public synchronized void set(String name, Object value) {
        mValues.put(name, value instanceof Boolean ? new JsonPrimitive((Boolean) value)
                : value instanceof Number ? new JsonPrimitive((Number) value) : new JsonPrimitive(value.toString()));
    }

    @Override
    public boolean handle(Dashcam dashcam, DashcamLink link, int command, int requestCode, JsonObject body)
            throws IOException {
        for (Setting setting : SETTINGS) {
            if (command == setting.request) {
                link.reply(command, requestCode, 0);
                JsonObject value = DashcamLink.result(0);
                value.add(setting.key, get(setting.name));
                link.sendJson(setting.server, requestCode, value);
                return true;
            } else if (command == setting.set) {
                boolean accepted = setting.accepts(body.get(setting.key));
                if (accepted) {
                    synchronized (this) {
                        mValues.put(setting.name, body.get(setting.key).getAsJsonPrimitive());
                    }
                }
                link.reply(command, requestCode, accepted ? 0 : DashcamLink.ERROR_PARAMETERS);
                return true;
            }
        }
        switch (command) {
            case CMD_REQUEST_AP_NAME: {
                link.reply(command, requestCode, 0);
                JsonObject value = DashcamLink.result(0);
                value.add("ap_name", get("ap_name"));
                link.sendJson(CMD_SERVER_AP_NAME, requestCode, value);
                return true;
            }
            case CMD_SET_AP_NAME: {
                JsonElement name = body.get("ap_name");
                JsonElement password = body.get("ap_psd");
                boolean accepted = name != null && name.isJsonPrimitive() && !name.getAsString().isEmpty()
                        && password != null && password.isJsonPrimitive()
                        && password.getAsString().length() >= AP_PASSWORD_MIN_LENGTH;
                if (accepted) {
                    set("ap_name", name.getAsString());
                    set("ap_psd", password.getAsString());
                }
                link.reply(command, requestCode, accepted ? 0 : DashcamLink.ERROR_PARAMETERS);
                return true;
            }
            case CMD_REQUEST_LOCATION: {
                link.reply(command, requestCode, 0);
                JsonObject value = DashcamLink.result(0);
                value.add("latitude", get("latitude"));
                value.add("longitude", get("longitude"));
                link.sendJson(CMD_SERVER_LOCATION, requestCode, value);
                return true;
            }
            case CMD_FORMAT_SDCARD: {
                link.reply(command, requestCode, 0);
                link.reply(CMD_SERVER_FORMAT_SDCARD, requestCode, empty(dashcam.getFolder()) ? 0 : DashcamLink.ERROR_PARAMETERS);
                return true;
            }
            case CMD_RESTORE_SETTINGS: {
                reset();
                link.reply(command, requestCode, 0);
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Deletes everything in folder; false when something stayed.
     */
    private static boolean empty(File folder) {
        boolean emptied = true;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    emptied &= empty(file);
                }
                emptied &= file.delete();
            }
        }
        return emptied;
    }
}
