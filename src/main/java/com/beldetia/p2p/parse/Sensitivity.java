/*
 * Holds a sensitivity value, 1 by default, and returns the index of its first match in
 * DvrColumn.Sensitivity.SensitivityList, falling back to the last index.
 */
package com.beldetia.p2p.parse;

import com.beldetia.p2p.post.DvrColumn;

public class Sensitivity {

    public int sensitivity = 1;

    public int getSensitivityPosition(){
        int[] modes = DvrColumn.Sensitivity.SensitivityList;
        int len = modes.length;
        int modePosition = len - 1;
        for(int i=0; i< len; i++){
            if (modes[i] == sensitivity){
                modePosition = i;
                break;
            }
        }
        return modePosition;
    }

}
