/*
 * Builds every style value in code from a Context. Each getter creates new GradientDrawable or
 * StateListDrawable objects with fixed colors, and converts sizes from sp or dp to pixels through
 * the context's display metrics. Corner radii reuse the numbered text sizes, so changing
 * getTextSize4 also changes the frame and edit-text corners. The title, content and button sizes
 * delegate to sizes 4, 3 and 2.
 */
package plugin.style;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;

public class DefaultAppStyle implements AppStyleInterface {
	/**
	 * Used only for the display metrics read in getSP and getDP; the style keeps it for as long as
	 * the style itself lives.
	 */
	private Context mContext;

	public DefaultAppStyle(Context context) {
		mContext = context;
	}

	@Override
	public Drawable getFrameStyle() {
		GradientDrawable fillDrawable = new GradientDrawable();
		// The corner radius reuses the 7sp title size, so at a scaled density of 2 the corners are
		// 14 px.
		fillDrawable.setCornerRadius(getTextSize4());
		fillDrawable.setStroke(Math.round(getDP(1)), Color.parseColor("#AAAAAA"));
		fillDrawable.setColor(Color.WHITE);

		return fillDrawable;
	}

	@Override
	public StateListDrawable getConfirmButtonStyle() {
		GradientDrawable fillDrawableSelect = new GradientDrawable();
		fillDrawableSelect.setCornerRadius(getSP(1));
		fillDrawableSelect.setStroke(Math.round(getSP(4)), Color.parseColor("#4facff"));
		fillDrawableSelect.setColor(Color.parseColor("#4facff"));
		GradientDrawable fillDrawableUnselect = new GradientDrawable();
		fillDrawableUnselect.setCornerRadius(getSP(1));
		fillDrawableUnselect.setStroke(Math.round(getSP(4)), Color.parseColor("#1c7ee0"));
		fillDrawableUnselect.setColor(Color.parseColor("#1c7ee0"));
		StateListDrawable listSelector = new StateListDrawable();
		// StateListDrawable picks the first state set that matches, so the empty set added last is
		// the fallback. Pressed or focused buttons show the second drawable, and every other state
		// shows the first.
		listSelector.addState(new int[]{android.R.attr.state_pressed}, fillDrawableUnselect);
		listSelector.addState(new int[]{android.R.attr.state_focused}, fillDrawableUnselect);
		listSelector.addState(new int[]{}, fillDrawableSelect);

		return listSelector;
	}

	@Override
	public StateListDrawable getCancelButtonStyle() {
		// Same structure and state order as getConfirmButtonStyle, with its own pair of colors.
		GradientDrawable fillDrawableSelect = new GradientDrawable();
		fillDrawableSelect.setCornerRadius(getSP(1));
		fillDrawableSelect.setStroke(Math.round(getSP(4)), Color.parseColor("#fb84a1"));
		fillDrawableSelect.setColor(Color.parseColor("#fb84a1"));
		GradientDrawable fillDrawableUnselect = new GradientDrawable();
		fillDrawableUnselect.setCornerRadius(getSP(1));
		fillDrawableUnselect.setStroke(Math.round(getSP(4)), Color.parseColor("#c0546f"));
		fillDrawableUnselect.setColor(Color.parseColor("#c0546f"));
		StateListDrawable listSelector = new StateListDrawable();
		listSelector.addState(new int[]{android.R.attr.state_pressed}, fillDrawableUnselect);
		listSelector.addState(new int[]{android.R.attr.state_focused}, fillDrawableUnselect);
		listSelector.addState(new int[]{}, fillDrawableSelect);

		return listSelector;
	}

	@Override
	public Drawable getEditTextStyle() {
		GradientDrawable fillDrawable = new GradientDrawable();
		fillDrawable.setCornerRadius(getTextSize4());
		fillDrawable.setStroke(Math.round(getSP(1)), Color.parseColor("#b8b8b8"));
		fillDrawable.setColor(Color.WHITE);

		return fillDrawable;
	}

	@Override
	public Drawable getDividerStyle() {
		GradientDrawable dividerDrawable = new GradientDrawable();
		dividerDrawable.setColor(Color.parseColor("#AAAAAA"));
		dividerDrawable.setShape(GradientDrawable.RECTANGLE);
		// Fixed 10 px width and a 1dp height rounded to whole pixels; at a density of 1.5, 1dp
		// gives 1.5 and rounds to 2 px.
		dividerDrawable.setSize(10, Math.round(getDP(1)));

		return dividerDrawable;
	}

	@Override
	public StateListDrawable getListSelectorStyle() {
		// Uses the same colors and state order as getCancelButtonStyle.
		GradientDrawable fillDrawableSelect = new GradientDrawable();
		fillDrawableSelect.setCornerRadius(getSP(1));
		fillDrawableSelect.setStroke(Math.round(getSP(4)), Color.parseColor("#fb84a1"));
		fillDrawableSelect.setColor(Color.parseColor("#fb84a1"));
		GradientDrawable fillDrawableUnselect = new GradientDrawable();
		fillDrawableUnselect.setCornerRadius(getSP(1));
		fillDrawableUnselect.setStroke(Math.round(getSP(4)), Color.parseColor("#c0546f"));
		fillDrawableUnselect.setColor(Color.parseColor("#c0546f"));
		StateListDrawable listSelector = new StateListDrawable();
		listSelector.addState(new int[]{android.R.attr.state_pressed}, fillDrawableUnselect);
		listSelector.addState(new int[]{android.R.attr.state_focused}, fillDrawableUnselect);
		listSelector.addState(new int[]{}, fillDrawableSelect);

		return listSelector;
	}

	@Override
	public int getTextColorTitle() {
		return Color.parseColor("#4d4b4b");
	}

	@Override
	public int getTextColorContent() {
		return Color.parseColor("#6e6e6e");
	}

	@Override
	public ColorStateList getTextColorConfirmButton() {
		int[] colors = new int[]{Color.parseColor("#e1e1e1"), Color.WHITE};
		// ColorStateList also takes the first matching state set, so the pressed entry must come
		// first; the empty set gives white for every other state.
		int[][] states = new int[2][];
		states[0] = new int[]{android.R.attr.state_pressed};
		states[1] = new int[]{};
		return new ColorStateList(states, colors);
	}

	@Override
	public ColorStateList getTextColorCancelButton() {
		// Identical to the confirm button text colors.
		int[] colors = new int[]{Color.parseColor("#e1e1e1"), Color.WHITE};
		int[][] states = new int[2][];
		states[0] = new int[]{android.R.attr.state_pressed};
		states[1] = new int[]{};
		return new ColorStateList(states, colors);
	}

	@Override
	public float getTextSize5() {
		// Sizes 5 down to 1 are 9, 7, 6, 5 and 4 sp, each returned in pixels.
		return getSP(9);
	}

	@Override
	public float getTextSize4() {
		return getSP(7);
	}

	@Override
	public float getTextSize3() {
		return getSP(6);
	}

	@Override
	public float getTextSize2() {
		return getSP(5);
	}

	@Override
	public float getTextSize1() {
		return getSP(4);
	}

	@Override
	public float getTextSizeTitle() {
		return getTextSize4();
	}

	@Override
	public float getTextSizeContent() {
		return getTextSize3();
	}

	@Override
	public float getTextSizeButton() {
		return getTextSize2();
	}

	/**
	 * Converts sp to pixels, so the result follows both screen density and the user's font scale;
	 * with a scaled density of 3, getSP(6) returns 18.0.
	 */
	private float getSP(int value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, mContext.getResources().getDisplayMetrics());
	}

	/**
	 * Converts dp to pixels using density alone, so font scaling leaves the frame stroke and
	 * divider height unchanged.
	 */
	private float getDP(int value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mContext.getResources().getDisplayMetrics());
	}
}
