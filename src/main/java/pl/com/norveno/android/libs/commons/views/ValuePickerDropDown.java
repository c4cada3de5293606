/*
 * An AutoCompleteTextView with an arrow icon at its right end that lists suggestions without
 * needing typed text. Filtering always passes an empty constraint to the superclass, whatever was
 * typed. The enoughToFilter flag decides when the list may open: it is set when the text becomes
 * empty, when the field gains focus, or when the arrow is tapped, and it is cleared once text is
 * present.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * AutoCompleteTextView with a drop-down on a right side. Provides slightly better behaviour for when encountering
 * no text input.
 */
public class ValuePickerDropDown extends AutoCompleteTextView{
	
	/**
	 * Set and cleared by the attach and detach callbacks.
	 */
	private boolean mAttached=false;
	
	protected Drawable downDrawable;
	
	
	/**
	 * This value is returned by enoughToFilter() in place of the usual threshold check.
	 */
	private boolean enoughToFilter = true;
	
	public ValuePickerDropDown(Context context) {
		super(context);

		createDropDownDrawable();
		setCompoundDrawables(null, null, downDrawable, null);
	}

	public ValuePickerDropDown(Context context, AttributeSet attrs) {
		super(context, attrs);
		createDropDownDrawable();
		setCompoundDrawables(null, null, downDrawable, null);

	}

	public ValuePickerDropDown(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createDropDownDrawable();
		setCompoundDrawables(null, null, downDrawable, null);
	}
	
	

	@Override
	protected void onTextChanged( CharSequence text, int start, int before, int count )
	{
		super.onTextChanged(text, start, before, count);
		
		// Emptying the text enables filtering again and puts the arrow icon back.
		if(StringUtils.isNullOrEmpty(text))
		{
			enoughToFilter = true;
			setCompoundDrawables(null, null, downDrawable, null);
		}
		else enoughToFilter = false;
		
		
	}
	
	@Override
	public boolean enoughToFilter()
	{
		return enoughToFilter;
	}
	
	
	@Override
	protected void performFiltering( CharSequence text, int keyCode )
	{

		// The typed text and key code are discarded, so the filter runs on an empty constraint.
		super.performFiltering("", 0);
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		
		// On gaining focus, filtering is forced on so suggestions load without any input.
		if(focused)
		{
			enoughToFilter = true;
			performFiltering("", 0);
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
		
		  if (event.getAction() == MotionEvent.ACTION_DOWN) {
			  if(mAttached)// drop-down is shown only while attached to a window
			  {
				  // A touch on the arrow area takes focus and opens the list. Returning true
				  // consumes the event so the superclass doesn't handle it too.
				  if( event.getX() > this.getWidth() - this.getPaddingRight() - downDrawable.getIntrinsicWidth() )
				  {
					 
					  enoughToFilter = true;
					  requestFocus();
					  showDropDown();
					    
					  return true;
				  }
			  }
			}
		
		return super.onTouchEvent(event);
	}

	

	
	
	private void createDropDownDrawable() {
	
		 downDrawable = getResources().getDrawable( R.drawable.ic_action_expand );
	
		    int buttonSize = (int) getResources().getDimension(R.dimen.button_size_drop_down);
		    downDrawable.setBounds( 0, 0, buttonSize, buttonSize );
		
	}
	
	
}
