/*
 * Creates a view for every adapter item in one pass during layout, with no recycling, and places
 * the views side by side, shifted left by scrollOffset. Touches go to a GestureDetector. Drags
 * change scrollOffset through scrollTo, which clamps it and requests a new layout. Taps and long
 * presses are hit-tested against the children's horizontal bounds. A new adapter or any change to
 * the adapter calls reset, which drops all children and the scroll position so the next layout
 * rebuilds them.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list that lays its adapter's views out in one row and scrolls them sideways; a tap on a view
 * reaches the item click listener, a long press the item long click listener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	private int scrollOffset = 0;
	private final GestureDetector gestureDetector;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			reset();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown makes the detector go on to report scrolls, taps and
				// long presses for this gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the previous x minus the current x, so dragging left gives a
				// positive value and raises the offset, bringing later items into view.
				scrollTo(scrollOffset + (int) distanceX);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int position = childAt(e);
				if (position >= 0) {
					// The child index serves as the adapter position, which holds because the
					// children are added in adapter order with none skipped.
					performItemClick(getChildAt(position), position, adapter.getItemId(position));
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				int position = childAt(e);
				// Long presses go straight to the listener; nothing happens when none is set.
				if (position >= 0 && getOnItemLongClickListener() != null) {
					getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, getChildAt(position),
							position, adapter.getItemId(position));
				}
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		reset();
	}

	@Override
	public View getSelectedView() {
		// No selection is tracked, and setSelection likewise does nothing.
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	private void reset() {
		removeAllViewsInLayout();
		scrollOffset = 0;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}
		int height = bottom - top;
		// Children are rebuilt only when the count differs. With the same count the existing views
		// are only repositioned, so changed content at the same count relies on reset from the
		// observer.
		if (getChildCount() != adapter.getCount()) {
			removeAllViewsInLayout();
			for (int i = 0; i < adapter.getCount(); i++) {
				View child = adapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					// Views without layout params get wrap-content width and full height.
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
			}
		}
		// Example: children 100 and 150 px wide with scrollOffset 40 are laid out over x ranges
		// [-40, 60) and [60, 210).
		int x = -scrollOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Width is unconstrained so each child takes its natural width; height is capped at
			// this view's height.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	private void scrollTo(int offset) {
		int contentWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			contentWidth += getChildAt(i).getMeasuredWidth();
		}
		// Clamps the offset to [0, contentWidth - width]. When the content is narrower than the
		// view the upper bound is negative, and max makes the offset 0. Example: content 500, view
		// 300, request 260 gives 200.
		scrollOffset = Math.max(0, Math.min(offset, contentWidth - getWidth()));
		requestLayout();
	}

	private int childAt(MotionEvent e) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Only x is tested, so a touch anywhere in a child's column counts, even below its
			// measured height.
			if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When the detector consumes the event, the default AdapterView handling is skipped.
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
