/*
 * Index constants for second-level menu entries, one nested group per top-level menu. Each group
 * starts at 0 and follows the order of the matching icon list in MenuUI.
 */
package com.beldetia.purecam.menu;

public class SideMenu2 {
    class Playback {
        static final int VIDEO = 0x00;
        static final int ALBUM = 0x01;
    }

    class Settings {
        static final int RESOLUTION = 0x00;
        static final int MIC = 0x01;
        static final int SENSITIVITY = 0x02;
        static final int PARKING_MODE = 0x03;
        static final int SCREEN_OFF = 0x04;
        static final int LOOP_MODE = 0x05;
        static final int FORMAT = 0x06;
    }

    class About {
        static final int ABOUT_ME = 0x00;
        static final int QUICK_TUTOR = 0x01;
        static final int TERMS_OF_SERVICE = 0x02;
        static final int CONTACT_US = 0x03;
        static final int OTHER = 0x04;
        /**
         * AP and FACTORY take the last two slots, where getAboutMenuIcon places the wifi and reset
         * icons.
         */
        static final int AP = 0x05;
        static final int FACTORY = 0x06;
    }

    class Emergency {
        static final int CONTACT = 0x00;
        static final int SOS = 0x01;
    }


}
