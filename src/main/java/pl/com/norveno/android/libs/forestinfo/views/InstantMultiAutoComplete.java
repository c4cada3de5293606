package pl.com.norveno.android.libs.forestinfo.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.MultiAutoCompleteTextView;

/**
 * Multi-value auto-complete field that, like {@link InstantAutoComplete}, offers every item as soon
 * as it is focused or touched.
 */
public class InstantMultiAutoComplete extends MultiAutoCompleteTextView {

	private boolean mAttached = false;

	public InstantMultiAutoComplete(Context context) {
		super(context);
	}

	public InstantMultiAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InstantMultiAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused && !isPopupShowing()) {
			performFiltering("", 0);
			if (mAttached)
				showDropDown();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mAttached = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mAttached = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isEnabled() && event.getAction() == MotionEvent.ACTION_DOWN && mAttached) {
			showDropDown();
		}
		return super.onTouchEvent(event);
	}
}
