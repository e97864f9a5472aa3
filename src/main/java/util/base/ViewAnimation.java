/*
 * Animates Android views as they are added to a container, removed from it or faded out of sight,
 * using enter/exit pairs chosen by an animation type and a direction. The add and remove methods
 * build view animations through the scroll, scale and fade factory methods and, for PUSH, also
 * animate the neighbouring child so the two views slide as a pair. The resource-id lookups return
 * XML animation ids for the same type/direction pairs, which suits screen transitions elsewhere.
 * Hiding uses a property animator on alpha instead. A listener reports when an added view's enter
 * animation ends.
 */
package util.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.hermitlinadk.R;

public class ViewAnimation {


    /**
     * Maps a type and direction to an enter animation resource, e.g. (PUSH, LEFT) gives
     * R.anim.left_in; a null or unmatched direction falls back to right_in, and this table must
     * stay mirrored with getExitAnimID so paired transitions match.
     */
    public static int getEnterAnimID(AnimationType animationType, Direction dirType)
    {
        // 0 stays the result for a null type and for NONE, meaning no animation resource.
        int id = 0;
        if(animationType != null) {
            if ((animationType == AnimationType.PUSH)|| (animationType == AnimationType.MOVE)) {
                if(dirType == null)
                {
                    id = R.anim.right_in;
                }
                else
                {
                    if(dirType == Direction.LEFT)
                        id =  R.anim.left_in;
                    else if(dirType == Direction.TOP)
                        id =  R.anim.top_in;
                    else if(dirType == Direction.RIGHT)
                        id =  R.anim.right_in;
                    else if(dirType == Direction.BOTTOM)
                        id =  R.anim.bottom_in;
                    else
                        id = R.anim.right_in;
                }
            }
            else if(animationType == AnimationType.SCALE)
            {
                id = R.anim.scale_out;
            }
            else if(animationType == AnimationType.FADE)
            {
                id = R.anim.alpha_in;
            }

        }
        return  id;
    }
    /**
     * Exit counterpart of getEnterAnimID with the same fallbacks: null type or NONE gives 0, and a
     * null direction gives right_out.
     */
    public static int getExitAnimID(AnimationType animationType, Direction dirType)
    {
        int id = 0;
        if(animationType != null)
        {

            if((animationType == AnimationType.PUSH) || (animationType == AnimationType.MOVE))
            {
                if(dirType == null)
                {
                    id = R.anim.right_out;
                }
                else
                {
                    if(dirType == Direction.LEFT)
                        id =  R.anim.left_out;
                    else if(dirType == Direction.TOP)
                        id =  R.anim.top_out;
                    else if(dirType == Direction.RIGHT)
                        id =  R.anim.right_out;
                    else if(dirType == Direction.BOTTOM)
                        id =  R.anim.bottom_out;
                    else
                        id = R.anim.right_out;
                }
            }
            else if(animationType == AnimationType.SCALE)
            {
                id = R.anim.scale_in;
            }
            else if(animationType == AnimationType.FADE)
            {
                id = R.anim.alpha_out;
            }


        }
        return  id;
    }

    public static void setAnimationView(final ViewGroup viewGroup, final View view, final AnimationType type, final Direction fromDirection, final long duration)
    {
        // Same as the listener variant with no completion callback.
        setAnimationViewListener(viewGroup, view, type, fromDirection, duration, null);
    }

    /**
     * Moves view into viewGroup as its last, topmost child and plays its enter animation; for PUSH
     * the child just below slides out in the opposite direction at the same time.
     */
    public static void setAnimationViewListener(final ViewGroup viewGroup, final View view, final AnimationType type, final Direction fromDirection, final long duration, final OnBaseViewAnimationListener listener)
    {
        // The view is first detached from any current parent, because ViewGroup.addView throws
        // when the child already has one.
        ViewGroup vGroupParent = (ViewGroup)view.getParent();
        if(vGroupParent != null)
        {
            vGroupParent.removeView(view);
        }
        // With NONE the view is added at once and the listener is told synchronously, before this
        // method returns.
        if(type == AnimationType.NONE)
        {
            viewGroup.addView(view);
            if(listener != null)
                listener.onAnimationStop();
            return;
        }
        Animation anim = null;
        if(type == AnimationType.MOVE || type == AnimationType.PUSH)
        {
            // Switching on an enum throws NullPointerException for null, so fromDirection must be
            // non-null for MOVE and PUSH.
            switch (fromDirection)
            {
                case LEFT:
                    anim = getScrollAnimation(ScrollType.LEFT_IN, duration);
                    break;
                case TOP:
                    anim = getScrollAnimation(ScrollType.TOP_IN, duration);
                    break;
                case RIGHT:
                    anim = getScrollAnimation(ScrollType.RIGHT_IN, duration);
                    break;
                case BOTTOM:
                    anim = getScrollAnimation(ScrollType.BOTTOM_IN, duration);
                    break;
                default:
                    anim = getScrollAnimation(ScrollType.RIGHT_IN, duration);
                    break;
            }
        }
        else if(type == AnimationType.SCALE)
        {
            anim = getScaleAnimation(ScaleType.OUT, duration);
        }
        else if(type == AnimationType.FADE)
        {
            anim = getFadeAnimation(FadeType.IN, duration);
        }


        // When type is null no branch sets anim, so the view is added without animation and the
        // listener is never called.
        viewGroup.addView(view);
        if(anim != null) {
            view.startAnimation(anim);
            // The animation only begins on a later draw pass, so a listener attached right after
            // startAnimation still receives onAnimationStart.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // When pushing, slide the previously top child out in the opposite direction
                    if (viewGroup.getChildCount() > 1) {
                        if(type == AnimationType.PUSH) {
                            Animation anim = null;
                            // The old child leaves toward the side opposite to where the new one
                            // enters, e.g. a view arriving from LEFT pushes the old one RIGHT_OUT.
                            if (fromDirection == Direction.LEFT) {
                                anim = getScrollAnimation(ScrollType.RIGHT_OUT, duration);
                            }
                            else if (fromDirection == Direction.RIGHT) {
                                anim = getScrollAnimation(ScrollType.LEFT_OUT, duration);
                            }
                            else if (fromDirection == Direction.TOP) {
                                anim = getScrollAnimation(ScrollType.BOTTOM_OUT, duration);
                            }
                            else if (fromDirection == Direction.BOTTOM) {
                                anim = getScrollAnimation(ScrollType.TOP_OUT, duration);
                            }
                            else {
                                anim = getScrollAnimation(ScrollType.LEFT_OUT, duration);
                            }
                            // The old child is only animated here; it stays in the group.
                            viewGroup.getChildAt(viewGroup.getChildCount() - 2).startAnimation(anim);
                        }
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Reports the end of the new view's animation, not of the old child's.
                    if(listener != null)
                        listener.onAnimationStop();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }
    /**
     * Plays an exit animation on view and detaches it from its parent; a view with no parent is
     * ignored.
     */
    public static void setAnimationViewRemove(final View view, final AnimationType type, final Direction fromDirection, final long duration)
    {
        ViewGroup viewGroup = (ViewGroup)view.getParent();
        if(viewGroup == null)
            return;
        if(type == AnimationType.NONE)
        {
            viewGroup.removeView(view);
            return;
        }
        Animation anim = null;
        // Exit sides mirror the direction: LEFT leaves through RIGHT_OUT, TOP through BOTTOM_OUT,
        // mirroring how setAnimationViewListener pushes the old child out.
        if(type == AnimationType.MOVE || type == AnimationType.PUSH)
        {
            switch (fromDirection)
            {
                case LEFT:
                    anim = getScrollAnimation(ScrollType.RIGHT_OUT, duration);
                    break;
                case RIGHT:
                    anim = getScrollAnimation(ScrollType.LEFT_OUT, duration);
                    break;
                case TOP:
                    anim = getScrollAnimation(ScrollType.BOTTOM_OUT, duration);
                    break;
                case BOTTOM:
                    anim = getScrollAnimation(ScrollType.TOP_OUT, duration);
                    break;
                default:
                    anim = getScrollAnimation(ScrollType.RIGHT_OUT, duration);
                    break;
            }
        }
        else if(type == AnimationType.SCALE)
        {
            anim = getScaleAnimation(ScaleType.IN, duration);
        }
        else if(type == AnimationType.FADE)
        {
            anim = getFadeAnimation(FadeType.OUT, duration);
        }
        view.startAnimation(anim);
        viewGroup.removeView(view);

        // For PUSH the child revealed by the removal slides back in from the same direction, e.g.
        // LEFT removes via RIGHT_OUT and brings the new top child in via LEFT_IN.
        if(type == AnimationType.PUSH) {
            if(viewGroup.getChildCount() > 0)
            {
                Animation animation = null;
                switch (fromDirection)
                {
                    case LEFT:
                        animation = getScrollAnimation(ScrollType.LEFT_IN, duration);
                        break;
                    case RIGHT:
                        animation = getScrollAnimation(ScrollType.RIGHT_IN, duration);
                        break;
                    case TOP:
                        animation = getScrollAnimation(ScrollType.TOP_IN, duration);
                        break;
                    case BOTTOM:
                        animation = getScrollAnimation(ScrollType.BOTTOM_IN, duration);
                        break;
                    default:
                        animation = getScrollAnimation(ScrollType.RIGHT_IN, duration);
                        break;
                }
                // After the removal, index count - 1 is the new topmost child.
                viewGroup.getChildAt(viewGroup.getChildCount() - 1).startAnimation(animation);
            }
        }
    }

    /**
     * Fades view to transparent and then makes it INVISIBLE when enable is true, or makes it
     * visible and fades it back to opaque when false.
     */
    public static void setAnimationHidden(final View view, final boolean enable)
    {
        if(enable)
        {
            // The listener sets INVISIBLE only after the fade ends, so the view keeps its layout
            // space and stays drawn during the fade.
            view.animate()
                    .alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            view.setVisibility(View.INVISIBLE);
                        }
                    });
        }
        else
        {
            // Cancelling first stops any fade-out still running so it cannot finish later and set
            // INVISIBLE over the fade-in; the visibility check follows it so it sees the state
            // left after the cancel.
            view.animate().cancel();
            if(view.getVisibility() != View.VISIBLE)
            {
                view.setVisibility(View.VISIBLE);
                // A view that was not visible starts from alpha 0 so the fade-in is seen; a view
                // already visible fades from its current alpha.
                view.setAlpha(0.0f);
            }
            // ViewPropertyAnimator keeps its listener across animations, so clearing it stops the
            // hide listener from setting INVISIBLE when this fade-in ends.
            view.animate().alpha(1.0f).setListener(null);
        }
    }


    /**
     * Builds a one-axis slide whose values are fractions of the parent's size, e.g. RIGHT_IN goes
     * from x = 1 (one full parent width to the right) to 0 (its laid-out place), while the
     * untouched axis stays at 0 to 0.
     */
    public static Animation getScrollAnimation(ScrollType type, long duration)
    {
        Animation animation = null;
        float fromXValue = 0.0f;
        float toXValue = 0.0f;
        float fromYValue = 0.0f;
        float toYValue = 0.0f;
        switch (type)
        {
            case LEFT_IN:
                fromXValue = -1;
                toXValue = 0.0f;
                break;
            case RIGHT_IN:
                fromXValue = 1;
                toXValue = 0.0f;
                break;
            case TOP_IN:
                fromYValue = -1;
                toYValue = 0.0f;
                break;
            case BOTTOM_IN:
                fromYValue = 1;
                toYValue = 0.0f;
                break;
            case LEFT_OUT:
                fromXValue = 0.0f;
                toXValue = -1;
                break;
            case RIGHT_OUT:
                fromXValue = 0.0f;
                toXValue = 1;
                break;
            case TOP_OUT:
                fromYValue = 0.0f;
                toYValue = -1;
                break;
            case BOTTOM_OUT:
                fromYValue = 0.0f;
                toYValue = 1;
                break;
        }
        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,
                fromXValue,
                Animation.RELATIVE_TO_PARENT,
                toXValue,
                Animation.RELATIVE_TO_PARENT,
                fromYValue,
                Animation.RELATIVE_TO_PARENT,
                toYValue
        );
        animation.setDuration(duration);
        // AccelerateInterpolator starts slowly and speeds up toward the end.
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Scales around the view's own centre (0.5 of its width and height); IN shrinks from 1 to 0,
     * any other value, OUT included, grows from 0 to 1.
     */
    public static Animation getScaleAnimation(ScaleType type, long duration)
    {
        Animation animation = null;
        if(type == ScaleType.IN)
            animation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        else
            animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(duration);
        return animation;
    }
    /**
     * IN fades alpha from 0 to 1; any other value fades from 1 to 0.
     */
    public static Animation getFadeAnimation(FadeType type, long duration)
    {
        Animation animation = null;
        if(type == FadeType.IN)
            animation = new AlphaAnimation(0.0f, 1.0f);
        else
            animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(duration);
        return animation;
    }




    /**
     * PUSH also animates the neighbouring child, MOVE animates only the given view, and NONE adds
     * or removes without animation.
     */
    public static enum AnimationType
    {
        PUSH,
        MOVE,
        SCALE,
        FADE,
        NONE
    }
    /**
     * The side a view enters from; removal and the pushed neighbour use the mirrored side.
     */
    public static enum Direction
    {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM
    }

    /**
     * Combines a side with entering (ending at the laid-out place) or leaving (starting there).
     */
    public static enum ScrollType {
        LEFT_IN,
        LEFT_OUT,
        RIGHT_IN,
        RIGHT_OUT,
        TOP_IN,
        TOP_OUT,
        BOTTOM_IN,
        BOTTOM_OUT
    }

    public static enum ScaleType {
        IN,
        OUT
    }
    public static enum FadeType {
        IN,
        OUT
    }

    /**
     * Called once the added view's enter animation ends, or at once for NONE; removal and hiding
     * never call it.
     */
    public interface OnBaseViewAnimationListener {
         void onAnimationStop();
    }

}
