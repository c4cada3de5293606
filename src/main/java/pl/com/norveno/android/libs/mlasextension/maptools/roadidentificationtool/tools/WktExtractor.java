/*
 * Parses "LINESTRING ZM(...)" WKT with plain string operations instead of a WKT reader.
 * extractCoordinates checks the prefix, strips the wrapper, and splits first on commas and then on
 * single spaces. toXY reuses that parse and builds a two-dimensional JTS LineString with the given
 * SRID.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.tools;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.ArrayList;
import java.util.List;

public class WktExtractor {

    public static List<MCoordinate> extractCoordinates(String wkt) {
        validateInput(wkt);
        // Example: "LINESTRING ZM(1 2 3 4, 5 6 7 8)" becomes " 1 2 3 4, 5 6 7 8", which splits
        // into "1 2 3 4" and "5 6 7 8". Every ")" in the text is removed, not only the last one.
        String geometryBody = wkt.replace("LINESTRING ZM(", " ").replace(")", "");
        String[] coordinates = geometryBody.split(",");
        List<MCoordinate> mCoordinateList = new ArrayList<>();
        for (String coordinate : coordinates) {
            // The split is on one space, so a double space adds an empty token, the count is no
            // longer four, and the point is rejected.
            String[] values = coordinate.trim().split(" ");
            if (values.length != 4) {
                throw new IllegalStateException("Invalid input geometry. Probably no M-dimension");
            }
            // Index 2 (Z) is skipped. A non-numeric token makes Double.valueOf throw
            // NumberFormatException.
            mCoordinateList.add(new MCoordinate(Double.valueOf(values[0]), Double.valueOf(values[1]), Double.valueOf(values[3])));
        }
        return mCoordinateList;
    }

    private static void validateInput(String wkt) {
        if (wkt == null || wkt.isEmpty()) {
            throw new IllegalStateException("Missing geometry");
        }
        // The prefix match is exact and case-sensitive, so a space before the parenthesis or
        // lowercase text is rejected.
        if (!wkt.startsWith("LINESTRING ZM(")) {
            throw new IllegalStateException("Only geometry currently supported is 'LINESTRING ZM'");
        }
    }

    public static Geometry toXY(String wkt, int srid){

        List<MCoordinate> mCoordinates = extractCoordinates(wkt);
        Coordinate[] coordinates = new Coordinate[mCoordinates.size()];
        for (int i = 0; i < mCoordinates.size(); i++) {
            coordinates[i] = mCoordinates.get(i).toXYCoordinate();
        }
        GeometryFactory geometryFactory = new GeometryFactory();
        Geometry geometry = geometryFactory.createLineString(coordinates);
        geometry.setSRID(srid);
        return geometry;
    }
}
