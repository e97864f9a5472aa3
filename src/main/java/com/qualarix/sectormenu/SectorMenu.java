/*
 * Draws a ring-shaped menu of icon slices on a transparent SurfaceView from a background render
 * thread, and turns touches into selection and rotation. Geometry is computed in initMenuParameter
 * once a surface exists. Every frame reads the shared fields offsetAngle, childAngle, scale and
 * the selection indices, which the UI side changes through touch handling, setters and animators
 * on the "rotation" property, which this class redirects to offsetAngle. Open and close slide the
 * slices around the circle by animating that offset, and switchMenu chains a close, an icon swap
 * and an open. Builder applies settings through setInitValue before the icons, so the slice angle
 * uses the configured viewing angle and limit.
 */
package com.qualarix.sectormenu;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.RequiresApi;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.OvershootInterpolator;

import java.util.ArrayList;

public class SectorMenu extends SurfaceView implements
        SurfaceHolder.Callback, GestureDetector.OnGestureListener {
    private static final String TAG = "SectorMenuSurfaceView";
    /**
     * Ratio used three ways: inner radius to outer radius when sizing from the view, ring width to
     * radius for LEFT_CENTER, and the default icon size factor.
     */
    private static final float INNER_PROPORTION = 0.35f;
    /**
     * Stroke width in pixels; radii are shrunk by it so outlines stay inside the view, and the
     * erasing wedge in drawArcAll is widened by it.
     */
    private static final int STROKE_WIDTH = 2;
    /**
     * Length of the open animation in milliseconds; the close animation uses its own shorter 220.
     */
    private static final int ANIMATION_DURATION = 550;


    // shadow parameter
    private boolean hasShadow = true;
    /**
     * Width in degrees of the outline wedge drawn beyond each end of the slices; it enters the
     * closed offset and the erased wedge only through shadowCount.
     */
    private float shadowAngle = 15;
    /**
     * Scales iconHalfSize; setInitValue replaces it only with a value strictly between 0 and 1.
     */
    private float iconHalfProportion = INNER_PROPORTION;

    // color parameter
    @ColorInt
    protected int COLOR_FRAME = Color.BLUE;
    @ColorInt
    protected int COLOR_FILL = Color.CYAN;
    @ColorInt
    private int COLOR_SELECTED_FRAME = Color.WHITE;
    @ColorInt
    private int COLOR_SELECTED_FILL = Color.BLACK;


    // menu display parameter
    public float menuWidth = 200;
    /**
     * Most slices that share the viewing angle; with more icons, the rest are reached by
     * scrolling.
     */
    private int limitDisplaySize = 8;
    private int displaySize = 8;
    private float startDisplayAngle = 0;
    private float viewingAngle = 360;
    /**
     * Degrees per slice; this initial 45 is replaced by setMenuIcons with viewingAngle /
     * displaySize, or 0 when there are no icons.
     */
    private float childAngle = viewingAngle / limitDisplaySize;
    /**
     * Rotation added to every slice angle: 0 when open, viewingAngle plus the shadow when closed,
     * and between -limitScrollAngle and 0 while scrolled. The render thread reads it every frame.
     */
    private float offsetAngle = 0;
    /**
     * 1 when shadows are on, else 0; it multiplies shadowAngle wherever the shadow changes
     * geometry.
     */
    private float shadowCount = 0;
    private float innerRadius;
    private float outerRadius;
    /**
     * Negated lowest offsetAngle a scroll may reach: childAngle times the number of icons beyond
     * limitDisplaySize.
     */
    private float limitScrollAngle = 0;
    private Gravity gravity = Gravity.CENTER;
    /**
     * Offsets handed to calculateKeyPoint when placing the circle; LEFT_CENTER sizing overwrites
     * them.
     */
    private float correctionX = 0;
    private float correctionY = 0;
    /**
     * Consumed once by initMenuParameter, which then starts the menu in the closed position.
     */
    private boolean hasOpenAnimation = false;
    /**
     * Index of the highlighted slice, -1 for none; setMenuIcons resets both indices.
     */
    private int currentlySelectPosition = -1;
    /**
     * Slice under the finger since ACTION_DOWN, or -1; ACTION_UP promotes it to the selection.
     */
    private int currentlyFocusPosition = -1;
    private int iconHalfSize;

    // sector output status
    private float startX;
    private float startY;
    /**
     * Circle centre in view coordinates; touch points are made relative to it before hit testing
     * and angle measuring.
     */
    private float centerX;
    private float centerY;
    private RectF innerRect;
    private RectF outerRect;

    // arched touch mask
    private ArchedView archedMask;

    // animation variable
    private float scale = 1f;
    /**
     * Animation flags set by animator and touch handling; while any is true the render loop draws
     * without sleeping, and isOpening or isClosing block open, close, switchMenu and touch
     * handling.
     */
    private boolean isOpening = false;
    private boolean isClosing = false;
    /**
     * True while the slices are rotated out of view; touches then reach only archedMask.
     */
    private boolean isClosed = false;
    private boolean isSelecting = false;

    // shader object
    private PorterDuffXfermode clearXfermode;
    private Paint defaultPaint;
    /**
     * Reused for every draw call; each stage resets it and copies defaultPaint so a CLEAR mode set
     * earlier does not carry into later draws.
     */
    private Paint mPaint;
    /**
     * Canvas locked for the current frame; only meaningful inside drawSurfaceView.
     */
    private Canvas mCanvas;


    // sectorBase's resource
    private Bitmap transparentBitmap;
    private GestureDetector gestureDetector;
    private MenuStatusListener statusListener;
    /**
     * Loaded icon drawables in slice order; setMenuIcons replaces the whole list rather than
     * editing it.
     */
    private ArrayList<Drawable> menuIcons = new ArrayList<>();
    private Drawable selectedBackground = null;
    /**
     * Set when the surface goes away; read by the render loop and drawSurfaceView on the render
     * thread.
     */
    private volatile boolean isDestroy = false;
    // Each surfaceCreated starts a render loop with the next id; a loop whose id is no longer the
    // latest ends, so a surface recreated while an older loop sleeps keeps only one loop.
    private volatile int renderId;

    @RequiresApi(api = 21)
    public SectorMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SectorMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SectorMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SectorMenu(Context context) {
        super(context);
        init();
    }

    public void setArchedMask(ArchedView archedMask) {
        this.archedMask = archedMask;
    }

    public ArchedView getArchedMask() {
        return archedMask;
    }
    /**
     * Shared constructor setup: a transparent, on-top surface with this view as its callback, the
     * base paint, and the gesture detector.
     */
    private void init() {

        setFocusable(true);
        // With the TRANSPARENT format, pixels left erased show whatever lies beneath the view,
        // which gives the menu its non-rectangular shape.
        setZOrderOnTop(true);
        SurfaceHolder surfaceHolder = getHolder();
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        surfaceHolder.addCallback(this);

        defaultPaint = new Paint();
        defaultPaint.setColor(Color.GREEN);
        defaultPaint.setAntiAlias(true);
        defaultPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        defaultPaint.setStrokeWidth(STROKE_WIDTH);

        mPaint = new Paint();

        gestureDetector = new GestureDetector(getContext(), this);

        // menuIcons is still the empty list here, so this takes the else branch and leaves
        // displaySize and limitScrollAngle at 0 until setMenuIcons runs.
        if (menuIcons.size() > limitDisplaySize) {
            displaySize = limitDisplaySize;
            limitScrollAngle = childAngle * (menuIcons.size() - displaySize);
        } else {
            displaySize = menuIcons.size();
            limitScrollAngle = 0;
        }

        // initialization shader object
        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    }

    /**
     * Runs for each new surface: computes geometry when needed and starts a render thread that
     * draws until the surface is destroyed or a newer loop starts.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        synchronized (this) {
            isDestroy = false;
        }

        // surfaceDestroyed nulls the bitmap, so a recreated surface rebuilds it at the current
        // size and reruns initMenuParameter, which recomputes positions, rects and icon size.
        if (transparentBitmap == null) {
            createTransparentBitmap();
            initMenuParameter();
        }

        final int id = ++renderId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    while (!isDestroy && id == renderId) {
                        // Frames are drawn only onto a valid surface; an invalid one is checked
                        // again at once.
                        if (!getHolder().getSurface().isValid()) {
                            continue;
                        }

                        long startTime = System.currentTimeMillis();

                        drawSurfaceView();
                        long endTime = System.currentTimeMillis();

                        // Idle frames are paced to about one per 100 ms, while during open, close
                        // or selection frames follow each other as fast as lockCanvas allows.
                        // Example: a 30 ms draw is followed by a 70 ms sleep, a 120 ms draw by
                        // none.
                        if (!isClosing && !isOpening && !isSelecting) {
                            long drawingTime = endTime - startTime;
                            if (drawingTime < 100) {
                                try {
                                    Thread.sleep(100 - drawingTime);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        synchronized (this) {
            // Setting isDestroy ends the render loop. Holding the lock waits for a frame that is
            // being drawn (drawSurfaceView takes the same lock) before the bitmaps are released.
            isDestroy = true;

            //release resource
            transparentBitmap.recycle();
            transparentBitmap = null;
            if (archedMask != null)
                archedMask.recycle();

            System.gc();
        }
    }

    /**
     * Draws one frame under this view's lock: the blank bitmap, the menu, then the mask, so the
     * mask overlays the menu.
     */
    private synchronized void drawSurfaceView() {
        // A destroy that ran first has released transparentBitmap, so drawing stops here.
        if (isDestroy) return;
        mCanvas = getHolder().lockCanvas();

        // lockCanvas returns null when no canvas is available, and the frame is then skipped.
        if (mCanvas != null) {
            try {
                mCanvas.drawBitmap(transparentBitmap, 0, 0, mPaint);
                drawSectorMenu();
                drawArchedView();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Posting in finally releases the locked canvas even when drawing threw, so the
                // next lockCanvas can succeed.
                try {
                    getHolder().unlockCanvasAndPost(mCanvas);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void drawArchedView() {
        if (archedMask != null && !isDestroy) {
            archedMask.onDraw(mCanvas, getWidth(), getHeight());
        }
    }

    /**
     * Builds the ring in layers whose order matters: erase everything, fill the whole outer disc,
     * cut away the part outside the slices and outline them with icons, draw the selected slice on
     * top, erase the inner disc so only the ring is left, and finally outline the inner edge.
     */
    private void drawSectorMenu() {
        // draw background
        mPaint.setColor(Color.TRANSPARENT);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setXfermode(clearXfermode);
        mCanvas.drawRect(new RectF(0, 0, getWidth(), getHeight()), mPaint);

        // fill up color
        mPaint.reset();
        mPaint.set(defaultPaint);
        mPaint.setStyle(Style.FILL);
        mPaint.setColor(COLOR_FILL);
        mCanvas.drawCircle(centerX, centerY, outerRadius, mPaint);

        // boundary in sector
        mPaint.reset();
        mPaint.set(defaultPaint);
        drawArcAll(mCanvas, outerRect);

        // draw selected item
        if (currentlySelectPosition > -1) {
            // Equals (outer - inner) * (scale - 1), added on every side of the rect. Example:
            // radii 100 and 35 with scale 1.2 give 13, so the selected wedge reaches radius 113;
            // at scale 1 it is 0.
            float expandRadius = (outerRadius - innerRadius) * 2 * (scale - 1) / 2;
            drawArcSelect(mCanvas, new RectF(startX - expandRadius, startY - expandRadius,
                    startX + outerRadius * 2 + expandRadius,
                    startY + outerRadius * 2 + expandRadius), currentlySelectPosition);
        }

        // draw center circle
        mPaint.reset();
        mPaint.set(defaultPaint);
        mPaint.setStyle(Style.FILL_AND_STROKE);
        mPaint.setColor(Color.TRANSPARENT);
        mPaint.setXfermode(clearXfermode);
        // The selected wedge is drawn from the centre, so this erase also trims its inner part
        // back to the ring.
        mCanvas.drawCircle(centerX, centerY, innerRadius, mPaint);

        // Runs after the centre is erased so the inner outlines are not cleared with it.
        drawInnerArc(mCanvas);
    }

    /**
     * Outlines the inner edge of the ring: the selected slice in the selected frame colour, a
     * shadow arc at each end, and every other slice in the frame colour.
     */
    private void drawInnerArc(Canvas mCanvas) {
        // draw selected item
        mPaint.reset();
        mPaint.set(defaultPaint);
        if (currentlySelectPosition > -1) {
            mPaint.setColor(COLOR_SELECTED_FRAME);
            mPaint.setStyle(Style.STROKE);
            mCanvas.drawArc(innerRect,
                    startDisplayAngle + currentlySelectPosition * childAngle + offsetAngle,
                    childAngle, false, mPaint);
        }

        // draw shadow
        mPaint.setColor(COLOR_FRAME);
        mPaint.setStyle(Style.STROKE);
        // One shadow arc ends where the first slice starts; the other starts where the last slice
        // ends.
        mCanvas.drawArc(innerRect, startDisplayAngle - shadowAngle + offsetAngle,
                shadowAngle, false, mPaint);
        mCanvas.drawArc(innerRect,
                startDisplayAngle + menuIcons.size() * childAngle + offsetAngle,
                shadowAngle, false, mPaint);

        // boundary
        for (int i = 0; i < menuIcons.size(); i++) {
            if (i != currentlySelectPosition) {
                mCanvas.drawArc(innerRect,
                        startDisplayAngle + i * childAngle + offsetAngle,
                        childAngle, false, mPaint);
            }
        }

    }

    /**
     * Cuts the disc down to the slices plus shadows, outlines them as pie wedges from the centre,
     * and draws every icon unselected.
     */
    private void drawArcAll(Canvas canvas, RectF outerRect) {
        // clear the part of the circle outside the menu and its shadows
        RectF decreasingRect = new RectF(outerRect.left - STROKE_WIDTH,
                outerRect.top - STROKE_WIDTH,
                outerRect.right + STROKE_WIDTH,
                outerRect.bottom + STROKE_WIDTH
        );
        mPaint.setColor(Color.TRANSPARENT);
        mPaint.setStyle(Style.FILL_AND_STROKE);
        mPaint.setXfermode(clearXfermode);
        // decreasingRect is enlarged by the stroke width so the erase also removes the outer
        // stroke edge. The wedge begins past the last slice and its shadow. Example: 4 slices of
        // 45 with a 15 degree shadow start it 195 degrees after startDisplayAngle plus offset and
        // sweep 360 - 180 - 30 = 150, leaving 15 degrees of shadow at each side.
        canvas.drawArc(decreasingRect,
                startDisplayAngle + menuIcons.size() * childAngle + shadowCount * shadowAngle + offsetAngle,
                360 - childAngle * menuIcons.size() - shadowCount * shadowAngle * 2,
                true, mPaint);

        // draw shadow
        mPaint.reset();
        mPaint.set(defaultPaint);
        mPaint.setColor(COLOR_FRAME);
        mPaint.setStyle(Style.STROKE);
        canvas.drawArc(outerRect, startDisplayAngle - shadowAngle + offsetAngle,
                shadowAngle, true, mPaint);
        canvas.drawArc(outerRect, startDisplayAngle + menuIcons.size() * childAngle + offsetAngle,
                shadowAngle, true, mPaint);

        // draw boundary
        for (int i = 0; i < menuIcons.size(); i++) {
            // The selected slice is skipped here; drawArcSelect outlines it in its own colours.
            if (i != currentlySelectPosition) {
                canvas.drawArc(outerRect, startDisplayAngle + i * childAngle + offsetAngle,
                        childAngle, true, mPaint);
            }
        }

        // All icons are drawn here, the selected one included; drawArcSelect draws that one again
        // over its wedge.
        for (int i = 0; i < menuIcons.size(); i++) {
            drawArcMenuIcon(canvas, i, false);
        }
    }

    /**
     * Paints slice i inside the given rect: erases the wedge, fills and outlines it in the
     * selected colours, then draws its icon tinted. drawSectorMenu passes the rect enlarged by
     * scale.
     */
    public void drawArcSelect(Canvas canvas, RectF outerRect, int i) {
        mPaint.reset();
        mPaint.set(defaultPaint);
        mPaint.setColor(Color.TRANSPARENT);
        mPaint.setStyle(Style.FILL_AND_STROKE);
        mPaint.setXfermode(clearXfermode);
        // Erasing first means a translucent selected fill does not blend with the normal slice and
        // icon underneath.
        canvas.drawArc(outerRect, startDisplayAngle + i * childAngle + offsetAngle,
                childAngle, true, mPaint);

        mPaint.reset();
        mPaint.set(defaultPaint);
        mPaint.setColor(COLOR_SELECTED_FILL);
        mPaint.setStyle(Style.FILL_AND_STROKE);
        canvas.drawArc(outerRect, startDisplayAngle + i * childAngle + offsetAngle,
                childAngle, true, mPaint);

        // draw boundary
        mPaint.setColor(COLOR_SELECTED_FRAME);
        mPaint.setStyle(Style.STROKE);
        canvas.drawArc(outerRect, startDisplayAngle + i * childAngle + offsetAngle,
                childAngle, true, mPaint);

        drawArcMenuIcon(canvas, i, true);
    }

    private void drawArcMenuIcon(Canvas canvas, int i, boolean isSelected) {
        // Places icon i at mid-ring radius on the bisector of its slice; angles count clockwise
        // from the positive x axis, as drawArc does. Example: centre (200, 200), radii 100 and 35,
        // slice 0 of 45 degrees at start and offset 0: angle 22.5, radius 67, centre (261, 225).
        float currentAngle = startDisplayAngle + i * childAngle + offsetAngle + childAngle / 2;
        int iconRadius = (int) ((outerRadius + innerRadius) / 2);
        int x = (int) (centerX
                + iconRadius * (float) Math.cos(Math.toRadians(currentAngle)));
        int y = (int) (centerY
                + iconRadius * (float) Math.sin(Math.toRadians(currentAngle)));
        menuIcons.get(i).setBounds(x - iconHalfSize, y - iconHalfSize, x + iconHalfSize, y + iconHalfSize);

        // The tint is set or cleared on each draw because the same drawable is reused across
        // frames and selection changes.
        if (isSelected) {
            menuIcons.get(i).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            // The background is drawn before the icon so the icon stays on top.
            drawSelectBackground(canvas, currentAngle, x, y);
        } else {
            menuIcons.get(i).setColorFilter(null);
        }
        menuIcons.get(i).draw(canvas);
    }

    /**
     * Sizes the background to one slice: width is the ring thickness and height the chord of the
     * inner circle across childAngle, 2r sin(angle / 2). Example: radii 100 and 35 with 45 degrees
     * give 65 by 27. The canvas is rotated about the icon centre to line up with the slice and
     * restored afterwards.
     */
    private void drawSelectBackground(Canvas canvas, float currentAngle, int x, int y) {
        if (selectedBackground != null) {

            int width = Math.round(outerRadius - innerRadius);
            int height = (int) Math.round(Math.sqrt(2 * innerRadius * innerRadius * (1.0 - Math.cos(Math.toRadians(childAngle)))));
            SectorMenuUtility.calculateDrawableSize(selectedBackground, x, y, width, height);
            canvas.save();
            canvas.rotate(currentAngle, x, y);
            selectedBackground.draw(canvas);
            canvas.restore();
        }

    }

    /**
     * Created at the view's size when surfaceCreated finds no bitmap.
     */
    private void createTransparentBitmap() {
        transparentBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * Derives radii, the circle's position, the drawing rects, icon size, shadow and the closed
     * start position. It reads getWidth and getHeight, so it runs from surfaceCreated once the
     * view has a size.
     */
    private void initMenuParameter() {

        // Zero radii mean "size from the view". LEFT_CENTER takes its radius from the viewing
        // angle and the available height. Other gravities take half the shorter side. Explicit
        // radii are shrunk by the stroke width so the outer stroke stays inside the view, only on
        // the first run (no outerRect yet), as a rerun finds the radii already set.
        if (innerRadius == 0 && outerRadius == 0 && gravity == Gravity.LEFT_CENTER) {

            int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            // The utility returns the radius at index 0 and an x correction at index 1.
            float[] radiusAndCorrectX = SectorMenuUtility.calculateRadiusAndCorrectX(viewingAngle, getWidth(), availableHeight);

            menuWidth = radiusAndCorrectX[0] * INNER_PROPORTION;

            // r / (r + menuWidth * 0.1) * r shrinks the radius slightly. Example: r 200 gives
            // menuWidth 70 and 200 / 207 * 200 = 193.2, then 191.2 after the stroke, with
            // innerRadius 121.2.
            outerRadius = radiusAndCorrectX[0] / (radiusAndCorrectX [0] + 2 * menuWidth * 0.1f / 2)
                    * radiusAndCorrectX[0];
            outerRadius -= STROKE_WIDTH;

            innerRadius = outerRadius - menuWidth;
            correctionX = radiusAndCorrectX[1];
            correctionY = 0;
        } else if (innerRadius == 0 && outerRadius == 0) {
            // Example: a 400 by 300 view gives 150 - 2 = 148 outer and 51.8 inner.
            float radius = getWidth() > getHeight() ? getHeight() / 2.0f : getWidth() / 2.0f;
            radius -= STROKE_WIDTH;
            innerRadius = radius * INNER_PROPORTION;
            outerRadius = radius;
        } else if (outerRect == null) {
            innerRadius -= STROKE_WIDTH;
            outerRadius -= STROKE_WIDTH;
        }

        // Returns startX, startY, centerX and centerY in that order; outerRect is the square of
        // side 2 * outerRadius at the start point and innerRect is concentric with it.
        float[] res = SectorMenuUtility.calculateKeyPoint(this, gravity, outerRadius, correctionX, correctionY);

        startX = res[0];
        startY = res[1];
        centerX = res[2];
        centerY = res[3];

        outerRect = new RectF(startX, startY, startX + outerRadius * 2, startY + outerRadius * 2);
        innerRect = new RectF(startX + outerRadius - innerRadius, startY + outerRadius - innerRadius,
                startX + outerRadius + innerRadius, startY + outerRadius + innerRadius);

        // Based on the largest slice count, not the current one. Example: radii 148 and 51.8, 360
        // degrees over 8 and proportion 0.35: 96.2 * cos 45 / 2 * 0.35 = 11.9, cast to 11.
        float singleAngle = viewingAngle / limitDisplaySize;
        iconHalfSize = (int) ((outerRadius - innerRadius)
                * Math.cos(Math.toRadians(singleAngle)) / 2 * iconHalfProportion);

        if (hasShadow) {
            shadowCount = 1;
        }

        // Parks the slices at the same offset getCloseAnimator ends on, so the first open slides
        // them in; clearing the flag keeps a rerun from closing an open menu.
        if (hasOpenAnimation) {
            offsetAngle = viewingAngle + shadowCount * shadowAngle;
            isClosed = true;
            hasOpenAnimation = false;
        }
    }

    /**
     * Stores Builder settings before any surface exists; radii and positions are derived later in
     * initMenuParameter and childAngle in setMenuIcons.
     */
    private void setInitValue(Gravity gravity, int limitDisplaySize, float firstAngle, float angle,
                              float innerRadius, float outerRadius,
                              float iconHalfProportion,
                              float offsetX, float offsetY, boolean hasOpenAnimation) {
        this.gravity = gravity;
        this.startDisplayAngle = firstAngle;
        this.viewingAngle = angle;
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
        // The Builder passes -1 when no proportion was set, which keeps the default.
        if (iconHalfProportion > 0 && iconHalfProportion < 1)
            this.iconHalfProportion = iconHalfProportion;
        this.correctionX = offsetX;
        this.correctionY = offsetY;
        this.hasOpenAnimation = hasOpenAnimation;
        this.limitDisplaySize = limitDisplaySize;
    }

    /**
     * Slides the slices in from the closed offset to 0 with an overshoot; returns false with no
     * effect while an open or close runs. The listener gets open() only when the animation ends
     * normally.
     */
    public boolean open() {
        if (!isOpening && !isClosing) {
            ObjectAnimator animator = getOpenAnimator();

            animator.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    isOpening = true;
                    isClosed = false;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isOpening = false;
                    if (statusListener != null) {
                        statusListener.open();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    isOpening = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Slides the slices to the closed offset and marks the menu closed at the end; returns false
     * while another open or close runs.
     */
    public boolean close() {
        if (!isOpening && !isClosing) {
            ObjectAnimator animator = getCloseAnimator();

            animator.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    isClosing = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isClosed = true;
                    isClosing = false;
                    if (statusListener != null)
                        statusListener.close();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    isClosing = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Animates the overridden rotation property, that is offsetAngle, from viewingAngle plus
     * shadow to 0. Example: 180 degrees with a 15 degree shadow starts at 195.
     */
    private ObjectAnimator getOpenAnimator() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(SectorMenu.this,
                "rotation", viewingAngle + shadowCount * shadowAngle, 0f);

        animator.setInterpolator(new OvershootInterpolator());
        animator.setDuration(ANIMATION_DURATION);
        return animator;
    }

    /**
     * Starts at the current offset, so a close from a scrolled position still ends exactly at the
     * closed offset.
     */
    private ObjectAnimator getCloseAnimator() {
        ObjectAnimator animator = ObjectAnimator.
                ofFloat(SectorMenu.this, "rotation",
                        offsetAngle, viewingAngle + shadowCount * shadowAngle);

        animator.setInterpolator(new FastOutLinearInInterpolator());
        animator.setDuration(220);
        return animator;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Overridden so that "rotation" animators drive offsetAngle; the view's own rotation is left
     * untouched.
     */
    @Override
    public void setRotation(float rotation) {
        this.offsetAngle = rotation;
    }

    @Override
    public float getRotation() {
        return offsetAngle;
    }

    /**
     * Swaps icons without selecting anything: position -1 clears the selection.
     */
    public boolean switchMenu(ArrayList<Integer> res) {
        return switchMenu(res, -1, false);
    }

    /**
     * Replaces the icons with an animation. An open menu closes, takes the new icons and selection
     * when the close ends, then reopens after 50 ms; a closed one takes the icons at once and
     * selects when the open starts. isTriggered decides whether onItemSelected is called. Returns
     * false while an open or close runs.
     */
    public boolean switchMenu(final ArrayList<Integer> res, final int position,
                              final boolean isTriggered) {
        if (!isOpening && !isClosing) {
            if (!isClosed) {
                ObjectAnimator closeAnimator = getCloseAnimator();
                closeAnimator.addListener(new AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        isClosing = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isClosed = true;
                        isClosing = false;
                        if (statusListener != null)
                            statusListener.close();
                        setMenuIcons(res);
                        setSelectedPosition(position, isTriggered);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        isClosing = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                ObjectAnimator openAnimator = getOpenAnimator();

                openAnimator.setStartDelay(50);
                openAnimator.addListener(new AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        isOpening = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isOpening = false;
                        isClosed = false;
                        if (statusListener != null)
                            statusListener.open();

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        isOpening = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playSequentially(closeAnimator, openAnimator);
                animatorSet.start();
            } else {
                setMenuIcons(res);
                ObjectAnimator openAnimator = getOpenAnimator();

                openAnimator.addListener(new AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        isOpening = true;
                        setSelectedPosition(position, isTriggered);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isOpening = false;
                        isClosed = false;
                        if (statusListener != null)
                            statusListener.open();

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        isOpening = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                openAnimator.start();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads each resource id as a drawable, clears selection and focus, and recomputes the slice
     * angle and scroll range. Example: 360 degrees, limit 8 and 10 icons give childAngle 45 and
     * limitScrollAngle 90; 3 icons give 120 and 0.
     */
    public void setMenuIcons(ArrayList<Integer> menuIcons) {
        // detach the old icons from this view
        for (int i = 0; i < this.menuIcons.size(); i++) {
            // setCallback(null) stops the old drawables from invalidating this view.
            this.menuIcons.get(i).setCallback(null);
        }

        this.menuIcons = new ArrayList<>();

        for (int res : menuIcons) {
            Drawable icon = getResources().getDrawable(res);
            this.menuIcons.add(icon);
        }

        currentlySelectPosition = -1;
        currentlyFocusPosition = -1;
        if (this.menuIcons.size() > limitDisplaySize) {
            displaySize = limitDisplaySize;
            childAngle = viewingAngle / displaySize;
            limitScrollAngle = childAngle * (this.menuIcons.size() - displaySize);
        } else {
            displaySize = this.menuIcons.size();
            childAngle = viewingAngle / displaySize;
            // With no icons the float division gives infinity, so the angle is forced to 0.
            if (displaySize == 0) childAngle = 0;
            limitScrollAngle = 0;
        }
    }

    public void setSectorStyle(@ColorInt int frameColor, @ColorInt int colorFill,
                               @ColorInt int selectedFrame, @ColorInt int selectedFill) {
        this.COLOR_FRAME = frameColor;
        this.COLOR_FILL = colorFill;
        this.COLOR_SELECTED_FRAME = selectedFrame;
        this.COLOR_SELECTED_FILL = selectedFill;
    }

    public void setMenuStatusListener(MenuStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public void setSelectedPosition(int i) {
        setSelectedPosition(i, true);
    }

    /**
     * Selects slice i from code; an index outside the icons only clears the selection. A valid
     * one, even the current one, plays the click animation and, when isTrigger is true, notifies
     * the listener.
     */
    public void setSelectedPosition(int i, boolean isTrigger) {
        if (i < 0 || i >= menuIcons.size()) {
            currentlySelectPosition = -1;
        } else {
            currentlySelectPosition = i;
            currentlyFocusPosition = -1;

            SectorMenuUtility.startClickAnimation(SectorMenu.this, getSelectListener());

            if (statusListener != null && isTrigger) {
                statusListener.onItemSelected(currentlySelectPosition);
            }
        }
    }

    public int getSelectedPosition() {
        return currentlySelectPosition;
    }

    public void setSelectedBackground(Drawable background) {
        this.selectedBackground = background;
    }

    /**
     * shadowAngle is read by every frame, while hasShadow is read only in initMenuParameter, where
     * it sets shadowCount.
     */
    public void setShadow(boolean hasShadow, float shadowAngle) {
        this.hasShadow = hasShadow;
        this.shadowAngle = shadowAngle;
    }

    /**
     * Every touch is consumed. During open or close it is ignored; otherwise the mask sees it
     * first, a closed menu ignores the rest, and the gesture detector handles drags before the tap
     * logic below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!isOpening && !isClosing) {
            if(archedMask != null && archedMask.onTouchEvent(event))
                return true;

            if (isClosed) return true;
            // A drag reaches onScroll, which clears the focused slice, so the ACTION_UP that ends
            // it selects nothing.
            if (gestureDetector.onTouchEvent(event)) return true;

            int action = MotionEventCompat.getActionMasked(event);

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // isSelecting keeps the render loop drawing without pauses while the finger is
                    // down.
                    isSelecting = true;
                    float relateX = event.getX() - centerX;
                    float relateY = event.getY() - centerY;
                    // The result is used as a slice index; values below 0 count as no slice.
                    currentlyFocusPosition = SectorMenuUtility.whichSector(relateX, relateY, innerRadius, outerRadius
                            , offsetAngle, startDisplayAngle, menuIcons.size(), childAngle);
                }
                break;
                case MotionEvent.ACTION_UP: {
                    isSelecting = false;
                    // Lifting on the slice already selected does nothing, so the listener fires
                    // only on a change.
                    if (currentlyFocusPosition > -1 && currentlyFocusPosition != currentlySelectPosition) {
                        currentlySelectPosition = currentlyFocusPosition;
                        SectorMenuUtility.startClickAnimation(SectorMenu.this, getSelectListener());
                        if (statusListener != null)
                            statusListener.onItemSelected(currentlySelectPosition);
                    }
                }
                break;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Keeps the render loop unthrottled for the length of the click animation.
     */
    private AnimatorListener getSelectListener() {
        return new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isSelecting = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isSelecting = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isSelecting = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Rotates the slices by the angle the finger swept around the centre and keeps offsetAngle
     * between -limitScrollAngle and 0. Since distance is last minus current, e2 plus distance is
     * the previous point, so moveAngle is previous angle minus current angle and the offset
     * follows the finger. Distances are truncated to whole pixels.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        currentlyFocusPosition = -1;
        float relateX1 = e2.getX() - centerX;
        float relateY1 = e2.getY() - centerY;
        double moveAngle = calculateScrollAngle(relateX1, relateY1, (int) distanceX + relateX1,
                (int) distanceY + relateY1);
        // Example with limitScrollAngle 90: offset -80 and a move of 20 would give -100, so it
        // clamps to -90; offset -10 and a move of -15 would give 5, so it snaps to 0. With no
        // scroll range the offset is set to 0 instead of moving.
        if (moveAngle > 0) {
            if (-limitScrollAngle < (offsetAngle - moveAngle)) {
                offsetAngle -= moveAngle;
            } else {
                offsetAngle = -limitScrollAngle;
            }
        } else if ((offsetAngle - moveAngle) < 0 && limitScrollAngle != 0) {
            offsetAngle -= moveAngle;
        } else {
            offsetAngle = 0;
        }
        return true;
    }

    /**
     * dx1, dy1 is the current point relative to the centre and dx2, dy2 the previous one.
     */
    private double calculateScrollAngle(float dx1, float dy1, float dx2, float dy2) {
        double angleA = Math.atan2(dy1, dx1);
        double angleB = Math.atan2(dy2, dx2);
        // The difference is taken into -180..180, so a step across the negative x axis, where
        // atan2 jumps from 180 to -180, stays small. The result is in whole degrees, so a step
        // smaller than half a degree produces no movement.
        return Math.round(Math.IEEEremainder(angleB - angleA, 2 * Math.PI) / Math.PI * 180);
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * open and close are called when those animations end normally, and onItemSelected on a
     * changed tap selection or a triggered setSelectedPosition.
     */
    public interface MenuStatusListener {
        void open();

        void close();

        void onItemSelected(int position);
    }

    /**
     * Tells calculateKeyPoint where to place the circle; LEFT_CENTER also switches
     * initMenuParameter to its own sizing when no radii are given.
     */
    public enum Gravity {
        LEFT_TOP, LEFT_BOTTOM, LEFT_CENTER, CENTER
    }

    /**
     * Collects settings for build. Values left unset keep the view's own defaults: colours and
     * shadow are applied only if their setters ran, and radii of 0 and 0 size the menu from the
     * view.
     */
    public static class Builder {
        private float startAngle = 0;
        private Context context;
        private int limitDisplaySize = 8;
        private float viewingAngle = 360;
        private Gravity gravity = Gravity.CENTER;
        private float correctionX = 0;
        private float correctionY = 0;
        private float innerRadius = 0;
        private float outerRadius = 0;
        /**
         * -1 marks an unset proportion, which setInitValue rejects.
         */
        private float iconHalfProportion = -1;

        private ArrayList<Integer> menuIcons = new ArrayList<Integer>();
        private boolean hasOpenAnimation = false;
        private Drawable selectedBk = null;
        private boolean hasShadow = false;
        private float shadowAngle = -1;
        @ColorInt
        private int frame;
        @ColorInt
        private int fill;
        @ColorInt
        private int selectedFrame;
        @ColorInt
        private int selectedFill;
        private boolean isColorSet = false;
        private boolean isShadowSet = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setStartAngle(float startAngle) {
            this.startAngle = startAngle;
            return this;
        }

        public Builder setViewingAngle(float viewingAngle) {
            this.viewingAngle = viewingAngle;
            return this;
        }

        public Builder openByAnimation(boolean isAnimation) {
            hasOpenAnimation = isAnimation;
            return this;
        }

        public Builder setGravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setGravity(Gravity gravity, float offsetX, float offsetY) {
            this.gravity = gravity;
            this.correctionX = offsetX;
            this.correctionY = offsetY;
            return this;
        }

        public Builder setLimitDisplaySize(int displaySize) {
            this.limitDisplaySize = displaySize;
            return this;
        }

        public Builder setRadius(float innerRadius, float outerRadius) {
            this.innerRadius = innerRadius;
            this.outerRadius = outerRadius;
            return this;
        }

        public Builder setMenuIcons(ArrayList<Integer> res) {
            this.menuIcons = res;
            return this;
        }

        /**
         * Stored halved as the icon half-size factor. Example: 0.6 becomes 0.3 and is kept; 2
         * becomes 1 and is ignored by setInitValue.
         */
        public Builder setMenuIconProportion(float proportion) {
            iconHalfProportion = proportion / 2.0f;
            return this;
        }

        public Builder setSelectedBackground(Drawable background) {
            this.selectedBk = background;
            return this;
        }

        public Builder setShadow(boolean hasShadow, float shadowAngle) {
            this.isShadowSet = true;
            this.hasShadow = hasShadow;
            this.shadowAngle = shadowAngle;
            return this;
        }

        public Builder setSectorStyle(@ColorInt int frameColor, @ColorInt int colorFill,
                                      @ColorInt int selectedFrame, @ColorInt int selectedFill) {
            this.isColorSet = true;
            this.frame = frameColor;
            this.fill = colorFill;
            this.selectedFrame = selectedFrame;
            this.selectedFill = selectedFill;
            return this;
        }

        /**
         * Order matters: setInitValue sets viewingAngle and limitDisplaySize before setMenuIcons
         * computes childAngle from them.
         */
        public SectorMenu build() {
            SectorMenu mSectorMenuSurfaceView = new SectorMenu(context);
            mSectorMenuSurfaceView.setInitValue(gravity, limitDisplaySize, startAngle, viewingAngle,
                    innerRadius, outerRadius, iconHalfProportion, correctionX, correctionY, hasOpenAnimation);
            mSectorMenuSurfaceView.setMenuIcons(menuIcons);

            if (isColorSet)
                mSectorMenuSurfaceView.setSectorStyle(frame, fill, selectedFrame, selectedFill);
            if (isShadowSet)
                mSectorMenuSurfaceView.setShadow(hasShadow, shadowAngle);
            if (selectedBk != null)
                mSectorMenuSurfaceView.setSelectedBackground(selectedBk);
            return mSectorMenuSurfaceView;
        }
    }

}
