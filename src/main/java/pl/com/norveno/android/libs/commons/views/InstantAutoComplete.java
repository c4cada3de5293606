/*
 * An autocomplete field that opens its suggestion list on focus or touch without any typed
 * characters: enoughToFilter always reports true, and every filter pass runs on empty text.
 * mAttached follows attach and detach, so showDropDown is only called while the view is in a
 * window.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * Zaawansowany widget autouzupełniania pokazujący wartości po dodaniu fokusu,
 * np. po kliknięciu. Parametr threshold autouzupełniania nie może być wówczas
 * ustawiony
 */
public class InstantAutoComplete extends AutoCompleteTextView {

	private boolean mAttached = false;

	public InstantAutoComplete(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public InstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InstantAutoComplete(Context context) {
		super(context);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// The typed text and the key code are dropped, so the adapter filters on an empty string
		// whatever was entered.
		super.performFiltering("", 0);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Skipped when the popup is already open, so focusing again does not run the filter again.
		if (focused && !isPopupShowing()) {
			performFiltering(getText(), 0);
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
		if (isEnabled() && event.getAction() == MotionEvent.ACTION_DOWN) {
			if (mAttached)
				showDropDown();
		}
		return super.onTouchEvent(event);
	}
}
