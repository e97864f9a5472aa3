/*
 * Holds, for each device command, the JSON key names that DvrPost puts in a command body, plus the
 * allowed int or string codes for some settings. Each nested class exposes a POST_VALUE array
 * whose order matters. DvrPost pairs keys[i] with the i-th value it is given, and its two-value
 * builders put the int id under index 0 and the name or position under index 1. The IntDef and
 * StringDef annotations only feed source-level lint checks and are gone at runtime.
 */
package com.beldetia.p2p.post;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DvrColumn {

    /**
     * Key order is username then password, matching the values array built in both
     * DvrPost.sendLogin overloads.
     */
    public static final class Login {
        private static final String KEY_LOGIN_USERNAME = "username";
        private static final String KEY_LOGIN_PWD = "pwd";

        public static String[] POST_VALUE = { KEY_LOGIN_USERNAME, KEY_LOGIN_PWD };
    }

    /**
     * Microphone, KeySound, Bluetooth, WiFiAp, GPS and Watermark all send their on/off flag under
     * the same "key_bool" key, so only the command code DvrPost sends alongside tells them apart
     * on the device.
     */
    public static final class Microphone {
        private static final String KEY_BOOLEAN = "key_bool";

        public static String[] POST_VALUE = { KEY_BOOLEAN };
    }


    public static final class KeySound {
        private static final String KEY_BOOLEAN = "key_bool";

        static String[] POST_VALUE = { KEY_BOOLEAN };
    }

    public static final class VideoResolution {
        private static final String KEY_VIDEO_QUALITY = "video_quality";
        /**
         * The code falls as resolution rises: 1080P is 0 and VGA is 2, so QualityList runs 2, 1, 0
         * from lowest to highest resolution.
         */
        private static final int Q_VGA = 2;
        private static final int Q_720P = 1;
        private static final int Q_1080P = 0;

        /**
         * DvrPost.setResolution sends whichever int it is given and does not check it against this
         * list.
         */
        public static int[] QualityList = { Q_VGA, Q_720P, Q_1080P};

        static String[] POST_VALUE = { KEY_VIDEO_QUALITY };

        /**
         * Source retention only: this lets lint flag an int outside these three codes where a
         * parameter carries the annotation, and there is no runtime check.
         */
        @IntDef({Q_VGA, Q_720P, Q_1080P})
        @Retention(RetentionPolicy.SOURCE)
        @interface VideoQuality {}
    }

    public static final class Bluetooth {
        private static final String KEY_BOOLEAN = "key_bool";

        static String[] POST_VALUE = { KEY_BOOLEAN };
    }


    public static final class WiFiAp {
        private static final String KEY_BOOLEAN = "key_bool";

        static String[] POST_VALUE = { KEY_BOOLEAN };
    }


    public static final class Language {
        private static final String KEY_LANGUAGE = "key_lang";

        /**
         * The language goes out as a string code; for example setLanguage("fr") yields
         * {"key_lang":"fr"}.
         */
        private static final String ENGLISH = "en";
        private static final String SPANISH = "es";
        private static final String FRENCH = "fr";

        static String[] POST_VALUE = { KEY_LANGUAGE };

        @StringDef({ENGLISH, SPANISH, FRENCH})
        @Retention(RetentionPolicy.SOURCE)
        @interface LanguageType {}
    }


    public static final class Sensitivity {
        private static final String KEY_SENSITIVITY = "sensitivity";
        /**
         * As with video quality, the number falls as the level rises: LOW is 2 and HIGH is 0.
         */
        private static final int LOW = 2;
        private static final int MEDIUM = 1;
        private static final int HIGH = 0;

        public static int[] SensitivityList = { LOW, MEDIUM, HIGH };

        static String[] POST_VALUE = { KEY_SENSITIVITY };

        @IntDef({LOW, MEDIUM, HIGH})
        @Retention(RetentionPolicy.SOURCE)
        @interface SensitivityLevel {}
    }

    public static final class ScreenOff {
        private static final String KEY_SCREENSAVER = "screen_saver";
        /**
         * Zero stands for never turning off, and ScreenList places it last, after 30 and 60.
         */
        private static final int SECS_NEVER = 0;
        private static final int SECS_30 = 30;
        private static final int SECS_60 = 60;

        public static int[] ScreenList = { SECS_30, SECS_60, SECS_NEVER };

        static String[] POST_VALUE = { KEY_SCREENSAVER };

        @IntDef({SECS_NEVER, SECS_30, SECS_60})
        @Retention(RetentionPolicy.SOURCE)
        @interface ScreenOffSecs {}
    }

    public static final class Brightness {
        private static final String KEY_BRIGHTNESS = "brightness";

        static String[] POST_VALUE = { KEY_BRIGHTNESS };
    }

    public static final class LoopMode {
        /**
         * The sent int is the constant's value, not the number in its name: picking SECS_10 puts 5
         * under "looptime", and SECS_3 puts 1.
         */
        private static final int SECS_3 = 1;
        private static final int SECS_5 = 3;
        private static final int SECS_10 = 5;
        private static final String KEY_LOOPTIME = "looptime";

        public static int[] LoopModeList = { SECS_3, SECS_5, SECS_10 };

        static String[] POST_VALUE = { KEY_LOOPTIME };

        @IntDef({SECS_3, SECS_5, SECS_10})
        @Retention(RetentionPolicy.SOURCE)
        @interface LoopModeSecs {}
    }

    public static final class GPS {
        private static final String KEY_BOOLEAN = "key_bool";

        static String[] POST_VALUE = { KEY_BOOLEAN };
    }

    public static final class Watermark {
        private static final String KEY_BOOLEAN = "key_bool";

        static String[] POST_VALUE = { KEY_BOOLEAN };
    }

    /**
     * Name comes first, then password, matching the order of the values array built in
     * DvrPost.setAPSetting.
     */
    public static final class AP {
        private static final String KEY_AP_NAME = "ap_name";
        private static final String KEY_AP_PSD = "ap_psd";

        static String[] POST_VALUE = { KEY_AP_NAME, KEY_AP_PSD };
    }

    /**
     * PlayVideo, MediaFile and Thumbnail share this id-then-name layout, and the builder they use
     * relies on exactly two entries in that order.
     */
    public static final class PlayVideo {
        private static final String KEY_FILE_ID = "file_id";
        private static final String KEY_FILE_NAME = "file_name";

        static String[] POST_VALUE = { KEY_FILE_ID, KEY_FILE_NAME };
    }

    public static final class MediaFile {
        private static final String KEY_FILE_ID = "file_id";
        private static final String KEY_FILE_NAME = "file_name";

        static String[] POST_VALUE = { KEY_FILE_ID, KEY_FILE_NAME };
    }

    public static final class Thumbnail {
        private static final String KEY_FILE_ID = "file_id";
        private static final String KEY_FILE_NAME = "file_name";

        static String[] POST_VALUE = { KEY_FILE_ID, KEY_FILE_NAME };
    }

    public static final class DeleteFile {
        /**
         * These two keys are non-private because DvrPost.getDeleteFile reads them directly,
         * nesting each id inside the list instead of pairing POST_VALUE with values.
         */
        public static final String KEY_FILE_LIST = "file_list";
        public static final String KEY_FILE_ID = "file_id";

        static String[] POST_VALUE = { KEY_FILE_LIST, KEY_FILE_ID };
    }

    public static final class ControlVideoFile {
        /**
         * Pause and resume both send only the file id under this key.
         */
        public static final String KEY_FILE_ID = "file_id";

        static String[] POST_VALUE = { KEY_FILE_ID };
    }

    public static final class SeekVideoFile {
        /**
         * The position is written as a long, for example {"file_id":3,"video_position":90000}.
         */
        private static final String KEY_FILE_ID = "file_id";
        private static final String KEY_VIDEO_POSITION = "video_position";

        static String[] POST_VALUE = { KEY_FILE_ID, KEY_VIDEO_POSITION };
    }
}
