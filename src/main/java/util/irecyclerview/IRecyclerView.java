/*
 * A RecyclerView subclass that hides adapter and layout-manager wiring behind one
 * OnIRecyclerViewListener. An internal adapter asks that listener for the count, view types, cells
 * and binding, and sends cell taps and cell-raised events back to it with the cell's adapter
 * position. Scroll-state changes become begin-drag, scroll, end-drag and end callbacks, tracked by
 * three flags. setLayoutType installs one of three managers, and each reads the shared
 * bScrollEnabled flag. reloadData must run once before the insert, delete, move and reload
 * methods, scrollToBottom, or a non-animated End scroll, because those use mAdapter directly.
 */
package util.irecyclerview;

import android.content.Context;
import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class IRecyclerView extends RecyclerView {
	private final static String TAG = "IRecyclerView";
	
	public enum LayoutType {
		Linear,
		Grid,
		Staggered,
	}
	
	/**
	 * Each value is handed to LinearSmoothScroller as its snap preference: -1 is SNAP_TO_START, 1
	 * is SNAP_TO_END and 0 is SNAP_TO_ANY.
	 */
	public enum Snap {
		Start (-1),
		End (1),
		Near (0),
		;
		
		private int value;
		Snap (final int val) {
			this.value = val;
		}
		public int rawValue() {
			return value;
		}
	}
	
	/**
	 * onClick(true) is sent before a cell tap or cell event, and onClick(false) for a short tap
	 * seen by the list's own touch handling.
	 */
	public interface OnIRecyclerViewListener {
		int onCellCount();
		IRecyclerViewCell onCreateCell(ViewGroup parent, int viewType);
		void onBindCell(IRecyclerViewCell cell, int position);
		int onCellType(int position);
		void onSelectCell(IRecyclerViewCell cell, int position);
		void onSelectCellListener(IRecyclerViewCell cell, int position, int value, Object data);
		void onClick(boolean bCell);
	}
	
	public interface OnIRecyclerViewScrollListener {
		void onScrollBeginDragging();
		void onScroll(int dx, int dy);
		void onScrollEndDragging();
		void onScrollEnd();
	}
	
	/**
	 * Without a listener it reports zero items and the default view type.
	 */
	private class IRecyclerAdapter extends RecyclerView.Adapter<IRecyclerAdapter.ViewHolder> {
		
		public class ViewHolder extends RecyclerView.ViewHolder{
			public ViewHolder(View itemView) {
				super(itemView);
			}
		}
		
		@Override
		public int getItemViewType(int position) {
			if (null != onIRecyclerViewListener) {
				return onIRecyclerViewListener.onCellType(position);
			}
			return super.getItemViewType(position);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (null != onIRecyclerViewListener) {
				// Wiring happens once per created cell, not per bind, because recycled holders
				// keep the same cell and its listeners.
				IRecyclerViewCell itemView = onIRecyclerViewListener.onCreateCell(parent, viewType);
				itemView.setOnIRecyclerViewCellListener(onIRecyclerViewCellListener);
				itemView.setOnClickListener(onClickListener);
				return new ViewHolder(itemView);
			}
			return null;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			if (null != onIRecyclerViewListener) {
				// This cast holds because every holder wraps the cell returned by onCreateCell.
				IRecyclerViewCell itemView = (IRecyclerViewCell)holder.itemView;
				onIRecyclerViewListener.onBindCell(itemView, position);
			}
		}

		@Override
		public int getItemCount() {
			if (null != onIRecyclerViewListener) {
				return onIRecyclerViewListener.onCellCount();
			}			
			return 0;
		}
		
		/**
		 * The position is looked up when the tap happens, so it reflects any inserts or removals
		 * since binding; RecyclerView gives -1 for an item already being removed.
		 */
		private OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != onIRecyclerViewListener) {
					IRecyclerViewCell cell = (IRecyclerViewCell)v;
					int position = mThis.getChildAdapterPosition(cell);
					onIRecyclerViewListener.onClick(true);
					onIRecyclerViewListener.onSelectCell(cell, position);
				}
			}
		};
	}
	
	/**
	 * mSnap starts as End and changes only through scrollTo's animated path. It stays set for
	 * later smoothScrollToPosition calls, including direct ones on the view.
	 */
	private class CustomLinearLayoutManager extends LinearLayoutManager {
		private Context mContext;
		private Snap mSnap = Snap.End;
		
		public CustomLinearLayoutManager(final Context context, int orientation, boolean reverseLayout) {
			super(context, orientation, reverseLayout);
			mContext = context;
		}
		public void setSnap(final Snap snap) {
			mSnap = snap;
		}
		/**
		 * When bScrollEnabled is false, both axes report not scrollable, which stops drag
		 * scrolling without replacing the manager.
		 */
		@Override
		public boolean canScrollHorizontally() {
			return bScrollEnabled && super.canScrollHorizontally();
		}
		@Override
		public boolean canScrollVertically() {
			return bScrollEnabled && super.canScrollVertically();
		}
		@Override
		public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		     // The scroller takes its direction from the manager and uses mSnap on both axes, so
		     // the target stops aligned to the start edge, the end edge, or whichever is nearest.
		     LinearSmoothScroller smoothScroller = new LinearSmoothScroller(mContext) {
		    	 @Override
		    	 public PointF computeScrollVectorForPosition(int targetPosition) {
		    		 return CustomLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
		    	 }
		    	 @Override
		    	 protected int getVerticalSnapPreference() {
		    		 return mSnap.rawValue();
		    	 }
		    	 @Override
		    	 protected int getHorizontalSnapPreference() {
		    		 return mSnap.rawValue();
		    	 }
		     };
		     smoothScroller.setTargetPosition(position);
		     startSmoothScroll(smoothScroller);
		}
	}
	
	/**
	 * The same snap handling and scroll gating as the linear manager, applied to a grid.
	 */
	private class CustomGridLayoutManager extends GridLayoutManager {
		private Context mContext;
		private Snap mSnap = Snap.End;
		public CustomGridLayoutManager(final Context context, int spanCount, int orientation, boolean reverseLayout) {
			super(context, spanCount, orientation, reverseLayout);
			mContext = context;
		}
		public void setSnap(final Snap snap) {
			mSnap = snap;
		}
		@Override
		public boolean canScrollHorizontally() {
			return bScrollEnabled && super.canScrollHorizontally();
		}
		@Override
		public boolean canScrollVertically() {
			return bScrollEnabled && super.canScrollVertically();
		}
		@Override
		public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
			LinearSmoothScroller smoothScroller = new LinearSmoothScroller(mContext) {
		    	 @Override
		    	 public PointF computeScrollVectorForPosition(int targetPosition) {
		    		 return CustomGridLayoutManager.this.computeScrollVectorForPosition(targetPosition);
		    	 }
		    	 @Override
		    	 protected int getVerticalSnapPreference() {
		    		 return mSnap.rawValue();
		    	 }
		    	 @Override
		    	 protected int getHorizontalSnapPreference() {
		    		 return mSnap.rawValue();
		    	 }
		     };
		     smoothScroller.setTargetPosition(position);
		     startSmoothScroll(smoothScroller);
		}
	}
	
	/**
	 * Only scroll gating is added, so animated scrollTo calls ignore the Snap argument for
	 * staggered grids.
	 */
	private class CustomStaggeredLayoutManager extends StaggeredGridLayoutManager {
		public CustomStaggeredLayoutManager(final int spanCount, int orientation) {
			super(spanCount, orientation);
		}
		@Override
		public boolean canScrollHorizontally() {
			return bScrollEnabled && super.canScrollHorizontally();
		}
		@Override
		public boolean canScrollVertically() {
			return bScrollEnabled && super.canScrollVertically();
		}
	}
	
	/**
	 * Lets the anonymous listeners and the delayed runnable reach this view.
	 */
	private IRecyclerView mThis;
	private RecyclerView.OnScrollListener onScrollListener;
	private IRecyclerAdapter mAdapter;
	private Context mContext;
	private OnIRecyclerViewScrollListener onIRecyclerViewScrollListener;
	private OnIRecyclerViewListener onIRecyclerViewListener;
	private IRecyclerViewCell.OnIRecyclerViewCellListener onIRecyclerViewCellListener;
	
	/**
	 * mSpanCount is kept at 1 or more for scrollTo's row math, and bHorizontal chooses width or
	 * height as the End offset.
	 */
	private int mSpanCount;
	private boolean bHorizontal;
	
	/**
	 * Starting values describe an idle list. bBeginDragging marks a user drag until idle,
	 * bEndDragging is false while the finger is down, and bScrollEnd is false while a drag-started
	 * scroll runs.
	 */
	private boolean bBeginDragging = false;
	private boolean bEndDragging = true;
	private boolean bScrollEnd = true;
	private boolean bScrollEnabled = true;

	/**
	 * Where the finger went down, used to tell a tap from a drag.
	 */
	private int mTouchDownX;
	private int mTouchDownY;
	private boolean bTouchDown;

	public IRecyclerView(final Context context) {
		super(context);
		initSelf(context);
	}

	public IRecyclerView(final Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initSelf(context);
	}
	
	public IRecyclerView(final Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSelf(context);
	}
	
	/**
	 * setListener must run before addOnScrollListener, because onScrollListener is null until
	 * then. The default layout is a vertical list, and a span count of 0 is clamped to 1.
	 */
	private void initSelf(final Context context) {
		mContext = context;
		mThis = this;
		this.setListener();
		this.addOnScrollListener(onScrollListener);
		this.setLayoutType(LayoutType.Linear, 0, false, false);
	}
	
	private void setListener() {
		onScrollListener = new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					bBeginDragging = true;
					bEndDragging = false;
					bScrollEnd = false;
					if (null != onIRecyclerViewScrollListener) {
						onIRecyclerViewScrollListener.onScrollBeginDragging();
					}
				} else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					if (bBeginDragging) {
						if (null != onIRecyclerViewScrollListener) {
							if (bEndDragging) {
								onIRecyclerViewScrollListener.onScrollEnd();
							} else {
								onIRecyclerViewScrollListener.onScrollEndDragging();
								mThis.postDelayed(new Runnable() {
									public void run() {
										onIRecyclerViewScrollListener.onScrollEnd();
									}
								}, 20);
							}
						}
					}
					bBeginDragging = false;
					bEndDragging = true;
					bScrollEnd = true;
				} else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
					bEndDragging = true;
					if (bBeginDragging && (null != onIRecyclerViewScrollListener)) {
						onIRecyclerViewScrollListener.onScrollEndDragging();
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Reports deltas only from a drag through its fling, filtering out programmatic
				// and layout-driven scrolls.
				if (bBeginDragging && !bScrollEnd) {
					if (null != onIRecyclerViewScrollListener) {
						onIRecyclerViewScrollListener.onScroll(dx, dy);
					}
				}
			}
		};
		// Events a cell raises through onListener become onClick(true), then onSelectCellListener
		// with the cell's adapter position.
		onIRecyclerViewCellListener = new IRecyclerViewCell.OnIRecyclerViewCellListener() {
			@Override
			public void onListener(IRecyclerViewCell viewCell, int value, Object data) {
				if (null != onIRecyclerViewListener) {
					onIRecyclerViewListener.onClick(true);
					int position = mThis.getChildAdapterPosition(viewCell);
					onIRecyclerViewListener.onSelectCellListener(viewCell, position, value, data);
				}
			}
		};
	}
	
	/**
	 * Each call installs a new manager, so any snap set earlier goes back to End. The raw
	 * spanCount goes to the grid managers, and the staggered grid ignores reverse.
	 */
	public void setLayoutType(final LayoutType layoutType, int spanCount, boolean horizontal, boolean reverse) {
		
		mSpanCount = ((spanCount < 1) ? 1 : spanCount);
		bHorizontal = horizontal;
		
		if (layoutType == LayoutType.Linear) {
			setLayoutManager(new CustomLinearLayoutManager(mContext, horizontal ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, reverse));
		} else if (layoutType == LayoutType.Grid) {
			setLayoutManager(new CustomGridLayoutManager(mContext, spanCount, horizontal ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, reverse));
		} else if (layoutType == LayoutType.Staggered) {
			setLayoutManager(new CustomStaggeredLayoutManager(spanCount, horizontal ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL));
		}
	}
	/**
	 * Returns the layout position, which can differ from the adapter position used in click
	 * callbacks while updates are pending.
	 */
	public int getPositionForCell(IRecyclerViewCell cell) {
		return getChildLayoutPosition(cell);
	}
	/**
	 * Returns null when no holder is laid out at that position, for example when it is off-screen.
	 */
	public IRecyclerViewCell getCellForPosition(int position) {
		RecyclerView.ViewHolder holder = findViewHolderForLayoutPosition(position);
		if (null == holder) {
			return null;
		}
		return (IRecyclerViewCell)holder.itemView;
	}
	/**
	 * The managers return -1 when nothing is visible, and any other manager gives 0. For staggered
	 * grids only span 0's entry is read.
	 */
	public int getFirstVisiblePosition() {
		int first = 0;
		RecyclerView.LayoutManager layoutManager = getLayoutManager();
		if (layoutManager instanceof CustomLinearLayoutManager) {
			first = ((CustomLinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
		} else if (layoutManager instanceof CustomGridLayoutManager) {
			first = ((CustomGridLayoutManager)layoutManager).findFirstVisibleItemPosition();
		} else if (layoutManager instanceof CustomStaggeredLayoutManager) {
			first = ((CustomStaggeredLayoutManager)layoutManager).findFirstVisibleItemPositions(null)[0];
		}
		return first;
	}
	public int getLastVisiblePosition() {
		int last = 0;
		RecyclerView.LayoutManager layoutManager = getLayoutManager();
		if (layoutManager instanceof CustomLinearLayoutManager) {
			last = ((CustomLinearLayoutManager)layoutManager).findLastVisibleItemPosition();
		} else if (layoutManager instanceof CustomGridLayoutManager) {
			last = ((CustomGridLayoutManager)layoutManager).findLastVisibleItemPosition();
		} else if (layoutManager instanceof CustomStaggeredLayoutManager) {
			last = ((CustomStaggeredLayoutManager)layoutManager).findLastVisibleItemPositions(null)[0];
		}
		return last;
	}
	public IRecyclerViewCell getFirstVisibleCell() {
		return getCellForPosition(getFirstVisiblePosition());
	}
	public IRecyclerViewCell getLastVisibleCell() {
		return getCellForPosition(getLastVisiblePosition());
	}
	/**
	 * Example: first 3 and last 7 give five entries, with cells[0] at position 3. An entry is null
	 * if its position has no laid-out holder. If either end is -1, the array is empty.
	 */
	public IRecyclerViewCell[] getVisibleCells() {
		final int first = getFirstVisiblePosition();
		final int last = getLastVisiblePosition();
		
		IRecyclerViewCell[] cells = new IRecyclerViewCell[]{};
		
		if ((first != -1) && (last != -1)) {
			cells = new IRecyclerViewCell[last - first + 1];
			for (int i = first; i <= last; i += 1) {
				cells[i - first] = getCellForPosition(i);
			}
		}
		
		return cells;
	}
	
	/**
	 * The first call creates and attaches the adapter, and later calls invalidate every item.
	 */
	public void reloadData() {
		if (getAdapter() == null) {
			mAdapter = new IRecyclerAdapter();
			setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}
	public void insertCell(int position) {
		insertCells(position, 1);
	}
	/**
	 * This only notifies the adapter, so onCellCount must already include the new items.
	 */
	public void insertCells(int position, int itemCount) {
		mAdapter.notifyItemRangeInserted(position, itemCount);
	}
	public void deleteCell(int position) {
		deleteCells(position, 1);
	}
	public void deleteCells(int position, int itemCount) {
		mAdapter.notifyItemRangeRemoved(position, itemCount);
	}
	public void reloadCell(int position) {
		reloadCells(position, 1);
	}
	public void reloadCells(int position, int itemCount) {
		mAdapter.notifyItemRangeChanged(position, itemCount);
	}
	/**
	 * Example: first 2 and last 5 reload four cells starting at 2.
	 */
	public void reloadVisibleCells() {
		final int first = getFirstVisiblePosition();
		final int last = getLastVisiblePosition();
		if ((first != -1) && (last != -1)) {
			reloadCells(first, last - first + 1);
		}
	}
	public void moveCell(int from, int to) {
		mAdapter.notifyItemMoved(from, to);
	}
	
	/**
	 * The managers read this live, so the change applies to the next drag.
	 */
	public void setScrollEnabled(boolean enabled) {
		bScrollEnabled = enabled;
	}
	
	public void scrollTo(int position, boolean animation) {
		scrollTo(position, animation, Snap.End);
	}
	public void scrollTo(int position, boolean animation, Snap snap) {		
		RecyclerView.LayoutManager layoutManager = this.getLayoutManager();
		
		// The animated path puts the snap on the linear or grid manager before scrolling.
		if (animation) {
			// 시작, 끝, 근처에 보기
			// animation을 true로 넘겨야 작동됨
			if (layoutManager instanceof CustomLinearLayoutManager) {
				((CustomLinearLayoutManager)layoutManager).setSnap(snap);
			} else if (layoutManager instanceof CustomGridLayoutManager) {
				((CustomGridLayoutManager)layoutManager).setSnap(snap);
			}
			this.smoothScrollToPosition(position);
		} else {
			// 아이템이 끝에 나오면 위치를 변경하여 스크롤함
			// LinearLayoutManager는 한개 씩 넘기므로 분기
			
			if (snap == Snap.Near) {
				// Near uses the plain scroll, which moves only as far as needed to show the item.
				this.scrollToPosition(position);
			} else {
				// Start keeps offset 0, which puts the item at the start edge.
				int offset = 0;
				if (snap == Snap.End) {
					int itemCount = mAdapter.getItemCount();
					// Example: with 10 items and position 3, the target becomes 4 with an offset
					// of the full height, so item 4 starts at the bottom edge and item 3 sits just
					// above it. Position 9 is the last item and stays at offset 0.
					if (layoutManager instanceof CustomLinearLayoutManager) {
						itemCount -= 1;
						if (position < itemCount) {
							++position;
							offset = bHorizontal ? getWidth() : getHeight();
						}
					} else {
						if (itemCount > 0) {
							// Example: 10 items in 3 spans give ceil(10/3) = 4 rows. Position 5 is
							// in row 1, so the target becomes row 2's first item, 6, at a
							// full-size offset. Positions in row 3 keep offset 0.
							int rowCount = (int)Math.ceil((double)itemCount / mSpanCount);
							int row = position / mSpanCount;
							if (row < (rowCount - 1)) {
								++row;
								position = row * mSpanCount;
								offset = bHorizontal ? getWidth() : getHeight();
							}
						}
					}
				}
				
				// Managers other than these three leave the list where it is.
				if (layoutManager instanceof CustomLinearLayoutManager) {
					((CustomLinearLayoutManager)layoutManager).scrollToPositionWithOffset(position, offset);
				} else if (layoutManager instanceof CustomGridLayoutManager) {
					((CustomGridLayoutManager)layoutManager).scrollToPositionWithOffset( position, offset);
				} else if (layoutManager instanceof CustomStaggeredLayoutManager) {
					((CustomStaggeredLayoutManager)layoutManager).scrollToPositionWithOffset(position, offset);
				}
			}
		}
	}
	/**
	 * The offset is the pixel distance from the list's start edge to the item's start edge.
	 */
	public void scrollToPositionOffset(int position, int offset) {
		RecyclerView.LayoutManager layoutManager = this.getLayoutManager();
		if (layoutManager instanceof CustomLinearLayoutManager) {
			((CustomLinearLayoutManager)layoutManager).scrollToPositionWithOffset(position, offset);
		} else if (layoutManager instanceof CustomGridLayoutManager) {
			((CustomGridLayoutManager)layoutManager).scrollToPositionWithOffset( position, offset);
		} else if (layoutManager instanceof CustomStaggeredLayoutManager) {
			((CustomStaggeredLayoutManager)layoutManager).scrollToPositionWithOffset(position, offset);
		}
	}
	public void scrollToTop(boolean animation) {
		scrollTo(0, animation, Snap.Start);
	}
	public void scrollToBottom(boolean animation) {
		// Targets the last index, itemCount - 1, snapped to the end.
		scrollTo(mAdapter.getItemCount() - 1, animation, Snap.End);
	}
	
	/**
	 * Clickable cells take the touches that land on them, so this mostly reports taps on empty
	 * space. The 10-unit tolerance is in raw pixels on each axis, and the event always goes on to
	 * super so scrolling still works.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		final int touchX = (int)event.getX();
		final int touchY = (int)event.getY();
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			bTouchDown = true;
			mTouchDownX = touchX;
			mTouchDownY = touchY;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (
				bTouchDown && 
				(Math.abs(touchX - mTouchDownX) <= 10) && 
				(Math.abs(touchY - mTouchDownY) <= 10)
			) {
				if (null != onIRecyclerViewListener) {
					onIRecyclerViewListener.onClick(false);
				}
			}
			// The flag is cleared so that an UP without a matching DOWN never counts as a tap.
			bTouchDown = false;
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			bTouchDown = false;
		}
		
		return super.onTouchEvent(event);
	}
	
	public void setOnIRecyclerViewListener(OnIRecyclerViewListener listener) {
		onIRecyclerViewListener = listener;
	}
	public void setOnIRecyclerViewScrollListener(OnIRecyclerViewScrollListener listener) {
		onIRecyclerViewScrollListener = listener;
	}

}
