/*
 * Units in which a reference system's coordinates are measured.
 */
package pl.com.norveno.android.libs.mapdata.geo;

public enum SpatialUnit {
	DEGREE,
	METER
}
