/*
 * A TextView drawn rotated a quarter turn so that its text reads from bottom to top. Measuring
 * swaps the width and height, drawing rotates the canvas, and touches are mapped back into the
 * unrotated text frame before being passed to a link touch listener.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import pl.com.norveno.android.libs.commons.util.TextViewLinkTouchListener;

/**
 * Basic implementation of vertical (90deg rotated) TextView. Note that it's <code>gravity</code> attribute is ignored
 * and the text is always read from bottom to top.
 */
public class VerticalTextView extends TextView {
	
	private TextViewLinkTouchListener touchListener = new TextViewLinkTouchListener();

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setGravity(Gravity.TOP | Gravity.LEFT);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The text is laid out with the specs swapped, as if horizontal, and the measured size is
		// then swapped back. For example, a 200x40 horizontal result becomes a 40x200 view.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Matrix rotate = new Matrix();
		// The rotation and translation map a view point (x, y) to the text point (height - y, x).
		// With height 200, a touch at (10, 150) becomes (50, 10).
		rotate.postRotate(90, 0, getHeight());
		rotate.postTranslate(0, -getHeight());
		event.transform(rotate);
		return touchListener.onTouch(this, event);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint textPaint = getPaint();
		// super.onDraw is skipped, so the paint colour and drawable state are set here before the
		// Layout is drawn directly.
		textPaint.setColor(getCurrentTextColor());
		textPaint.drawableState = getDrawableState();
		
		canvas.save();
		canvas.translate(0, getHeight());
		canvas.rotate(-90);
		
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
		
		getLayout().draw(canvas);
		canvas.restore();
	}
}
