/*
 * Holds a video quality value, 1 by default, and returns the index of its first match in
 * DvrColumn.VideoResolution.QualityList, falling back to the last index.
 */
package com.beldetia.p2p.parse;

import com.beldetia.p2p.post.DvrColumn;

public class VideoResolution {

    public int video_quality = 1;

    public int getVideoQualityPosition(){
        int[] modes = DvrColumn.VideoResolution.QualityList;
        int len = modes.length;
        int modePosition = len - 1;
        for(int i=0; i< len; i++){
            if (modes[i] == video_quality){
                modePosition = i;
                break;
            }
        }
        return modePosition;
    }

}
