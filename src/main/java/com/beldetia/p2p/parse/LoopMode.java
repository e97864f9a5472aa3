/*
 * Holds a loop time, -1 until set. Finds its index in DvrColumn.LoopMode.LoopModeList by linear
 * search, returning the last index when no entry matches.
 */
package com.beldetia.p2p.parse;

import com.beldetia.p2p.post.DvrColumn;

public class LoopMode  {

    public int looptime = -1;

    public int getLoopModePosition(){
        int[] modes = DvrColumn.LoopMode.LoopModeList;
        int len = modes.length;
        int modePosition = len - 1;
        for(int i=0; i< len; i++){
            if (modes[i] == looptime){
                modePosition = i;
                break;
            }
        }
        return modePosition;
    }

}
