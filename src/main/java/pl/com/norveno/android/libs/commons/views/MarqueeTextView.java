package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView  {

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine();
		setHorizontallyScrolling(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A repeat limit of -1 scrolls the marquee forever.
		setMarqueeRepeatLimit(-1);
	}
	/*
	 * Marquee of textview work only when focused!
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Focus loss is swallowed so the superclass never stops the marquee; together with
		// isFocused returning true the text keeps scrolling.
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
	/*
	 * Marquee of textview work only when window is focused!
	 */
	@Override
	public void onWindowFocusChanged(boolean focused) {
		if (focused)
			super.onWindowFocusChanged(focused);
	}
	
	/*
	 * Pretend to be focused!
	 */
	@Override
	public boolean isFocused() {
		return true;
	}
}
