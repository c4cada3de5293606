/*
 * Turns a point near a road section into a kilometrage along it. The section's geometry WKT is
 * parsed into vertices that carry an M measure, and the segment nearest the point is chosen. The
 * point is projected onto that segment, and M is interpolated linearly between the segment's two
 * ends. The result also carries the sum with the section's kmGlobal offset. Two public helpers run
 * the same nearest-segment search on a plain coordinate array or on a JTS geometry. All methods
 * are static and share no state.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.tools;

import android.util.Pair;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineSegment;

import java.util.List;

import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DOdcinek;

public class KilometerageCalculator {

    /**
     * A null coordinate is rejected before any parsing. The geometry must be "LINESTRING ZM(" WKT,
     * or WktExtractor throws IllegalStateException. It also needs at least two vertices, because
     * the nearest-segment search returns null when there is no segment.
     */
    public static KilometrageInCoordinate calculateKilometrage(DOdcinek odcinek, Coordinate coordinate) {
        validateInput(coordinate);
        List<MCoordinate> mCoordinateList = WktExtractor.extractCoordinates(odcinek.geometry);
        Pair<MCoordinate, MCoordinate> pair = findTheClosestPair(coordinate, mCoordinateList);
        return calculateRealKilometrage(coordinate, pair, odcinek.kmGlobal);
    }

    /**
     * Worked example: the pair is (0,0) with m=100 and (10,0) with m=300, and the point is (4,3).
     * It projects to (4,0), so the distance is 4, mDifference is 200 and the length is 10. That
     * gives 4*200/10 = 80, so kilometrage is floor(180) = 180, and with kmGlobal 1000
     * kilometrageSum is 1180.
     */
    private static KilometrageInCoordinate calculateRealKilometrage(Coordinate gpsPointCoordinate, Pair<MCoordinate, MCoordinate> pair,
            Integer kmGlobal) {
        Coordinate start = new Coordinate(pair.first.x, pair.first.y);
        Coordinate end = new Coordinate(pair.second.x, pair.second.y);
        LineSegment lineSegment = new LineSegment(start, end);
        // closestPoint clamps the projection to the segment's ends, so the interpolated value
        // stays between first.m and second.m.
        Coordinate pointOnLine = lineSegment.closestPoint(gpsPointCoordinate);
        double mDifference = pair.second.m - pair.first.m;
        double lineSegmentLength = pair.first.toXYCoordinate().distance(pair.second.toXYCoordinate());
        double customCoordinateDistance = pair.first.toXYCoordinate().distance(pointOnLine);
        double kilometrage = (customCoordinateDistance * mDifference) / lineSegmentLength;
        // Both fields use the same floored value, so kilometrageSum always equals kilometrage plus
        // kmGlobal.
        return new KilometrageInCoordinate(pointOnLine, (int)Math.floor(pair.first.m + kilometrage),
                kmGlobal + (int)Math.floor(pair.first.m + kilometrage));
    }

    /**
     * Checks each pair of consecutive vertices as a segment and keeps the nearest one. Because the
     * comparison is strict, a tie keeps the earlier segment. A list with fewer than two vertices
     * runs no loop and returns null.
     */
    private static Pair<MCoordinate, MCoordinate> findTheClosestPair(Coordinate coordinate, List<MCoordinate> mCoordinateList) {
        double distance;
        Double smallestDistance = null;
        MCoordinate closestFirst = null;
        MCoordinate closestSecond = null;
        for (int i = 0; i < mCoordinateList.size() - 1; i++) {
            LineSegment lineSegment =
                    new LineSegment(new Coordinate(mCoordinateList.get(i).x, mCoordinateList.get(i).y),
                            new Coordinate(mCoordinateList.get(i + 1).x, mCoordinateList.get(i + 1).y));
            distance = lineSegment.distance(coordinate);
            if (smallestDistance == null || distance < smallestDistance) {
                smallestDistance = distance;
                closestFirst = mCoordinateList.get(i);
                closestSecond = mCoordinateList.get(i + 1);
            }
        }
        return closestFirst == null ? null : new Pair<>(closestFirst, closestSecond);
    }

    /**
     * Runs the same nearest-segment search on a plain array. Only x and y are used for the
     * distance, but the returned pair holds the array's own elements.
     */
    public static Pair<Coordinate, Coordinate> findTheClosestPair(Coordinate coordinate, Coordinate[] coordinates) {
        double distance;
        Double smallestDistance = null;
        Coordinate closestFirst = null;
        Coordinate closestSecond = null;
        for (int i = 0; i < coordinates.length - 1; i++) {
            LineSegment lineSegment =
                    new LineSegment(new Coordinate(coordinates[i].x, coordinates[i].y),
                            new Coordinate(coordinates[i + 1].x, coordinates[i + 1].y));
            distance = lineSegment.distance(coordinate);
            if (smallestDistance == null || distance < smallestDistance) {
                smallestDistance = distance;
                closestFirst = coordinates[i];
                closestSecond = coordinates[i + 1];
            }
        }
        return closestFirst == null ? null : new Pair<>(closestFirst, closestSecond);
    }

    private static void validateInput(Coordinate coordinate) {
        if (coordinate == null) {
            throw new IllegalStateException("Can not calculate kilometrage without geometry");
        }
    }

    /**
     * Finds the nearest segment of the geometry's vertex sequence, then returns the point on that
     * segment nearest to the coordinate. Returns null when the geometry has fewer than two
     * coordinates.
     */
    public static Coordinate findTheClosestPoint(Geometry geometry, Coordinate coordinate) {
        double distance;
        Double smallestDistance = null;
        Coordinate closestFirst = null;
        Coordinate closestSecond = null;
        Coordinate[] coordinates = geometry.getCoordinates();
        for (int i = 0; i < coordinates.length - 1; i++) {
            LineSegment lineSegment =
                    new LineSegment(new Coordinate(coordinates[i].x, coordinates[i].y),
                            new Coordinate(coordinates[i + 1].x, coordinates[i + 1].y));
            distance = lineSegment.distance(coordinate);
            if (smallestDistance == null || distance < smallestDistance) {
                smallestDistance = distance;
                closestFirst = coordinates[i];
                closestSecond = coordinates[i + 1];
            }
        }
        if( closestFirst == null )
        {
            return null;
        }
        LineSegment lineSegment = new LineSegment(closestFirst, closestSecond);
        return lineSegment.closestPoint(coordinate);
    }
}
