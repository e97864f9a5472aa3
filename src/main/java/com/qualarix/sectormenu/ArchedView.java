/*
 * Draws a sector menu onto a canvas supplied by its host and turns the host's touch events into a
 * row selection. Builder gathers colors, icon proportion and drawable resource ids, and build
 * applies them to a new instance. From the viewing angle and the size given to onDraw,
 * initArchedParameter places a circle whose center lies right of the area at width plus
 * correctionX. The band between the left edge and that circle is the menu, split into equal
 * horizontal rows, one per icon. Each onDraw erases the host's content outside the circle, paints
 * the band bitmap, then draws the icons. mPaint and mCanvas are shared by every drawing step, so
 * each step resets mPaint from defaultPaint first.
 */
package com.qualarix.sectormenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import java.util.ArrayList;

public class ArchedView {
    private static final String TAG = "ArchedView";
    private static final int STROKE_WIDTH = 7;
    @ColorInt
    protected int COLOR_FRAME = Color.parseColor("#58ffff7a");
    @ColorInt
    protected int COLOR_FILL  = Color.parseColor("#588B8B1E");
    @ColorInt
    private int COLOR_SELECTED_FRAME = 0xffffff00;
    /**
     * Fraction of the larger of row height and minWidth that each icon's longer side gets.
     */
    private float MENU_DRAW_PROPORTION = 0.45f;
    private Context   mContext;
    private Paint     defaultPaint;//除了绘制边缘使用其他画笔，其它的地方都复制defaultPaint
    private Paint     mPaint;
    private Canvas    mCanvas;
    private Bitmap    archedBitmap;
    private Bitmap    maskBitmap;
    private RectF     archedRect;
    /**
     * The value -1 means not yet computed. initArchedParameter works only while it holds -1, and
     * onDraw sets it back to -1 on a size change.
     */
    private float radius = -1; //私有属性：圆弧半径
    private float viewingAngle;//私有属性：可视角度
    private float minWidth;   //私有属性：与手机边缘最小距离
    private float correctionX;//私有属性：修正后的圆点偏移量
    private float correctionY;//私有基本属性：Y轴偏移量
    private int   menuCount = 0;
    private ArrayList<Drawable> menuIcons        = new ArrayList<>();
    /**
     * Row index, or -1 for none. Focus is the row pressed and not yet released; selection is the
     * committed row, and it wins over focus when drawn.
     */
    private int                 selectedMenuPosition = -1;
    private int                 focusMenuPosition    = -1;
    /**
     * Last size passed to onDraw. All geometry, both bitmaps and the touch rows are based on it.
     */
    private int mWidth, mHeight;
    private OnMenuCheckedListener menuCheckedListener;
    private PorterDuffXfermode    clearXfermode;

    //*****************************Constructor*******************************
    public ArchedView(Context mContext, float viewingAngle, float minWidth) {
        this.mContext = mContext;
        init();
        setArchedBase(viewingAngle, minWidth);
    }

    public void setArchedBase(float viewingAngle, float minWidth) {
        this.viewingAngle = viewingAngle;
        this.minWidth = minWidth;
    }

    public void setOnMenuCheckedListener(OnMenuCheckedListener menuCheckedListener) {
        this.menuCheckedListener = menuCheckedListener;
    }

    private void init() {
        defaultPaint = new Paint();
        defaultPaint.setColor(0xff00ff00); // 设置默认色
        defaultPaint.setAntiAlias(true);
        defaultPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        defaultPaint.setStrokeWidth(STROKE_WIDTH);  // 用于绘制边框
        mPaint = new Paint();
        mPaint.set(defaultPaint);
        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    }

    /**
     * 使用Canvas对圆弧型菜单view进行绘制
     *
     * @param canvas 画布
     */
    public void onDraw(Canvas canvas, int width, int height) {
        // Radius and mask are computed once per size. A size change resets the radius to -1 and
        // drops both bitmaps, so all of them are made again at the new size.
        if (archedBitmap == null || this.mWidth != width || this.mHeight != height) {
            mWidth = width;
            mHeight = height;
            radius = -1;
            archedBitmap = null;
            recycle();
            initArchedParameter();
            createArchedBitmap();
        }
        // The mask must come first: its DST_OUT pass clears the host's pixels outside the circle,
        // and the band bitmap is then painted over the cleared area.
        drawMask(canvas);
        // Redrawn every frame because the dividers and the selected wedge follow
        // selectedMenuPosition.
        createArchedBitmap();
        canvas.drawBitmap(archedBitmap, 0, 0, null);
        drawMenu(canvas);
    }

    /**
     * Centers one icon per row, vertically in its row and horizontally at edgeX / 2, halfway
     * between the left edge and the circle's leftmost point. Each icon is scaled with its aspect
     * ratio kept, so its longer side equals iconHeightExact. Example: height 900, three icons,
     * minWidth 120 and proportion 0.45 give rows 300 tall and icon centers at y 150, 450 and 750.
     * iconHeightExact is 135, so a 200x100 icon becomes 135x67.5.
     */
    private void drawMenu(Canvas canvas) {
        float menuDrawHeight  = (float) getHeight() / menuIcons.size();
        float iconHeightExact = (minWidth > menuDrawHeight) ?
                (minWidth * MENU_DRAW_PROPORTION) : (menuDrawHeight * MENU_DRAW_PROPORTION);
        float edgeX   = correctionX + getWidth() - radius;
        // The minWidth terms cancel, so this equals edgeX / 2.
        float centerX = (minWidth + (edgeX - minWidth)) / 2;
        for (int i = 0; i < menuIcons.size(); i++) {
            float iconCenterY = menuDrawHeight * (0.5f + i);
            float iconWidth   = menuIcons.get(i).getIntrinsicWidth();
            float iconHeight  = menuIcons.get(i).getIntrinsicHeight();
            if (iconWidth > iconHeight) {
                iconHeight = (iconHeightExact / iconWidth) * iconHeight;
                iconWidth = iconHeightExact;
            } else {
                iconWidth = (iconHeightExact / iconHeight) * iconWidth;
                iconHeight = iconHeightExact;
            }
            menuIcons.get(i).setBounds(
                    Math.round(centerX - iconWidth / 2),
                    Math.round(iconCenterY - iconHeight / 2),
                    Math.round(centerX + iconWidth / 2),
                    Math.round(iconCenterY + iconHeight / 2));
            if (i == selectedMenuPosition) {
                int STATE_SELECTED[] = {android.R.attr.state_checked};
                drawMenuItem(menuIcons.get(i), STATE_SELECTED);
            } else if (i == focusMenuPosition) {
                int STATE_FOCUSED[] = {android.R.attr.state_focused};
                drawMenuItem(menuIcons.get(i), STATE_FOCUSED);
            } else {
                drawMenuItem(menuIcons.get(i), new int[]{});
            }
            menuIcons.get(i).draw(canvas);
        }
    }

    /**
     * A StateListDrawable picks its image from the state. Any other drawable is tinted white with
     * SRC_ATOP for a non-empty state and has its filter removed for an empty one.
     */
    private void drawMenuItem(Drawable drawable, int[] state) {
        if (drawable instanceof StateListDrawable) {
            drawable.setState(state);   //对于selector设置状态值来控制选择
        } else {
            if (state.length > 0) {     //对于vector设置状态值来控制选择
                drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            } else {
                drawable.setColorFilter(null);
            }
        }
    }

    /**
     * 蒙层采用DST_OUT  所以在外层绘制
     */
    private void drawMask(Canvas canvas) {
        // Built lazily here; recycle drops it on a size change, so it is rebuilt at the new size.
        if (maskBitmap == null) {
            initArchedParameter();
            createMaskBitmap();
        }
        mPaint.reset();
        mPaint.set(defaultPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.RED);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(maskBitmap, 0, 0, mPaint);
    }

    /**
     * Takes a raw radius r and a center value from SectorMenuUtility, then shrinks r by the factor
     * r / (r + gap / 2) and by the stroke width. Example: r 1000 and minWidth 100 give gap 20 and
     * radius 1000 / 1010 × 1000 − 7 ≈ 983.1. archedRect bounds the circle centered at (width +
     * correctionX, height / 2) for drawArc.
     */
    private void initArchedParameter() {
        if (this.radius != -1f) {
            return;
        }

        float halfGapRatio = 0.1f;
        float gap        = 2 * halfGapRatio * minWidth;
        float[] radiusAndCorrectX = SectorMenuUtility.calculateRadiusAndCorrectX(viewingAngle, getWidth(), getHeight());
        float r          = radiusAndCorrectX[0];
        float centerX    = radiusAndCorrectX[1];
        this.radius = r / (r + gap * 0.5f) * r - STROKE_WIDTH;
        this.correctionX = -centerX + minWidth;
        this.correctionY = 0;
        float centerXAxis = getWidth() + correctionX - radius;
        float centerYAxis = getHeight() / 2f - radius;
        archedRect = new RectF(centerXAxis, centerYAxis, centerXAxis + radius * 2f, centerYAxis + radius * 2f);
    }

    /**
     * The result is opaque white everywhere except the circle, which is cleared to transparent.
     */
    private void createMaskBitmap() {
        /* 创建最顶层的蒙板图 */
        maskBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(maskBitmap);
        mCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);//setXfermode,必须保证之前的结果进行清除，这样状态才不会混乱
        mPaint.reset();
        mPaint.set(defaultPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        mCanvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);    //绘制蒙层

        mPaint.reset();
        mPaint.set(defaultPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setXfermode(clearXfermode);
        mPaint.setColor(Color.RED);
        mCanvas.drawCircle(getWidth() + correctionX, getHeight() / 2f, radius, mPaint);//扣去圆形区域
    }

    /**
     * Frees only the mask; onDraw drops the band bitmap by setting it to null.
     */
    protected void recycle() {
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
    }

    /**
     * Allocated once per size and reused. It is cleared first because it is redrawn on every frame.
     */
    private void createArchedBitmap() {
        if (null == archedBitmap) {
            archedBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        mCanvas = new Canvas(archedBitmap);
        mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        /*绘制填充的蒙层*/
        mPaint.reset();
        mPaint.set(defaultPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(COLOR_FILL);
        mCanvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        /*绘制边框*/
        mPaint.reset();
        mPaint.set(defaultPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(COLOR_FRAME);
        mCanvas.drawLine(0, 0, 0, getHeight(), mPaint);
        mPaint.reset();
        mPaint.set(defaultPaint);
        mPaint.setColor(COLOR_FRAME);
        mPaint.setStyle(Paint.Style.STROKE);
        mCanvas.drawCircle(getWidth() + correctionX, getHeight() / 2, radius, mPaint);
        /*绘制扇形区域*/
        mPaint.reset();
        mPaint.set(defaultPaint);
        mPaint.setStrokeWidth(STROKE_WIDTH / 2f);
        mPaint.setStyle(Paint.Style.STROKE);

        // Each row gets viewingAngle / menuCount degrees of arc and height / menuCount pixels.
        // With no icons, the loop below does not run.
        float sweep      = viewingAngle / menuCount;//扇形扫描跨度
        float eachHeight = (float) getHeight() / menuCount;
        for (float i = 0; i < menuCount; i++) {
            float startY = eachHeight * i;
            // The float i is compared with the int index; small whole numbers compare exactly.
            if (selectedMenuPosition == i) {
                mPaint.setColor(COLOR_SELECTED_FRAME);
                mCanvas.drawLine(0, startY, getWidth(), startY,
                        mPaint);                           //绘制顶部的横线
                mCanvas.drawLine(0, startY + eachHeight, getWidth(), startY + eachHeight,
                        mPaint);   //绘制底部的横线
                mCanvas.drawLine(0, startY, 0, startY + eachHeight, mPaint);//绘制边框
                // Angles run clockwise from the positive x axis, with -180 at the left, and rows
                // go from top to bottom. Example: viewingAngle 90 and three rows give sweep 30.
                // Row 0 spans -165 to -135, row 2 spans -225 to -195, and together the rows cover
                // 90 degrees centered on the left.
                float startAngle = viewingAngle / 2 - 180 - sweep - (sweep * i);
                mCanvas.drawArc(archedRect, startAngle, sweep, true, mPaint);//绘制弧形框
            } else if (i != 0) {
                mPaint.setColor(COLOR_FRAME);
                mCanvas.drawLine(STROKE_WIDTH / 2f, startY, getWidth(), startY,
                        mPaint);//绘制顶部的横线
            }
        }
        /*扣去圆形区域*/
        mPaint.reset();
        mPaint.set(defaultPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setXfermode(clearXfermode);
        mPaint.setColor(Color.RED);
        mCanvas.drawCircle(getWidth() + correctionX, getHeight() / 2, radius, mPaint);
    }

    //*****************************View getter*******************************
    private int getWidth() {
        return mWidth;
    }

    private int getHeight() {
        return mHeight;
    }

    //*****************************Control*******************************
    boolean onTouchEvent(MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                focusMenuPosition = SectorMenuUtility
                        .whichArchedMenu(event.getX(), event.getY(), getHeight(), minWidth,
                                menuIcons.size());
                if (focusMenuPosition >= 0) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Release commits the pressed row as the selection, clears focus and tells the
                // listener.
                if (focusMenuPosition >= 0) {
                    selectedMenuPosition = focusMenuPosition;
                    focusMenuPosition = -1;
                    if (menuCheckedListener != null) {
                        menuCheckedListener.onMenuChecked(selectedMenuPosition);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int choice = SectorMenuUtility
                        .whichArchedMenu(event.getX(), event.getY(), getHeight(), minWidth,
                                menuIcons.size());
                // Sliding off the pressed row drops focus, so the later release selects nothing.
                if (focusMenuPosition != -1 && choice != focusMenuPosition) {
                    focusMenuPosition = -1;
                    return true;
                } else if (event.getX() < minWidth) {
                    return true;
                }
                break;
        }
        return false;
    }

    private void setArchedStyle(@ColorInt int colorFill, @ColorInt int colorFrame,
                                @ColorInt int colorSelectFrame) {
        this.COLOR_FILL = colorFill;
        this.COLOR_FRAME = colorFrame;
        this.COLOR_SELECTED_FRAME = colorSelectFrame;
    }

    private void setMenuProportion(float menuProportion) {
        this.MENU_DRAW_PROPORTION = menuProportion;
    }

    /**
     * Detaches the old drawables' callbacks, then loads one drawable per resource id. menuCount
     * follows the list size for the band's row math.
     */
    private void setMenu(ArrayList<Integer> menuIcons) {
        for (int i = 0; i < this.menuIcons.size(); i++) {
            this.menuIcons.get(i).setCallback(null);   //释放drawable资源
        }
        this.menuIcons = new ArrayList<>();
        for (int i = 0; i < menuIcons.size(); i++) {
            Drawable menuIcon = mContext.getResources().getDrawable(menuIcons.get(i));
            this.menuIcons.add(menuIcon);
        }
        this.menuCount = this.menuIcons.size();

    }

    public void setSelectedPosition(int selectedPosition) {
        setSelectedPosition(selectedPosition, true);
    }

    /**
     * @param selectedPosition Menu item 的position值
     * @param showListener     是否调用OnMenuCheckedListener回调
     */
    public void setSelectedPosition(int selectedPosition, boolean showListener) {
        if (selectedPosition < 0 || selectedPosition >= menuIcons.size()) {
            selectedMenuPosition = -1;
        } else {
            this.selectedMenuPosition = selectedPosition;
            this.focusMenuPosition = -1;
            if (menuCheckedListener != null && showListener) {
                menuCheckedListener.onMenuChecked(selectedMenuPosition);
            }
        }
    }

    public int getSelectedPosition() {
        return this.selectedMenuPosition;
    }

    //*****************************Public method *******************************
    public interface OnMenuCheckedListener {
        void onMenuChecked(int position);
    }

    /**
     * Any value never set stays 0, and build still applies it, replacing the view's default colors
     * and proportion. build loads the icons from the list passed to setMenu.
     */
    public static class Builder {
        private float   menuProportion;
        private Context context;
        private float   viewingAngle;
        private float   minWidth;
        @ColorInt
        private int colorSelectFrame;
        @ColorInt
        private int colorFrame;
        @ColorInt
        private int colorFill;
        private ArrayList<Integer> menuIcons;

        /**
         * @param viewingAngle 可视角度
         * @param minWidth     最小宽度：与手机边缘之间的间隙
         */
        public Builder(Context context, float viewingAngle, float minWidth) {
            this.context = context;
            this.viewingAngle = viewingAngle;
            this.minWidth = minWidth;
        }

        public Builder setArchedStyle(@ColorInt int colorFill, @ColorInt int colorFrame,
                                      @ColorInt int colorSelectFrame) {
            this.colorFill = colorFill;
            this.colorFrame = colorFrame;
            this.colorSelectFrame = colorSelectFrame;
            return this;
        }

        public Builder setMenu(ArrayList<Integer> menuIcons) {
            this.menuIcons = menuIcons;
            return this;
        }

        public Builder setMenuIconProportion(float menuProportion) {
            this.menuProportion = menuProportion;
            return this;
        }

        public ArchedView build() {
            ArchedView archedView = new ArchedView(context, viewingAngle, minWidth);
            archedView.setArchedStyle(colorFill, colorFrame, colorSelectFrame);
            archedView.setMenuProportion(menuProportion);
            archedView.setMenu(menuIcons);
            return archedView;
        }
    }

}
