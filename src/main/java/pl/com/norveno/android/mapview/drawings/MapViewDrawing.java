/*
 * Contract for a map overlay that says whether it is enabled, draws on a canvas, and gives a tag.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;

import pl.com.norveno.android.mapview.MapComponent;

public interface MapViewDrawing {
	
	boolean isEnabled(MapComponent localizationState);
	
	void drawOnCanvas(Canvas canvas, MapComponent localizationState);

	String getTag();

}
