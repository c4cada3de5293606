/*
 * Names which handle a drag in object mode works on: resize, move or rotate.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

public enum ObjectModeDragType {
	RESIZE,
	MOVE,
	ROTATE
}
