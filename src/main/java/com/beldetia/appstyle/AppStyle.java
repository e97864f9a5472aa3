/*
 * Supplies the app's look through the plugin's AppStyleInterface: drawables, colors and state
 * lists for frames, buttons, edit boxes, dividers and list rows, plus text sizes. Every resource
 * lookup goes through the Context given to the constructor, so that Context must stay usable for
 * as long as the style is queried. Text sizes are not customised here; each getter asks a freshly
 * built DefaultAppStyle. Colors come from both this app's R class and the com.hermitlinadk R
 * class, and the state-list getters build new objects on each call.
 */
package com.beldetia.appstyle;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.beldetia.purecam.R;

import plugin.style.AppStyleInterface;
import plugin.style.DefaultAppStyle;

public class AppStyle implements AppStyleInterface {
    private Context mContext;

    public AppStyle(Context context) {
        mContext = context;
    }


    @Override
    public Drawable getFrameStyle() {
        return getDrawable(R.drawable.textbox);
    }

    @Override
    public StateListDrawable getConfirmButtonStyle() {

        // A single empty state set matches every state, so the confirm button background is
        // transparent whether it is pressed or not.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{},
                new ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    @Override
    public StateListDrawable getCancelButtonStyle() {

        // Same as the confirm button: transparent in every state.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{},
                new ColorDrawable(Color.TRANSPARENT));
        return states;
    }


    @Override
    public Drawable getEditTextStyle() {
        return getDrawable(R.drawable.textbox);
    }

    @Override
    public Drawable getDividerStyle() {
        return getDrawable(R.drawable.about_topic_divider);
    }


    @Override
    public StateListDrawable getListSelectorStyle() {
        // StateListDrawable uses the first entry that matches, so pressed and focused must be
        // added before the empty catch-all; if the catch-all came first, rows would never show the
        // selected fill.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(getColor(com.hermitlinadk.R.color.menu_fill_selected)));
        states.addState(new int[]{android.R.attr.state_focused},
                new ColorDrawable(getColor(com.hermitlinadk.R.color.menu_fill_selected)));
        states.addState(new int[]{},
                new ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    @Override
    public float getTextSize5() {
        // Every text-size getter builds a new DefaultAppStyle per call and caches nothing, so the
        // sizes always follow the plugin defaults.
        return new DefaultAppStyle(mContext).getTextSize5();
    }

    @Override
    public float getTextSize4() {
        return new DefaultAppStyle(mContext).getTextSize4();
    }

    @Override
    public float getTextSize3() {
        return new DefaultAppStyle(mContext).getTextSize3();
    }

    @Override
    public float getTextSize2() {
        return new DefaultAppStyle(mContext).getTextSize2();
    }

    @Override
    public float getTextSize1() {
        return new DefaultAppStyle(mContext).getTextSize1();
    }

    @Override
    public float getTextSizeTitle() {
        return new DefaultAppStyle(mContext).getTextSizeTitle();
    }

    @Override
    public float getTextSizeContent() {
        return new DefaultAppStyle(mContext).getTextSizeContent();
    }

    @Override
    public float getTextSizeButton() {
        return new DefaultAppStyle(mContext).getTextSizeButton();
    }

    @Override
    public int getTextColorTitle() {
        return getColor(R.color.yellow_base);
    }

    @Override
    public int getTextColorContent() {
        return getColor(com.hermitlinadk.R.color.white_base);
    }


    @Override
    public ColorStateList getTextColorConfirmButton() {
        // colors[i] pairs with states[i]: pressed shows gray, and the empty state matches
        // everything else and shows white. The pressed entry must come first because the first
        // match wins.
        int[] colors = new int[]{
                getColor(com.hermitlinadk.R.color.gray_base),
                getColor(com.hermitlinadk.R.color.white_base)
        };
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };

        return new ColorStateList(states, colors);
    }

    @Override
    public ColorStateList getTextColorCancelButton() {
        // Identical to the confirm button's text colors.
        int[] colors = new int[]{
                getColor(com.hermitlinadk.R.color.gray_base),
                getColor(com.hermitlinadk.R.color.white_base)
        };
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };

        return new ColorStateList(states, colors);
    }


    private Drawable getDrawable(int id) {
        // Both helpers resolve IDs through the stored Context's Resources, so IDs from either R
        // class work once their resources are merged into the app.
        return mContext.getResources().getDrawable(id);
    }

    private int getColor(int id) {
        return mContext.getResources().getColor(id);
    }
}
