/*
 * Holds touch state: two finger down points, updated in place and returned as live objects, and a
 * last touch place that is stored as a copy or null.
 */
package pl.com.norveno.android.mapview.controls;

import android.graphics.Point;

public class TouchDelegator {
	// Private fields
	private Point finger1Down = new Point();
	private Point finger2Down = new Point();
	
	private Point lastPlaceOfTouch;
	
	// Public methods
	public void setLastPlaceOfTouch(Point p) {
		if (p == null) {
			lastPlaceOfTouch = null;
		} else {
			// Because it is a copy, later changes to the caller's Point do not move the stored
			// place.
			lastPlaceOfTouch = new Point(p);
		}
	}
	
	public Point getLastPlaceOfTouch() {
		return lastPlaceOfTouch;
	}
	
	public void setFinger1Down(int x, int y) {
		finger1Down.set(x, y);
	}
	
	public Point getFinger1Down() {
		return finger1Down;
	}
	
	public void setFinger2Down(int x, int y) {
		finger2Down.set(x, y);
	}
	
	public Point getFinger2Down() {
		return finger2Down;
	}
}
