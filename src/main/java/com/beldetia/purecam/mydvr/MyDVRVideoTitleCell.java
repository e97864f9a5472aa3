/*
 * A list cell that shows a video's title in its date text view.
 */
package com.beldetia.purecam.mydvr;

import android.content.Context;
import android.widget.TextView;

import com.beldetia.purecam.R;

import util.irecyclerview.IRecyclerViewCell;

public class MyDVRVideoTitleCell extends IRecyclerViewCell {

    private TextView tvDate;

    public MyDVRVideoTitleCell(Context context, int type) {
        super(context, type);
    }

    @Override
    protected void viewDidLoad() {
        setHighlightColor(0);
        // tvDate only exists after this lookup, so it must run before setTitle.
        tvDate = getViewById(R.id.tvDate);
    }

    @Override
    protected void setListener() {
    }

    /**
     * Writes the title field, not a date, into tvDate.
     */
    public void setTitle(MyVideoVideoDisplayClass video) {
        tvDate.setText(video.title);
    }
}
