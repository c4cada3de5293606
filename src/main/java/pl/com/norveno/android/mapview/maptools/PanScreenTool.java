/*
 * Executing makes the first move. After that, onTouch feeds each single-finger move through
 * moveTo, which keeps lastPoint as the running anchor. Any lift, cancel or extra finger finishes
 * the tool.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

/**
 * Moves the map after a finger dragged over it: first from the start to the end point given, then
 * along each further move it is handed, until the finger lifts. Screen distances are divided by
 * the factor (the magnifier's magnification; 1 on the map itself).
 */
public class PanScreenTool extends NavigationMapToolBase implements View.OnTouchListener {

	private final Point lastPoint;
	private final Point endPoint;
	private final int factor;

	public PanScreenTool(Point startPoint, Point endPoint, int factor) {
		super(MapToolType.PAN);
		this.lastPoint = new Point(startPoint);
		this.endPoint = new Point(endPoint);
		// Clamped so the divisions in moveTo never divide by zero or flip direction.
		this.factor = factor < 1 ? 1 : factor;
	}

	@Override
	protected void executeTool() {
		moveTo(endPoint.x, endPoint.y);
	}

	private void moveTo(int x, int y) {
		if (isRecycled() || getMapComponent() == null) {
			return;
		}
		// Integer division drops the remainder. For example, lastPoint.x 100, x 93 and factor 2
		// give dx 3, and lastPoint advances only by 6, to 94, so the leftover pixel carries into
		// the next move.
		int dx = (lastPoint.x - x) / factor;
		int dy = (lastPoint.y - y) / factor;
		getMapComponent().moveMapOnScreen(dx, dy);
		lastPoint.offset(-dx * factor, -dy * factor);
		invalidateMapView();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (isRecycled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 1) {
				moveTo((int) event.getX(), (int) event.getY());
				return true;
			}
			// A second finger during a move ends panning without consuming the event.
			finish();
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			finish();
			return false;
		default:
			return false;
		}
	}
}
