/*
 * Shows a ScreenshotEffectView inside an otherwise empty dialog and dismisses the dialog once the
 * view's animation ends or is cancelled. newInstance stores the animation mode and duration as
 * fragment arguments, and getCustomView creates effectView filling its container. onResume
 * registers the dismiss listener, then queues the start of the effect through addLoadThread and
 * sendHandle.
 */
package plugin.dialog;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import plugin.base.BaseDialogFragment;
import plugin.ui.view.ScreenshotEffectView;

public class ScreenshotEffectDialog extends BaseDialogFragment {

    //region 屬性
    private static final String BUNDLE_ANIMATION_MODE = "animation_mode";
    private static final String BUNDLE_ANIMATION_DURATION = "animation_duration";

    private ScreenshotEffectView effectView;

    //endregion

    //region 建構子 / 存取子


    public static ScreenshotEffectDialog newInstance(int animationMode, int duration) {
        Bundle args = new Bundle();
        // The dialog must be created through this factory: onResume reads both values back from
        // getArguments(), which would be null for a dialog built with the plain constructor.
        args.putInt(BUNDLE_ANIMATION_DURATION, duration);
        args.putInt(BUNDLE_ANIMATION_MODE, animationMode);

        ScreenshotEffectDialog dialog = new ScreenshotEffectDialog();
        dialog.setArguments(args);
        return dialog;
    }

    //endregion

    //region class Override (子類別覆寫的方法)

    @Override
    public void onResume() {
        super.onResume();
        // effectView is created in getCustomView, which has to have run before onResume for this
        // call to work.
        effectView.addDivergentListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The outer-class qualifier is needed because inside the anonymous listener plain
                // this is the listener, not the dialog.
                ScreenshotEffectDialog.this.dismiss();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled animation closes the dialog the same way as a finished one.
                ScreenshotEffectDialog.this.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        addLoadThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 100 ms before handing the start call to sendHandle.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt only logs the stack trace; the effect is still started
                    // afterwards.
                    e.printStackTrace();
                }
                sendHandle(new Runnable() {
                    @Override
                    public void run() {
                        // Starts the effect with the mode and duration stored by newInstance; a
                        // missing key would read as 0 from the Bundle.
                        effectView.start(getArguments().getInt(BUNDLE_ANIMATION_MODE), getArguments().getInt(BUNDLE_ANIMATION_DURATION));
                    }
                });
            }
        });
    }

    /**
     * 包含布局本身的布局
     */
    @Override
    protected int getLayoutResource() {
        return 0;
    }

    /**
     * 初始化界面布局
     */
    @Override
    protected void viewDidLoad() {

    }

    /**
     * 添加所需的view的监听器
     */
    @Override
    protected void createListener() {

    }

    /**
     * 模块内控件的点击事件
     */
    @Override
    protected void onClick(View v) {

    }



    @Override
    protected void baseViewDidAppear() {

    }
    //endregion

    //region Protected Override
    @Override
    protected View getCustomView() {
        Context context = getActivity().getApplicationContext();
        RelativeLayout mLayout = new RelativeLayout(context);
        RelativeLayout mDialogView = new RelativeLayout(context);
        RelativeLayout.LayoutParams mDialogLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        effectView = new ScreenshotEffectView(context);
        mDialogView.addView(effectView, mDialogLayoutParams);
        mLayout.addView(mDialogView);
        return mLayout;
    }




    //endregion
}
