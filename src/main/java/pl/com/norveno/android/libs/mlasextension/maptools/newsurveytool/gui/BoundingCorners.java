/*
 * Integer indices for the four corners of a bounding box, numbered clockwise from left-bottom.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

public final class BoundingCorners {
	
	public static final int LEFT_BOTTOM = 0;
	public static final int LEFT_TOP = 1;
	public static final int RIGHT_TOP = 2;
	public static final int RIGHT_BOTTOM = 3;

}
