/*
 * Builds a message dialog entirely in code: a full-size RelativeLayout centres a framed box that
 * stacks a message TextView, a thin divider and an OK button. getCustomView creates the views,
 * gives them generated ids and sizes them from the screen's display metrics. It then applies
 * colours, text sizes and backgrounds from the subclass's getAppStyle. Subclasses supply the text
 * through getMessage and the button action through onConfirm. viewDidLoad attaches the click
 * listener to mConfirm, so it relies on getCustomView having already created that button.
 */
package plugin.dialog;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import plugin.base.BaseDialogFragment;
import plugin.style.AppStyleInterface;

/**
 * 通用的 Dialog
 */
public abstract class MessageDialogFragment extends BaseDialogFragment {

    //region 屬性
    private TextView mTextView;
    /**
     * Assigned in getCustomView and null until then, so the listener set in viewDidLoad would
     * throw a NullPointerException if it ran first.
     */
    private Button mConfirm;
    //endregion

    //region 建構子 / 存取子
    public MessageDialogFragment() {

    }
    //endregion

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


        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap on OK calls the subclass hook; nothing here dismisses the dialog, so
                // closing it is left to onConfirm.
                onConfirm();
            }
        });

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
     * May return null, in which case the message text is simply left unset.
     */
    protected abstract String getMessage();

    protected abstract void onConfirm();

    /**
     * 讓子類別，取得要使用的UI樣式
     */
    protected abstract AppStyleInterface getAppStyle();
    //endregion

    //region Protected Override
    @Override
    protected View getCustomView() {


        // getActivity() must be non-null here, so the fragment has to be attached when the view is
        // built.
        Context context = getActivity().getApplicationContext();


        RelativeLayout mLayout = new RelativeLayout(context);
        RelativeLayout mDialogView = new RelativeLayout(context);

        mTextView = new TextView(context);
        LinearLayout mDivider = new LinearLayout(context);
        mConfirm = new Button(context,null, android.R.style.Widget_Holo_Light_ListView);
        // Ids are set before setLayout because the BELOW rules there refer to mTextView.getId()
        // and mDivider.getId(); without ids those rules would have no anchor and the views would
        // pile up at the top of the box.
        setViewId(mLayout, mDialogView, mTextView, mDivider, mConfirm);
        setLayout(mLayout, mDialogView, mDivider, mTextView, mConfirm);
        setViewProperties(mLayout, mDialogView, mDivider, mTextView, mConfirm);

        return mLayout;
    }


    private void setViewProperties(RelativeLayout mLayout, RelativeLayout mDialogView, View mDivider, TextView mTextView, Button mConfirm) {


        AppStyleInterface appStyle = getAppStyle();

        mDialogView.setBackground(appStyle.getFrameStyle());
        mDivider.setBackground(appStyle.getDividerStyle());

        if (getMessage() != null) {
            mTextView.setText(getMessage());
        }
        // The one-argument setTextSize treats the style value as sp.
        mTextView.setTextSize(appStyle.getTextSizeContent());
        mTextView.setTextColor(appStyle.getTextColorContent());
        mTextView.setGravity(Gravity.CENTER);

        mConfirm.setText(android.R.string.ok);
        mConfirm.setTextSize(appStyle.getTextSizeButton());
        mConfirm.setTextColor(appStyle.getTextColorConfirmButton());
        mConfirm.setBackground(appStyle.getConfirmButtonStyle());
        mConfirm.setGravity(Gravity.CENTER);
    }

    private void setLayout(RelativeLayout mLayout, RelativeLayout mDialogView, View mDivider, TextView mTextView, Button mConfirm) {
        DisplayMetrics dm = new DisplayMetrics();
        Activity activity = getActivity();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Worked example on a 1080 x 1920 display: dialogHeight = 1920 / 4 = 480 and dialogWidth =
        // 1080 * 5 / 6 = 900, both truncated by integer division.
        int dialogHeight = dm.heightPixels / 4;
        int dialogWidth = dm.widthPixels * 5 / 6;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mLayout.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mDialogView.setLayoutParams(relativeLayoutParams);

        // With no position rule the text sits at the top of the box and takes three quarters of
        // dialogHeight, 360 px in the example.
        mTextView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight * 3 / 4));

        // The divider is 1 sp converted to pixels and rounded, e.g. 3 px at a scaled density of 3.
        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, dm)));
        dividerParams.addRule(RelativeLayout.BELOW, mTextView.getId());
        mDivider.setLayoutParams(dividerParams);

        // The button takes the remaining quarter, 900 x 120 px in the example, so the wrap-content
        // box ends up about dialogHeight plus the divider tall.
        RelativeLayout.LayoutParams confirmParams = new RelativeLayout.LayoutParams(dialogWidth, dialogHeight / 4);
        confirmParams.addRule(RelativeLayout.BELOW, mDivider.getId());
        mConfirm.setLayoutParams(confirmParams);

        // Each view already carries its layout params, so addView keeps the sizes and rules set
        // above.
        mLayout.addView(mDialogView);
        mDialogView.addView(mTextView);
        mDialogView.addView(mDivider);
        mDialogView.addView(mConfirm);

    }

    private void setViewId(View... view) {
        for (View v : view) {
            // generateViewId hands out ids that do not clash with resource-generated ids.
            v.setId(View.generateViewId());
        }
    }
    //endregion
}
