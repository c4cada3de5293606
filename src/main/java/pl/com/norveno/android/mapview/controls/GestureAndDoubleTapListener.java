/*
 * Turns recognised gestures into map actions; only double tap, fling and long press act here, and
 * the other callbacks return false or do nothing. A double tap zooms in one scale step at the
 * tapped point unless the scale is already at its maximum, touch zoom is disabled, or the tap
 * lands on a zoom button. A fast fling clears the TouchDelegator's last touch place and runs a
 * fling scroll tool. A long press is reported only if the finger is still near the first-finger
 * down point recorded in the TouchDelegator, so that point must be set on each down before this
 * check runs.
 */
package pl.com.norveno.android.mapview.controls;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;

import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.FlingScrollTool;
import pl.com.norveno.android.mapview.maptools.MapToolType;

public class GestureAndDoubleTapListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	// Public/static
	private static final boolean DEBUG = false;
	
	// Private/static
	private static final String TAG = GestureAndDoubleTapListener.class.getSimpleName();	 
	/**
	 * Long-press radius in density-independent pixels, converted to screen pixels in the
	 * constructor.
	 */
	private static final float MAX_DISTANCE_TO_LONG_PRESS_DIP = 16;
	
	// Private fields
	private final MapViewBase mapView;
	private final MapComponent mapComponent;
	private final TouchDelegator touchDelegator;
	
	/**
	 * At a display density of 2.0 the 16 dip radius becomes 32 pixels.
	 */
	protected final float maxDistanceToLongPressPix;
	
	// Constructor
	public GestureAndDoubleTapListener(Context context, MapViewBase mapView, MapComponent mapComponent, TouchDelegator touchDelegator) {
		this.mapComponent = mapComponent;
		this.mapView = mapView;
		this.touchDelegator = touchDelegator;
		this.maxDistanceToLongPressPix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_DISTANCE_TO_LONG_PRESS_DIP, context.getResources().getDisplayMetrics());
	}
	
	// Public methods - Override
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// The event is left unconsumed at the maximum scale index or when the ZOOM_TOUCH tool type
		// is disabled.
		if (mapComponent.getScaleIndex() < mapComponent.getMaxScaleIndex() && isZoomToolEnabled()) {
			// Taps on either zoom button are left to the buttons, so that a double tap there does
			// not also zoom through this gesture.
			if (mapView.getPositionOfZoomInButton().contains((int)e.getX(), (int)e.getY()) == false &&
					mapView.getPositionOfZoomOutButton().contains((int)e.getX(), (int)e.getY()) == false) {
				// Passes the tapped pixel and a scale index offset of 1.
				mapView.zoomToAnimation((int)e.getX(), (int)e.getY(), 1);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// GestureDetector reports velocity in pixels per second; a fling slower than 250 on both
		// axes is ignored.
		if (Math.abs(velocityX) >= 250f || Math.abs(velocityY) >= 250f) {
			// With no last touch place, the pan branch of MapTouchListener's ACTION_MOVE does
			// nothing for this delegator until an ACTION_DOWN sets one again.
			touchDelegator.setLastPlaceOfTouch(null);
			
			// The velocity is negated and divided by 1.1, then truncated: a fling of (1100, -550)
			// gives the point (-1000, 500).
			FlingScrollTool flst = new FlingScrollTool(new Point((int)(-velocityX / 1.1f), (int)(-velocityY / 1.1f)));
			mapView.executeNavigationTool(flst);
			
			return true;
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// getAction is compared unmasked, so only a plain single-finger ACTION_DOWN passes.
		if (e.getAction() == MotionEvent.ACTION_DOWN &&
				e.getPointerCount() == 1) {
			Point endPointOfTouch = new Point((int)(e.getX()), (int)(e.getY()));
			
			// Example: a down at (100,100) and a press at (110,110) are about 14.1 pixels apart,
			// within a 32 pixel radius, so the event is raised.
			double dist = GeometryUtility.distance(touchDelegator.getFinger1Down(), endPointOfTouch);
			if (dist <= maxDistanceToLongPressPix) {
				mapView.raiseOnLongPressPointEvent(e);
			}
		}
	}
	
	//Private methods
	private boolean isZoomToolEnabled() {
		return mapView.getMapToolExecutor().isToolTypeEnabled(MapToolType.ZOOM_TOUCH);
	}
}
