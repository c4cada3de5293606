/*
 * Passes each map touch event through stages in a fixed order. First every registered extra
 * listener sees it. Next the map view components may consume it. Then the gesture detector (when
 * switched on) and the map tool executor get it. Finally the action code is handled here. A second
 * finger starts a pinching zoom tool. Single-finger moves past a small threshold pan from the last
 * touch place. Lifting one of two fingers without much change in their spread zooms out one step.
 * The TouchDelegator's last touch place serves as the pan anchor: it is set on down, advanced
 * after each pan and cleared on pointer up and up.
 */
package pl.com.norveno.android.mapview.controls;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.MapToolExecutor;
import pl.com.norveno.android.mapview.maptools.MapToolType;
import pl.com.norveno.android.mapview.maptools.PanScreenTool;
import pl.com.norveno.android.mapview.maptools.PinchingZoomTool;
import pl.com.norveno.android.mapview.maptools.ZoomTouchScreenTool;

public class MapTouchListener implements View.OnTouchListener {
	// Public/static
	public static final double MIN_DISTANCE_TO_PAN_TOOL	= 6.0;
	
	// Private/static
	private static final boolean DEBUG = false;
	private static final String TAG = MapTouchListener.class.getSimpleName(); 

	// Private fields
	private final ArrayList<View.OnTouchListener> listeners = new ArrayList<>(); 
	private final MapViewBase mapView;
	private final MapComponent mapComponent;
	private final TouchDelegator touchDelegator;
	private final GestureDetector gestureDetector;
	
	/**
	 * When false, events skip the gesture detector, so none of its callbacks fire from this
	 * listener; it is set through gestureDetectorSwitch.
	 */
	private boolean gestureDetectionEnabled = true;
	
	// Constructor
	public MapTouchListener(MapViewBase mapView, MapComponent mapComponent, TouchDelegator touchDelegator, GestureDetector gestureDetector) {
		this.mapView = mapView;
		this.mapComponent = mapComponent;
		this.touchDelegator = touchDelegator;
		this.gestureDetector = gestureDetector;
	}
	
	// Public methods
	public void addListener(View.OnTouchListener listener) {
		// Duplicates are kept, and each copy is called once per event.
		listeners.add(listener);
	}
	
	public boolean removeListener(View.OnTouchListener listener) {
		return listeners.remove(listener);
	}
	
	public void gestureDetectorSwitch(boolean gestureDetectionEnabled) {
		this.gestureDetectionEnabled = gestureDetectionEnabled; 
	}
	// Public methods - override
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Tool states are read before the listeners run, so a change a listener makes takes effect
		// from the next event.
		final boolean panToolEnabled = isPanToolEnabled();
		final boolean zoomToolEnabled = isZoomToolEnabled();
		
		for (View.OnTouchListener listener : listeners) {
			// Return values are ignored; extra listeners cannot stop the event.
			listener.onTouch(v, event);
		}
		
		// When a component consumes the event, neither the gesture detector nor the tool executor
		// sees it.
		if (mapComponent.getMapViewComponents().touchHandle(v, event)) return true;
		
		if (this.gestureDetectionEnabled) {
			gestureDetector.onTouchEvent(event);
		}
		
		MapToolExecutor mtExecutor = mapView.getMapToolExecutor();

		// handled only suppresses the pan tool on ACTION_MOVE; every other branch runs regardless
		// of it.
		boolean handled = mtExecutor.onTouch(v, event);
		
		int actionCode = event.getAction();
		Point point = new Point((int)(event.getX()), (int)(event.getY()));
		
		// Masking strips the pointer index bits, so a pointer down or up of any finger matches its
		// case.
		switch (actionCode & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            	touchDelegator.setFinger1Down(point.x, point.y);
            	// A touch that starts on a zoom button sets no pan anchor, so dragging from a
            	// button does not pan.
            	if ((mapView.getPositionOfZoomInButton().contains(point.x, point.y) == false) &&
            			(mapView.getPositionOfZoomOutButton().contains(point.x, point.y) == false) &&
            			event.getPointerCount() == 1) {
        			this.touchDelegator.setLastPlaceOfTouch(point);
        		}
                // ACTION_DOWN is always consumed, so the rest of the gesture's events keep
                // arriving here.
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            	// point holds the first pointer's coordinates. Example: fingers at (100,100) and
            	// (100,300) give a start spread of 200, which is passed to PinchingZoomTool with
            	// the current scale index.
            	if (event.getPointerCount() == 2 && zoomToolEnabled) {
            		touchDelegator.setFinger1Down(point.x, point.y);
            		this.touchDelegator.setFinger2Down((int)event.getX(1), (int)event.getY(1));
            		mtExecutor.executeNavigationTool(new PinchingZoomTool(GeometryUtility.distance(touchDelegator.getFinger1Down(), touchDelegator.getFinger2Down()), 
            				mapComponent.getScaleIndex()));
            		return true;
            	}
            	if (event.getPointerCount() == 1) {
            		touchDelegator.setFinger1Down(point.x, point.y);
            		return true;
            	}
            	break;
            case MotionEvent.ACTION_POINTER_UP:
				// Clearing the anchor stops the remaining finger from panning from a stale point.
				this.touchDelegator.setLastPlaceOfTouch(null);
            	// Compares the spread at pointer down with the spread at lift. Example: 200 at
            	// down and 215 at lift differ by 15, which is within 30, so the view zooms out.
            	if (event.getPointerCount() == 2) {
            		double distFinger1 = GeometryUtility.distance(touchDelegator.getFinger1Down(), touchDelegator.getFinger2Down());
            		double distFinger2 = GeometryUtility.distance(point.x, point.y, event.getX(1), event.getY(1));
            		double distDiff = Math.abs(distFinger1 - distFinger2);

            		// a two-finger tap without pinching zooms out
            		if (distDiff <= 30) {
            			if (zoomToolEnabled) zoomOutByTouch();
            		}   		
            	}
                return true;
            case MotionEvent.ACTION_MOVE:
            	// Moves over a zoom button return false and never pan.
            	if (mapView.getPositionOfZoomInButton().contains(point.x, point.y) ||
            			mapView.getPositionOfZoomOutButton().contains(point.x, point.y)) {
            		return false;
            	}
            	
            	if (event.getPointerCount() == 1 && panToolEnabled) {
            		if ((this.touchDelegator.getLastPlaceOfTouch() != null) &&
		    			(GeometryUtility.distance(this.touchDelegator.getLastPlaceOfTouch(), point) >= MapTouchListener.MIN_DISTANCE_TO_PAN_TOOL)) {
		    			// When the executor has already handled the move, no pan tool runs, but
		    			// the anchor still advances to the current point.
		    			if (handled == false)
		    				mtExecutor.executeNavigationTool(new PanScreenTool(this.touchDelegator.getLastPlaceOfTouch(), point, 1));
		    			this.touchDelegator.setLastPlaceOfTouch(point);
		    			return true;
		    		}
            	}
            	break;
            case MotionEvent.ACTION_UP:
            	this.touchDelegator.setLastPlaceOfTouch(null);
                return true;
            default:
        }
		// Reached by moves that do not pan and by unlisted actions.
		return false;
	}
	
	// Private methods
	private void zoomOutByTouch() {
		// At scale index 0 there is nothing to zoom out to, so nothing runs.
		if (mapComponent.getScaleIndex() > 0) {
			ZoomTouchScreenTool zt = new ZoomTouchScreenTool(-1);
			mapView.executeNavigationTool(zt);
		}
	}
	private boolean isPanToolEnabled() {
		return mapView.getMapToolExecutor().isToolTypeEnabled(MapToolType.PAN);
	}
	private boolean isZoomToolEnabled() {
		return mapView.getMapToolExecutor().isToolTypeEnabled(MapToolType.ZOOM_TOUCH);
	}
}
