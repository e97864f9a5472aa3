/*
 * Indices of the seven top-level side-menu entries, in the order getTier1MenuIcon lists their
 * icons; only MYDVR is visible outside the package.
 */
package com.beldetia.purecam.menu;

public class SideMenu1 {
    static final int DRIVING = 0x00;
    static final int PLAYBACK = 0x01;
    public static final int MYDVR = 0x02;
    static final int SETTINGS = 0x03;
    static final int ABOUT = 0x04;
    static final int CONTACT = 0x05;
    static final int LANGUAGE = 0x06;
}
