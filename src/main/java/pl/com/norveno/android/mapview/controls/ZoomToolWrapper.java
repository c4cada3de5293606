package pl.com.norveno.android.mapview.controls;

import android.graphics.PointF;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.NavigationMapTool;
import pl.com.norveno.android.mapview.maptools.ScrollScreenTool;
import pl.com.norveno.android.mapview.maptools.ZoomTouchScreenTool;

public class ZoomToolWrapper {
	private final MapViewBase mapView;
	private final MapComponent mapComponent;
	
	public ZoomToolWrapper(MapViewBase mapView, MapComponent mapComponent) {
		this.mapView = mapView;
		this.mapComponent = mapComponent;
	}
	
	public boolean zoomToOneKilometerExtent(float pixX, float pixY) {
		if (mapComponent.isInitialized() == false) return false;
		
		// The offset to reach a one-kilometer extent comes from the map view settings.
		return zoomToAnimation(pixX, pixY, mapComponent.getMapViewSettings().getScaleIndexOffsetForOneKilometerExtent());
	}
	
	/**
	 * Changes the scale index by an offset, optionally moving the given screen point to the screen center first
	 * 
	 * @param pixX X location in pixels to move to; 0 together with pixY keeps the current center
	 * @param pixY Y location in pixels to move to; 0 together with pixX keeps the current center
	 * @param scaleIndexOffset offset to the current scale index, 0 to only move
	 * @return false if the scale index limit is reached or there is nothing to do, true otherwise
	 */
	public boolean zoomToAnimation(float pixX, float pixY, int scaleIndexOffset) {		
		int currentScaleIndex = mapComponent.getScaleIndex();
		// Zoom-in is refused at or above the maximum scale index, and zoom-out at index 0; an
		// offset of 0 passes both checks.
		if (scaleIndexOffset > 0 && currentScaleIndex >= mapComponent.getMaxScaleIndex()) {
			return false;
		} else if (scaleIndexOffset < 0 && currentScaleIndex == 0) {
			return false;
		}
		PointF centerInPixOfScreen = mapComponent.getMapViewSettings().getScreenCenter();
			
		// The point (0, 0) is reserved to mean the current screen center, so the top-left pixel
		// itself cannot be targeted.
		if (pixX == 0f && pixY == 0f) { //zoom to center of screen
			if(scaleIndexOffset == 0) {
				return false;
			}
			ZoomTouchScreenTool zoomTool = new ZoomTouchScreenTool(scaleIndexOffset);
			mapView.executeNavigationTool(zoomTool);
		} else {
			if (scaleIndexOffset == 0) { // only move
				// The scroll distance is the offset of the target from the screen center, so that
				// point ends up centered.
				ScrollScreenTool scrollTool = new ScrollScreenTool(
						pixX - centerInPixOfScreen.x, 
						pixY - centerInPixOfScreen.y);
				mapView.executeNavigationTools(new NavigationMapTool[] { scrollTool });
			} else { // move to the place first, then zoom
				ScrollScreenTool scrollTool = new ScrollScreenTool(
						pixX - centerInPixOfScreen.x, 
						pixY - centerInPixOfScreen.y);
				
				ZoomTouchScreenTool zoomTool = new ZoomTouchScreenTool(scaleIndexOffset);
				// The scroll runs before the zoom so the zoom is applied around the target that is
				// now centered.
				mapView.executeNavigationTools(new NavigationMapTool[] { scrollTool, zoomTool });
			}
		}
		
		return true;
	}
}
