/*
 * Shows a short text in a framed box centred on the screen, much like a toast, built entirely in
 * code. getCustomView creates a root layout, the box and one TextView, and gives them generated
 * ids. setLayout then picks portrait or landscape sizes by comparing the display's height and
 * width. setViewProperties applies the subclass's getAppStyle frame, colour and title text size to
 * the text from getToast. The dialog closes when the user touches outside it or taps the root
 * layout.
 */
package plugin.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import plugin.base.BaseDialogFragment;
import plugin.style.AppStyleInterface;

/**
 * 通用的 Toast
 */
public abstract class ToastDialogFragment extends BaseDialogFragment {

    //region class Override (子類別覆寫的方法)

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
        // getDialog() must already exist here; touches outside the dialog window then cancel it.
        getDialog().setCanceledOnTouchOutside(true);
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


    /**
     * May return null, in which case the text is left unset.
     */
    protected abstract String getToast();

    /**
     * 讓子類別，取得要使用的UI樣式
     */
    protected abstract AppStyleInterface getAppStyle();
    //endregion

    //region Protected Override
    @Override
    protected View getCustomView() {


        // getActivity() must be non-null, so the fragment has to be attached when the view is
        // built.
        Context context = getActivity().getApplicationContext();


        RelativeLayout mLayout = new RelativeLayout(context);
        RelativeLayout mDialogView = new RelativeLayout(context);
        TextView mTextView = new TextView(context, null, android.R.style.Widget_Holo_Light_TextView);
        setViewId(mLayout, mDialogView, mTextView);
        setLayout(mLayout, mDialogView, mTextView);
        setViewProperties(mLayout, mDialogView, mTextView);

        // The box and the text have no click handler of their own, so taps on them also reach this
        // listener; a tap anywhere in the root dismisses the dialog.
        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return mLayout;
    }


    private void setViewProperties(RelativeLayout mLayout, RelativeLayout mDialogView, TextView mTextView) {


        AppStyleInterface appStyle = getAppStyle();

        mDialogView.setBackground(appStyle.getFrameStyle());

        if (getToast() != null) {
            mTextView.setText(getToast());
        }
        // Unlike the one-argument form, the unit here is given explicitly as sp.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, appStyle.getTextSizeTitle());
        mTextView.setTextColor(appStyle.getTextColorTitle());
        mTextView.setGravity(Gravity.CENTER);

    }

    private void setLayout(RelativeLayout mLayout, RelativeLayout mDialogView, TextView mTextView) {
        DisplayMetrics dm = new DisplayMetrics();
        Activity activity = getActivity();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);


        int width;
        int height;
        Display currentDisplay = getActivity().getWindowManager().getDefaultDisplay();
        Point widthHeight = new Point();
        // getRealSize (API 17+) includes the area taken by system bars; older releases fall back
        // to getHeight and getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            currentDisplay.getRealSize(widthHeight);
            height = widthHeight.y;
            width = widthHeight.x;
        } else {
            height = currentDisplay.getHeight();
            width = currentDisplay.getWidth();
        }
        // Only a strictly taller display counts as portrait; a square display takes the landscape
        // layout.
        if (height > width) {
            setLayoutPortrait(mLayout, mDialogView, mTextView);
        } else {
            setLayoutLandscape(mLayout, mDialogView, mTextView);
        }


    }

    private void setLayoutLandscape(RelativeLayout mLayout, RelativeLayout mDialogView, TextView mTextView) {
        DisplayMetrics dm = new DisplayMetrics();
        Activity activity = getActivity();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Worked example with display metrics of 1920 x 1080: dialogHeight = 1080 * 4 / 9 = 480
        // and dialogWidth = 1920 * 2 / 6 = 640, truncated by integer division.
        int dialogHeight = dm.heightPixels * 4 / 9;
        int dialogWidth = dm.widthPixels * 2 / 6;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mLayout.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mDialogView.setLayoutParams(relativeLayoutParams);

        // The text gets an explicit dialogWidth x dialogHeight size, so the wrap-content box takes
        // exactly that size.
        RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(dialogWidth, dialogHeight);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setLayoutParams(textViewLayoutParams);

        mLayout.addView(mDialogView);
        mDialogView.addView(mTextView);

    }

    private void setLayoutPortrait(RelativeLayout mLayout, RelativeLayout mDialogView, TextView mTextView) {
        DisplayMetrics dm = new DisplayMetrics();
        Activity activity = getActivity();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Worked example with 1080 x 1920 metrics: dialogHeight = 1920 / 7 = 274 and dialogWidth =
        // 1080 * 4 / 6 = 720.
        int dialogHeight = dm.heightPixels / 7;
        int dialogWidth = dm.widthPixels * 4 / 6;

        // Here the root wraps its content, whereas the landscape branch makes it fill its parent.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLayout.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mDialogView.setLayoutParams(relativeLayoutParams);

        // MATCH_PARENT makes the text as wide as the box, which is dialogWidth.
        RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setLayoutParams(textViewLayoutParams);

        mLayout.addView(mDialogView);
        mDialogView.addView(mTextView);

    }

    private void setViewId(View... view) {
        for (View v : view) {
            // Each view gets its own generated id, which cannot clash with resource ids.
            v.setId(View.generateViewId());
        }
    }
    //endregion
}
