/*
 * Typed wrapper over shared preferences for account, camera, settings, emergency contact and
 * language values, plus helpers that build media and cache file paths. Each getter and setter
 * pairs a fixed key with the inherited getString, getInt, getBoolean, getStrings or setValue, and
 * per-camera values append the slot number to a key prefix. clearLoginProfile resets the account
 * fields and the three camera slots but keeps their pictures. getLanguage detects and saves the
 * device language on first use, and getLanguageString maps the stored index to a code. The static
 * thumbnail helpers name files in the app cache directory and check whether they exist.
 */
package com.beldetia.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import plugin.app.AppLayerMethod;
import plugin.storage.SharedPreferencesModule;

public class PureCamParameter extends SharedPreferencesModule {
    /**
     * Default that getFCMToken returns when no token has been saved, so callers compare against
     * this value rather than null.
     */
    public static final String FCM_EMPTY_TOKEN = "Empty";

    private final String FCMToken = "FCMToken";
    private final String isUpdateFCMToken = "isUpdateFCMToken";
    private final String CurrentToken = "currentToken";
    private final String P2PDID = "P2PDID";
    private final String P2PAPILicense = "P2PAPILicense";
    private final String UserNickname = "user_nickname";
    private final String UserEmail = "user_email";
    private final String PureCamName = "purecam_name_";
    private final String PureCamPic = "purecam_pic_";
    /**
     * Prefix for per-slot camera DIDs: slot 1 becomes purecam_pic_did1, which does not collide
     * with the picture key purecam_pic_1.
     */
    private final String PureCamDID = "purecam_pic_did";
    private final String PureCamDefaultPosition = "PureCamDefaultPosition";
    private final String SetFrontCam = "set_front_cam";
    private final String SetMic = "set_mic";
    private final String SetSensitivity = "set_sensitivity";
    private final String SetScreenOffSecs = "set_screen_off_secs";
    private final String SetParking = "set_parking";
    private final String SetLoop = "set_loop";
    private final String SOS_ON = "SOS_ON";
    private final String EmergencySMS = "emergency_sms";
    private final String EmergencySMSMessage = "emergency_sms_message";
    private final String EmergencyEmail = "emergency_email";
    private final String EmergencyEmailMessage = "emergency_email_message";
    private final String EmergencyCall = "emergency_call";
    private final String IS_FIRST_OPEN = "is_first_open";
    private final String LANGUAGE = "language";

    public PureCamParameter(Context context) {
        super(context);
    }

    /**
     * Writes empty strings and position 0 instead of removing the keys, so isLogin reports false
     * afterwards; the per-slot picture keys are left untouched.
     */
    public void clearLoginProfile() {
        setUserEmail("");
        setUserNickname("");
        setCurrentToken("");
        setP2PDID("");
        setP2PAPILicense("");
        setPureCamDefaultPosition(0);
        for (int i = 0; i < 3; i++) {
            setPureCamDID(i, "");
            setPureCamName(i, "");
            // Leave Pic
        }
    }

    public boolean isFirstOpen() {
        // Defaults to true, so a fresh install counts as a first open until setFirstOpen(false)
        // has been saved.
        return getBoolean(IS_FIRST_OPEN, true);
    }

    public void setFirstOpen(Boolean isFirstOpen) {
        // Unboxes the Boolean, so passing null throws a NullPointerException.
        setValue(IS_FIRST_OPEN, isFirstOpen.booleanValue());
    }

    public void setFCMToken(String token) {
        setValue(FCMToken, token);
    }

    public String getFCMToken() {
        return getString(FCMToken, FCM_EMPTY_TOKEN);
    }

    public boolean isUpdateFCMToken() {
        return getBoolean(isUpdateFCMToken, false);
    }

    public void setUpdateFCMToken(boolean isUpdate) {
        setValue(isUpdateFCMToken, isUpdate);
    }

    public void setCurrentToken(String token) {
        setValue(CurrentToken, token);
    }

    public String getCurrentToken() {
        return getString(CurrentToken);
    }

    public boolean isLogin() {
        // Counts as logged in only when a token is stored and is not empty; the empty string
        // written by clearLoginProfile makes this false.
        return getString(CurrentToken) != null && !getString(CurrentToken).equals("");
    }

    public void setP2PDID(String id) {
        setValue(P2PDID, id);
    }

    public String getP2PDID() {
        return getString(P2PDID);
    }

    public void setP2PAPILicense(String license) {
        setValue(P2PAPILicense, license);
    }

    public String getP2PAPILicense() {
        return getString(P2PAPILicense);
    }

    public void setUserNickname(String nickname) {
        setValue(UserNickname, nickname);
    }

    public String getUserNickname() {
        return getString(UserNickname);
    }

    public void setUserEmail(String email) {
        setValue(UserEmail, email);
    }

    public String getUserEmail() {
        return getString(UserEmail);
    }

    /*
        Cam Information
     */

    public void setPureCamName(int id, String newName) {
        // The key is the prefix plus the slot number, so slot 0 uses purecam_name_0.
        setValue(PureCamName + String.valueOf(id), newName);
    }

    public String getPureCamName(int id) {
        return getString(PureCamName + String.valueOf(id));
    }

    public void setPureCamPic(int id, String picUrl) {
        setValue(PureCamPic + String.valueOf(id), picUrl);
    }

    public String getPureCamPic(int id) {
        return getString(PureCamPic + String.valueOf(id));
    }

    public void setPureCamDID(int id, String did) {
        setValue(PureCamDID + String.valueOf(id), did);
    }

    public String getPureCamDID(int id) {
        return getString(PureCamDID + String.valueOf(id));
    }

    public void setPureCamDefaultPosition(int position) {
        setValue(PureCamDefaultPosition, position);
    }

    public int getPureCamDefaultPosition() {
        return getInt(PureCamDefaultPosition, 0);
    }

    /**
     * Builds Pictures, then the app label, then the camera name, in the public Pictures directory;
     * the trailing separator comes from getPureCamGalleryRelativePath. With an empty camera name
     * the path ends in two separators.
     */
    public String getPureCamGalleryAbsolute(Context context, int id) {
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + File.separator +
                context.getApplicationInfo().loadLabel(context.getPackageManager()) +
                File.separator +
                getPureCamGalleryRelativePath(id);
    }

    public String getPureCamGalleryRelativePath(int id) {
        // The path depends on the current stored name, so renaming a camera changes where its
        // media is looked up.
        return getPureCamName(id) + File.separator;
    }

    /**
     * Same layout as the gallery path but under the public Movies directory, and it reuses the
     * gallery relative path for the last part.
     */
    public String getPureCamMoviesAbsolute(Context context, int id) {
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES) + File.separator +
                context.getApplicationInfo().loadLabel(context.getPackageManager()) +
                File.separator +
                getPureCamGalleryRelativePath(id);
    }

    /**
     * Underscores are literal text in the pattern, and the triple underscore is then replaced with
     * _U_. A time of 14:05:09 therefore ends the name in _U_140509.jpg, after the eight month, day
     * and year digits.
     */
    public String getPureCamScreenshotName() {
        String dateFormat = "MMddyyyy___HHmmss";
        return new SimpleDateFormat(dateFormat, Locale.getDefault()).format(new Date()).replace("___", "_U_") + ".jpg";
    }

    /*
        Settings
     */
    public void setSetFrontCam(int cam24) {
        setValue(SetFrontCam, cam24);
    }

    /**
     * These settings getters pass no default, so an unset value falls back to the inherited
     * method's own default.
     */
    public int getSetFrontCam() {
        return getInt(SetFrontCam);
    }

    public void setSetMic(boolean isOpen) {
        setValue(SetMic, isOpen);
    }

    public boolean getSetMic() {
        return getBoolean(SetMic);
    }

    public void setSetSensitivity(int level) {
        setValue(SetSensitivity, level);
    }

    public int getSetSensitivity() {
        return getInt(SetSensitivity);
    }

    public void setSetScreenOffSecs(int secs) {
        setValue(SetScreenOffSecs, secs);
    }

    public int getSetScreenOffSecs() {
        return getInt(SetScreenOffSecs);
    }

    public void setSetParking(boolean isParking) {
        setValue(SetParking, isParking);
    }

    public boolean getSetParking() {
        return getBoolean(SetParking);
    }

    public void setSetLoop(int millis) {
        setValue(SetLoop, millis);
    }

    public int getSetLoop() {
        return getInt(SetLoop);
    }

    // Emergency Contact
    public void setSOS(boolean isOn) {
        setValue(SOS_ON, isOn);
    }

    public boolean getSOS() {
        return getBoolean(SOS_ON);
    }

    public void setEmergencySMS(String str1, String str2, String str3) {
        // The three entries are stored together as one array under a single key.
        String[] str = {str1, str2, str3};
        setValues(EmergencySMS, str);
    }

    public String[] getEmergencySMS() {
        String[] strings = getStrings(EmergencySMS);
        // An empty result means nothing was saved, so a new three-element array of nulls is
        // returned and callers can index 0 to 2. A stored array is returned as saved.
        if (strings.length == 0) {
            return new String[3];
        } else {
            return strings;
        }
    }

    public void setEmergencySMSMessage(String str) {
        setValue(EmergencySMSMessage, str);
    }

    public String getEmergencySMSMessage() {
        return getString(EmergencySMSMessage);
    }

    public void setEmergencyEmail(String str1, String str2, String str3) {
        String[] str = {str1, str2, str3};
        setValues(EmergencyEmail, str);
    }

    public String[] getEmergencyEmail() {
        String[] strings = getStrings(EmergencyEmail);
        // Uses the same fallback to three nulls as getEmergencySMS.
        if (strings.length == 0) {
            return new String[3];
        } else {
            return strings;
        }
    }

    public void setEmergencyEmailMessage(String str) {
        setValue(EmergencyEmailMessage, str);
    }

    public String getEmergencyEmailMessage() {
        return getString(EmergencyEmailMessage);
    }

    public void setEmergencyCall(String str) {
        setValue(EmergencyCall, str);
    }

    public String getEmergencyCall() {
        return getString(EmergencyCall);
    }

    public void setLanguage(int id) {
        setValue(LANGUAGE, id);
    }

    public int getLanguage() {
        // -1 marks that no choice was saved; any stored index of 0 or more is returned unchanged.
        int lang = getInt(LANGUAGE, -1);
        if (lang > -1) {
            return lang;
        } else {
            // Matches by substring, in the order en, fr, es, and saves the first match so later
            // calls skip detection; a device language containing fr stores and returns 1. An
            // unmatched language returns 0 without saving, so detection runs again on the next
            // call.
            String deviceLang = AppLayerMethod.getDefaultLanguage();
            if (deviceLang.contains("en")) {
                setLanguage(0);
                return 0;
            } else if (deviceLang.contains("fr")) {
                setLanguage(1);
                return 1;
            } else if (deviceLang.contains("es")) {
                setLanguage(2);
                return 2;
            } else {
                return 0;
            }
        }
    }

    public String getLanguageString() {
        String language;
        // Indexes 0, 1 and 2 map to en, fr and es.
        switch (getLanguage()) {
            case 0:
                language = "en";
                break;
            case 1:
                language = "fr";
                break;
            case 2:
                language = "es";
                break;
            // Reached only for a stored index of 3 or more, because getLanguage otherwise yields
            // 0, 1 or 2. It repeats the device-language match and falls back to en.
            default:
                String deviceLang = AppLayerMethod.getDefaultLanguage();
                if (deviceLang.contains("en")) {
                    language = "en";
                } else if (deviceLang.contains("fr")) {
                    language = "fr";
                } else if (deviceLang.contains("es")) {
                    language = "es";
                } else {
                    language = "en";
                }
                break;
        }
        return language;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Storage Thumb
    ///////////////////////////////////////////////////////////////////////////
    public static String getThumbDir(Context context) {
        // Thumbnails and cached photos live in the app's internal cache directory, which the
        // system may clear, so callers check with the has methods before use.
        return context.getCacheDir().getAbsolutePath();
    }

    private static String getThumbVideoFileName(int id) {
        // The slot number goes into the name, so slot 2 gives thumb_video_2.jpg. The thumb_video_,
        // thumb_photo_ and photo_ prefixes keep the three kinds of file apart in the same
        // directory.
        return "thumb_video_" + id + ".jpg";
    }

    public static String getThumbVideoPath(Context context, int index) {
        return getThumbDir(context) + File.separator + getThumbVideoFileName(index);
    }

    public static boolean hasThumbVideoJpg(Context context, int index) {
        return hasThumbJpg(context, getThumbVideoFileName(index));
    }

    private static String getThumbPhotoFileName(int id) {
        return "thumb_photo_" + id + ".jpg";
    }

    public static String getThumbPhotoPath(Context context, int index) {
        return getThumbDir(context) + File.separator + getThumbPhotoFileName(index);
    }

    public static boolean hasThumbPhotoJpg(Context context, int index) {
        return hasThumbJpg(context, getThumbPhotoFileName(index));
    }

    private static String getPhotoFileName(int id) {
        return "photo_" + id + ".jpg";
    }

    public static String getPhotoPath(Context context, int index) {
        return getThumbDir(context) + File.separator + getPhotoFileName(index);
    }

    /**
     * photo_ files share the cache directory with the thumbnails and use the same exact-name
     * lookup.
     */
    public static boolean hasPhotoJpg(Context context, int index) {
        return hasThumbJpg(context, getPhotoFileName(index));
    }

    /**
     * Scans the cache directory, skips subdirectories, and stops at the first file named
     * fileName.
     */
    private static boolean hasThumbJpg(Context context, String fileName) {
        File root = new File(getThumbDir(context));
        // Only direct children are listed, so a file of the same name inside a subfolder of the
        // cache does not count.
        File[] files = root.listFiles();
        // Stays false unless a regular file whose name matches exactly, case included, is found.
        boolean isHasJpg = false;
        // List all the files inside directory
        for (File file : files) {
            // Skip directory
            if (file.isFile()) {
                // Video / Photo
                if (file.getName().equals(fileName)) {
                    isHasJpg = true;
                    break;
                }
            }
        }
        return isHasJpg;
    }
}
