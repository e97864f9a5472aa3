/*
 * Builds the fixed, ordered icon lists for the top-level side menu and for the playback, settings,
 * about and emergency submenus. It also builds the text color list used for checked menu entries.
 * Each call returns a new list. A list's order is what gives an entry its index, matching the
 * like-named constants in SideMenu1 and SideMenu2.
 */
package com.beldetia.purecam.menu;

import android.content.Context;
import android.content.res.ColorStateList;

import com.beldetia.purecam.R;

import java.util.ArrayList;

public class MenuUI {

    /**
     * Seven entries, indices 0 to 6, in the same order as SideMenu1 from DRIVING through LANGUAGE.
     */
    public static ArrayList<Integer> getTier1MenuIcon(){
        ArrayList<Integer> resId = new ArrayList<>();
        resId.add(R.drawable.tier1_menu_driving);
        resId.add(R.drawable.tier1_menu_playback);
        resId.add(R.drawable.tier1_menu_mydvr);
        resId.add(R.drawable.tier1_menu_setting);
        resId.add(R.drawable.tier1_menu_about);
        resId.add(R.drawable.tier1_menu_contact);
        resId.add(R.drawable.tier1_menu_launguage);
        return resId;
    }

    public static ArrayList<Integer> getPlayBackMenuIcon(){
        ArrayList<Integer> resId = new ArrayList<>();
        resId.add(R.mipmap.menu2_2_1_vedio_0);
        resId.add(R.mipmap.menu2_2_pics_0);
        return resId;
    }

    /**
     * Position 3 holds the parking icon and position 4 the screen-off icon, matching
     * SideMenu2.Settings PARKING_MODE and SCREEN_OFF; moving any add here shifts every later
     * index.
     */
    public static ArrayList<Integer> getSettingsMenuIcon(){
        ArrayList<Integer> resId = new ArrayList<>();
        resId.add(R.mipmap.menu2_4_1_resolution_0);
        resId.add(R.mipmap.menu2_4_2_mic_0);
        resId.add(R.mipmap.menu2_4_3_sensitivity_0);
        resId.add(R.mipmap.menu2_4_6_parking_0);
        resId.add(R.mipmap.menu2_4_4_screenoff_0);
        resId.add(R.mipmap.menu2_4_6_loop_0);
        resId.add(R.mipmap.menu2_4_7_sd_0);
        return resId;
    }

    public static ArrayList<Integer> getAboutMenuIcon(){
        ArrayList<Integer> resId = new ArrayList<>();
        resId.add(R.mipmap.menu2_5_1_aboutme_0);
        resId.add(R.mipmap.menu2_5_2_quickt_0);
        resId.add(R.mipmap.menu2_5_4_term_0);
        resId.add(R.mipmap.menu2_5_5_contactus_0);
        resId.add(R.mipmap.menu2_5_6_others_0);
        resId.add(R.mipmap.menu2_6_2_wifi_0);
        resId.add(R.mipmap.menu2_5_6_reset_1);
        return resId;
    }

    /**
     * Indices follow SideMenu2.Emergency: 0 is CONTACT; 1 is SOS, under the AP icon, and opens the SOS button screen.
     */
    public static ArrayList<Integer> getEmergencyMenuIcon(){
        ArrayList<Integer> resId = new ArrayList<>();
        resId.add(R.mipmap.menu2_6_1_contact_0);
        resId.add(R.mipmap.menu2_6_3_ap_0);
        return resId;
    }


    /**
     * ColorStateList uses the color of the first state set the view matches, so the order decides
     * the result: checked gives white even when the view is disabled, and disabled gives gray. The
     * empty set matches any state, so it must stay last as the gray fallback.
     */
    public static ColorStateList getCheckedTextStyle(Context context){
        int[] colors = new int[]{getColor(context, R.color.white_base), getColor(context, R.color.gray_base), getColor(context, R.color.gray_base)};
        int[][] states = new int[3][];
        states[0] = new int[]{android.R.attr.state_checked};
        states[1] = new int[]{-android.R.attr.state_enabled};
        states[2] = new int[]{};
        return new ColorStateList(states, colors);
    }

    private static int getColor(Context context, int colorSet) {
        return context.getResources().getColor(colorSet);
    }
}
