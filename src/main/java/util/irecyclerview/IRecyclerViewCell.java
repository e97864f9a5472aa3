/*
 * An abstract base for list cells: a RelativeLayout that can inflate a layout, installs a
 * pressed-state highlight background, blocks focus to its children, then calls the subclass hooks
 * setListener and viewDidLoad, in that order. The hooks run inside the base constructor, before
 * the subclass's own field initializers and before IRecyclerView attaches its listener. Subclasses
 * raise events through onListener, which forwards them to the listener set by
 * setOnIRecyclerViewCellListener.
 */
package util.irecyclerview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class IRecyclerViewCell extends RelativeLayout {
	private final static String TAG = "IRecyclerViewCell";
	/**
	 * The default pressed colour, applied to the cell and to views from getViewFromLayoutID.
	 */
	private final static String BASE_HIGHLIGHT_COLOR = "#E0E0E0";

	private View view;

	private Context mContext;
	
	protected OnIRecyclerViewCellListener onIRecyclerViewCellListener;
	
	public interface OnIRecyclerViewCellListener {
		void onListener(IRecyclerViewCell viewCell, int value, Object data);
	}
	
	public IRecyclerViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSelf(context);
	}
	
	public IRecyclerViewCell(Context context) {
		super(context);
		initSelf(context);
	}
	
	/**
	 * Only this constructor assigns view, which getViewById and setHighlightColor(int) read;
	 * without it setHighlightColor(int) colours the cell itself.
	 * Inflating with a null root drops the layout root's layout params.
	 */
	public IRecyclerViewCell(Context context, int layoutId) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(layoutId, null);
		// The view is added before initSelf so the hooks can find child views and the highlight
		// lands on the inflated root.
		addView(view);
		initSelf(context);
	}
	
	/**
	 * The highlight is set before viewDidLoad, so a subclass can replace it there.
	 * FOCUS_BLOCK_DESCENDANTS keeps child widgets from taking focus away from the cell.
	 */
	private void initSelf(Context context) {
		mContext = context;
		setListener();
		setHighlightColor(Color.parseColor(BASE_HIGHLIGHT_COLOR));		
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		viewDidLoad();
	}
	
	protected abstract void setListener();
	protected abstract void viewDidLoad();
	
	protected <T extends View> T getViewById(int id) {
		return view.findViewById(id);
	}
	/**
	 * Returns a new, detached view with the default highlight, and the caller must add it to a
	 * parent.
	 */
	protected View getViewFromLayoutID(int id) {
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(id, null);
		setHighlightColor(v, Color.parseColor(BASE_HIGHLIGHT_COLOR));
		return v;
	}
	protected void setHighlightColor(int color) {
		setHighlightColor(view != null ? view : this, color);
	}
	
	/**
	 * The resulting background shows the colour while pressed, and either transparency or the
	 * existing solid colour when neither activated nor pressed. An activated but unpressed view
	 * matches no state and draws no background. An existing StateListDrawable is replaced along
	 * with its states, and other drawable types are left unchanged.
	 */
	protected void setHighlightColor(View v, int color) {
		Drawable drawable = v.getBackground();
		if (drawable == null) {
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] {-android.R.attr.state_activated, -android.R.attr.state_pressed }, new ColorDrawable(Color.TRANSPARENT));
			states.addState(new int[] {                                   android.R.attr.state_pressed }, new ColorDrawable(color));
			v.setBackground(states);
		} else if (drawable instanceof ColorDrawable) {
			ColorDrawable cd = (ColorDrawable)drawable;
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] {-android.R.attr.state_activated, -android.R.attr.state_pressed },  cd);
			states.addState(new int[] {                                   android.R.attr.state_pressed }, new ColorDrawable(color));
			v.setBackground(states);
		} else if (drawable instanceof StateListDrawable) {
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] {-android.R.attr.state_activated, -android.R.attr.state_pressed }, new ColorDrawable(Color.TRANSPARENT));
			states.addState(new int[] {                                   android.R.attr.state_pressed }, new ColorDrawable(color));
			v.setBackground(states);
		}
	}
	
	protected final String getResourceString(int id) {
		return getResources().getString(id);
	}
	@SuppressWarnings("deprecation")
	protected final int getResourceColor(int id) {
		// API 23 and later use ContextCompat, while older versions call the deprecated
		// Resources.getColor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return ContextCompat.getColor(mContext, id);
		} else {
			return mContext.getResources().getColor(id);
		}
	}
	
	/**
	 * Does nothing until a listener is set, which includes the whole time the constructor runs.
	 */
	protected void onListener(final int value, final Object data) {
		if (null != onIRecyclerViewCellListener) {
			onIRecyclerViewCellListener.onListener(this, value, data);
		}
	}
	public void setOnIRecyclerViewCellListener(OnIRecyclerViewCellListener onIRecyclerViewCellListener) {
		this.onIRecyclerViewCellListener = onIRecyclerViewCellListener;
	}

}
