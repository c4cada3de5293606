/*
 * Computes the straight-line (Euclidean) distance between two points for several point types used
 * by the map. Every overload ends in the same formula, the square root of dx² + dy². For example,
 * points (0, 0) and (3, 4) give sqrt(9 + 16) = 5.
 */
package pl.com.norveno.android.mapview;

import android.graphics.Point;
import android.graphics.PointF;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;

public final class GeometryUtility
{
    public static double distance(Point a, Point b)
    {
        return distance(a.x, a.y, b.x, b.y);
    }

    public static double distance(double x1, double y1, double x2, double y2)
    {
        double xDiff = x1 - x2;
        double yDiff = y1 - y2;
        return Math.sqrt(xDiff * xDiff + yDiff * yDiff);
    }

    public static double distance(PointF a, PointF b)
    {
        // The differences are taken in float and only then widened to double, unlike the overload
        // with double parameters.
        double xDiff = a.x - b.x;
        double yDiff = a.y - b.y;
        return Math.sqrt(xDiff * xDiff + yDiff * yDiff);
    }

    public static double distance(MapPoint a, MapPoint b)
    {
        return distance(a.x, a.y, b.x, b.y);
    }

    public static double distance(Coordinate a, Coordinate b)
    {
        return distance(a.x, a.y, b.x, b.y);
    }
}
