/*
 * Holds the map's overlay drawings and paints the enabled ones in list order; adding, clearing,
 * painting and removing are synchronized on the container.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;
import android.util.Log;

import java.util.ArrayList;

import pl.com.norveno.android.mapview.MapComponent;

public class MapViewDrawingContainer {
	
	private ArrayList<MapViewDrawing> drawings = new ArrayList<MapViewDrawing>();
	
	public synchronized void addOnTopDrawing(MapViewDrawing drawing) {
		// Inserting at index 0 makes the newest drawing paint first, so drawings added earlier are
		// painted over it.
		drawings.add(0, drawing);
	}
	
	public synchronized void clearAllDrawings() {
		drawings.clear();
	}
	
	public synchronized void drawOnTop(Canvas canvas, MapComponent localizationState) {
		for(MapViewDrawing d : drawings) {
			if(d.isEnabled(localizationState)) {
				d.drawOnCanvas(canvas, localizationState);
			}
		}
	}

	public MapViewDrawing getDrawing(Class<?> clazz, MapComponent localizationState) {
		for(MapViewDrawing d : drawings) {
			Log.i("MapDrawing", "Drawing " + d.getTag() + ", enabled: " + d.isEnabled(localizationState));
			// Matches the exact runtime class only, not subclasses, and logs each drawing it
			// visits; returns null when none matches.
			if (d.getClass() == clazz) {
				return d;
			}
		}
		return null;
	}

	public synchronized boolean removeOnTopDrawing(MapViewDrawing drawing) {
		return drawings.remove(drawing);
	}

}
