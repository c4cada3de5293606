/*
 * Shows one row of point-symbol choices for a picker and reports which one is tapped. The outer
 * frame adds 8dp of padding and holds an inner view that fills it. The inner view keeps a fixed
 * height and splits its width into equal columns, one per symbol in a full row. It draws each mark
 * centred in its column and turns a single tap into a column index. For that index it posts a
 * SymbolSelectedEvent on the default EventBus. setMarks only hands the array to the inner view,
 * which does all drawing and hit testing.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

import org.greenrobot.eventbus.EventBus;

import pl.com.norveno.android.drawing.DrawGeometry;
import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;
import pl.com.norveno.android.libs.mlas.activities.utils.SymbolSelectedEvent;
import pl.com.norveno.android.sld.PointSymbolizer;

public class SymbolPickerRowView extends FrameLayout {

	private WrappedSymbolView symbolView;

	public SymbolPickerRowView(Context context) {
		super(context);

		init(context);
	}

	public SymbolPickerRowView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public void init(Context context) {
		symbolView = new WrappedSymbolView(context);

		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
			this.getResources().getDisplayMetrics());

		setPadding(padding, padding, padding, padding);

		this.addView(symbolView, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public void setMarks(PointSymbolizer.Marks[] marks) {
		symbolView.setMarks(marks);
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// After attaching, the row always spans the parent's width and wraps its height, whatever
		// layout params the parent supplied. The height comes from the inner view's fixed measure.
		getLayoutParams().width = LayoutParams.MATCH_PARENT;
		getLayoutParams().height = LayoutParams.WRAP_CONTENT;
	}

	private static class WrappedSymbolView extends View {

		// symbol height and padding in dps
		private final static int SYMBOL_HEIGHT = 28,
			SYMBOL_PADDING = 12;

		private int symbolHeightPx,
			symbolPaddingPx;

		private PointSymbolizer previewSymbolizer;
		private PointSymbolizer.Marks[] symbols;
		private GestureDetectorCompat gestureDetector;

		public WrappedSymbolView(Context context) {
			super(context);

			init(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Make sure we're always SYMBOL_HEIGHT + 2*SYMBOL_PADDING
			// tall, regardless of the vertical mode we're in
			super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(
					symbolHeightPx + symbolPaddingPx * 2, MeasureSpec.EXACTLY));
		}

		public void setMarks(PointSymbolizer.Marks[] marks) {
			symbols = marks;

			invalidate();
		}

		private void init(Context context) {
			// cache dp conversions
			symbolHeightPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, SYMBOL_HEIGHT,
				this.getResources().getDisplayMetrics());

			symbolPaddingPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, SYMBOL_PADDING,
				this.getResources().getDisplayMetrics());

			// This one symbolizer is reused for every mark: each column only changes its point
			// style before drawing.
			previewSymbolizer = new PointSymbolizer("", 0, 0);
			previewSymbolizer.setPointColor(Color.BLACK);

			gestureDetector = new GestureDetectorCompat(context,
				this.new SymbolGestureDetector());

			setWillNotDraw(false);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Returning true on ACTION_DOWN keeps the later events of the gesture coming to this
			// view. Without that, onSingleTapUp would never fire when the detector and super both
			// decline the down event.
			final boolean handled = gestureDetector.onTouchEvent(event)
				|| super.onTouchEvent(event)
				|| event.getAction() == MotionEvent.ACTION_DOWN;

			return handled;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Nothing is drawn until setMarks supplies an array.
			if (symbols == null)
				return;

			canvas.drawColor(getResources().getColor(android.R.color.transparent));

			// Columns use integer division: a 400 px canvas with 4 symbols per row gives 100 px
			// columns. Mark i is then centred at x = 100*i + 50, and at half the symbol height
			// plus the top padding in y.
			int rowSeparatorWidth = canvas.getWidth()
				/ SymbolPickerActivity.getSymbolsPerRow(getContext());

			previewSymbolizer.setPointSize(symbolHeightPx, null);

			for (int i = 0; i < symbols.length; i++) {
				PointSymbolizer.Marks s = symbols[i];

				// Saving and restoring around the translate keeps every column's offset relative
				// to the left edge rather than piling up.
				canvas.save();
				canvas.translate(i * rowSeparatorWidth, 0);

				previewSymbolizer.setPointStyle(s);

				final PointF pointF = new PointF((float)rowSeparatorWidth * 0.5f, (float)symbolHeightPx * 0.5f + (float)symbolPaddingPx);

				DrawGeometry.drawPointOnCanvas(canvas, pointF, previewSymbolizer);

				canvas.restore();
			}
		}

		private class SymbolGestureDetector extends GestureDetector.SimpleOnGestureListener {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (symbols != null) {
					// The column is the tap x scaled by symbols per row, then divided by the
					// width. For a 400 px view with 4 per row, a tap at x = 250 gives 1000 / 400 =
					// 2.
					int column = (int) Math.floor(e.getX()
						* SymbolPickerActivity.getSymbolsPerRow(getContext())) / getWidth();

					// Taps in empty columns of a short row are still consumed but post no event.
					if (column < symbols.length)
						EventBus.getDefault().post(new SymbolSelectedEvent(symbols[column]));

					return true;
				} else {
					return false;
				}
			}
		}
	}
}
