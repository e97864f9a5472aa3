package com.qualarix.sectormenu;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;

/**
 * Geometry and animation shared by SectorMenu and ArchedView. Angles are in degrees, clockwise
 * from the positive x axis (3 o'clock), as Canvas.drawArc measures them with y pointing down.
 */
public class SectorMenuUtility {
    /**
     * The selected wedge grows by (scale - 1) times the ring thickness. 1.1 is the room both
     * views leave outside their circle: SectorMenu shrinks the outer radius by 0.1 of the ring
     * thickness for it.
     */
    private static final float CLICK_SCALE = 1.1f;
    private static final int CLICK_ANIMATION_DURATION = 200;

    /**
     * Grows the selected wedge of the menu from its normal size to CLICK_SCALE, through the
     * menu's "scale" property. The menu keeps that scale until the next click restarts it from 1.
     */
    public static void startClickAnimation(SectorMenu sectorMenu, Animator.AnimatorListener listener) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(sectorMenu, "scale", 1f, CLICK_SCALE);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(CLICK_ANIMATION_DURATION);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    /**
     * The circle whose arc of viewingAngle spans the given height as a vertical chord, with its
     * rightmost point on the right edge of a view of the given width.
     * Example: viewingAngle 120 and height 880 give r = 880 / (2 · sin 60°) ≈ 508; with width 550
     * the centre sits at x = 42. Angles of 180 and more are limited by the diameter, r = height / 2.
     *
     * @return {radius, x of the centre}; the centre's y is half the height
     */
    public static float[] calculateRadiusAndCorrectX(float viewingAngle, float width, float height) {
        float halfAngle = Math.min(viewingAngle / 2f, 90f);
        float radius;
        if (halfAngle <= 0) {
            radius = height / 2f;
        } else {
            radius = (float) (height / (2 * Math.sin(Math.toRadians(halfAngle))));
        }
        float correctX = width - radius;
        return new float[]{radius, correctX};
    }

    /**
     * The sector under a touch, given relative to the sector centre. Item i covers the ring
     * between innerRadius and outerRadius from startDisplayAngle + offsetAngle + i · childAngle
     * over childAngle degrees, as SectorMenu draws it.
     *
     * @return the item index, or -1 when the touch is off the ring or on no item
     */
    public static int whichSector(float relateX, float relateY, float innerRadius, float outerRadius,
                                  float offsetAngle, float startDisplayAngle, int count, float childAngle) {
        if (count <= 0 || childAngle <= 0) {
            return -1;
        }
        double distance = Math.hypot(relateX, relateY);
        if (distance < innerRadius || distance > outerRadius) {
            return -1;
        }
        double touchAngle = Math.toDegrees(Math.atan2(relateY, relateX));
        double fromStart = (touchAngle - startDisplayAngle - offsetAngle) % 360;
        if (fromStart < 0) {
            fromStart += 360;
        }
        int position = (int) (fromStart / childAngle);
        return position < count ? position : -1;
    }

    /**
     * The tier of ArchedView under a touch: the strip from the left edge to minWidth, cut into
     * count equal bands of the height, as ArchedView draws them.
     *
     * @return the band index from the top, or -1 outside the strip
     */
    public static int whichArchedMenu(float x, float y, int height, float minWidth, int count) {
        if (count <= 0 || height <= 0 || x < 0 || x > minWidth || y < 0 || y >= height) {
            return -1;
        }
        int position = (int) (y / ((float) height / count));
        return Math.min(position, count - 1);
    }

    /**
     * Where the sector's circle lies in the view for a gravity: the LEFT gravities put the centre
     * on the left edge (top, middle of the padded height, bottom), CENTER in the middle of the
     * view, each moved by the correction.
     *
     * @return {left, top of the circle's bounding square, centre x, centre y}
     */
    public static float[] calculateKeyPoint(SectorMenu sectorMenu, SectorMenu.Gravity gravity,
                                            float outerRadius, float correctionX, float correctionY) {
        float width = sectorMenu.getWidth();
        float height = sectorMenu.getHeight();
        float centerX;
        float centerY;
        switch (gravity) {
            case LEFT_TOP:
                centerX = correctionX;
                centerY = correctionY;
                break;
            case LEFT_BOTTOM:
                centerX = correctionX;
                centerY = height + correctionY;
                break;
            case LEFT_CENTER:
                float availableHeight = height - sectorMenu.getPaddingTop() - sectorMenu.getPaddingBottom();
                centerX = correctionX;
                centerY = sectorMenu.getPaddingTop() + availableHeight / 2f + correctionY;
                break;
            case CENTER:
            default:
                centerX = width / 2f + correctionX;
                centerY = height / 2f + correctionY;
                break;
        }
        return new float[]{centerX - outerRadius, centerY - outerRadius, centerX, centerY};
    }

    /**
     * Centres the drawable on (x, y) with the given size. SectorMenu then rotates the canvas by
     * the item's angle about that point, so width lies along the radius and height across it.
     */
    public static void calculateDrawableSize(Drawable drawable, int x, int y, int width, int height) {
        int left = x - width / 2;
        int top = y - height / 2;
        drawable.setBounds(left, top, left + width, top + height);
    }
}
