/*
 * Declares the tool lifecycle that MapToolBase implements: execute binds a tool to a MapComponent
 * and starts it, finish ends it, and status changes go to the registered listener. Tools can also
 * draw on an attached map view.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

public interface MapTool extends Recyclable {

	void execute(MapComponent mapComponent);

	void finish();

	MapToolStatus getStatus();

	boolean isNavigationToolAllowed(MapToolType type);

	void onSaveInstanceState(Bundle outState);

	void setOnStatusChangeListener(OnStatusChangeListener onStatutsListener);
	
	void attachMapView(MapViewBase mapView);

	void drawOnMapView(Canvas canvas, Paint paint);

	/**
	 * MapToolBase calls this only when the status actually changes, passing the tool itself.
	 */
	public interface OnStatusChangeListener {
		void onStatusChange(MapTool mapTool);
	}
}
