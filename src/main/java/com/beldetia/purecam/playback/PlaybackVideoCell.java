/*
 * Binds one row of the playback list, which shows up to four video slots, each with a thumbnail, a
 * background button and a delete checkbox. viewDidLoad wires every slot's button and checkbox to
 * onListener with a tag that encodes both the kind of tap and the slot index, and adds a long
 * click to the buttons. Callers then fill the row with setImageDemo, show or hide the checkboxes
 * with setSelectedMode, and tick them with setChecked. Each of these takes the same
 * PlaybackVideoDisplayClass, whose items list gives the videos for slots 0 to 3 in order.
 */
package com.beldetia.purecam.playback;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.beldetia.purecam.R;

import java.io.File;
import java.util.ArrayList;

import plugin.debug.DebugUtility;

import util.IButton;
import util.irecyclerview.IRecyclerViewCell;

public class PlaybackVideoCell extends IRecyclerViewCell {

    public static final String TAG = "PlaybackVideoCell";

    /**
     * Tags are bit-coded: content taps are 16 plus the slot index and delete taps are 32 plus the
     * slot index. So tag & TAG_MASK_Content or tag & TAG_MASK_Delete gives the kind, and the low
     * four bits give the slot; for example, 34 is a delete tap on slot 2.
     */
    public static final int TAG_0_Content = 16;
    public static final int TAG_1_Content = 17;
    public static final int TAG_2_Content = 18;
    public static final int TAG_3_Content = 19;
    public static final int TAG_0_Del = 32;
    public static final int TAG_1_Del = 33;
    public static final int TAG_2_Del = 34;
    public static final int TAG_3_Del = 35;

    /**
     * A value of 48 sets both mask bits (16 | 32) and carries no slot index, so the slot has to
     * come from the view passed along with it.
     */
    public static final int TAG_Long = 48;

    public static final int TAG_MASK_Content = 16;
    public static final int TAG_MASK_Delete = 32;

    public PlaybackVideoCell(Context context, int indexPath) {
        super(context, indexPath);
    }



    @Override
    protected void setListener() {


    }

    @Override
    protected void viewDidLoad() {
        IButton ivVideoBk1 = getViewById(R.id.ivVideoBk1);
        IButton ivVideoBk2 = getViewById(R.id.ivVideoBk2);
        IButton ivVideoBk3 = getViewById(R.id.ivVideoBk3);
        IButton ivVideoBk4 = getViewById(R.id.ivVideoBk4);
        CheckBox ckDelete1 = getViewById(R.id.ckDelete1);
        CheckBox ckDelete2 = getViewById(R.id.ckDelete2);
        CheckBox ckDelete3 = getViewById(R.id.ckDelete3);
        CheckBox ckDelete4 = getViewById(R.id.ckDelete4);

        setPositionListener(ivVideoBk1, TAG_0_Content);
        setPositionListener(ivVideoBk2, TAG_1_Content);
        setPositionListener(ivVideoBk3, TAG_2_Content);
        setPositionListener(ivVideoBk4, TAG_3_Content);

        setPositionListener(ckDelete1, TAG_0_Del);
        setPositionListener(ckDelete2, TAG_1_Del);
        setPositionListener(ckDelete3, TAG_2_Del);
        setPositionListener(ckDelete4, TAG_3_Del);

        // Only the four background buttons get a long click; the checkboxes do not.
        setLongClickListener(ivVideoBk1, ivVideoBk2, ivVideoBk3, ivVideoBk4);

        setHighlightColor(0);
    }

    private void setLongClickListener(View... views) {
        for (int i = 0; i < views.length; i++) {
            // Returning true consumes the long press, so the same button's click listener does not
            // also fire afterwards.
            views[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onListener(TAG_Long, view);
                    return true;
                }
            });
        }
    }


    private void setPositionListener(View view, final int tag) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugUtility.showLog("click:" + tag);
                onListener(tag, view);
            }
        });
    }


    /**
     * These lists are rebuilt by initView on every setImageDemo call, and index i holds slot i's
     * view in layout order 1 to 4.
     */
    private ArrayList<ImageView> ivVideoThumbs = new ArrayList<>();
    private ArrayList<IButton> ivVideoBks = new ArrayList<>();

    private void initView() {
        // The lists are replaced rather than appended to, so binding the row again never grows
        // them past four entries.
        ivVideoThumbs = new ArrayList<>();
        ivVideoBks = new ArrayList<>();
        ImageView ivVideoThumb1 = getViewById(R.id.ivVideoThumb1);
        ivVideoThumbs.add(ivVideoThumb1);
        ImageView ivVideoThumb2 = getViewById(R.id.ivVideoThumb2);
        ivVideoThumbs.add(ivVideoThumb2);
        ImageView ivVideoThumb3 = getViewById(R.id.ivVideoThumb3);
        ivVideoThumbs.add(ivVideoThumb3);
        ImageView ivVideoThumb4 = getViewById(R.id.ivVideoThumb4);
        ivVideoThumbs.add(ivVideoThumb4);
        IButton ivVideoBk1 = getViewById(R.id.ivVideoBk1);
        ivVideoBks.add(ivVideoBk1);
        IButton ivVideoBk2 = getViewById(R.id.ivVideoBk2);
        ivVideoBks.add(ivVideoBk2);
        IButton ivVideoBk3 = getViewById(R.id.ivVideoBk3);
        ivVideoBks.add(ivVideoBk3);
        IButton ivVideoBk4 = getViewById(R.id.ivVideoBk4);
        ivVideoBks.add(ivVideoBk4);
    }

    public void setImageDemo(PlaybackVideoDisplayClass pvdc) {
        initView();
        for (int i = 0; i < ivVideoThumbs.size(); i++) {
            // Slots past the item count become INVISIBLE and keep their space; for example, with
            // two items, slots 0 and 1 show and slots 2 and 3 are blank.
            if (i >= pvdc.items.size()) {
                ivVideoThumbs.get(i).setVisibility(View.INVISIBLE);
                ivVideoBks.get(i).setVisibility(View.INVISIBLE);
            } else {
                ivVideoThumbs.get(i).setVisibility(View.VISIBLE);
                ivVideoBks.get(i).setVisibility(View.VISIBLE);
                File tmpF = new File(pvdc.items.get(i).thumbPath);
                // A missing thumbnail file falls back to the launcher icon, so the slot does not
                // keep an image from an earlier binding.
                if (tmpF.exists()) {
                    ivVideoThumbs.get(i).setImageURI(Uri.fromFile(tmpF));
                } else {
                    ivVideoThumbs.get(i).setImageResource(R.mipmap.ic_launcher);
                }
                // A file name containing "warning" selects the alternate background, and the match
                // is case-sensitive.
                if (pvdc.items.get(i).file_name.contains("warning")) {
                    ivVideoBks.get(i).setBackgroundResource(R.mipmap.vedio_r);
                } else {
                    ivVideoBks.get(i).setBackgroundResource(R.mipmap.video);
                }

            }
        }

    }

    /**
     * When bMode is true, the row is in selection mode.
     */
    public void setSelectedMode(PlaybackVideoDisplayClass pvdc, boolean bMode) {
        ArrayList<CheckBox> selectMarks = new ArrayList<CheckBox>();
        CheckBox ckDelete1 = getViewById(R.id.ckDelete1);
        CheckBox ckDelete2 = getViewById(R.id.ckDelete2);
        CheckBox ckDelete3 = getViewById(R.id.ckDelete3);
        CheckBox ckDelete4 = getViewById(R.id.ckDelete4);
        selectMarks.add(ckDelete1);
        selectMarks.add(ckDelete2);
        selectMarks.add(ckDelete3);
        selectMarks.add(ckDelete4);

        for (int i = 0; i < selectMarks.size(); i++) {
            // The checkboxes use GONE, unlike the INVISIBLE thumbnails, and show only in selection
            // mode for slots that have an item; for example, three items in selection mode show
            // checkboxes 0 to 2.
            if (bMode == false || i >= pvdc.items.size()) {
                selectMarks.get(i).setVisibility(View.GONE);
            } else {
                selectMarks.get(i).setVisibility(View.VISIBLE);
            }
        }
    }

    public void setChecked(PlaybackVideoDisplayClass pvdc, ArrayList<Integer> selectItemsId) {
        ArrayList<CheckBox> checkMarks = new ArrayList<>();
        CheckBox ckDelete1 = getViewById(R.id.ckDelete1);
        CheckBox ckDelete2 = getViewById(R.id.ckDelete2);
        CheckBox ckDelete3 = getViewById(R.id.ckDelete3);
        CheckBox ckDelete4 = getViewById(R.id.ckDelete4);
        checkMarks.add(ckDelete1);
        checkMarks.add(ckDelete2);
        checkMarks.add(ckDelete3);
        checkMarks.add(ckDelete4);

        // Only slots that have an item are updated; checkboxes beyond the item count keep their
        // earlier state and depend on setSelectedMode to hide them.
        for (int i = 0; i < pvdc.items.size(); i++) {
            int fileId = pvdc.items.get(i).file_id;
            // A slot is checked when its file_id appears anywhere in selectItemsId; each slot does
            // a linear indexOf, and duplicates in the list change nothing.
            int fileIndex = selectItemsId.indexOf(fileId);
            checkMarks.get(i).setChecked((fileIndex != -1));
        }


    }
}
