/*
 * Decides whether a geometry or point can be reprojected into a target reference system without
 * producing NaN or infinite coordinates. Each check builds an SRSTransformation and dispatches on
 * the JTS geometry type name to the matching transform overload. It then scans every resulting
 * coordinate with isMapPointCorrect. Checks return false rather than throw when the source SRID is
 * unset, the type is unsupported, the result is null, or the transformation throws
 * IllegalStateException. The target comes from AppProperties, an explicit SRID, or an AMLDatabase
 * proj4 string, depending on the method.
 */
package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;

public class ReferenceSystemCompatibility {
    
    /**
     * The target is the project's EPSG code and proj4 definition read from AppProperties at call
     * time.
     */
    public static boolean checkIfGeometryFitsProjectsReferenceSystem(Geometry geometry) {
        // SRID 0 and -1 are treated as "no reference system" and fail immediately.
        if (geometry == null || geometry.getSRID() == 0 || geometry.getSRID() == -1) {
            return false;
        }
        int srid = geometry.getSRID();
        int projectEpsg = AppProperties.getInstance().getProjectEpsg();
        String projectProj4Def = AppProperties.getInstance().getProjectProj4Def();

        SRSTransformation transformation;
        // SRIDs unknown to SpatialReferenceSystem get their source proj4 string from AMLDatabase.
        // Known ones are resolved by SRSTransformation itself.
        if (SpatialReferenceSystem.findBySRID(srid) == null) {
            String currentProj4Def = AMLDatabase.getInstance().getProj4StringFor(srid);
            transformation = new SRSTransformation(currentProj4Def, srid, projectProj4Def, projectEpsg);
        } else {
            transformation = new SRSTransformation(srid, projectProj4Def, projectEpsg);
        }
        // Only IllegalStateException is caught, and only inside this block, so exceptions from
        // building the transformation above reach the caller.
        try {
            String geometryType = geometry.getGeometryType();
            Geometry geomTransformaed = null;
            // Type names compare case-insensitively. Any type not listed, such as a geometry
            // collection or multipoint, returns false.
            if (geometryType.equalsIgnoreCase(GeometryType.POLYGON.toString())) {
                geomTransformaed = transformation.getTransformation().transform((Polygon) geometry);
            } else if (geometryType.equalsIgnoreCase(GeometryType.MULTIPOLYGON.toString())) {
                geomTransformaed = transformation.getTransformation().transform((MultiPolygon) geometry);
            } else if (geometryType.equalsIgnoreCase(GeometryType.LINESTRING.toString())) {
                geomTransformaed = transformation.getTransformation().transform((LineString) geometry);
            } else if (geometryType.equalsIgnoreCase(GeometryType.MULTILINESTRING.toString())) {
                geomTransformaed = transformation.getTransformation().transform((MultiLineString) geometry);
            } else if (geometryType.equalsIgnoreCase(GeometryType.POINT.toString())) {
                geomTransformaed = transformation.getTransformation().transform((Point) geometry);
            } else {
                return false;
            }
            if (geomTransformaed != null) {
                Coordinate[] coordinates = geomTransformaed.getCoordinates();
                // A single non-finite coordinate rejects the whole geometry. A result with no
                // coordinates passes.
                for (Coordinate coordinate : coordinates) {
                    if (!isMapPointCorrect(coordinate)) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } catch (IllegalStateException e) {
            return false;
        }
        return true;
    }

    public static boolean checkIfPointFitsReferenceSystem(
            Coordinate coordinate, int sourceSrid, int destSrid) {
        // The point is stamped with the source SRID because checkIfGeometryFitsReferenceSystem
        // rejects geometries whose SRID is unset.
        Point point = JtsGeometryHelper.createPoint(coordinate.x, coordinate.y);
        point.setSRID(sourceSrid);
        return checkIfGeometryFitsReferenceSystem(point, destSrid);
    }

    public static boolean isCenterTransfer(Coordinate coordinate, int sourceSrid, int destSrid) {
        SRSTransformation transformation;
        // The destination proj4 definition is taken from AMLDatabase, while the source is resolved
        // from its SRID.
        transformation = new SRSTransformation(sourceSrid, AMLDatabase.getInstance().getProj4StringFor(destSrid), destSrid);
        try {
            Point transformaedPoint = transformation.getTransformation().transform(JtsGeometryHelper.createPoint(coordinate.x, coordinate.y));
            return isMapPointCorrect(transformaedPoint);
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public static boolean checkIfGeometryFitsReferenceSystem(Geometry geometry, int destSrid) {
        if (geometry == null || geometry.getSRID() == 0 || geometry.getSRID() == -1) {
            return false;
        }
        int sourceSrid = geometry.getSRID();
        
        // Both ends are resolved from SRIDs, which may fall back to AMLDatabase definitions inside
        // SRSTransformation.
        SRSTransformation transformation = new SRSTransformation(sourceSrid, destSrid);
        try {
            String geometryType = geometry.getGeometryType();
            Geometry geomTransformaed = null;
            if (geometryType.equalsIgnoreCase(GeometryType.POLYGON.toString())) {
                geomTransformaed = transformation.getTransformation().transform((Polygon) geometry);
            } else if (geometryType.equalsIgnoreCase(GeometryType.MULTIPOLYGON.toString())) {
                geomTransformaed = transformation.getTransformation().transform((MultiPolygon) geometry);
            } else if (geometryType.equalsIgnoreCase(GeometryType.LINESTRING.toString())) {
                geomTransformaed = transformation.getTransformation().transform((LineString) geometry);
            } else if (geometryType.equalsIgnoreCase(GeometryType.MULTILINESTRING.toString())) {
                geomTransformaed = transformation.getTransformation().transform((MultiLineString) geometry);
            } else if (geometryType.equalsIgnoreCase(GeometryType.POINT.toString())) {
                geomTransformaed = transformation.getTransformation().transform((Point) geometry);
            } else {
                return false;
            }
            if (geomTransformaed != null) {
                // The destination SRID is set on the transformed copy; only its coordinates are
                // checked afterwards.
                geomTransformaed.setSRID(destSrid);
                Coordinate[] coordinates = geomTransformaed.getCoordinates();
                for (Coordinate coordinate : coordinates) {
                    if (!isMapPointCorrect(coordinate)) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } catch (IllegalStateException e) {
            return false;
        }
        return true;
    }
    
    public static boolean isGeometryInMapExtent(Geometry geom, int srid) {
        Geometry mapBoundsPolygon = JtsGeometryHelper.createPolygonFromExtent(MapViewSettings
                .getMapReferenceSystem(srid).getFullExtent());
        // Tests the geometry's bounding envelope, not its exact shape, against the full extent of
        // the reference system registered for srid.
        if (mapBoundsPolygon.contains(geom.getEnvelope())) {
            return true;
        }
        return false;
    }
    
    /**
     * Jts Transformation is producing points with NAN values when Geometry doesn't fit target SRS. 
     */
    public static boolean isMapPointCorrect(Point pt) {
        return isMapPointCorrect(new Coordinate(pt.getX(), pt.getY()));
    }
    
    /**
     * Jts Transformation is producing points with NAN values when Geometry doesn't fit target SRS. 
     */
    public static boolean isMapPointCorrect(Coordinate coord) {
        return coord != null && 
                checkDoubleValue(coord.x) && checkDoubleValue(coord.y);
    }
    
    /**
     * Takes a boxed Double, so the null check guards callers that pass boxed values; both
     * infinities and NaN count as incorrect.
     */
    private static boolean checkDoubleValue(Double value) {
        return value != null && !Double.isInfinite(value) && !Double.isNaN(value);
    }

}
