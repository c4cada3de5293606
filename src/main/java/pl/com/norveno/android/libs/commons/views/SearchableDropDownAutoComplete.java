/*
 * An autocomplete field whose right-hand compound drawable doubles as a button. An arrow opens the
 * drop-down while the text is empty, and a clear icon empties the text otherwise; onTextChanged
 * swaps between the two and keeps mClearVisible in step. enoughToFilter always reports true, so
 * filtering runs at any text length. With fromListOnly set, losing focus runs isValueValid, which
 * accepts empty text or text matching a String item of the adapter, and vibrates otherwise.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class SearchableDropDownAutoComplete extends AutoCompleteTextView {

	private Drawable clearDrawable;
	protected Drawable downDrawable;
	private boolean mClearVisible = true;
	private boolean mAttached = false;
	private boolean fromListOnly = false;

    public SearchableDropDownAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The drawables must exist before setCompoundDrawables is called with downDrawable.
        createDropDownDrawable();
        setCompoundDrawables(null, null, downDrawable, null);
        loadAttributes(context, attrs);
    }
    
	public SearchableDropDownAutoComplete(Context context) {
		super(context);
        createDropDownDrawable();
        setCompoundDrawables(null, null, downDrawable, null);
	}
	
    public SearchableDropDownAutoComplete(Context context, AttributeSet attrs, int defStyle, Drawable downDrawable) {
        super(context, attrs, defStyle);
        createDropDownDrawable();
        setCompoundDrawables(null, null, this.downDrawable, null);
        loadAttributes(context, attrs);
    }
    
    private void loadAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.SearchableDropDownAutoComplete, 0, 0);
		try {
			fromListOnly = a.getBoolean(R.styleable.SearchableDropDownAutoComplete_fromListOnly, false);
		} finally {
			a.recycle();
		}
	}
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore,
			int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (StringUtils.isNullOrEmpty(text)) {
			setCompoundDrawables(null, null, downDrawable, null);
			mClearVisible = false;
		} else {
			setCompoundDrawables(null, null, clearDrawable, null);
			mClearVisible = true;
		}
	}
		
	public void setFromListOnly(boolean isFromListOnly) {
		this.fromListOnly = isFromListOnly;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			performFiltering(getText(), 0);
		} else if (!focused && fromListOnly) {
			// The result is not used here; the call matters for its side effects, which are
			// rewriting the text or vibrating.
			isValueValid();
		}
	}
	
	public boolean isValueValid() {
		boolean valid = false;
		
		// Empty text counts as valid and does not trigger a vibration.
		if (StringUtils.isNullOrEmpty(getText()))
			return true;
		
		int len = getAdapter().getCount();
		// Matching runs only when the first item is a String. An empty adapter or non-String items
		// leave valid false, so the value is rejected.
		if (len > 0 && getAdapter().getItem(0) instanceof String) {
			for (int i = 0; i < getAdapter().getCount(); i++) {
				if (getAdapter().getItem(i).toString().equals(getText().toString())) {
					valid = true;
					setText(getAdapter().getItem(i).toString());
					break;
				}
			}
			if (!valid) {
				// fall back to a case-insensitive match
				for (int i = 0; i < getAdapter().getCount(); i++) {
					if (getAdapter().getItem(i).toString().equalsIgnoreCase(getText().toString())) {
						valid = true;
						// Setting the item's text makes the field hold the adapter's exact
						// spelling, so abc typed against an item Abc becomes Abc.
						setText(getAdapter().getItem(i).toString());
						break;
					}
				}
			}
		}
		if (!valid) {
			valueNotPicked();
			
		}
		return valid;
	}
	
    private void valueNotPicked() {
		Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrator patterns alternate off and on times in milliseconds, starting from a 0 ms
        // delay, which gives three 20 ms pulses 120 ms apart. A repeat index of -1 plays the
        // pattern once, and vibrating needs the VIBRATE permission.
        long[] pattern = {0, 20, 120, 20, 120, 20, 120};
        vibrator.vibrate(pattern, -1);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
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
		if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
            float x = event.getX();
            // The hit area is one icon width inside the right padding. For example, in a 400 px
            // wide view with 16 px right padding and a 48 px icon, touches with x above 336 count
            // as taps on the icon.
            if (mClearVisible && x > getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
            	setText("");
            	mClearVisible = false;
    			setCompoundDrawables(null, null, downDrawable, null);            	
            	return true;
            }
		}
		// Reached only when the clear icon is not showing or the tap missed it. The arrow opens
		// the list only while the view is attached to a window.
		if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
            float x = event.getX();
            if (mAttached && x > getWidth() - getPaddingRight() - downDrawable.getIntrinsicWidth()) {
            	showDropDown();
            	return true;
            }
		}
		return super.onTouchEvent(event);
	}
	
    private void createDropDownDrawable() {
    	
    	downDrawable = getResources().getDrawable(R.drawable.ic_action_expand);
    	// setCompoundDrawables draws with these bounds, so both icons get the same square size
    	// from button_size_drop_down.
    	downDrawable.setBounds(0, 0, (int)getResources().getDimension(R.dimen.button_size_drop_down), (int)getResources().getDimension(R.dimen.button_size_drop_down));
    	
    	clearDrawable = getResources().getDrawable(R.drawable.ic_clear);
    	clearDrawable.setAlpha(getResources().getInteger(R.integer.default_icon_opacity));
		clearDrawable.setBounds(0, 0, (int)getResources().getDimension(R.dimen.button_size_drop_down), (int)getResources().getDimension(R.dimen.button_size_drop_down));		

	}

	/**
	 * Returns the first adapter item of any type whose toString equals the text exactly, or null
	 * when there is no adapter or no match. Unlike isValueValid, there is no case-insensitive
	 * fallback.
	 */
	public Object getSelectedItem() {
		Object selectedItem = null;
		if (getAdapter() != null) {
			String currentText = getText().toString();

			for (int i = 0; i < getAdapter().getCount(); i++) {
				Object item = getAdapter().getItem(i);
				if (item.toString().equals(currentText)) {
					selectedItem = item;
					break;
				}
			}
		}
		return selectedItem;
	}

	public void setSelectedItem(int index) {
		// Writing the item's text runs onTextChanged, which shows the clear icon when the text is
		// not empty.
		setText(getAdapter().getItem(index).toString());
   }
}
