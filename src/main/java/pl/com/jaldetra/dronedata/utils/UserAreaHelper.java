/*
 * Tests whether a WGS84 coordinate lies inside an area given as WKT. The point is projected into
 * EPSG:2180 with proj4j, wrapped as a JTS point and tested against the parsed geometry, so the WKT
 * must use EPSG:2180 coordinates. WKT that cannot be parsed is logged and yields false.
 */
package pl.com.jaldetra.dronedata.utils;

import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.ProjCoordinate;

public class UserAreaHelper {
    public static final String TAG = UserAreaHelper.class.getSimpleName();
    public static boolean isInArea(double[] coordinates, String areaWkt) {
        CRSFactory crsFactory = new CRSFactory();
        CoordinateReferenceSystem WGS84 = crsFactory.createFromName("EPSG:4326");
        CoordinateReferenceSystem crs = crsFactory.createFromName("EPSG:2180");
        CoordinateTransform wgs84ToCustom = new BasicCoordinateTransform(WGS84, crs);

        // The array is read as latitude then longitude and swapped, because ProjCoordinate takes x
        // as longitude and y as latitude.
        ProjCoordinate inCoord = new ProjCoordinate(coordinates[1], coordinates[0]);
        ProjCoordinate outCoord = new ProjCoordinate();

        wgs84ToCustom.transform(inCoord, outCoord);

        GeometryFactory geometryFactory = new GeometryFactory();
        Point point = geometryFactory.createPoint(new Coordinate(outCoord.x, outCoord.y));

        try {
            WKTReader wktReader = new WKTReader();
            com.vividsolutions.jts.geom.Geometry geometry = wktReader.read(areaWkt);

            // covers also counts points on the area's boundary as inside.
            return geometry.covers(point);
        } catch (ParseException e) {
            Log.e(TAG, "Could not read user area extent");
            e.printStackTrace();
            return false;
        }

    }
}
