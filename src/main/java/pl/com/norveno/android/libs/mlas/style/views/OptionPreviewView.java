/*
 * Base for square option images of a fixed size, read together with their padding from dimension
 * resources. getCanvasSize gives the drawable area inside the padding: size 48 with padding 4
 * gives 40. Subclasses render into a bitmap of that size.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import pl.com.norveno.android.libs.mlas.R;

public abstract class OptionPreviewView extends ImageView {

	public OptionPreviewView(Context context) {
		super(context);
		int padding = getPadding();
		// Padding is equal on all four sides and set before subclass constructors run.
		setPadding(padding, padding, padding, padding);
	}
	
	public OptionPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int padding = getPadding();
		setPadding(padding, padding, padding, padding);
	}
	
	protected int getPadding() {
		return getResources().getDimensionPixelSize(R.dimen.option_preview_padding);
	}
	
	protected int getCanvasSize() {
		return getSize() - 2 * getPadding();
	}

	protected Paint prepareDefaultPaint() {
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		
		return paint;
	}
	
	/**
	 * Reads the resource on each call, with no caching.
	 */
	public int getSize() {
		return getResources().getDimensionPixelSize(R.dimen.option_preview_size);
	}
	
	/**
	 * Static form of getSize for callers holding only a Context; OptionChooserScroll uses it as
	 * the width of one option slot.
	 */
	public static int getViewSize(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.option_preview_size);
	}
}
