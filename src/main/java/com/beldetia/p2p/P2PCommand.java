/*
 * Integer command codes exchanged with the device over a P2P session. Most settings use a triple
 * of codes: a client request, a client set and a server reply. Single codes cover login,
 * streaming, file lists and transfer, SD card format, factory restore and playback control. Values
 * run from 1001 to 1075, plus -99 for the not-online error.
 */
package com.beldetia.p2p;

public class P2PCommand {

    private static final String TAG = "NetCommand";

    // Set station parking monitor status
    public static final int CMD_SET_PARKING_MONITOR = 1008;
    /**
     * Parking monitor codes do not follow the request, set, reply order: set is 1008, request 1009
     * and reply 1010. Pair these codes by name, not by offset.
     */
    public static final int CMD_REQUEST_PARKING_MONITOR = 1009;
    public static final int CMD_SERVER_PARKING_MONITOR = 1010;

    // Set output quality
    public static final int CMD_SET_QUALITY = 1013;
    /**
     * Here the set code 1013 comes after request 1011 and reply 1012.
     */
    public static final int CMD_REQUEST_QUALITY = 1011;
    public static final int CMD_SERVER_QUALITY = 1012;

    /**
     * Sensitivity runs request, set, reply in ascending order (1026, 1027, 1028), as does every
     * triple below.
     */
    public static final int CMD_SERVER_SENSITIVITY = 1028;
    public static final int CMD_SET_SENSITIVITY = 1027;
    public static final int CMD_REQUEST_SENSITIVITY = 1026;

    // Set audio input source
    public static final int CMD_SET_MICROPHONE = 1024;
    public static final int CMD_REQUEST_MICROPHONE = 1023;
    public static final int CMD_SERVER_MICROPHONE = 1025;

    public static final int CMD_REQUEST_BT = 1014;
    public static final int CMD_SERVER_BT = 1016;
    public static final int CMD_SET_BT = 1015;

    public static final int CMD_REQUEST_AP = 1017;
    public static final int CMD_SERVER_AP = 1019;
    public static final int CMD_SET_AP = 1018;

    //Set language
    public static final int CMD_SET_LANGUAGE = 1021;
    public static final int CMD_REQUEST_LANGUAGE = 1020;
    public static final int CMD_SERVER_LANGUAGE = 1022;

    // Set screensaver time
    public static final int CMD_SET_SCREENSAVER = 1030;
    public static final int CMD_REQUEST_SCREENSAVER = 1029;
    public static final int CMD_SERVER_SCREENSAVER = 1031;

    //Set video volume
    public static final int CMD_SET_VOLUME = 1052;
    public static final int CMD_REQUEST_VOLUME = 1051;
    public static final int CMD_SERVER_VOLUME = 1053;

    public static final int CMD_SET_SOUND = 1033;
    public static final int CMD_REQUEST_SOUND = 1032;
    public static final int CMD_SERVER_SOUND = 1034;

    //Set video brightness
    public static final int CMD_SET_BRIGHTNESS = 1036;
    public static final int CMD_REQUEST_BRIGHTNESS = 1035;
    public static final int CMD_SERVER_BRIGHTNESS = 1037;


    //Set cyclic recording time
    public static final int CMD_SET_LOOPTIME = 1039;
    public static final int CMD_REQUEST_LOOPTIME = 1038;
    public static final int CMD_SERVER_LOOPTIME = 1040;

    public static final int CMD_SET_GPS = 1042;
    public static final int CMD_REQUEST_GPS = 1041;
    public static final int CMD_SERVER_GPS = 1043;

    public static final int CMD_SET_WATERMARK = 1045;
    public static final int CMD_REQUEST_WATERMARK = 1044;
    public static final int CMD_SERVER_WATERMARK = 1046;

    // Restore Factory
    public static final int CMD_RESTORE_SETTINGS = 1048;

    // Format SDCARD
    public static final int CMD_FORMAT_SDCARD = 1047;


    /**
     * Location can be requested and reported but has no set code.
     */
    public static final int CMD_REQUEST_LOCATION = 1049;
    public static final int CMD_SERVER_LOCATION = 1050;


    public static final int CMD_START_VIDEO = 1003;

    public static final int CMD_STOP_VIDEO = 1004;

    public static final int CMD_START_AUDIO = 1005;

    public static final int CMD_STOP_AUDIO = 1006;

    public static final int CMD_LOGIN = 1001;

    public static final int CMD_CHANGE_ACCOUNT = 1002;

    /**
     * File listing uses request and reply pairs: videos 1058 and 1059, photos 1060 and 1061.
     */
    public static final int CMD_REQUEST_VIDEO_LIST = 1058;
    public static final int CMD_SERVER_VIDEO_LIST = 1059;

    public static final int CMD_REQUEST_PHOTO_LIST = 1060;
    public static final int CMD_SERVER_PHOTO_LIST = 1061;

    /**
     * Transfer codes are request 1062, server error 1064 and client cancel 1065.
     */
    public static final int CMD_SERVER_FILE_ERROR = 1064;
    public static final int CMD_REQUEST_FILE = 1062;
    public static final int CMD_CLIENT_CANCEL_FILE = 1065;

    public static final int CMD_REQUEST_THUMBNAIL = 1068;
    public static final int CMD_SERVER_THUMBNAIL = 1069;
    public static final int CMD_REQUEST_PLAY_FILE = 1067;

    public static final int CMD_REQUEST_DEL_FILE = 1070;

    public static final int CMD_SWITCH_CAMERA = 1066;

    public static final int CMD_SET_AP_NAME = 1055;
    public static final int CMD_REQUEST_AP_NAME = 1054;
    public static final int CMD_SERVER_AP_NAME = 1056;

    public static final int CMD_SERVER_FORMAT_SDCARD = 1057;

    /**
     * This is the only negative code and has the same value as
     * P2PBaseParseClass.StatusCode.ERROR_OFFLINE.
     */
    public static final int CMD_ERROR_NOT_ONLINE = -99;


    // play video on mobile
    public static final int CMD_CLIENT_PAUSE_VIDEO = 1071;
    /**
     * Client pause, resume and seek are 1071 to 1073; the server-side codes for playback start and
     * end are 1074 and 1075.
     */
    public static final int CMD_CLIENT_RESUME_VIDEO = 1072;
    public static final int CMD_CLIENT_SEEK_VIDEO = 1073;
    public static final int CMD_SERVER_VIDEO_START = 1074;
    public static final int CMD_SERVER_VIDEO_END = 1075;

}
