/*
 * A Button whose background tints itself when pressed, selected or disabled, and which ignores
 * touches for 500 ms after each completed press. onTouchEvent tracks whether a press is still
 * inside the view; on release it sets bSkipConsecutiveClick and posts a runnable that clears it,
 * and touches are refused while the flag is set. setBackground and setBackgroundResource wrap
 * every non-null drawable in ButtonLayerDrawable. That drawable's onStateChange picks its filter
 * or alpha from the view's drawable state, bClickable and mColorMode.
 */
package util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

public class IButton extends Button {
    /**
     * Length of the lockout after a release, in milliseconds.
     */
    private static final long SKIP_CONSECUTIVE_CLICK_TIME = 500;
    private OnIButtonListener onIButtonListener;
    private IButton mThis;
    private boolean bTouchDown = false;
    /**
     * Mirrors setClickable. When false, onTouchEvent swallows every event and the pressed tint is
     * withheld.
     */
    private boolean bClickable = true;
    /** 是否避免連續點擊 */
    private boolean bAvoidConsecutiveClick = true;
    private boolean bSkipConsecutiveClick = false;
    private ColorMode mColorMode = ColorMode.Highlight;

    public IButton(Context context) {
        super(context);
        initSelf();
    }

    public IButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSelf();
    }

    public IButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSelf();
    }

    public void initSelf() {
        mThis = this;
    }

    @Override
    public void setClickable(boolean clickable) {
        bClickable = clickable;
        super.setClickable(clickable);
    }

    @Override
    public void setBackground(Drawable drawable) {
        // Because of this wrapping, getBackground returns the wrapper, which
        // setDrawableHighlightColor and setCancelTouch cast back to.
        super.setBackground(drawable == null ? null : new ButtonLayerDrawable(drawable));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackgroundResource(int resid) {
        // 0 clears the background, as in View.
        if (resid == 0) {
            super.setBackground(null);
            return;
        }
        Drawable drawable = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            drawable = ResourcesCompat.getDrawable(getResources(), resid, null);
        }
        else {
            // On older APIs getDrawable is called without a theme; the newer branch passes a null
            // theme to ResourcesCompat.
            drawable = getResources().getDrawable(resid);
        }
        super.setBackground(new ButtonLayerDrawable(drawable));
    }

    /**
     * The cast holds only for backgrounds installed through the overrides above. The new color
     * appears only from the next state change, since this just replaces the stored filter.
     */
    public void setDrawableHighlightColor(int color) {
        Drawable drawable = mThis.getBackground();
        if (drawable != null) {
            ((ButtonLayerDrawable) drawable).setHighlightColor(color);
        }
    }

    public void setSize(int width, int height) {
        // getLayoutParams is null until the view has a parent or params have been set; in that
        // case this line throws.
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = width;
        lp.height = height;
        setLayoutParams(lp);
    }

    public void setCancelTouch() {
        // The tint is cleared only if a press was in progress.
        if (bTouchDown) {
            Drawable drawable = mThis.getBackground();
            if (drawable != null) {
                ((ButtonLayerDrawable) drawable).setColorFilter(null);
            }
        }
        bTouchDown = false;
    }

    public void setDisableColorMode(ColorMode colorMode) {
        // Any value other than Alpha, including null, selects Highlight. invalidate redraws, but
        // the layer's filter changes only on its next state change.
        mColorMode = colorMode == ColorMode.Alpha ? ColorMode.Alpha : ColorMode.Highlight;
        invalidate();
    }

    public void setAvoidConsecutiveClick(boolean avoidConsecutiveClick) {
        bAvoidConsecutiveClick = avoidConsecutiveClick;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes the gesture without calling super, so no click, long press or
        // pressed state happens.
        if (bClickable == false) {
            return true;
        }
        // During the lockout, returning false declines ACTION_DOWN, so the rest of that gesture is
        // not delivered to this view.
        if (bSkipConsecutiveClick) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            bTouchDown = true;
            if (onIButtonListener != null) {
                onIButtonListener.onTouch(this);
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Moving outside the bounds drops the press, so its release starts no lockout.
            if ((event.getX() < 0 || event.getX() > getWidth()
                    || event.getY() < 0 || event.getY() > getHeight())
                    && bTouchDown == true) {
                bTouchDown = false;
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (bTouchDown == true) {
                bTouchDown = false;
                // The click itself still fires in super.onTouchEvent below; only touches after it
                // are blocked for SKIP_CONSECUTIVE_CLICK_TIME.
                if (bAvoidConsecutiveClick && !bSkipConsecutiveClick) {
                    bSkipConsecutiveClick = true;
                    postDelayed(mSkipConsecutiveClickRunnable, SKIP_CONSECUTIVE_CLICK_TIME);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    private Runnable mSkipConsecutiveClickRunnable = new Runnable() {
        @Override
        public void run() {
            bSkipConsecutiveClick = false;
        }
    };

    /**
     * OnIButtonListener是在按下按鈕之後的動作，try cast後表單提交時還是
     * 會呼叫Button元件的onClick事件行為
     */
    public interface OnIButtonListener {
        void onTouch(IButton instance);
    }

    public enum ColorMode {
        Highlight,
        Alpha
    }

    private class ButtonLayerDrawable extends LayerDrawable {

        private final static String HIGHLIGHT_COLOR = "#4F4F4F";
        private int disabledAlpha = 150;
        private ColorFilter pressedFilter;

        public ButtonLayerDrawable(Drawable drawable) {
            super(new Drawable[]{drawable});
            // preset the pressed color filter
            setHighlightColor(Color.parseColor(HIGHLIGHT_COLOR));
        }

        /**
         * LightingColorFilter multiplies each channel by the color's channel over 255, then adds 1
         * to blue. With #4F4F4F, a channel of 255 becomes 79, so white draws as #4F4F50.
         */
        public void setHighlightColor(int color) {
            /** param {@link android.graphics.LightingColorFilter#add} int: optional color to be added  */
            pressedFilter = new LightingColorFilter(color, 1);
        }

        @Override
        protected boolean onStateChange(int[] states) {
            boolean enabled = false, pressed = false, selected = false;

            for (int state : states) {
                if (state == android.R.attr.state_enabled) {
                    enabled = true;
                }
                else if (state == android.R.attr.state_pressed) {
                    pressed = true;
                }
                else if (state == android.R.attr.state_selected) {
                    selected = true;
                }
            }

            // Apply the color filter for the current state.
            mutate();
            // Order of precedence: pressed and enabled tint only while clickable. Disabled uses
            // alpha 150 of 255, about 59 percent, in Alpha mode, or the pressed tint otherwise.
            // Then selected tint, else no filter. In Alpha mode every other state is fully opaque.
            if (mColorMode == ColorMode.Alpha) setAlpha(255);
            if (enabled && pressed && bClickable) {
                setColorFilter(pressedFilter);
            }
            else if (!enabled) {
                if (mColorMode == ColorMode.Alpha) {
                    setColorFilter(null);
                    setAlpha(disabledAlpha);
                }
                else {
                    setColorFilter(pressedFilter);
                }
            }
            else if (selected) {
                setColorFilter(pressedFilter);
            }
            else {
                setColorFilter(null);
            }
            // invalidateSelf redraws with the new filter. The value returned from super reports
            // whether any child layer changed.
            invalidateSelf();
            return super.onStateChange(states);
        }

        /**
         * Returning true makes the view pass every drawable state change to onStateChange; without
         * it the tint never updates.
         */
        @Override
        public boolean isStateful() {
            return true;
        }
    }
}
