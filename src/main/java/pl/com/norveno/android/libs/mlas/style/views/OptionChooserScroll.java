/*
 * A horizontal carousel that selects one option by index. Options sit in a row between two empty
 * spacers. measureOptions sizes those spacers from the fixed option size, so an index maps to
 * scroll x as firstElementLeft + index * size. Touches go first to a gesture detector: a fling
 * moves one step and a tap selects the tapped option. Other ups and cancels snap to the nearest
 * option. Each of these paths notifies the listener only when the index changes;
 * setCurrentOptionIndex does not notify. A one-shot global layout listener applies the stored
 * index after layout and is registered again whenever the view becomes visible.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Space;

import java.util.List;

public class OptionChooserScroll extends HorizontalScrollView {
	
	private static final String TAG = OptionChooserScroll.class.getSimpleName();
	
	private static final String CURRENT_INDEX_PARAM = "currentIndex";
	/**
	 * Minimum fling speed, in pixels per second as GestureDetector reports velocity.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;
	private static final int SWIPE_MIN_DISTANCE = 5;
	
	private int paddingWidth;
	
	private View leftPadding;
	private View rightPadding;
	
	private int currentOptionIndex = 0;
	private int maxOptionIndex;
	
	private int singleSymbolSize;
	
	private OnOptionChangedListener listener;
	private GestureDetector mGestureDetector;
	
	private int firstElementLeft;
	private int afterLastElementLeft;

	private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		
		@Override
		public void onGlobalLayout() {
			// Removed first so it fires once per registration, not on every later layout pass.
			getViewTreeObserver().removeOnGlobalLayoutListener(this);
			
			// Posted so the scroll is set after the current layout pass finishes, and only if the
			// view is visible.
			post(new Runnable() {
				
				@Override
				public void run() {
					Log.d(TAG, "Chooser visibility: " + getVisibility());
					
					if (getVisibility() == View.VISIBLE) {
						setCurrentScroll();
					} 
				}
			});
			
		}
	};

	public OptionChooserScroll(Context context, AttributeSet attrs) {
		super(context, attrs);

		setHorizontalScrollBarEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);


		// We need this to set proper widths of the scroll; to get valid width and height we schedule runnable which set it
		getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
	}

	/**
	 * Scrolls to the index at once when already laid out and visible; otherwise the scroll
	 * position follows on the next layout while visible.
	 */
	public void setCurrentOptionIndex(int index) {
		currentOptionIndex = index;
		if (isLaidOut() && getVisibility() == View.VISIBLE) {
			setCurrentScroll();
		}
	}
	
	public int getCurrentOptionIndex() {
		return currentOptionIndex;
	}
	
	private void setCurrentScroll() {
		// Example with option size 100: firstElementLeft is 100, so index 2 scrolls to 300.
		int newScrollX = firstElementLeft + currentOptionIndex * getSingleOptionSize();
		
		Log.d(TAG, "Scrolling to: " + firstElementLeft);
		setScrollX(newScrollX);
	}

	
	public void setOnSymbolChangesListener(OnOptionChangedListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Runs on every measure so the spacer widths follow the measured width.
		measureOptions(getMeasuredWidth());
	}

	public void setOptions(List<? extends OptionPreviewView> options) {
		if(getChildCount() > 0)
			removeAllViews();
		
		final LinearLayout container = new LinearLayout(getContext());
		container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		container.setOrientation(LinearLayout.HORIZONTAL);
		addView(container);
		
		if (options == null) {
			throw new IllegalStateException("Options not set in " + TAG + ", cannot instantiate");
		} else {
			// An empty list leaves maxOptionIndex at -1 and creates no spacers, touch listener or
			// detector.
			maxOptionIndex = options.size() - 1; // -1 because of index
		}
		
		if (!options.isEmpty()) {
			currentOptionIndex = 0;

			leftPadding = new Space(getContext());
			rightPadding = new Space(getContext());

			container.removeAllViews();
			container.addView(leftPadding);
			
			if (options.get(0).getParent() != null) {
				((ViewGroup)options.get(0).getParent()).removeAllViews();
			}
			for (View symbolView : options) {
				if (symbolView.getParent() == null)
					container.addView(symbolView);
			}
			container.addView(rightPadding);
	
			// The gesture detector sees each event first; if it handles a fling or tap, the
			// snapping below is skipped.
			setOnTouchListener(new View.OnTouchListener() {
	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (mGestureDetector.onTouchEvent(event)) {
						return true;
					}
					if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
	
						int currentLeft = getScrollX();
						int oldIndex = currentOptionIndex;
	
						if (currentLeft >= firstElementLeft
								&& currentLeft < afterLastElementLeft) {
							// Rounds to the nearest option: with size 100, scroll 260 gives (160 +
							// 50) / 100 = 2.
							currentOptionIndex = (currentLeft - firstElementLeft + getSingleOptionSize() / 2)
									/ getSingleOptionSize();
							if (currentOptionIndex > maxOptionIndex)
								currentOptionIndex = maxOptionIndex;
						} else if (currentLeft < firstElementLeft) {
							currentOptionIndex = 0;
						} else {
							currentOptionIndex = maxOptionIndex;
						}
	
						int newScrollLeft = firstElementLeft + currentOptionIndex
								* getSingleOptionSize();
						smoothScrollTo(newScrollLeft, 0);
						if (listener != null && currentOptionIndex != oldIndex) {
							Log.d(TAG, "New selected index: "
									+ currentOptionIndex);
							listener.onOptionChanged(currentOptionIndex);
						}
						// Up and cancel are consumed here. Down and move return false so the
						// scroll view still handles dragging.
						return true;
					}
	
					return false;
				}
			});
	
			// The touch listener above calls this detector, so it is created here before any touch
			// can arrive.
			mGestureDetector = new GestureDetector(getContext(), new MyGestureDetector());
		}
	}
	
	private void measureOptions(int measureWidth) {
		// padding views exist only once a non-empty option list has been set
		if (getChildCount() > 0 && leftPadding != null) {
			Log.d(TAG, "Setting proper sizes, width is " + measureWidth);

			// With option size S, the left spacer is 2S wide and firstElementLeft is S. Option i
			// starts at content x 2S + iS, so at scroll S + iS it shows on screen from S to 2S.
			paddingWidth = 2 * getSingleOptionSize();
			
			firstElementLeft = paddingWidth - getSingleOptionSize();
			afterLastElementLeft = firstElementLeft
					+ (maxOptionIndex + 1)
					* getSingleOptionSize();
			
			LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(paddingWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			leftPadding.setLayoutParams(leftParams);

			// A right spacer of width W - S gives content width S + nS + W and a maximum scroll of
			// S + nS, so the last index's scroll of nS fits.
			LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(measureWidth - getSingleOptionSize(), LinearLayout.LayoutParams.WRAP_CONTENT);
			rightPadding.setLayoutParams(rightParams);
		}

	}

	private int getSingleOptionSize() {
		// Zero means not yet read; the size comes once from the shared dimension resource and is
		// cached.
		if (singleSymbolSize == 0) {
			singleSymbolSize = OptionPreviewView.getViewSize(getContext());
		}

		return singleSymbolSize;
	}
	
	/**
	 * Handles flings and taps. A fling moves at most one step whatever its speed, and a tap jumps
	 * straight to the tapped option.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			int oldIndex = 0;
			try {
				// Finger moved left by more than 5 px fast enough: advance one option, clamped at
				// the last.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					
					oldIndex = currentOptionIndex;
					// right to left swipe
					currentOptionIndex = currentOptionIndex < maxOptionIndex ? currentOptionIndex + 1 : maxOptionIndex;
					smoothScrollTo(firstElementLeft + currentOptionIndex
							* getSingleOptionSize(), 0);
					if (listener != null && currentOptionIndex != oldIndex) {
						Log.d(TAG, "New selected index: " + currentOptionIndex);
						listener.onOptionChanged(currentOptionIndex);
					}
					
					return true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// left to right swipe
					oldIndex = currentOptionIndex;
					currentOptionIndex = currentOptionIndex > 0 ? currentOptionIndex - 1 : 0;
					smoothScrollTo(firstElementLeft + currentOptionIndex
							* getSingleOptionSize(), 0);
					if (listener != null && currentOptionIndex != oldIndex) {
						Log.d(TAG, "New selected index: " + currentOptionIndex);
						listener.onOptionChanged(currentOptionIndex);
					}
					
					return true;
				}

			} catch (Exception e) {
				// Any exception is logged and the fling reported as unhandled, so the touch
				// listener then snaps by scroll position.
				Log.e(TAG, "There was an error processing the Fling event:"
						+ e.getMessage());

			}
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			
			Log.d(TAG, "Scroll X: " + getScrollX());
			Log.d(TAG, "Event X: " + e.getX());
			// Converts the tap to the same space as firstElementLeft. With S = 100 and scroll 100,
			// a tap at x 250 gives 250, and (250 - 100) / 100 selects index 1.
			int tapCoord = (int)(e.getX()
					+ getScrollX() - getSingleOptionSize());
			
			
			if (tapCoord >= firstElementLeft
					&& tapCoord < afterLastElementLeft) {
				int oldIndex = currentOptionIndex;
				// Floors rather than rounds, because any point inside an option's span belongs to
				// that option.
				currentOptionIndex = (tapCoord - firstElementLeft)
						/ getSingleOptionSize();
				if (currentOptionIndex > maxOptionIndex) {
					currentOptionIndex = maxOptionIndex;
				}
				int newScrollLeft = firstElementLeft + currentOptionIndex
						* getSingleOptionSize();
				
				smoothScrollTo(newScrollLeft, 0);
				if (listener != null && currentOptionIndex != oldIndex) {
					Log.d(TAG, "New selected index: " + currentOptionIndex);
					listener.onOptionChanged(currentOptionIndex);
				}
				
				return true;
			}
			// A tap outside the options is left to the touch listener, which snaps by scroll
			// position.
			return false;
		}

	}
	
	/**
	 * Receives the new index only when a user fling, tap or release changes it.
	 */
	public static interface OnOptionChangedListener {
		public void onOptionChanged(int index);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == View.VISIBLE) {
			// setCurrentOptionIndex skips scrolling while hidden, so the stored index is applied
			// after the next layout once visible.
			getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
		}
	}
}
