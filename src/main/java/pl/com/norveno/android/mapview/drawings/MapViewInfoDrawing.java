/*
 * Draws a crosshair at the screen center of the map. A white, translucent copy offset by one pixel
 * is drawn first, and the black lines go on top as a shadow. All sizes and paints are converted
 * from dp once in the constructor. drawMapInfoOnCanvas writes the map center coordinates and the
 * scale as three text lines placed below the action bar at textOffsetVector plus a given offset.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.text.DecimalFormat;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.view.ActionBarHelper;

public class MapViewInfoDrawing implements MapViewDrawing {
	private static final int mainColor = Color.BLACK;
	private static final int shadowColor = Color.WHITE;
	private static final int shadowAlpha = 160;

	private static final float crosshairRadius = 10;
	private static final float textSize = 10;

	/**
	 * Shadow offset in raw pixels, one right and one down, not scaled by density.
	 */
	private static final Point crosshairShadowOffset = new Point(1, 1);
	/**
	 * Prints at most two decimals and drops trailing zeros: 3.14159 becomes "3.14" and 12.5 stays
	 * "12.5".
	 */
	private static final DecimalFormat decimalFormat = new DecimalFormat("#.##");
	private static final Point textShadowOffset = new Point(2, 2);
	private static final Point zeroOffsetVector = new Point(0, 0);

	private Paint crosshairPaint;
	private Paint crosshairShadowPaint;
	private Paint textPaint;
	private Paint textShadowPaint;
	/**
	 * Static, so every instance shares it, and each constructor overwrites it with values from its
	 * own context.
	 */
	private static Point textOffsetVector;

	private boolean enabled = true;

	private float dipTextSize;

	private float dipCrosshairRadius;

	private int actionBarHeight;

	public MapViewInfoDrawing(Context context, MapViewBase mapView) {
		// Treats 55 and 15 as dp and converts them to pixels, so at density 2 the text origin is
		// (110, 30).
		textOffsetVector = new Point((int) pxToDip(context, 55),
				(int) pxToDip(context, 15));

		final DisplayMetrics metrics = context.getResources()
				.getDisplayMetrics();
		float dipStrokeWidth = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
		dipTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				textSize, metrics);
		dipCrosshairRadius = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, crosshairRadius, metrics);

		crosshairPaint = new Paint();
		crosshairPaint.setColor(mainColor);
		crosshairPaint.setStyle(Paint.Style.STROKE);
		crosshairPaint.setStrokeWidth(dipStrokeWidth);

		crosshairShadowPaint = new Paint(crosshairPaint);
		crosshairShadowPaint.setColor(shadowColor);
		crosshairShadowPaint.setAlpha(shadowAlpha);

		textPaint = new Paint();
		textPaint.setColor(mainColor);
		textPaint.setTextSize(dipTextSize);
		textPaint.setAntiAlias(true);

		textShadowPaint = new Paint(textPaint);
		textShadowPaint.setColor(shadowColor);
		textShadowPaint.setAlpha(shadowAlpha);

		updateActionBarHeight(mapView);
	}

	/**
	 * Converts a dp value to pixels with the context's metrics, and returns the value unchanged if
	 * no metrics are available.
	 */
	private float pxToDip(Context context, float px) {
		final DisplayMetrics metrics = context.getResources()
				.getDisplayMetrics();
		return metrics != null ? TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, px, metrics) : px;
	}

	private void updateActionBarHeight(MapViewBase mapView) {
		// Without a map view, actionBarHeight stays 0 and the text starts at the plain offset.
		if (mapView != null)
			actionBarHeight = ActionBarHelper.getActionBarHeight(mapView
					.getContext());
	}

	@Override
	public void drawOnCanvas(Canvas canvas,
			final MapComponent mapComponent) {
		if (!enabled)
			return;

		PointF crosshairPoint = mapComponent.getMapViewSettings()
				.getScreenCenter();

		// The shadow is drawn first so the black crosshair paints over it.
		drawMapCrosshairOnCanvas(canvas, crosshairPoint, crosshairShadowPaint,
				crosshairShadowOffset);
		drawMapCrosshairOnCanvas(canvas, crosshairPoint, crosshairPaint,
				zeroOffsetVector);
	}

	@Override
	public boolean isEnabled(MapComponent mapComponent) {
		return enabled;
	}

	/**
	 * The center is truncated to int before the offset is added. Each arm extends
	 * dipCrosshairRadius either way, so 10dp at density 2 gives two 40 px lines.
	 */
	private void drawMapCrosshairOnCanvas(Canvas canvas, PointF centerPoint,
			Paint paint, Point offsetVector) {
		Point crosshairPoint = new Point((int) centerPoint.x + offsetVector.x,
				(int) centerPoint.y + offsetVector.y);
		canvas.drawLine(crosshairPoint.x, crosshairPoint.y - dipCrosshairRadius,
				crosshairPoint.x, crosshairPoint.y + dipCrosshairRadius, paint);
		canvas.drawLine(crosshairPoint.x - dipCrosshairRadius, crosshairPoint.y,
				crosshairPoint.x + dipCrosshairRadius, crosshairPoint.y, paint);
	}

	/**
	 * Lines are spaced by the text size in pixels. With textOffsetVector (110,30), offset (2,2)
	 * and an action bar 112 px tall, text starts at (112,144). A "v" follows the scale when
	 * vertical is true.
	 */
	private void drawMapInfoOnCanvas(Canvas canvas,
			MapPoint mapCenterCoords, Paint paint, int scale, boolean vertical,
			Point offsetVector) {
		Point actionBarOffsetVector = new Point(0, actionBarHeight);

		float textX = textOffsetVector.x + offsetVector.x;
		float textY = textOffsetVector.y + offsetVector.y
				+ actionBarOffsetVector.y;
		canvas.drawText("x: " + decimalFormat.format(mapCenterCoords.x), textX,
				textY, paint);
		canvas.drawText("y: " + decimalFormat.format(mapCenterCoords.y), textX,
				textY + dipTextSize, paint);
		canvas.drawText("skala: " + String.valueOf(scale) + (vertical ? "v" : ""),
				textX, textY + dipTextSize * 2, paint);
	}

	@Override
	public String getTag() {
		return "MapViewInfoDrawing";
	}
}
