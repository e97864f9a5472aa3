/*
 * A recycler-view row holding up to four video thumbnails, each with its own delete checkbox. A
 * tap on a slot's background button sends the slot index 0 to 3. A tap on a checkbox sends 0x0A10
 * plus the index, and a long press on a slot sends TAG_LONG_CLICK; all of these go through
 * onListener. setImageDemo fills the slots from the display object's items. setSelectedMode shows
 * checkboxes for filled slots only while in selection mode. setChecked then ticks the boxes whose
 * videoUID appears in the selected list.
 */
package com.beldetia.purecam.mydvr;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.beldetia.purecam.R;
import com.beldetia.storage.GlideLoader;

import java.util.ArrayList;

import plugin.debug.DebugUtility;

import util.IButton;
import util.irecyclerview.IRecyclerViewCell;

public class MyDVRVideoCell extends IRecyclerViewCell {
    public static final String TAG = "PlaybackVideoCell";
    public static final int TAG_0 = 0x00;
    public static final int TAG_1 = 0x01;
    public static final int TAG_2 = 0x02;
    public static final int TAG_3 = 0x03;
    /**
     * Checkbox tags are 0x0A10 plus the slot index, so 0x0A12 minus TAG_0_SELECTED gives slot 2.
     * TAG_LONG_CLICK at 5 stays clear of both ranges.
     */
    public static final int TAG_0_SELECTED = 0x0A10;
    public static final int TAG_1_SELECTED = 0x0A11;
    public static final int TAG_2_SELECTED = 0x0A12;
    public static final int TAG_3_SELECTED = 0x0A13;
    public static final int TAG_LONG_CLICK = 0x05;
    /**
     * Slot-ordered view lists in which index i matches the views numbered i+1; setImageDemo
     * rebuilds them through initView on every call.
     */
    private ArrayList<ImageView> ivVideoThumbs = new ArrayList<>();
    private ArrayList<IButton> ivVideoBks = new ArrayList<>();


    public MyDVRVideoCell(Context context, int layout) {
        super(context, layout);
    }

    @Override
    protected void viewDidLoad() {
        IButton ib0 = getViewById(R.id.ivVideoBk1);
        IButton ib1 = getViewById(R.id.ivVideoBk2);
        IButton ib2 = getViewById(R.id.ivVideoBk3);
        IButton ib3 = getViewById(R.id.ivVideoBk4);
        // TAG_0 to TAG_3 equal the slot index, so the listener gets it.
        setPositionListener(ib0, TAG_0);
        setPositionListener(ib1, TAG_1);
        setPositionListener(ib2, TAG_2);
        setPositionListener(ib3, TAG_3);

        View ck1 = getViewById(R.id.ckDelete1);
        View ck2 = getViewById(R.id.ckDelete2);
        View ck3 = getViewById(R.id.ckDelete3);
        View ck4 = getViewById(R.id.ckDelete4);

        setPositionListener(ck1, TAG_0_SELECTED);
        setPositionListener(ck2, TAG_1_SELECTED);
        setPositionListener(ck3, TAG_2_SELECTED);
        setPositionListener(ck4, TAG_3_SELECTED);

        setPositionLongListener(ib0, ib1, ib2, ib3);

        setHighlightColor(0);
    }

    private void setPositionListener(View v, final int tag) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugUtility.showLog("click:" + tag);
                onListener(tag, view);
            }
        });
    }

    /**
     * The long-click tag carries no slot index, so the owner receives the pressed view instead.
     */
    private void setPositionLongListener(View... v) {
        for (int i = 0; i < v.length; i++) {
            v[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onListener(TAG_LONG_CLICK, view);
                    // Returning false leaves the long press unconsumed. Android then also performs
                    // the click on release, so the listener receives the slot tag after
                    // TAG_LONG_CLICK.
                    return false;
                }
            });
        }
    }

    @Override
    protected void setListener() {

    }

    private void initView() {
        ivVideoThumbs = new ArrayList<>();
        ivVideoBks = new ArrayList<>();

        ImageView iv0 = getViewById(R.id.ivVideoThumb1);
        ivVideoThumbs.add(iv0);
        ImageView iv1 = getViewById(R.id.ivVideoThumb2);
        ivVideoThumbs.add(iv1);
        ImageView iv2 = getViewById(R.id.ivVideoThumb3);
        ivVideoThumbs.add(iv2);
        ImageView iv3 = getViewById(R.id.ivVideoThumb4);
        ivVideoThumbs.add(iv3);

        IButton ib0 = getViewById(R.id.ivVideoBk1);
        ivVideoBks.add(ib0);
        IButton ib1 = getViewById(R.id.ivVideoBk2);
        ivVideoBks.add(ib1);
        IButton ib2 = getViewById(R.id.ivVideoBk3);
        ivVideoBks.add(ib2);
        IButton ib3 = getViewById(R.id.ivVideoBk4);
        ivVideoBks.add(ib3);
    }

    public void setImageDemo(MyVideoVideoDisplayClass demo) {
        initView();
        // Slots past the item count turn INVISIBLE but keep their space. With two items, slots 0
        // and 1 show thumbnails loaded center-cropped, and slots 2 and 3 stay blank.
        for (int i = 0; i < ivVideoThumbs.size(); i++) {
            if (i >= demo.items.size()) {
                ivVideoThumbs.get(i).setVisibility(View.INVISIBLE);
                ivVideoBks.get(i).setVisibility(View.INVISIBLE);
            } else {
                ivVideoThumbs.get(i).setVisibility(View.VISIBLE);
                ivVideoBks.get(i).setVisibility(View.VISIBLE);
                GlideLoader.loadImageCenterCrop(getContext(), ivVideoThumbs.get(i), demo.items.get(i).imgThumb);
                ivVideoBks.get(i).setBackgroundResource(R.mipmap.vedio_r);
            }
        }
    }

    public void setSelectedMode(MyVideoVideoDisplayClass demo, final boolean isEnterSelectMode) {
        ArrayList<CheckBox> cks = new ArrayList<>();
        cks.add(getViewById(R.id.ckDelete1));
        cks.add(getViewById(R.id.ckDelete2));
        cks.add(getViewById(R.id.ckDelete3));
        cks.add(getViewById(R.id.ckDelete4));

        // A checkbox appears only in selection mode and only over a filled slot; otherwise it is
        // GONE.
        for (int i = 0; i < cks.size(); i++) {
            if (isEnterSelectMode && (i < demo.items.size()))
                cks.get(i).setVisibility(View.VISIBLE);
            else
                cks.get(i).setVisibility(View.GONE);
        }
    }

    public void setChecked(MyVideoVideoDisplayClass demo, ArrayList<String> selectedIds) {
        ArrayList<CheckBox> cks = new ArrayList<>();
        cks.add(getViewById(R.id.ckDelete1));
        cks.add(getViewById(R.id.ckDelete2));
        cks.add(getViewById(R.id.ckDelete3));
        cks.add(getViewById(R.id.ckDelete4));

        // The loop runs over the items, so the items list must hold at most four entries. A box is
        // ticked when its video's videoUID is found in selectedIds using equals. Boxes past the
        // item count keep their previous state.
        for (int i = 0; i < demo.items.size(); i++) {
            int j = selectedIds.indexOf(demo.items.get(i).videoUID);
            cks.get(i).setChecked(j != -1);
        }
    }
}
