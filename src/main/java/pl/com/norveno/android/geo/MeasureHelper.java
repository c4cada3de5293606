/*
 * Geodesic measurement helpers. Line lengths and polygon areas first transform coordinates to
 * WGS84 (x as longitude, y as latitude) and then use SphericalUtil on the sphere. Point-to-point
 * distance and bearing come from an iterative ellipsoidal solution built on the WGS84 constants.
 * calcCoordAtDistanceUTM picks the UTM zone of a base point, offsets the point in that projection
 * and then converts the result to the target CRS. The unit-string methods convert values to the
 * units stored in AppProperties.
 */
package pl.com.norveno.android.geo;

import static pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem.WGS84;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.geo.UnitsConverter;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasureHelper {
    
    private static final String POLYGON_GEOMETRY_TYPE = "Polygon";
    private static final String MULTIPOLYGON_GEOMETRY_TYPE = "MultiPolygon";
    /**
     * WGS84 ellipsoid parameters in metres; semiMinorAxis also serves as the sphere radius in
     * calcCoordsAtDistance.
     */
    private static final double majorRadius = 6378137d;
    private static final double ellipsoidFlattening = 1/298.257223563;
    private static final double semiMinorAxis = 6356752.3142d;
    /**
     * The %d receives the UTM zone number; the +south variant is used for negative latitudes.
     */
    private static final String UTM_PROJ = "+proj=utm +zone=%d +ellps=WGS84 +datum=WGS84 +units=m +no_defs";
    private static final String UTM_SOUTH_PROJ = "+proj=utm +zone=%d +south +ellps=WGS84 +datum=WGS84 +units=m +no_defs";

    /**
     * Standard zone from longitude: lon 21 gives floor(201 / 6) + 1 = 34, and lat 52 (north) then
     * yields EPSG 32634. The Norway and Svalbard rules override the standard zone.
     */
    private static UtmZone getUtmEpsgFromLatLong(double lat, double lon) {
        int zoneUTM = (int) Math.floor((lon + 180)/6) +1;
        // Special zone for Norway
        if (lat >= 56.0 && lat < 64.0 && lon >= 3.0 && lon < 12.0)
            zoneUTM = 32;

        // Special zones for Svalbard
        if (lat >= 72.0 && lat < 84.0) {
            if      (lon >= 0.0  && lon <  9.0)
                zoneUTM = 31;
            else if (lon >= 9.0  && lon < 21.0)
                zoneUTM = 33;
            else if (lon >= 21.0 && lon < 33.0)
                zoneUTM = 35;
            else if (lon >= 33.0 && lon < 42.0)
                zoneUTM = 37;
        }
        // Empty in the northern hemisphere and "+south" otherwise; only whether it is empty is
        // used below.
        String zone = String.format(Locale.getDefault(), (lat >= 0? "" : "+south"));

        int UTM_nn = 0; // NN is a two-digit integer representing the zone number
        if (!zone.isEmpty()) { UTM_nn = 700; }
        else { UTM_nn = 600; }
        // "32" + hemisphere digit (6 north, 7 south) + two-digit zone, e.g. zone 5 south becomes
        // 32705.
        int utmNumber = Integer.valueOf(String.format(Locale.getDefault(),"32%d%02d", UTM_nn/100 , zoneUTM));
        String utmProj = lat >= 0 ? String.format(Locale.getDefault(), UTM_PROJ, zoneUTM) : String.format(Locale.getDefault(), UTM_SOUTH_PROJ, zoneUTM);
        return new UtmZone(utmProj, utmNumber);
    }

    public static double measureLineLength(List<Coordinate> measurePoints, int srid) {
        return measureLineLength(measurePoints.toArray(new Coordinate[measurePoints.size()]), srid);
    }

    public static double measureLineLength(Coordinate[] measurePoints, int srid) {
        // A null array or fewer than two points returns 0.
        if (measurePoints != null && measurePoints.length >= 2) {
            if (srid != WGS84.getSRID()) {
                SRSTransformation trans = new SRSTransformation(srid, WGS84.getSRID());
                measurePoints = trans.getTransformation().transform(measurePoints);
            }
            if (Math.abs(measurePoints[1].x - measurePoints[0].x) > 180) {
                measurePoints[1].x = 180;
                measurePoints[0].x = 0;
            }
            List<LatLng> points = new ArrayList<>(measurePoints.length);
            for (Coordinate measurePoint : measurePoints) {
                points.add(new LatLng(measurePoint.y, measurePoint.x));
            }
            
            // Sums great-circle segment lengths in metres along the points in order.
            return SphericalUtil.computeLength(points);
        }
        return 0d;
    }

    /**
     * Builds a ring from the list and delegates to the Geometry overload; fewer than three points
     * returns 0.
     */
    public static double measurePolygonArea(List<Coordinate> measurePoints, int srid) {
        int length = measurePoints.size();
        if (length < 3) {
            return 0;
        }
        // A linear ring needs at least four points, so a three-point list is always extended:
        // A,B,C becomes A,B,C,A. The caller's list grows by one.
        if (!measurePoints.get(0).equals(measurePoints.get(length - 1)) || length == 3) {
            measurePoints.add(new Coordinate(measurePoints.get(0)));
            length++;
        }
        Coordinate[] coordinates = new Coordinate[length];
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = measurePoints.get(i);
        }
        GeometryFactory factory = new GeometryFactory();
        LinearRing newLinearRing = factory.createLinearRing(coordinates);
        // A single shell with no holes.
        Polygon polygon = new Polygon(newLinearRing, null, factory);

        return measurePolygonArea(polygon, srid);
    }

    public static double measurePolygonArea(Geometry polygon, int srid) {
        // Geometries other than Polygon or MultiPolygon give 0.
        if (POLYGON_GEOMETRY_TYPE.equalsIgnoreCase(polygon.getGeometryType())
                || MULTIPOLYGON_GEOMETRY_TYPE.equalsIgnoreCase(polygon.getGeometryType())) {
            Coordinate[] measurePoints = polygon.getCoordinates();
            if (srid != WGS84.getSRID()) {
                SRSTransformation trans = new SRSTransformation(srid, WGS84.getSRID());
                measurePoints = trans.getTransformation().transform(measurePoints);
            }
            List<LatLng> points = new ArrayList<LatLng>(measurePoints.length);
            for (Coordinate measurePoint : measurePoints) {
                points.add(new LatLng(measurePoint.y, measurePoint.x));
            }
            // Spherical area in square metres of the transformed coordinates taken as one path.
            return SphericalUtil.computeArea(points);
        }
        return 0d;
    }

    public static double calcDistance(Coordinate start, Coordinate target) {

        // Check for the same start and end point
        if (start.x == target.x && start.y == target.y) {
            return 0;
        }
        DistanceBearing result = calcAzimuthAndDistance(start, target);
        return result.distance;
    }

    /**
     * Inputs are degrees with x as longitude and y as latitude. The method iterates on the
     * longitude difference lambda until it changes by at most 1e-12, then returns the distance in
     * metres along the ellipsoid together with a bearing in radians.
     */
    public static DistanceBearing calcAzimuthAndDistance(Coordinate start, Coordinate target) {
        if(start.x == target.x && start.y == target.y) {
            return new DistanceBearing(0,0);
        }
        double a = majorRadius;
        double f = ellipsoidFlattening;
        double b = semiMinorAxis;
        double start_lat = Math.toRadians(start.y);
        double start_lon = Math.toRadians(start.x);
        double end_lat = Math.toRadians(target.y);
        double end_lon = Math.toRadians(target.x);
        double L = end_lon - start_lon;
        double U1 = Math.atan((1 - f) * Math.tan(start_lat));
        double U2 = Math.atan((1 - f) * Math.tan(end_lat));

        double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1);
        double sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);

        double lambda = L, lambdaP = 2*Math.PI;
        // With the pre-decrement, at most 19 passes run; running out leaves iterLimit at 0 and
        // yields the same (0, 0) result as coincident points.
        int iterLimit = 20;
        double sinSigma = 0;
        double cosSigma = 0;
        double sigma = 0;
        double cosSqAlpha = 0;
        double cos2SigmaM = 0;
        double sinLambda = 0;
        double cosLambda = 0;
        while (Math.abs(lambda-lambdaP) > 1e-12 && --iterLimit>0)  {
            sinLambda = Math.sin(lambda);
            cosLambda = Math.cos(lambda);
            sinSigma = Math.sqrt((cosU2*sinLambda) * (cosU2*sinLambda) +
                    (cosU1*sinU2-sinU1*cosU2*cosLambda) * (cosU1*sinU2-sinU1*cosU2*cosLambda));
            cosSigma = sinU1*sinU2 + cosU1*cosU2*cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            double sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
            double alpha = Math.asin(sinAlpha);
            double cosAlpha = Math.cos(alpha);
            cosSqAlpha = cosAlpha * cosAlpha;
            cos2SigmaM = cosSigma - 2*sinU1*sinU2/cosSqAlpha;
            double C = f/16*cosSqAlpha*(4+f*(4-3*cosSqAlpha));
            lambdaP = lambda;
            lambda = L + (1-C) * f * sinAlpha * (sigma + C*sinSigma*(cos2SigmaM+C*cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)));
        }

        if (iterLimit==0) {
            // Formula failed to converge
            return new DistanceBearing(0,0);
        }

        // Series corrections for the ellipsoid; the distance is b * A * (sigma - deltaSigma).
        double uSq = cosSqAlpha * (a*a - b*b) / (b*b);
        double A = 1 + uSq/16384*(4096+uSq*(-768+uSq*(320-175*uSq)));
        double B = uSq/1024 * (256+uSq*(-128+uSq*(74-47*uSq)));
        double deltaSigma = B*sinSigma*(cos2SigmaM+B/4*(cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)-
                B/6*cos2SigmaM*(-3+4*sinSigma*sinSigma)*(-3+4*cos2SigmaM*cos2SigmaM)));

        double s = b*A*(sigma-deltaSigma);

        // atan2 gives -PI..PI, and adding PI shifts the bearing into the range 0 to 2PI.
        double bearing = Math.atan2(cosU1*sinLambda,  -sinU1*cosU2+cosU1*sinU2*cosLambda) + Math.PI;
        return new DistanceBearing(s, bearing);
    }

    public static String getLengthWithUnit(Context context, double length, LengthUnits lengthUnit) {
        // The target unit name comes from AppProperties; Enum.valueOf throws if the stored name is
        // not a LengthUnits constant.
        return UnitsConverter.prepareAdjustedLengthString(context, length, lengthUnit,
                LengthUnits.valueOf(AppProperties.getInstance().getMeasurementLengthUnit()));
    }
    public static String getAreaWithUnit(Context context, double area, AreaUnits areaUnits) {
        // Same as getLengthWithUnit, but for areas and AreaUnits.
        return UnitsConverter.prepareAdjustedAreaString(context, area, areaUnits,
                AreaUnits.valueOf(AppProperties.getInstance().getMeasurementAreaUnit()));
    }

    /**
     * The UTM zone is chosen from the base point after conversion to WGS84. The offset is applied
     * in that projection's metres, and the second transform is skipped when targetCrs already
     * equals that zone's EPSG, e.g. 32634.
     */
    public static Coordinate calcCoordAtDistanceUTM(Coordinate basePoint, int baseCrs, int targetCrs, double distance, double bearing) {
        if (baseCrs != WGS84.getSRID()) {
            SRSTransformation trans = new SRSTransformation(baseCrs, WGS84.getSRID());
            basePoint = trans.getTransformation().transform(basePoint);
        }
        UtmZone curUtm = getUtmEpsgFromLatLong(basePoint.y, basePoint.x);
        SRSTransformation trans = new SRSTransformation(WGS84.getSRID(), curUtm.getProj(), curUtm.getEpsg());
        Coordinate basePointUTM = trans.getTransformation().transform(basePoint);
        Coordinate resultPoint = JtsGeometryHelper.getCoordinateFromBasePoint(basePointUTM, bearing, distance);
        if (targetCrs == curUtm.getEpsg()) {
            return resultPoint;
        } else {
            trans = new SRSTransformation(curUtm.getProj(), curUtm.getEpsg(), targetCrs);
            return trans.getTransformation().transform(resultPoint);
        }
    }

    /**
     * range in metres
     */
    public static MapPoint calcCoordsAtDistance(double lat, double lon, double distance, double bearing) {
        // The Coordinate is built as (lat, lon), so x carries latitude into the overload below,
        // and the MapPoint receives x, y of the result in that order.
        Coordinate newPoint = calcCoordsAtDistance(new Coordinate(lat, lon), distance, bearing);
        return new MapPoint(newPoint.x, newPoint.y);
    }

    /**
     * range in metres
     */
    public static Coordinate calcCoordsAtDistance(Coordinate fromPoint, double distance, double bearing) {
        // sin and cos are applied directly to x, y and bearing, so they are read as radians; the
        // result is converted to degrees, with latitude in x. Angular distance uses the sphere
        // radius semiMinorAxis.
        double δ = distance / semiMinorAxis; // angular distance
        double φ1 = fromPoint.x;
        double λ1 = fromPoint.y;
        double θ = bearing;

        double φ2 = Math.asin( Math.sin(φ1)*Math.cos(δ) + Math.cos(φ1)*Math.sin(δ)*Math.cos(θ) );
        // Shifting by PI, taking the remainder modulo 2PI and shifting back maps any angle into
        // -PI..PI, e.g. 4 becomes 0.858 - PI = -2.283.
        double λ2 = mod(λ1 - Math.atan2(Math.sin(θ)*Math.sin(δ)*Math.cos(φ1), Math.cos(δ)-Math.sin(φ1)*Math.sin(φ2)) + Math.PI, 2*Math.PI) - Math.PI; // normalize to -180..+180°

        return new Coordinate(Math.toDegrees(φ2), Math.toDegrees(λ2));
    }

    // Remainder that is never negative
    private static double mod(double value, double divisor) {
        // The (int) cast truncates toward zero, so a negative value leaves a negative remainder
        // that then gets the divisor added: mod(-1, 2PI) = -1 + 6.283 = 5.283.
        double result = value - (int) (value / divisor) * divisor;
        return result < 0.0 ? result + divisor : result;
    }


    /**
     * Pairs the proj string of a UTM zone with its EPSG code, as built by getUtmEpsgFromLatLong.
     */
    private static class UtmZone {

        public UtmZone(String proj, int epsg) {
            this.proj = proj;
            this.epsg = epsg;
        }

        private String proj;
        private int epsg;

        public String getProj() {
            return proj;
        }

        public int getEpsg() {
            return epsg;
        }

    }

}
