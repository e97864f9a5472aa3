/*
 * Holds a screen saver value, -1 until set, and returns its first index in
 * DvrColumn.ScreenOff.ScreenList, or the last index if it is absent.
 */
package com.beldetia.p2p.parse;

import com.beldetia.p2p.post.DvrColumn;

public class ScreenOff  {

    public int screen_saver = -1;

    public int getScreenOffPosition(){
        int[] modes = DvrColumn.ScreenOff.ScreenList;
        int len = modes.length;
        int modePosition = len - 1;
        for(int i=0; i< len; i++){
            if (modes[i] == screen_saver){
                modePosition = i;
                break;
            }
        }
        return modePosition;
    }

}
