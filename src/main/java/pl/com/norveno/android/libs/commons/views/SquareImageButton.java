/*
 * Makes the button square: onMeasure lets ImageButton measure as usual, then reuses the measured
 * height as both width and height.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class SquareImageButton extends ImageButton {
	private FixedAlong fixedAlong = FixedAlong.width;

	public SquareImageButton(Context context) {
		super(context);
	}

	public SquareImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height is used even when the measured width is larger, so the parent's height limit
		// sets the side length.
		final int size = getMeasuredHeight();
		setMeasuredDimension(size, size);
	}
	
	public enum FixedAlong { width, height };
}
