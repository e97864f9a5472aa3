/*
 * Abstract dialog with a title, one text field and Cancel/OK buttons, all built in code instead of
 * from a layout resource. getCustomView creates the views and gives each a generated ID. It then
 * lays them out for portrait or landscape and styles them from the subclass's AppStyleInterface.
 * viewDidLoad wires the buttons to the subclass callbacks onCancel and onConfirm; onConfirm gets
 * the field's current text. The button and edit-text fields are assigned only inside
 * getCustomView, so they are null until the view has been built.
 */
package plugin.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import plugin.base.BaseDialogFragment;
import plugin.style.AppStyleInterface;

/**
 * @see DONE 編輯對話框
 */
public abstract class EditDialogFragment extends BaseDialogFragment {
    /*== VARIABLE SCOPE ==========================================================================*/
    private Button mCancel;             //取消按鈕
    private Button mConfirm;         //提交按鈕
    /**
     * Created again on every getCustomView call; getEditText and the OK handler read whichever
     * instance was built last.
     */
    private EditText mEditText;       //內容(可選)

    /*== CONSTRUCTOR SCOPE =======================================================================*/

    /*== LIFE CYCLE SCOPE ========================================================================*/

    /**
     * @apiNote DONE     完成後
     */
    @Override
    protected void viewDidLoad() {
        // Depends on getCustomView having already created the buttons; before that, mCancel is
        // null and this line throws.
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read when the button is clicked, so onConfirm gets whatever is typed
                // at that moment, which may be an empty string.
                onConfirm(mEditText.getText().toString());
            }
        });
    }

    /*== METHOD SCOPE ============================================================================*/

    /**
     * @apiNote DONE　建立listener
     * 請設定被按下後的動作是甚麼
     */
    @Override
    protected void createListener() {
    }

    /**
     * Left empty because button clicks are handled by the listeners attached in viewDidLoad.
     */
    @Override
    protected void onClick(View view) {

    }

    /**
     * @return 自訂layout的ID
     * @apiNote 不使用資源檔
     */
    @Override
    protected int getLayoutResource() {
        // Returns 0, paired with getCustomView, which builds the whole view hierarchy in code.
        return 0;
    }

    /**
     * @return 自訂layout的view
     */
    @Override
    protected View getCustomView() {
        // The views are built on the application context, so the activity theme is not applied to
        // them. Their look comes from the explicit style arguments and from appStyle.
        Context context = getActivity().getApplicationContext();
        /*== 新增視圖 =======================================================================================*/
        RelativeLayout root = new RelativeLayout(context);
        RelativeLayout frame = new RelativeLayout(context);
        TextView title = new TextView(context, null, android.R.style.Widget_Holo_Light_TextView);
        mEditText = new EditText(context);
        LinearLayout contentDivider = new LinearLayout(context);

        LinearLayout buttonDivider = new LinearLayout(context);
        mCancel = new Button(context, null, android.R.style.Widget_Holo_Light_ListView);
        mConfirm = new Button(context, null, android.R.style.Widget_Holo_Light_ListView);
        /*== 設定ID =========================================================================================*/
        setViewId(root, frame, title, mEditText, contentDivider, buttonDivider, mCancel, mConfirm);
        /*== 設定佈局 =======================================================================================*/
        setLayout(root, frame, contentDivider, buttonDivider, title, mEditText, mConfirm, mCancel);
        /*== 設定視圖屬性 ===================================================================================*/
        setViewProperties(root, frame, contentDivider, buttonDivider, title, mEditText, mConfirm, mCancel);
        return root;
    }

    /**
     * @param root：根視圖
     * @param frame：輸入框、按鈕的容器
     * @param contentDivider：上(上框)、下(按鈕線)分隔線
     * @param buttonDivider：按鈕中間顯示框
     * @param title:頂部標題
     * @param editText:編輯框
     * @param confirmView：確定按鈕
     * @param cancelView ：取消按鈕
     * @apiNote Done 設定視圖屬性
     */
    private void setViewProperties(RelativeLayout root, RelativeLayout frame, View contentDivider, View buttonDivider, TextView title, EditText editText, Button confirmView, Button cancelView) {
        // All backgrounds, text sizes and colors below come from this single subclass-supplied
        // style; only the hint color is fixed.
        AppStyleInterface appStyle = getAppStyle();
        //對話框樣式
        frame.setBackground(appStyle.getFrameStyle());
        contentDivider.setBackground(appStyle.getDividerStyle());
        buttonDivider.setBackground(appStyle.getDividerStyle());
        //標題
        if (getTitle() != null)
            title.setText(getTitle());
        // The title size is given explicitly in sp. The edit text and buttons use the one-argument
        // setTextSize, which Android also reads as sp.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, appStyle.getTextSizeTitle());
        title.setTextColor(appStyle.getTextColorTitle());
        title.setGravity(Gravity.CENTER);
        //編輯框
        if (getHint() != null)
            editText.setHint(getHint());
        editText.setBackground(appStyle.getEditTextStyle());
        editText.setTextSize(appStyle.getTextSizeContent());
        editText.setTextColor(appStyle.getTextColorContent());
        editText.setHintTextColor(Color.DKGRAY);
        //取消
        cancelView.setText(android.R.string.cancel);
        cancelView.setTextSize(appStyle.getTextSizeButton());
        cancelView.setTextColor(appStyle.getTextColorCancelButton());
        cancelView.setBackground(appStyle.getCancelButtonStyle());
        cancelView.setGravity(Gravity.CENTER);
        //確定
        confirmView.setText(android.R.string.ok);
        confirmView.setTextSize(appStyle.getTextSizeButton());
        confirmView.setTextColor(appStyle.getTextColorConfirmButton());
        confirmView.setBackground(appStyle.getConfirmButtonStyle());
        confirmView.setGravity(Gravity.CENTER);
    }

    /**
     * @param root：根視圖
     * @param frame：輸入框、按鈕的容器
     * @param contentDivider：上(上框)、下(按鈕線)分隔線
     * @param buttonDivider：按鈕中間顯示框
     * @param title:頂部標題
     * @param editText:編輯框
     * @param confirmView：確定按鈕
     * @param cancelView ：取消按鈕
     * @apiNote Done 設定佈局
     */
    private void setLayout(RelativeLayout root, RelativeLayout frame, View contentDivider, View buttonDivider, TextView title, EditText editText, Button confirmView, Button cancelView) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int mScreenWidth;
        int mScreenHeight;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point realSize = new Point();
        // getRealSize (API 17 and up) includes the system bars. Older devices fall back to
        // getWidth and getHeight, which can leave them out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(realSize);

            mScreenHeight = realSize.y;
            mScreenWidth = realSize.x;
        } else {
            mScreenHeight = display.getHeight();
            mScreenWidth = display.getWidth();
        }
        // Only a screen that is strictly taller than wide counts as portrait; a square screen gets
        // the landscape layout.
        if (mScreenHeight > mScreenWidth)
            setLayoutPortrait(root, frame, contentDivider, buttonDivider, title, editText, cancelView, confirmView);
        else
            setLayoutLandscape(root, frame, contentDivider, buttonDivider, title, editText, cancelView, confirmView);

    }

    // 設定視圖橫放版面
    private void setLayoutLandscape(RelativeLayout root, RelativeLayout frame, View contentDivider, View buttonDivider, TextView title, EditText editText, Button cancelView, Button confirmView) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Landscape takes 4/9 of the usable height and 2/5 of the width. For example, metrics of
        // 1920x1080 give dialogWidth 768 and dialogHeight 480.
        int dialogHeight = metrics.heightPixels * 4 / 9;
        int dialogWidth = metrics.widthPixels * 2 / 5;
        //根視圖
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        //對話框
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dialogWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        frame.setLayoutParams(layoutParams);
        //標題
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dialogHeight / 4);
        title.setGravity(Gravity.CENTER);
        title.setLayoutParams(layoutParams);
        //編輯框
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dialogHeight * 2 / 4 - dialogHeight / 10 * 2);
        layoutParams.addRule(RelativeLayout.BELOW, title.getId());
        layoutParams.setMargins(dialogWidth / 16, dialogHeight / 10, dialogWidth / 16, dialogHeight / 10);
        editText.setPadding(dialogWidth / 32, 0, 0, 0);
        editText.setLayoutParams(layoutParams);
        //內容框分隔線
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, metrics)));
        layoutParams.addRule(RelativeLayout.BELOW, editText.getId());
        contentDivider.setLayoutParams(layoutParams);
        //取消按鈕
        layoutParams = new RelativeLayout.LayoutParams(dialogWidth / 2, dialogHeight / 4);
        layoutParams.addRule(RelativeLayout.BELOW, contentDivider.getId());
        cancelView.setLayoutParams(layoutParams);
        //按鈕分隔線
        layoutParams = new RelativeLayout.LayoutParams(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,1,metrics)), dialogHeight/4);
        layoutParams.addRule(RelativeLayout.BELOW, contentDivider.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, cancelView.getId());
        buttonDivider.setLayoutParams(layoutParams);
        //確認按鈕
        layoutParams = new RelativeLayout.LayoutParams(dialogWidth / 2, dialogHeight / 4);
        layoutParams.addRule(RelativeLayout.BELOW, contentDivider.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, buttonDivider.getId());
        confirmView.setLayoutParams(layoutParams);

        //根據包含關係，把子視圖添加到父視圖中
        root.addView(frame);
        frame.addView(title);
        frame.addView(editText);
        frame.addView(contentDivider);
        frame.addView(cancelView);
        frame.addView(buttonDivider);
        frame.addView(confirmView);


    }

    // 設定視圖直放版面
    private void setLayoutPortrait(RelativeLayout root, RelativeLayout frame, View contentDivider, View buttonDivider, TextView title, EditText editText, Button cancelView, Button confirmView) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Portrait uses the same structure as landscape with different fractions: a quarter of the
        // height and 5/6 of the width. A 1080x1920 screen gives dialogWidth 900 and dialogHeight
        // 480, so the title is 120 and the field is 144.
        int dialogHeight = metrics.heightPixels / 4;
        int dialogWidth = metrics.widthPixels * 5 / 6;
        //根視圖
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        //對話框
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dialogWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        frame.setLayoutParams(layoutParams);
        //標題
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dialogHeight / 4);
        title.setGravity(Gravity.CENTER);
        title.setLayoutParams(layoutParams);
        //編輯框
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dialogHeight * 2 / 4 - dialogHeight / 10 * 2);
        layoutParams.addRule(RelativeLayout.BELOW, title.getId());
        layoutParams.setMargins(dialogWidth / 16, dialogHeight / 10, dialogWidth / 16, dialogHeight / 10);
        editText.setPadding(dialogWidth / 32, 0, 0, 0);
        editText.setLayoutParams(layoutParams);
        //內容框分隔線
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, metrics)));
        layoutParams.addRule(RelativeLayout.BELOW, editText.getId());
        contentDivider.setLayoutParams(layoutParams);
        //取消按鈕
        layoutParams = new RelativeLayout.LayoutParams(dialogWidth / 2, dialogHeight / 4);
        layoutParams.addRule(RelativeLayout.BELOW, contentDivider.getId());
        cancelView.setLayoutParams(layoutParams);
        //按鈕分隔線
        layoutParams = new RelativeLayout.LayoutParams(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, metrics)), dialogHeight / 4);
        layoutParams.addRule(RelativeLayout.BELOW, contentDivider.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, cancelView.getId());
        buttonDivider.setLayoutParams(layoutParams);
        //確認按鈕
        layoutParams = new RelativeLayout.LayoutParams(dialogWidth / 2, dialogHeight / 4);
        layoutParams.addRule(RelativeLayout.BELOW, contentDivider.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, buttonDivider.getId());
        confirmView.setLayoutParams(layoutParams);

        //根據包含關係，把子視圖添加到父視圖中
        root.addView(frame);
        frame.addView(title);
        frame.addView(editText);
        frame.addView(contentDivider);
        frame.addView(cancelView);
        frame.addView(buttonDivider);
        frame.addView(confirmView);
    }

    /**
     * Gives every view passed in a fresh ID from View.generateViewId, which does not clash with
     * IDs from resources.
     */
    private void setViewId(View... views) {
        for (View view : views) {
            view.setId(View.generateViewId());
        }
    }

    /**
     * 獲取編輯框
     *
     * @return 編輯框
     */
    public EditText getEditText() {
        // Returns null until getCustomView has run.
        return mEditText;
    }

    /**
     * @return 標題
     */
    protected abstract String getTitle();

    /**
     * @return 設定預設字串
     */
    protected abstract String getHint();

    /**
     * 編輯框
     *
     * @param editContent 編輯框裡的內容
     *                    <p>
     *                    按下確定鍵後 要做甚麼
     */
    protected abstract void onConfirm(String editContent);

    /**
     * <p>
     * 請設定被按下後的動作是甚麼
     */
    protected abstract void onCancel();

    /**
     * 給予視窗樣式
     *
     * @return 視窗樣式
     */
    protected abstract AppStyleInterface getAppStyle();
}
