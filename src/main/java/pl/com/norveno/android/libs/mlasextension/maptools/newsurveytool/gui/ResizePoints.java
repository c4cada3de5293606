/*
 * Resize handles of a shape with numeric ids; getType scans the constants for a matching id and
 * throws IllegalArgumentException for unknown ids.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

public enum ResizePoints {
	NONE(-1),
	UPPER_LEFT(5),
	TOP(1),
	UPPER_RIGHT(6),
	RIGHT(2),
	LOWER_RIGHT(7),
	BOTTOM(3),
	LOWER_LEFT(4),
	LEFT(0);
	final int id;

	private ResizePoints(int id) { this.id = id; }

	public static ResizePoints getType(int id) {
		for (ResizePoints t : ResizePoints.values()) {
			if (t.id == id) return t;
		}
		throw new IllegalArgumentException("No ResizePoint with given id: " + id);
	}
}
