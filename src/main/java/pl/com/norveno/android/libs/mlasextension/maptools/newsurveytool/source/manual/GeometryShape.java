/*
 * Lists the two shapes that object mode can generate as polygons.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

public enum GeometryShape {
	RECTANGLE,
	CIRCLE
}
