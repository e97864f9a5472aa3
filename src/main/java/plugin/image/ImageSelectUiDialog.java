/*
 * Builds the image-source picker's view in code: a centred box with a title, a one-line divider
 * and a two-row list, whose first row opens the gallery and whose second opens the camera.
 * onCreateView creates the views, and setDialogScreenSize sizes and nests them from the screen
 * size and orientation. setViewProperties then styles them with AppStyle and sizes the rows from
 * the list height already set. Subclasses supply the three texts and the two click actions.
 */
package plugin.image;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldetia.appstyle.AppStyle;

import java.util.ArrayList;

import plugin.base.BaseDialogFragment;
import plugin.style.AppStyleInterface;

abstract class ImageSelectUiDialog extends BaseDialogFragment {

    private ListView mListView;

    @Override
    protected int getLayoutResource() {
        // No layout resource is used; onCreateView builds the view tree in code.
        return 0;
    }

    @Override
    protected void createListener() {

    }

    @Override
    protected void onClick(View view) {

    }

    @Override
    protected void baseViewDidAppear() {
        // getListItem creates exactly two rows, so every position other than 0 is the camera row.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first entry is the gallery, the second the camera.
                if (position == 0) {
                    onGalleryClick();
                } else {
                    onCameraClick();
                }
            }
        });
    }

    abstract String getDialogTitle();
    abstract String getGalleryTitle();
    abstract String getCameraTitle();
    abstract void onGalleryClick();
    abstract void onCameraClick();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = getActivity().getApplicationContext();
        RelativeLayout rootLayout = new RelativeLayout(context);
        LinearLayout dialogLinearLayout = new LinearLayout(context);
        LinearLayout dividerLinearLayout = new LinearLayout(context);
        TextView titleText = new TextView(context, null, android.R.style.Widget_Holo_Light_TextView);
        mListView = new ListView(getActivity(), null, android.R.style.Widget_Holo_Light_ListView);
        // setDialogScreenSize must run first, because it gives the list and divider the layout
        // params that setViewProperties reads to size the rows; without them those params would be
        // null.
        setDialogScreenSize(rootLayout, dialogLinearLayout, dividerLinearLayout, titleText, mListView);
        setViewProperties(dialogLinearLayout, dividerLinearLayout, titleText, mListView);
        return rootLayout;
    }

    /**
     * Compares the full display size, including system bars, through getRealSize on Android 4.2
     * and later, and falls back to the older getWidth and getHeight below that.
     */
    private boolean isLandscape() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        int height, width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(screenSize);
            height = screenSize.y;
            width = screenSize.x;
        } else {
            height = display.getHeight();
            width = display.getWidth();
        }
        return width > height;
    }

    private void setViewProperties(LinearLayout dialogLinearLayout, View dividerLinearLayout, TextView titleText, ListView mListView) {
        AppStyleInterface appStyle = new AppStyle(getActivity().getApplicationContext());

        dialogLinearLayout.setBackground(appStyle.getFrameStyle());
        dividerLinearLayout.setBackground(appStyle.getDividerStyle());

        titleText.setText(getDialogTitle());
        titleText.setTextColor(appStyle.getTextColorTitle());
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, appStyle.getTextSizeTitle());

        // Each row gets the list's width, which is MATCH_PARENT, and half the list height minus
        // both divider heights, so the two rows fill the list. For example, a 320 px list with a 3
        // px list divider and a 3 px divider bar gives rows of 320 / 2 - 3 - 3 = 154 px.
        SimpleListAdapter adapter = new SimpleListAdapter(getListItem(), mListView.getLayoutParams().width,
                mListView.getLayoutParams().height / 2 - mListView.getDividerHeight() - dividerLinearLayout.getLayoutParams().height, appStyle);
        mListView.setAdapter(adapter);
        // The divider is set after the row height was computed, so that calculation used the
        // divider height of the list's style.
        mListView.setDivider(appStyle.getDividerStyle());
        mListView.setSelector(appStyle.getListSelectorStyle());
    }

    private ArrayList<String> getListItem() {
        ArrayList<String> source = new ArrayList<String>();
        source.add(getGalleryTitle());
        source.add(getCameraTitle());
        return source;
    }

    /**
     * Sizes the views from the window's display metrics and nests them as root, box, then title,
     * divider and list. Both orientations take two thirds of the screen height as a reference
     * height, used only to derive the title height; the box itself wraps its content. Landscape
     * uses half the width and a title of 5/24 of the reference, portrait five sixths of the width
     * and 3/24. Portrait 1080 x 1920 gives reference 1280, width 900, title 160, list 320;
     * landscape 1920 x 1080 gives 720, 960, 150, 300.
     */
    private void setDialogScreenSize(RelativeLayout rootRelativeLayout, LinearLayout dialogLinearLayout, View dividerLinearLayout, TextView dialogTitle, ListView dialogContent) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int titleHeightPX, contentHeightPX, dialogWidthPX;

        if (isLandscape()) {
            int dialogHeightPX = metrics.heightPixels * 2 / 3;
            dialogWidthPX = metrics.widthPixels / 2;
            titleHeightPX = dialogHeightPX * 5 / 24;
            // The list is always twice the title height, leaving room for the two rows.
            contentHeightPX = titleHeightPX * 2;
        } else {
            int dialogHeightPX = metrics.heightPixels * 2 / 3;
            dialogWidthPX = metrics.widthPixels * 5 / 6;
            titleHeightPX = dialogHeightPX * 3 / 24;
            contentHeightPX = titleHeightPX * 2;
        }


        // The root wraps its content, and the box is centred inside it.
        rootRelativeLayout.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams dialogLayoutParams =
                new RelativeLayout.LayoutParams(dialogWidthPX, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialogLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        dialogLinearLayout.setLayoutParams(dialogLayoutParams);
        dialogLinearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams titleLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleHeightPX);
        titleLayoutParams.gravity = Gravity.CENTER;
        dialogTitle.setGravity(Gravity.CENTER);
        dialogTitle.setLayoutParams(titleLayoutParams);

        // The divider bar is 1 sp converted to pixels and rounded, for example 3 px at a scaled
        // density of 3.
        LinearLayout.LayoutParams dividerLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, metrics)));
        dividerLinearLayout.setLayoutParams(dividerLayoutParams);

        LinearLayout.LayoutParams listLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, contentHeightPX);
        listLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        dialogContent.setLayoutParams(listLayoutParams);

        // The order of addView fixes the vertical order: title, divider, then the list.
        rootRelativeLayout.addView(dialogLinearLayout);
        dialogLinearLayout.addView(dialogTitle);
        dialogLinearLayout.addView(dividerLinearLayout);
        dialogLinearLayout.addView(dialogContent);
    }

    /**
     * Shows each string as a centred TextView of the fixed size passed in.
     */
    private class SimpleListAdapter extends BaseAdapter {

        private ArrayList<String> mContentList = new ArrayList<String>();
        private int mItemWidth;
        private int mItemHeight;
        private AppStyleInterface mAppStyle;

        SimpleListAdapter(ArrayList<String> list, int width, int height, AppStyleInterface appStyle) {
            this.mContentList = list;
            this.mItemWidth = width;
            this.mItemHeight = height;
            this.mAppStyle = appStyle;
        }

        @Override
        public int getCount() {
            return mContentList.size();
        }

        @Override
        public Object getItem(int position) {
            return mContentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView listText;
            // Size, gravity and style are set only on new views; a recycled view already has them,
            // so only its text changes.
            if (null == convertView) {
                listText = new TextView(parent.getContext(), null, android.R.style.Widget_Holo_Light_TextView);

                listText.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mItemHeight));
                listText.setGravity(Gravity.CENTER);
                listText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mAppStyle.getTextSizeContent());
                listText.setTextColor(mAppStyle.getTextColorContent());
            }
            else listText = (TextView)convertView;

            listText.setText(mContentList.get(position));
            return listText;
        }
    }

}
