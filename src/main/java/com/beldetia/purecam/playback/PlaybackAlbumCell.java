/*
 * A list cell that shows one photo's thumbnail, with a delete checkbox hidden until select mode is
 * on. Clicks on the frame and the checkbox, and long clicks on the frame, are reported through
 * onListener with TAG_ALBUM, TAG_CHECKBOX or TAG_LONG_CLICK. The owner binds state through
 * setAlbumCellState, setChecked and setSelectMode.
 */
package com.beldetia.purecam.playback;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.beldetia.p2p.parse.PhotoList;
import com.beldetia.purecam.R;

import java.io.File;

import plugin.debug.DebugUtility;
import plugin.ui.method.CompoundButtonMethod;

import util.IButton;
import util.irecyclerview.IRecyclerViewCell;

public class PlaybackAlbumCell extends IRecyclerViewCell {

    /**
     * These tags are passed to onListener so the receiver can tell which part of the cell was
     * touched.
     */
    public final static int TAG_ALBUM = 0x1010;
    public final static int TAG_CHECKBOX = 0x1011;
    public final static int TAG_LONG_CLICK = 0x1012;

    private ImageView ivAlbumContent;
    private IButton ivAlbumFrame;
    private CheckBox ckDelete;

    private View.OnLongClickListener onCellLongClickListener;

    public PlaybackAlbumCell(Context context) {
        super(context);
    }

    public PlaybackAlbumCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlaybackAlbumCell(Context context, int defStyleAttr) {
        super(context, defStyleAttr);
    }
    @Override
    protected void viewDidLoad() {
        setHighlightColor(0);
        ivAlbumContent = getViewById(R.id.ivAlbumContent);
        ivAlbumFrame = getViewById(R.id.ivAlbumFrame);
        ckDelete = getViewById(R.id.ckDelete);
        CompoundButtonMethod.setCheckBoxDrawable(ckDelete,getContext().getDrawable(R.drawable.playback_checkbox));

        ckDelete.setVisibility(View.GONE);
        setPositionListener(ivAlbumFrame,TAG_ALBUM);
        setPositionListener(ckDelete,TAG_CHECKBOX);
        // Uses the listener built in setListener; if that has not yet run, null is attached and
        // long clicks go unreported.
        ivAlbumFrame.setOnLongClickListener(onCellLongClickListener);
    }

    @Override
    protected void setListener() {
        onCellLongClickListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onListener(TAG_LONG_CLICK,v);
                // Returning true consumes the long press, so the frame's click listener does not
                // also fire.
                return true;
            }
        };

    }

    private void setPositionListener(final View v, final int tag){
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugUtility.showLog("click:"+tag);
                onListener(tag,v);
            }
        });
    }

    public void setAlbumCellState(PhotoList.PhotoData photoData){
        File file = new File(photoData.thumbPath);
        if(file.exists()){
            ivAlbumContent.setImageURI(Uri.fromFile(file));
        }else{
            // Falls back to the launcher icon, so a reused cell without a thumbnail does not keep
            // the previous image.
            ivAlbumContent.setImageResource(R.mipmap.ic_launcher);
        }
    }

    public void setChecked(boolean checked){
        ckDelete.setChecked(checked);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden checkbox takes no layout space.
     */
    public void setSelectMode(boolean selectMode){
        if(selectMode){
            ckDelete.setVisibility(VISIBLE);
        }else {
            ckDelete.setVisibility(GONE);
        }
    }
}
