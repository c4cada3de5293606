/*
 * Names the two manual survey modes, vertex and object.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

public enum ManualMode {
	VERTEX,
	OBJECT
}
