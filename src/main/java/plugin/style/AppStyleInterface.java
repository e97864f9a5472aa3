/*
 * Declares the drawables, colors and float text sizes that a style supplies to views.
 * Implementations must be Serializable, so a style can be passed wherever a Serializable is
 * required.
 */
package plugin.style;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.io.Serializable;

public interface AppStyleInterface extends Serializable {
	Drawable getFrameStyle();

	Drawable getDividerStyle();

	Drawable getEditTextStyle();

	StateListDrawable getListSelectorStyle();

	int getTextColorTitle();

	int getTextColorContent();

	StateListDrawable getCancelButtonStyle();

	StateListDrawable getConfirmButtonStyle();

	ColorStateList getTextColorConfirmButton();

	ColorStateList getTextColorCancelButton();

	float getTextSizeTitle();

	float getTextSizeContent();

	float getTextSizeButton();

	// 大
	float getTextSize5();

	float getTextSize4();

	float getTextSize3();

	float getTextSize2();

	// 小
	float getTextSize1();
}
