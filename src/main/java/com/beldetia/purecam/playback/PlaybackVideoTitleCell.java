/*
 * Recycler list cell that shows a group's title in its tvDate view and passes 0 to
 * setHighlightColor; setTitle depends on viewDidLoad having looked up that view first.
 */
package com.beldetia.purecam.playback;

import android.content.Context;
import android.widget.TextView;

import com.beldetia.purecam.R;

import util.irecyclerview.IRecyclerViewCell;

public class PlaybackVideoTitleCell extends IRecyclerViewCell {

    private TextView tvDate;

    public PlaybackVideoTitleCell(Context context, int viewType) {
        super(context, viewType);
    }

    @Override
    protected void viewDidLoad() {
        setHighlightColor(0);
        tvDate = getViewById(R.id.tvDate);
    }

    @Override
    protected void setListener() {

    }

    public void setTitle(PlaybackVideoDisplayClass content) {
        tvDate.setText(content.title);
    }

}
