/*
 * Abstract dialog that shows a title above a list of strings, built in code. getCustomView calls
 * setLayout, which sizes the list by item count up to an orientation-dependent cap.
 * setViewProperties then divides that height among the rows and installs a SimpleListAdapter.
 * viewDidLoad attaches the subclass's item click listener. getDataList is called once during
 * layout and again during styling, so it must return the same items both times for the row heights
 * to add up.
 */
package plugin.dialog;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import plugin.base.BaseDialogFragment;
import plugin.style.AppStyleInterface;

/**
 * @see DONE 表單對話框
 */
public abstract class ListDialogFragment extends BaseDialogFragment {
    /*== VARIABLE SCOPE ==========================================================================*/
    private ListView mListView;         //內容表單

    /*== CONSTRUCTOR SCOPE =======================================================================*/

    /*== LIFE CYCLE SCOPE ========================================================================*/

    /**
     * @apiNote DONE     完成後
     */
    @Override
    protected void viewDidLoad() {
        // Depends on mListView having been created by getCustomView; before that, it is null.
        mListView.setOnItemClickListener(getItemClickListener());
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
     * @param view View
     * @apiNote DONE　按鈕動作
     * 請設定被按下後的動作是甚麼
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
        // Returns 0, paired with getCustomView, which builds the view in code.
        return 0;
    }

    /**
     * @return 內容表單
     */
    protected ListView getListView(){
        // Returns null until getCustomView has run.
        return  mListView;
    }

    /**
     * 自定義layout
     *
     * @return 自訂layout的view
     * @see ListDialogFragment#getLayoutResource
     */
    @Override
    protected View getCustomView() {
        Context context = getActivity().getApplicationContext();
        /*== 新增視圖 =======================================================================================*/
        RelativeLayout root = new RelativeLayout(context);
        LinearLayout frame = new LinearLayout(context);
        LinearLayout divider = new LinearLayout(context);
        TextView title = new TextView(context, null, android.R.style.Widget_Holo_Light_TextView);
        // Unlike the other views, the list is built on the activity rather than the application
        // context.
        mListView = new ListView(getActivity(), null, android.R.style.Widget_Holo_Light_ListView);
        /*== 設定佈局 =======================================================================================*/
        setLayout(root, frame, divider, title, mListView);
        /*== 設定視圖屬性 ===================================================================================*/
        setViewProperties(root, frame, divider, title, mListView);
        return root;
    }

    /**
     * @param root    根視圖
     * @param frame   內容框
     * @param divider 內容分隔線
     * @param title   標題
     * @apiNote Done 設定視圖屬性
     */
    private void setViewProperties(RelativeLayout root, LinearLayout frame, View divider, TextView title, ListView listView) {
        AppStyleInterface appStyle = getAppStyle();
        //對話框
        frame.setBackground(appStyle.getFrameStyle());
        divider.setBackground(appStyle.getDividerStyle());
        //標題
        if (getTitle() != null) {
            title.setText(getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, appStyle.getTextSizeTitle());
            title.setTextColor(appStyle.getTextColorTitle());
        }

        //表單內容與樣式，超過11項時以12項的高度計算每項高度
        ArrayList<String> dataList = getDataList();
        int totalHeight;
        // This cap of 12 applies in both orientations. In landscape, 8 items share a 6-row list
        // height, so each row is (768 - 7 dividers)/8.
        if (dataList.size() > 11)
            totalHeight = (listView.getLayoutParams().height - (listView.getDividerHeight() * 11)) / 12;
        else
            totalHeight = (listView.getLayoutParams().height - ((listView.getDividerHeight() * (dataList.size() - 1)))) / Math.max(dataList.size(), 1);
        // The list's width is MATCH_PARENT, so this value reaches the rows as MATCH_PARENT and
        // they fill the list's width.
        listView.setAdapter(new SimpleListAdapter(dataList, listView.getLayoutParams().width, totalHeight, appStyle));

        listView.setDivider(appStyle.getDividerStyle());
        listView.setSelector(appStyle.getListSelectorStyle());
    }

    /**
     * @param root    根視圖
     * @param frame   內容框
     * @param divider 內容分隔線
     * @apiNote DONE　設定表單佈局
     */
    private void setLayout(RelativeLayout root, LinearLayout frame, View divider, TextView title, ListView listView) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int mScreenWidth;
        int mScreenHeight;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point realSize = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(realSize);

            mScreenHeight = realSize.y;
            mScreenWidth = realSize.x;
        } else {
            mScreenHeight = display.getHeight();
            mScreenWidth = display.getWidth();
        }
        if (mScreenHeight > mScreenWidth)
            setLayoutPortrait(root, frame, divider, title, listView);
        else
            setLayoutLandscape(root, frame, divider, title, listView);
    }

    // 設定視圖橫放版面
    private void setLayoutLandscape(RelativeLayout root, LinearLayout frame, View divider, TextView title, ListView listView) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Landscape uses 6/7 of the height and half the width. Metrics of 1920x1080 give
        // dialogHeight 925 and dialogWidth 960, with a title 925/6 = 154 high.
        int dialogHeight = metrics.heightPixels * 6 / 7;
        int dialogWidth = metrics.widthPixels / 2;
        //根視圖
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        //對話框
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dialogWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        frame.setLayoutParams(layoutParams);
        frame.setOrientation(LinearLayout.VERTICAL);
        //標題
        LinearLayout.LayoutParams layoutTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dialogHeight / 6);
        layoutTitleParams.gravity = Gravity.CENTER;
        title.setGravity(Gravity.CENTER);
        title.setLayoutParams(layoutTitleParams);
        //內容框分隔線
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, metrics))));
        //內容框，最多顯示6項的高度
        ArrayList<String> dataList = getDataList();
        // A sixth of the remaining 5/6 is rounded: 925*5/6/6 = 128.47, so 128. More than 5 items
        // caps the list at 768 (six rows); 3 items give 384.
        float _h = Math.round((float) dialogHeight * 5 / 6 / 6);
        int totalHeight;
        if (dataList.size() > 5)
            totalHeight = (int) _h * 6;
        else
            totalHeight = (int) _h * dataList.size();
        LinearLayout.LayoutParams layoutContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, totalHeight);
        layoutContentParams.gravity = Gravity.CENTER_VERTICAL;
        listView.setLayoutParams(layoutContentParams);


        //根據包含關係，把子視圖添加到父視圖中
        root.addView(frame);
        frame.addView(title);
        frame.addView(divider);
        frame.addView(listView);

    }

    // 設定視圖直放版面
    private void setLayoutPortrait(RelativeLayout root, LinearLayout frame, View divider, TextView title, ListView listView) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Portrait uses the same height fraction but 5/6 of the width. The title is 1/12 of the
        // height: 1645/12 = 137 on a 1920 px screen.
        int dialogHeight = metrics.heightPixels * 6 / 7;
        int dialogWidth = metrics.widthPixels * 5 / 6;
        //根視圖
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        //對話框
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dialogWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        frame.setLayoutParams(layoutParams);
        frame.setOrientation(LinearLayout.VERTICAL);
        //標題
        LinearLayout.LayoutParams layoutTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dialogHeight / 12);
        layoutTitleParams.gravity = Gravity.CENTER;
        title.setGravity(Gravity.CENTER);
        title.setLayoutParams(layoutTitleParams);
        //內容框分隔線
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, metrics))));
        //內容框，最多顯示12項的高度
        ArrayList<String> dataList = getDataList();
        // Integer math: 1645*11/12 = 1507, and 1507/12 = 125 per slot. More than 11 items caps the
        // list at 1500; otherwise it is 125 times the item count, and 0 when the list is empty.
        int _h = dialogHeight * 11 / 12 / 12;
        int totalHeight;
        if (dataList.size() > 11)
            totalHeight = _h * 12;
        else
            totalHeight = _h * dataList.size();
        LinearLayout.LayoutParams layoutContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, totalHeight);
        layoutContentParams.gravity = Gravity.CENTER_VERTICAL;
        listView.setLayoutParams(layoutContentParams);

        //根據包含關係，把子視圖添加到父視圖中
        root.addView(frame);
        frame.addView(title);
        frame.addView(divider);
        frame.addView(listView);
    }

    /**
     * 表單內容
     *
     * @return 表單內容
     */
    protected abstract ArrayList<String> getDataList();

    /**
     * 表單點按事件
     *
     * @return 點按事件
     */
    protected abstract AdapterView.OnItemClickListener getItemClickListener();

    /**
     * 標題
     *
     * @return 標題
     */
    protected abstract String getTitle();

    /**
     * 給予視窗樣式
     *
     * @return 視窗樣式
     */
    protected abstract AppStyleInterface getAppStyle();

    /**
     * @see DONE 簡單清單Row
     */
    class SimpleListAdapter extends BaseAdapter {
        /*== VARIABLE SCOPE ======================================================================*/
        private ArrayList<String> mContentList = new ArrayList<>();
        private int mItemWidth;
        private int mItemHeight;
        private AppStyleInterface mAppStyle;

        /*== CONSTRUCTOR SCOPE ===================================================================*/

        /**
         * @param contentList 清單內容
         * @param itemWidth   Item寬度
         * @param itemHeight  Item高度
         * @apiNote DONE 建構子
         */
        public SimpleListAdapter(ArrayList<String> contentList, int itemWidth, int itemHeight, AppStyleInterface appStyle) {
            // Keeps the caller's list itself, not a copy, so changes made to it later appear the
            // next time rows are bound.
            this.mContentList = contentList;
            this.mItemWidth = itemWidth;
            this.mItemHeight = itemHeight;
            this.mAppStyle = appStyle;
        }

        /*== METHOD SCOPE ========================================================================*/

        @Override
        public int getCount() {
            return mContentList.size();
        }

        @Override
        public Object getItem(int i) {
            return mContentList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the item ID.
            return i;
        }

        /**
         * @param i           index
         * @param view        現有的view
         * @param viewGroup ：所屬的父view
         * @return view
         * @apiNote 獲取要顯示的新view
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new TextView is built only when there is no view to recycle. A recycled row keeps
            // the size and style from when it was created, and only its text is replaced.
            TextView textView;
            // 創建一個view，且設定大小
            if (view == null) {
                textView = new TextView(viewGroup.getContext(), null, android.R.style.Widget_Holo_Light_TextView);
                // Every row gets the same fixed size, computed once in setViewProperties.
                textView.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mItemHeight));
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mAppStyle.getTextSizeContent());
                textView.setTextColor(mAppStyle.getTextColorContent());
            } else
                textView = (TextView) view;
            textView.setText(mContentList.get(i));
            return textView;
        }

        /**
         * 修改內容
         *
         * @param contentList 清單內容
         * @apiNote DONE 設定清單
         */
        public void setList(ArrayList<String> contentList) {
            // Only swaps the backing list and does not call notifyDataSetChanged, so the rows
            // refresh only when the list next rebinds.
            this.mContentList = contentList;
        }

        /**
         * 取得內容
         *
         * @return 清單內容
         * @apiNote DONE 取得清單
         */
        public ArrayList<String> getList() {
            // Returns the live list held by the adapter, not a copy.
            return mContentList;
        }
    }
}
