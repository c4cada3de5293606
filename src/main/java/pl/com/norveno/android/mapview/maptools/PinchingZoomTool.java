/*
 * Executing only clears the queued map tasks. After that, onTouch drives everything, updating
 * factor and zoomMatrix on each move, and drawOnMapView paints the transformed map image in place
 * of the normal one. When a finger lifts, applyZoom snaps the factor to a real scale step,
 * switches the map to that index and finishes the tool.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Two-finger zoom: while the fingers move, the map image is scaled about the view centre by the
 * ratio of their distance to the starting distance; when a finger lifts, the scale index whose
 * resolution comes nearest to that ratio is set.
 */
public class PinchingZoomTool extends NavigationMapToolBase implements View.OnTouchListener {

	private final double startDistance;
	private final int startScaleIndex;
	/**
	 * Current ratio of finger distance to startDistance; 1 means unscaled.
	 */
	private float factor = 1f;
	private final Matrix zoomMatrix = new Matrix();

	public PinchingZoomTool(double startDistance, int startScaleIndex) {
		super(MapToolType.ZOOM_TOUCH);
		this.startDistance = startDistance;
		this.startScaleIndex = startScaleIndex;
	}

	@Override
	protected void executeTool() {
		getMapComponent().cancelTasksFromQueue();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (isRecycled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// A zero start distance would divide by zero, so such moves are ignored.
			if (event.getPointerCount() >= 2 && startDistance > 0) {
				double distance = GeometryUtility.distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
				setFactor((float) (distance / startDistance));
				invalidateMapView();
				return true;
			}
			return false;
		// Lifting any finger ends the gesture; the event is left unconsumed.
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			applyZoom();
			return false;
		default:
			return false;
		}
	}

	private void setFactor(float factor) {
		this.factor = factor;
		MapViewSettings settings = getMapComponent().getMapViewSettings();
		// Scales about the canvas centre, so the image grows or shrinks around the middle of the
		// view, not around the fingers.
		zoomMatrix.setScale(factor, factor, settings.canvasWidth / 2f, settings.canvasHeight / 2f);
	}

	/**
	 * The index nearest to the pinch on a logarithmic scale, e.g. fingers spread twice as far pick
	 * the index with half the resolution.
	 */
	int findScaleIndex(float factor) {
		MapViewSettings settings = getMapComponent().getMapViewSettings();
		double startResolution = settings.getMapReferenceSystem().getScaleResolution(startScaleIndex);
		int best = startScaleIndex;
		double bestDiff = Double.MAX_VALUE;
		// Compares logarithms so spreading and pinching weigh the same. For example, with start
		// resolution 4 and factor 2, the index with resolution 2 scores 0 and wins. On a tie the
		// strict comparison keeps the lower index.
		for (int i = 0; i <= settings.getMapReferenceSystem().getMaxScaleIndex(); i++) {
			double diff = Math.abs(Math.log(startResolution / settings.getMapReferenceSystem().getScaleResolution(i)) - Math.log(factor));
			if (diff < bestDiff) {
				bestDiff = diff;
				best = i;
			}
		}
		return best;
	}

	private void applyZoom() {
		MapComponent mapComponent = getMapComponent();
		if (mapComponent != null && factor > 0) {
			int scaleIndex = findScaleIndex(factor);
			if (scaleIndex != startScaleIndex) {
				MapViewSettings settings = mapComponent.getMapViewSettings();
				// The snapped ratio replaces the finger ratio, so the transformed image matches
				// the chosen scale exactly.
				float applied = (float) (settings.getMapReferenceSystem().getScaleResolution(startScaleIndex)
						/ settings.getMapReferenceSystem().getScaleResolution(scaleIndex));
				setFactor(applied);
				mapComponent.cancelTasksFromQueue();
				mapComponent.setScaleIndex(scaleIndex);
				// Hands the snapped matrix to the map component just after the scale index has
				// changed.
				mapComponent.drawTransformed(zoomMatrix);
			}
			invalidateMapView();
		}
		// Reached on every path, so the tool ends even when no zoom was applied.
		finish();
	}

	@Override
	public void drawOnMapView(Canvas canvas, Paint paint) {
		if (isRecycled()) {
			return;
		}
		getMapComponent().drawTransformedOnCanvas(canvas, zoomMatrix, paint);
	}

	@Override
	public DrawMapInBackgroundMode getDrawMapInBackgroundMode() {
		return DrawMapInBackgroundMode.DO_NOT_DRAW;
	}

	@Override
	public boolean isNavigationToolAllowed(MapToolType type) {
		return type != MapToolType.PAN;
	}
}
