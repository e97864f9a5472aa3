package plugin.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off, for example while a download or a playback
 * runs. setCurrentItem still works while swiping is off.
 */
public class hViewPager extends ViewPager {
    private boolean isScrollDisabled = false;

    public hViewPager(Context context) {
        super(context);
    }

    public hViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param disable true stops paging by touch, false allows it again
     */
    public void disableScroll(boolean disable) {
        this.isScrollDisabled = disable;
    }

    /**
     * While disabled the pager never takes the gesture, so touches still reach the page's own
     * children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isScrollDisabled) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isScrollDisabled) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
