/*
 * Draws the magnifier on the map canvas. The MapViewMagnifier is taken from the map view at
 * construction and supplies each frame's drawing data and flags. When drawing the area is enabled,
 * the area rect is outlined in orange while flashing, or dashed gray otherwise. The map component
 * then draws its map buffer using the two rects from the drawing data. The drawing counts as
 * enabled while the magnifier is VISIBLE or animating. The nested MagnifierAnimation is a
 * ValueAnimator that shifts a caller-owned Rect in place over 400 ms.
 */
package pl.com.norveno.android.mapview.drawings;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.views.MagnifierDrawingData;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

public class MapViewMagnifierDrawing implements MapViewDrawing, Recyclable {
	static final String TAG = "MapViewMagnifierDrawing";
	final static Boolean DEBUG = false;
	private static final int FLASH_RECT_COLOR = Color.parseColor("#FFA040");

	private boolean enabled = false;

	private MapViewMagnifier mapViewMagnifier = null;

	private boolean recycled = false;

	private boolean lastEnabled;

	private final Paint magnificationRectPaint;
	private final Paint magnificationFlashRectPaint;

	public MapViewMagnifierDrawing(MapView mapView) {
		magnificationRectPaint = new Paint();
		magnificationRectPaint.setColor(Color.DKGRAY);
		magnificationRectPaint.setStyle(Paint.Style.STROKE);
		// Dashes are 2 px on and 2 px off with a phase of 1, and alpha 128 keeps the outline half
		// transparent.
		magnificationRectPaint.setPathEffect(new DashPathEffect(new float[] {
				2f, 2f }, 1));
		magnificationRectPaint.setAlpha(128);
		magnificationFlashRectPaint = new Paint();
		magnificationFlashRectPaint.setColor(FLASH_RECT_COLOR);
		magnificationFlashRectPaint.setStyle(Paint.Style.STROKE);
		magnificationFlashRectPaint.setStrokeWidth(3f);
		mapViewMagnifier = mapView.getMagnifier();
	}

	@Override
	public void drawOnCanvas(Canvas canvas,
			MapComponent mapComponent) {
		// With no drawing data nothing is drawn this frame, neither the outline nor the magnified
		// content.
		MagnifierDrawingData drawingData = mapViewMagnifier.getDrawingData();
		if (drawingData != null) {
			if (mapViewMagnifier.getDrawMagnificationArea()) {
				if (mapViewMagnifier.getDrawFlashRect()) {
					canvas.drawRect(drawingData.mapCanvasRect,
							magnificationFlashRectPaint);
				} else {
					canvas.drawRect(drawingData.mapCanvasRect,
							magnificationRectPaint);
				}
			}
			// Uses the same mapCanvasRect that was outlined, so the buffer content and its border
			// share one rectangle.
			mapComponent.drawMapBufferOnCanvas(canvas, drawingData.mapCanvasRect,
					drawingData.magnifierMapRect, null);
		}

	}

	@Override
	public boolean isEnabled(MapComponent mapComponent) {
		// Checking isInAnimation keeps frames drawn during an animation even when the mode is not
		// VISIBLE; a null magnifier disables drawing.
		return mapViewMagnifier != null
				&& (MapViewMagnifier.VisibilityMode.VISIBLE.equals(mapViewMagnifier.getVisibilityMode()) || mapViewMagnifier
						.isInAnimation());
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	@Override
	public void recycle() {
		// The flag is written under the instance lock.
		synchronized (this) {
			recycled = true;
		}
	}

	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled)
			this.enabled = enabled;
	}

	@Override
	public String getTag() {
		return TAG;
	}

	static class MagnifierAnimation extends ValueAnimator implements
			Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
		private Rect magnifierMapRect;
		private Rect origMagnifierMapRect;

		/**
		 * Holds the caller's rect, which is changed in place, plus a copy of its starting bounds.
		 * The animator registers itself as both lifecycle and update listener and runs for 400 ms.
		 * Its animated values must be Integers, because onAnimationUpdate casts them.
		 */
		public MagnifierAnimation(Rect magnifierMapRect) {
			this.magnifierMapRect = magnifierMapRect;
			this.origMagnifierMapRect = new Rect(magnifierMapRect);
			addListener(this);
			addUpdateListener(this);
			setDuration(400L);
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// This restores the shared rect in place, so a holder of the original rect sees its
			// starting position again.
			magnifierMapRect.set(origMagnifierMapRect);
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			// Each update places the rectangle at its starting position offset by the animated
			// value in both x and y.
			magnifierMapRect.set(origMagnifierMapRect);
			// With a start of (10,10,60,60) and an animated value of 5, the rect becomes
			// (15,15,65,65).
			magnifierMapRect.offset((Integer) animation.getAnimatedValue(),
					(Integer) animation.getAnimatedValue());
			Log.d("sdf", magnifierMapRect.toString());
		}

	}
}
