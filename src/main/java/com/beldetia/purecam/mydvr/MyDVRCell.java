/*
 * A recycler-view cell for one device slot, showing a picture, a name, and track and delete
 * buttons. Every touch is forwarded through onListener with a tag constant. A long press on the
 * picture or name sends MYDVR_PIC or MYDVR_AKA, and a plain tap on either sends MYDVR_CONTENT. The
 * two buttons send MYDVR_TRACK and MYDVR_DELETE. setCarImage fills a used slot, while
 * setEmptyImage shows a plus placeholder and hides the buttons.
 */
package com.beldetia.purecam.mydvr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetia.purecam.R;

import plugin.image.ImageUtility;

import util.IButton;
import util.irecyclerview.IRecyclerViewCell;

public class MyDVRCell extends IRecyclerViewCell {

    /**
     * Distinct event tags passed to onListener, so the owner can tell which part of the cell was
     * touched.
     */
    public static final int MYDVR_PIC = 0x101;
    public static final int MYDVR_AKA = 0x102;
    public static final int MYDVR_TRACK = 0x103;
    public static final int MYDVR_CONTENT = 0x104;
    public static final int MYDVR_DELETE = 0x105;

    private ImageView ivPic;
    private TextView tvAka;
    private IButton btnTrack;
    private IButton btnDelete;

    public MyDVRCell(Context context) {
        super(context, R.layout.cell_mydvr_dvr);
    }

    @Override
    protected void viewDidLoad() {
        ivPic = getViewById(R.id.ivPic);
        tvAka = getViewById(R.id.tvAka);
        btnTrack = getViewById(R.id.btnTrack);
        btnDelete = getViewById(R.id.btnDelete);

        addLongClickListener(ivPic, MYDVR_PIC);
        addLongClickListener(tvAka, MYDVR_AKA);
        btnTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onListener(MYDVR_TRACK, v);
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onListener(MYDVR_DELETE, v);
            }
        });
        addClickListener(ivPic);
        addClickListener(tvAka);

        setHighlightColor(0);
    }

    @Override
    protected void setListener() {

    }

    private void addLongClickListener(View view, final int tag) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onListener(tag, v);
                // Returning true consumes the long press, so the plain click listener on the same
                // view does not also fire on release.
                return true;
            }
        });
    }

    private void addClickListener(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onListener(MYDVR_CONTENT, v);
            }
        });
    }

    public void setCarImage(String aka, String imagePath) {
        tvAka.setText(aka);
        btnTrack.setVisibility(View.VISIBLE);
        btnDelete.setVisibility(View.VISIBLE);

        // An empty path shows the default car picture. Otherwise the file is decoded, turned into
        // a bitmap and given corners rounded by 10 dp converted to pixels, for example 30 px on a
        // screen with density 3.
        if (imagePath.equals("")) {
            ivPic.setImageResource(R.mipmap.default_car);
        } else {

            Drawable drawable = new BitmapDrawable(getResources(), imagePath);
            Bitmap bitmap = ImageUtility.convertDrawableToBitmap(drawable);
            Bitmap roundBitmap = ImageUtility.getRoundRectBitmap(bitmap, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
            ivPic.setImageBitmap(roundBitmap);
        }
    }

    /**
     * Marks a free slot: a plus placeholder, no name, and both buttons GONE so they take no layout
     * space.
     */
    public void setEmptyImage(int position) {
        ivPic.setImageResource(R.mipmap.plus);
        tvAka.setText("");
        btnTrack.setVisibility(View.GONE);
        btnDelete.setVisibility(View.GONE);
    }
}
