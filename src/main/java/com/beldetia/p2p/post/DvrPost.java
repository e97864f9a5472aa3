/*
 * Builds JSON command bodies for device settings, live streams, playback and file operations, and
 * hands each one, with its command code, to Device.sendCommand. Most methods read the single
 * static mDevice set by setP2PDevice, so that call must come first; until then they return without
 * sending, or return false. Each method with parameters takes its key names from the matching
 * DvrColumn class and passes them, with the values, to one of the getJsonBody overloads, which
 * serialises with org.json, logs and returns bytes. Commands with no parameters send a one-space
 * body instead.
 */
package com.beldetia.p2p.post;

import android.util.Log;

import com.beldetia.p2p.P2PCommand;
import com.beldetia.purecam.Device;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DvrPost {

    public static final String TAG = "DvrPost";
    /**
     * Shared by every method that takes no device argument; it is one static slot, so a later
     * setP2PDevice redirects all following commands, and setting null turns them into no-ops.
     */
    private static Device mDevice;

    public static void setP2PDevice(Device device) {
        mDevice = device;
    }

    /**
     * Uses the given device and leaves mDevice untouched, so it works before setP2PDevice is
     * called; the body is {"username":...,"pwd":...}.
     */
    public static void sendLogin(Device device, String userName, String pwd) {
        if (device == null) return;
        String[] keys = DvrColumn.Login.POST_VALUE;
        String[] values = {userName, pwd};
        byte[] command = getJsonBody(keys, values);
        device.sendCommand(P2PCommand.CMD_LOGIN, command);
    }

    public static void sendLogin(String userName, String pwd) {
        if (mDevice == null) return;
        String[] keys = DvrColumn.Login.POST_VALUE;
        String[] values = {userName, pwd};
        byte[] command = getJsonBody(keys, values);
        mDevice.sendCommand(P2PCommand.CMD_LOGIN, command);
    }

    public static void startVideo() {
        if (mDevice == null) return;
        // " ".getBytes() gives a single space byte, the body used for every command here that
        // carries no parameters.
        mDevice.sendCommand(P2PCommand.CMD_START_VIDEO, " ".getBytes());
    }

    public static void stopVideo() {
        if (mDevice == null) return;
        mDevice.sendCommand(P2PCommand.CMD_STOP_VIDEO, " ".getBytes());
    }

    public static void startAudio() {
        if (mDevice == null) return;
        mDevice.sendCommand(P2PCommand.CMD_START_AUDIO, " ".getBytes());
    }

    public static void stopAudio() {
        if (mDevice == null) return;
        mDevice.sendCommand(P2PCommand.CMD_STOP_AUDIO, " ".getBytes());
    }

    /**
     * True only means a device was set and the request was passed to sendCommand; the setting
     * itself is not returned by this method.
     */
    public static boolean getParkingMode() {
        if (mDevice == null) return false;
        mDevice.sendCommand(P2PCommand.CMD_REQUEST_PARKING_MONITOR, " ".getBytes());
        return true;
    }

    public static boolean setParkingMode(boolean status) {
        if (mDevice == null) return false;
        // This takes the KeySound key list, so the body is {"key_bool":true} or
        // {"key_bool":false}, sent under the parking-monitor command code.
        String[] keys = DvrColumn.KeySound.POST_VALUE;
        boolean[] values = {status};
        byte[] command = getJsonBody(keys, values);
        mDevice.sendCommand(P2PCommand.CMD_SET_PARKING_MONITOR, command);
        return true;
    }

    public static boolean setResolution(int status) {
        if (mDevice == null) return false;
        String[] keys = DvrColumn.VideoResolution.POST_VALUE;
        // The int goes through unchanged; for example 0 yields {"video_quality":0}, which
        // DvrColumn.VideoResolution names 1080P.
        int[] values = {status};
        byte[] command = getJsonBody(keys, values);
        mDevice.sendCommand(P2PCommand.CMD_SET_QUALITY, command);
        return true;
    }

    public static boolean getResolution() {
        if (mDevice == null) return false;
        mDevice.sendCommand(P2PCommand.CMD_REQUEST_QUALITY, " ".getBytes());
        return true;
    }

    public static void setBluetooth(boolean enabled) {
        if (mDevice == null) return;
        String[] keys = DvrColumn.Bluetooth.POST_VALUE;
        boolean[] values = { enabled };
        byte[] command = getJsonBody(keys, values);
        mDevice.sendCommand(P2PCommand.CMD_SET_BT, command);
    }

    public static void setWiFiAP(boolean enabled) {
        if (mDevice == null) return;
        String[] keys = DvrColumn.WiFiAp.POST_VALUE;
        boolean[] values = { enabled };
        byte[] command = getJsonBody(keys, values);
        mDevice.sendCommand(P2PCommand.CMD_SET_AP, command);
    }

    public static boolean setLanguage(String status) {
        if (mDevice == null) return false;
        String[] keys = DvrColumn.Language.POST_VALUE;
        String[] values = { status };
        byte[] command = getJsonBody(keys, values);
        mDevice.sendCommand(P2PCommand.CMD_SET_LANGUAGE, command);
        return true;
    }

    public static boolean setMicrophone(boolean status) {
        if (mDevice == null) return false;
        String[] keys = DvrColumn.Microphone.POST_VALUE;
        boolean[] values = {status};
        byte[] command = getJsonBody(keys, values);
        mDevice.sendCommand(P2PCommand.CMD_SET_MICROPHONE, command);
        return true;
    }

    public static boolean getMicrophone() {
        if (mDevice == null) return false;
        mDevice.sendCommand(P2PCommand.CMD_REQUEST_MICROPHONE, " ".getBytes());
        return true;
    }

    public static boolean getSensitivity() {
        if (mDevice == null) return false;
        mDevice.sendCommand(P2PCommand.CMD_REQUEST_SENSITIVITY, " ".getBytes());
        return true;
    }

    public static boolean setSensitivity(int status) {
        if (mDevice == null) return false;
        String[] keys = DvrColumn.Sensitivity.POST_VALUE;
        int[] values = {status};
        byte[] command = getJsonBody(keys, values);
        mDevice.sendCommand(P2PCommand.CMD_SET_SENSITIVITY, command);
        return true;
    }

    public static boolean getScreenOff() {
        if (mDevice == null) return false;
        mDevice.sendCommand(P2PCommand.CMD_REQUEST_SCREENSAVER, " ".getBytes());
        return true;
    }

    public static boolean setScreenOff(int status) {
        if (mDevice == null) return false;
        String[] keys = DvrColumn.ScreenOff.POST_VALUE;
        int[] values = {status};
        byte[] command = getJsonBody(keys, values);
        mDevice.sendCommand(P2PCommand.CMD_SET_SCREENSAVER, command);
        return true;
    }

    public static void setKeySound(boolean enabled) {
        if (mDevice == null) return;
        String[] keys = DvrColumn.KeySound.POST_VALUE;
        boolean[] values = { enabled };
        byte[] command = getJsonBody(keys, values);
        mDevice.sendCommand(P2PCommand.CMD_SET_SOUND, command);
    }

    public static void setBrightness(int status) {
        if (mDevice == null) return;
        // Clamps to 0..16 before sending: -3 becomes 0, 20 becomes 16, and 9 passes through as
        // {"brightness":9}.
        if (status < 0) {
            status = 0;
        }
        if (status > 16) {
            status = 16;
        }
        String[] keys = DvrColumn.Brightness.POST_VALUE;
        int[] values = {status};
        byte[] command = getJsonBody(keys, values);
        mDevice.sendCommand(P2PCommand.CMD_SET_BRIGHTNESS, command);
    }

    public static boolean getLoopMode() {
        if (mDevice == null) return false;
        mDevice.sendCommand(P2PCommand.CMD_REQUEST_LOOPTIME, " ".getBytes());
        return true;
    }

    public static boolean setLoopMode(int status) {
        if (mDevice == null) return false;
        String[] keys = DvrColumn.LoopMode.POST_VALUE;
        int[] values = {status};
        byte[] command = getJsonBody(keys, values);
        mDevice.sendCommand(P2PCommand.CMD_SET_LOOPTIME, command);
        return true;
    }

    public static void setGPS(boolean enabled) {
        if (mDevice == null) return;
        String[] keys = DvrColumn.GPS.POST_VALUE;
        boolean[] values = { enabled };
        byte[] command = getJsonBody(keys, values);
        mDevice.sendCommand(P2PCommand.CMD_SET_GPS, command);
    }

    public static void setWatermark(boolean enabled) {
        if (mDevice == null) return;
        String[] keys = DvrColumn.Watermark.POST_VALUE;
        boolean[] values = { enabled };
        byte[] command = getJsonBody(keys, values);
        mDevice.sendCommand(P2PCommand.CMD_SET_WATERMARK, command);
    }

    /**
     * This method asks for no confirmation; the format command goes out as soon as a device is
     * set.
     */
    public static boolean setFormatSD() {
        if (mDevice == null) return false;
        mDevice.sendCommand(P2PCommand.CMD_FORMAT_SDCARD, " ".getBytes());
        return true;
    }

    public static boolean setRecovery() {
        if (mDevice == null) return false;
        mDevice.sendCommand(P2PCommand.CMD_RESTORE_SETTINGS, " ".getBytes());
        return true;
    }

    public static boolean getLocation() {
        if (mDevice == null) return false;
        mDevice.sendCommand(P2PCommand.CMD_REQUEST_LOCATION, " ".getBytes());
        return true;
    }

    /**
     * Sends the same request as getLocation() but on an explicit device, independent of mDevice.
     */
    public static boolean getLocation(Device device) {
        if (device == null) return false;
        device.sendCommand(P2PCommand.CMD_REQUEST_LOCATION, " ".getBytes());
        return true;
    }

    public static boolean getAPSetting() {
        if (mDevice == null) return false;
        mDevice.sendCommand(P2PCommand.CMD_REQUEST_AP_NAME, " ".getBytes());
        return true;
    }

    /**
     * A null name or psd drops that key from the body, because org.json's put removes a key when
     * given null.
     */
    public static void setAPSetting(String name, String psd) {
        if (mDevice == null) return;
        String[] keys = DvrColumn.AP.POST_VALUE;
        String[] values = {name, psd};
        byte[] command = getJsonBody(keys, values);
        mDevice.sendCommand(P2PCommand.CMD_SET_AP_NAME, command);
    }

    public static boolean getVideoList() {
        if (mDevice == null) return false;
        mDevice.sendCommand(P2PCommand.CMD_REQUEST_VIDEO_LIST, " ".getBytes());
        return true;
    }

    public static boolean getPhotoList() {
        if (mDevice == null) return false;
        mDevice.sendCommand(P2PCommand.CMD_REQUEST_PHOTO_LIST, " ".getBytes());
        return true;
    }

    public static void switchCamera() {
        if (mDevice == null) return;
        mDevice.sendCommand(P2PCommand.CMD_SWITCH_CAMERA, " ".getBytes());
    }

    public static void cancelRxFile() {
        if (mDevice == null) return;
        mDevice.sendCommand(P2PCommand.CMD_CLIENT_CANCEL_FILE, " ".getBytes());
    }

    /**
     * The body is {"file_id":id,"file_name":fileName}, and a null fileName leaves out "file_name".
     */
    public static void playFile(int id, String fileName) {
        if (mDevice == null) return;
        String[] keys = DvrColumn.PlayVideo.POST_VALUE;
        byte[] command = getJsonBody(keys, id, fileName);
        mDevice.sendCommand(P2PCommand.CMD_REQUEST_PLAY_FILE, command);
    }

    /**
     * Builds the same id-then-name body as playFile; only the command code differs.
     */
    public static void getMediaFile(int id, String fileName) {
        if (mDevice == null) return;
        String[] keys = DvrColumn.MediaFile.POST_VALUE;
        byte[] command = getJsonBody(keys, id, fileName);
        mDevice.sendCommand(P2PCommand.CMD_REQUEST_FILE, command);
    }

    public static void getThumb(int id, String fileName) {
        if (mDevice == null) return;
        String[] keys = DvrColumn.Thumbnail.POST_VALUE;
        byte[] command = getJsonBody(keys, id, fileName);
        mDevice.sendCommand(P2PCommand.CMD_REQUEST_THUMBNAIL, command);
    }

    /**
     * With ids 4 and 7 the body is {"file_list":[{"file_id":4},{"file_id":7}]}, and a call with no
     * ids still sends {"file_list":[]}.
     */
    public static boolean getDeleteFile(int ... idList) {
        if (mDevice == null) return false;
        byte[] command = getDeleteFileJsonBody(DvrColumn.DeleteFile.KEY_FILE_LIST, DvrColumn.DeleteFile.KEY_FILE_ID, idList);
        mDevice.sendCommand(P2PCommand.CMD_REQUEST_DEL_FILE, command);
        return true;
    }

    /**
     * Pause and resume send the same {"file_id":id} body and are told apart only by command code.
     */
    public static void setVideoPause(int id) {
        if (mDevice == null) return;
        String[] keys = DvrColumn.ControlVideoFile.POST_VALUE;
        int[] values = { id };
        byte[] command = getJsonBody(keys, values);
        mDevice.sendCommand(P2PCommand.CMD_CLIENT_PAUSE_VIDEO, command);
    }

    public static void setVideoResume(int id) {
        if (mDevice == null) return;
        String[] keys = DvrColumn.ControlVideoFile.POST_VALUE;
        int[] values = { id };
        byte[] command = getJsonBody(keys, values);
        mDevice.sendCommand(P2PCommand.CMD_CLIENT_RESUME_VIDEO, command);
    }

    public static void setVideoSeekPosition(int id, long position) {
        if (mDevice == null) return;
        String[] keys = DvrColumn.SeekVideoFile.POST_VALUE;
        // The int and long arguments select the id/position overload, so a position above
        // Integer.MAX_VALUE is not narrowed to int.
        byte[] command = getJsonBody(keys, id, position);
        mDevice.sendCommand(P2PCommand.CMD_CLIENT_SEEK_VIDEO, command);
    }

    /**
     * Each id becomes its own one-key object in the array rather than a bare number. On any
     * exception, result stays empty, so a zero-length byte array is returned and the caller still
     * sends it.
     */
    private static byte[] getDeleteFileJsonBody(String listKeyName, String idNameKey, int[] idList) {
        JSONObject jsonObject = new JSONObject();
        String result = "";
        try {
            JSONArray array = new JSONArray();
            for (int id : idList) {
                JSONObject object = new JSONObject();
                object.put(idNameKey, id);
                array.put(object);
            }
            jsonObject.put(listKeyName, array);

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.w(TAG, "command:" + result);
        return result.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Serves playFile, getMediaFile and getThumb. keys must hold at least two entries; otherwise
     * the ArrayIndexOutOfBoundsException lands in the generic catch and the body is empty.
     */
    private static byte[] getJsonBody(String[] keys, int id, String fileName) {
        JSONObject jsonObject = new JSONObject();
        String result = "";
        try {
            jsonObject.put(keys[0], id);
            jsonObject.put(keys[1], fileName);

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.w(TAG, "command:" + result);
        return result.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Works like the id/name builder but writes position as a long. It serves only
     * setVideoSeekPosition.
     */
    private static byte[] getJsonBody(String[] keys, int id, long position) {
        JSONObject jsonObject = new JSONObject();
        String result = "";
        try {
            jsonObject.put(keys[0], id);
            jsonObject.put(keys[1], position);

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.w(TAG, "command:" + result);
        return result.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Pairs keys[i] with values[i], with keys driving the loop: extra values are ignored, and too
     * few values throw inside the try and leave an empty body. For example, keys {"sensitivity"}
     * with values {1} gives {"sensitivity":1}.
     */
    private static byte[] getJsonBody(String[] keys, int... values) {
        JSONObject jsonObject = new JSONObject();
        String result = "";
        try {
            for (int i = 0; i < keys.length; i++) {
                jsonObject.put(keys[i], values[i]);
            }

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.w(TAG, "command:" + result);
        return result.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Uses the same pairing for flags, which org.json writes as JSON true or false, for example
     * {"key_bool":true}.
     */
    private static byte[] getJsonBody(String[] keys, boolean ... values) {
        JSONObject jsonObject = new JSONObject();
        String result = "";
        try {
            for (int i = 0; i < keys.length; i++) {
                jsonObject.put(keys[i], values[i]);
            }

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.w(TAG, "command:" + result);
        return result.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Uses the same pairing for strings; a null value removes its key instead of writing null.
     */
    private static byte[] getJsonBody(String[] keys, String ... values) {
        JSONObject jsonObject = new JSONObject();
        String result = "";
        try {
            for (int i = 0; i < keys.length; i++) {
                jsonObject.put(keys[i], values[i]);
            }

            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // String bodies carry login and AP passwords, so only the length is logged
        Log.w(TAG, "command length:" + result.length());
        return result.getBytes();
    }

}
