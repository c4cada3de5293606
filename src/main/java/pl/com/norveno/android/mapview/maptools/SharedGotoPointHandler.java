/*
 * Turns a shared VIEW intent into a goto point on the map, when its URI has the expected host and
 * a query of the form q=[description@]lat,lon. handleSharedData checks the action, the host and
 * the whole raw query, then splits the decoded q value into an optional description and the
 * coordinates. parsePointCoords builds a JTS point with longitude as x and latitude as y. addPoint
 * defers the work until the map is initialized, then numbers the point after the highest existing
 * one, adds it to GotoObjectMapComponent and may recenter and zoom the map. A true result means a
 * point was parsed and scheduled, not that it was already added.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.util.regex.Pattern;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

public class SharedGotoPointHandler {
    private static final String TAG = SharedGotoPointHandler.class.getSimpleName();

    private static final String GOTO_POINT_HOST_URL = "maps.google.com";
    // expected query: q=[description@]lat,lon
    private static final Pattern GOTO_POINT_QUERY_PATTERN = Pattern.compile("q=(.+@)?-?[\\d\\.]+,-?[\\d\\.]+", Pattern.UNICODE_CASE);

    private static Point parsePointCoords(String string) {
        // expected: lat,lon
        String[] tokens = string.split(","); //$NON-NLS-1$
        if (tokens.length != 2)
            return null;

        GeometryFactory geometryFactory = new GeometryFactory();
        try {
            // Coordinate takes x first, so "52.1,21.0" becomes x 21.0 (longitude) and y 52.1
            // (latitude). The query pattern admits strings like "1..2", which fail here and yield
            // null.
            return geometryFactory.createPoint(new Coordinate(Double.valueOf(tokens[1]), Double.valueOf(tokens[0])));
        } catch (NumberFormatException e) {
            Log.e(TAG, "Cannot parse coordinates - not a valid number"); //$NON-NLS-1$
            return null;
        }
    }

    private static void addPoint(final Point point, final String description) {
        // add the point once the map has been initialized
        MapComponent.getInstance().runOnInitializedMap(new Runnable() {
            private void zoomToNewPoint() {
                MapComponent mapcomp = MapComponent.getInstance();
                final AppProperties appProperties = AppProperties.getInstance();
                int targetMapCrs = appProperties.getSelectedMapCrs();
                // Recentering and the scale change happen only when the selected map CRS differs
                // from WGS84; with a WGS84 map the point is added but the view is left as it is.
                if (targetMapCrs != SpatialReferenceSystem.WGS84.srid) {
                    SRSTransformation srsTransformation = new SRSTransformation(SpatialReferenceSystem.WGS84.srid,
                            targetMapCrs);
                    Coordinate coordinates = point.getCoordinate();
                    MapPoint transformedPoint = srsTransformation.transform(new MapPoint(coordinates.x, coordinates.y));
                    mapcomp.setMapCenter(transformedPoint);
                    int scaleIndexOffset = mapcomp.getMapViewSettings().getScaleIndexOffsetForOneKilometerExtent();
                    // The offset from the map view settings is added to the current scale index
                    // rather than replacing it.
                    mapcomp.setScaleIndex(mapcomp.getScaleIndex() + scaleIndexOffset);
                }
            }

            @Override
            public void run() {
                MapComponent mapcomp = MapComponent.getInstance();
                GotoObjectMapComponent gotoComp = mapcomp.getMapViewComponents().getComponent(
                        GotoObjectMapComponent.class);
                // When no further object may be added, the shared point is dropped without a
                // message.
                if (gotoComp.checkIfNewObjectCanBeAdded()) {
                    int nextObjNum = gotoComp.getMaxObjectNumber() + 1;
                    String pointDescription;
                    if (description == null) {
                        String gotoDescriptionFormat = mapcomp.getAppContext().getString(
                                R.string.goto_point_description_format);
                        pointDescription = String.format(gotoDescriptionFormat, nextObjNum);
                    } else {
                        pointDescription = description;
                    }
                    // The SRID is set here because the parsed coordinates are WGS84 latitude and
                    // longitude.
                    point.setSRID(SpatialReferenceSystem.WGS84.srid);
                    gotoComp.addGotoPoint(point, pointDescription, nextObjNum, true);
                    zoomToNewPoint();
                }
            }
        });
    }

    public static boolean handleSharedData(Context ctx, Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()))
            return false;

        Uri uri = intent.getData();
        if (uri == null)
            return false;

        // The host is compared literally with the expected one, ignoring case.
        if (uri.getHost() != null && GOTO_POINT_HOST_URL.equalsIgnoreCase(uri.getHost())
                && uri.getQuery() != null && GOTO_POINT_QUERY_PATTERN.matcher(uri.getQuery()).matches()) {
            String pointString = uri.getQueryParameter("q");
            if (TextUtils.isEmpty(pointString)) {
                Log.w(TAG, "Empty query param 'q', ignoring URI");
                return false;
            }
            // A description containing '@' gives more than two parts and the URI is rejected.
            // "@52.1,21.0" gives an empty, non-null description, which is used instead of the
            // numbered default.
            String[] split = pointString.split("@");
            Point point = null;
            String desc = null;
            if (split.length == 2) {
                desc = split[0];
                point = parsePointCoords(split[1]);
            } else if (split.length == 1) {
                point = parsePointCoords(split[0]);
            } else {
                Log.w(TAG, "Invalid GoTo param: " + pointString);
                return false;
            }

            if (point != null) {
                addPoint(point, desc);
                return true;
            }
            Log.w(TAG, "Could not parse location from query: " + pointString);

        } else {
            Log.w(TAG, "Invalid URI pattern, host:" + uri.getHost() + " query: " + uri.getQuery());
        }

        return false;
    }
}
