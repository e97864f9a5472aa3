/*
 * Keeps a stack of BaseFragment screens inside one full-screen black RelativeLayout whose
 * generated id is the container for every fragment transaction. Pushing appends to the list, adds
 * the fragment with an optional enter animation, and for a PUSH animation gives the fragment a
 * listener that slides the previous top screen out at the same time; a jump push also removes that
 * previous screen, after the animation or at once. Popping removes the top fragment with an
 * optional exit animation and slides the newly exposed one back in.
 */
package util.base;

import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.hermitlinadk.R;

import java.util.ArrayList;

public class BaseNavigation {
    private static final long ANIM_DURATION = 300;

    protected BaseActivity main;

    /**
     * Push order, last element on top; getBaseFragments returns this list itself, so callers share
     * it.
     */
    private ArrayList<BaseFragment> mBaseFgtAry;
    public RelativeLayout view;
    /**
     * Generated id of view; view has to be in the activity's hierarchy for transactions on this id
     * to find their container.
     */
    private int mRootID;

    public int getRootID() {
        return mRootID;
    }

    public BaseNavigation(BaseActivity main) {
        this.main = main;

        //Layout
        mRootID = View.generateViewId();
        view = new RelativeLayout(main);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(rlp);
        view.setBackgroundColor(Color.BLACK);
        view.setId(mRootID);
        // Clickable so touches on empty areas stop here.
        view.setClickable(true);

        mBaseFgtAry = new ArrayList<>();
    }

    public ArrayList<BaseFragment> getBaseFragments() {
        return mBaseFgtAry;
    }

    /**
     * Clears the views and the list only; no fragment transaction is made here.
     */
    public void removeAllFragments() {
        view.removeAllViews();
        mBaseFgtAry.clear();
    }

////////////////////////////////////////////////////////////////////////////////
//push
////////////////////////////////////////////////////////////////////////////////

    public void pushFragment(BaseFragment baseFgt, boolean animation) {
        // true maps to a PUSH from the right, false to no animation.
        pushFragment(baseFgt, animation ? ViewAnimation.AnimationType.PUSH : ViewAnimation.AnimationType.NONE, ViewAnimation.Direction.RIGHT, false);
    }

    public void pushFragment(BaseFragment baseFgt, ViewAnimation.AnimationType animationType, ViewAnimation.Direction direction) {
        pushFragment(baseFgt, animationType, direction, false);
    }

    /**
     * Jump variants replace the current top screen instead of stacking on it.
     */
    public void pushFragmentJump(BaseFragment baseFgt, boolean animation) {
        pushFragment(baseFgt, animation ? ViewAnimation.AnimationType.PUSH : ViewAnimation.AnimationType.NONE, ViewAnimation.Direction.RIGHT, true);
    }

    public void pushFragmentJump(BaseFragment baseFgt, ViewAnimation.AnimationType animationType, ViewAnimation.Direction direction) {
        pushFragment(baseFgt, animationType, direction, true);
    }

    /**
     * The new fragment is listed before previousFgt is read, so the old top is at size-2; e.g.
     * with [A, B], pushing C gives [A, B, C] and previousFgt B.
     */
    private void pushFragment(BaseFragment baseFgt, ViewAnimation.AnimationType animationType, final ViewAnimation.Direction fromDirection, final boolean bJump) {
        mBaseFgtAry.add(baseFgt);
        baseFgt.baseNavigation = this;

        FragmentManager fragmentManager = main.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        int animEnterID = ViewAnimation.getEnterAnimID(animationType, fromDirection);
        final BaseFragment previousFgt;
        final boolean bPush;

        // Only an enter animation is set; the previous screen stays in the container and is
        // animated through the listener instead.
        if (animEnterID != 0) {
            transaction.setCustomAnimations(animEnterID, 0);

            // bPush needs both a real enter animation and the PUSH type.
            bPush = animationType == ViewAnimation.AnimationType.PUSH;
        } else {
            bPush = false;
        }

        if (mBaseFgtAry.size() >= 2) {
            previousFgt = mBaseFgtAry.get(mBaseFgtAry.size() - 2);
        } else {
            previousFgt = null;
        }

        if (bPush) {
            baseFgt.setOnBaseAnimationStartListener(new BaseActivity.OnBaseAnimationStartListener() {
                @Override
                public void onStart() {
                    if (previousFgt != null) {
                        int animID;
                        // The old screen leaves opposite to the new one's entry side; e.g. a new
                        // screen from the right, the default, pushes the old one out to the left.
                        switch (fromDirection) {
                            case LEFT:
                                animID = R.anim.right_out;
                                break;
                            case TOP:
                                animID = R.anim.bottom_out;
                                break;
                            case BOTTOM:
                                animID = R.anim.top_out;
                                break;
                            default:
                                animID = R.anim.left_out;
                                break;
                        }
                        Animation anim = AnimationUtils.loadAnimation(main, animID);
                        // The view is animated directly, so the previous fragment's own
                        // onCreateAnimation is not involved.
                        previousFgt.getView().setAnimation(anim);
                    }
                }

                @Override
                public void onEnd() {
                    // A jump drops the previous screen from the list and the manager only once the
                    // enter animation ends, so it stays visible while sliding out.
                    if (bJump && previousFgt != null) {
                        mBaseFgtAry.remove(previousFgt);

                        FragmentManager fragmentManager = main.getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.remove(previousFgt);
                        transaction.commitAllowingStateLoss();
                    }
                }
            });
        } else {
            // Clears any listener left from an earlier push of the same fragment.
            baseFgt.setOnBaseAnimationStartListener(null);
        }

        transaction.add(mRootID, baseFgt);
        // Committing with state loss allowed avoids an exception after the activity has saved its
        // state, at the cost of the change being lost on restore.
        transaction.commitAllowingStateLoss();

        // Without a PUSH animation there is no end callback, so a jump removes the previous screen
        // right away.
        if (bJump && previousFgt != null && !bPush) {
            mBaseFgtAry.remove(previousFgt);

            fragmentManager = main.getSupportFragmentManager();
            transaction = fragmentManager.beginTransaction();
            transaction.remove(previousFgt);
            transaction.commitAllowingStateLoss();
        }
    }

    //////////////////////////////////////////////////////////////////////////////
//pop
//////////////////////////////////////////////////////////////////////////////

    public void popFragment(boolean animation) {
        popFragment(animation ? ViewAnimation.AnimationType.PUSH : ViewAnimation.AnimationType.NONE, ViewAnimation.Direction.RIGHT);
    }

    public void popFragment(ViewAnimation.AnimationType animationType, ViewAnimation.Direction direction) {
        // The bottom screen is never popped.
        if (mBaseFgtAry.size() <= 1) return;

        BaseFragment fgtExit = mBaseFgtAry.get(mBaseFgtAry.size() - 1);
        mBaseFgtAry.remove(fgtExit);

        FragmentManager fragmentManager = main.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        int animExitID = ViewAnimation.getExitAnimID(animationType, direction);

        if (animExitID != 0) {
            // Only the exit animation is set, and it applies to the removed fragment.
            transaction.setCustomAnimations(0, animExitID);

            if (animationType == ViewAnimation.AnimationType.PUSH) {
                // After the removal the list's last element is the screen being revealed.
                BaseFragment previousFgt = null;
                if (mBaseFgtAry.size() > 0) {
                    previousFgt = mBaseFgtAry.get(mBaseFgtAry.size() - 1);
                }

                if (previousFgt != null) {
                    int enterAnimID;
                    // The entry side mirrors the exit direction; the default, right, brings the
                    // revealed screen in from the left.
                    switch (direction) {
                        case LEFT:
                            enterAnimID = R.anim.right_in;
                            break;
                        case TOP:
                            enterAnimID = R.anim.bottom_in;
                            break;
                        case BOTTOM:
                            enterAnimID = R.anim.top_in;
                            break;
                        default:
                            enterAnimID = R.anim.left_in;
                            break;
                    }
                    Animation inAnimation = AnimationUtils.loadAnimation(main, enterAnimID);
                    // Animating the view directly means the revealed fragment's appear callbacks
                    // do not run again.
                    previousFgt.getView().setAnimation(inAnimation);
                }
            }
        }

        transaction.remove(fgtExit);
        transaction.commitAllowingStateLoss();
    }
}
