/*
 * Tests whether a point's first coordinate lies within an extent; all four bounds are inclusive,
 * so a point on an edge counts as inside.
 */
package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Geometry;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

public class MapUtils {

    public static boolean isPointInsideExtent(Geometry boundsPoint, MapExtent extent) {
        return boundsPoint.getCoordinate().x>=extent.getMinX() && boundsPoint.getCoordinate().x<=extent.getMaxX()
                && boundsPoint.getCoordinate().y>=extent.getMinY() && boundsPoint.getCoordinate().y<=extent.getMaxY();
    }
}
