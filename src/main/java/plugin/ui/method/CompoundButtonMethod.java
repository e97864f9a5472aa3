/*
 * Static helpers that turn a CompoundButton into a plain image toggle. The state drawable becomes
 * the background, the text and button drawable are cleared, and the layout params can be resized
 * to match the background's aspect ratio.
 */
package plugin.ui.method;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.CompoundButton;

public class CompoundButtonMethod {
	//按背景drawable的宽高比缩放checkBox的尺寸
	public static void adjustCheckBoxDrawable(float scale, CompoundButton view) {
		// Needs a background with a positive intrinsic size, and layout params that hold real
		// pixel sizes rather than MATCH_PARENT or WRAP_CONTENT.
		Drawable cacheDrawable = view.getBackground();
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

		float widthScale = ((float) layoutParams.width) / cacheDrawable.getIntrinsicWidth();
		float heightScale = ((float) layoutParams.height) / cacheDrawable.getIntrinsicHeight();
		// Keeps the drawable's aspect ratio using the smaller scale. For 100x100 params and a
		// 50x25 drawable: width becomes 100*scale and height becomes 50*scale. The params are
		// changed in place, and no layout is requested here.
		if (widthScale < heightScale) {
			layoutParams.width *= scale;
			layoutParams.height = (int) (cacheDrawable.getIntrinsicHeight() * widthScale * scale);
		} else {
			layoutParams.width = (int) (cacheDrawable.getIntrinsicWidth() * heightScale * scale);
			layoutParams.height *= scale;
		}
	}

	/**
	 * 设置check的drawable
	 */
	public static void setCheckBoxDrawable(CompoundButton checkBox, @NonNull Drawable drawable) {
		// A transparent button drawable hides the default check mark while keeping the button in
		// place, so only the background shows the state.
		ColorDrawable buttonDrawable = new ColorDrawable(Color.TRANSPARENT);
		checkBox.setText("");
		checkBox.setButtonDrawable(buttonDrawable);
		checkBox.setBackground(drawable);
	}

	/**
	 * 根据drawable，设置check的drawable
	 */
	public static void setCheckBoxDrawable(CompoundButton checkBox, @NonNull Drawable drawable, @ColorInt int color) {
		// Copies the drawable through its constant state so the color filter affects only the
		// copy; the drawable passed in must return a constant state.
		Drawable selectDrawable = drawable.getConstantState().newDrawable();
		selectDrawable.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
		StateListDrawable filterDrawable = new StateListDrawable();
		// Pressed, focused or checked shows the tinted copy, and the empty set added last makes
		// the untinted original the fallback.
		filterDrawable.addState(new int[]{android.R.attr.state_pressed}, selectDrawable);
		filterDrawable.addState(new int[]{android.R.attr.state_focused}, selectDrawable);
		filterDrawable.addState(new int[]{android.R.attr.state_checked}, selectDrawable);
		filterDrawable.addState(new int[]{}, drawable);
		setCheckBoxDrawable(checkBox, filterDrawable);
	}
}
