/*
 * Adds broadcast action names to those of MapViewEvents, each written as "mapView:" plus an action
 * word.
 */
package pl.com.norveno.android.libs.mlasextension.mapview;

import pl.com.norveno.android.mapview.commons.MapViewEvents;

public class MapViewEventsExtended extends MapViewEvents {

    public static final String ACTION_START_LAYER_MEASUREMENT = "mapView:startLayerMeasurement";
    public static final String ACTION_START_PATH_FINDER = "mapView:startPathFinder";
    public static final String ACTION_START_IDENTIFICATION = "mapView:startIdentification";
    /**
     * Senders and receivers must match these strings exactly, including mixed case such as
     * "mTaks".
     */
    public static final String ACTION_START_MTAKS_IDENTIFICATION = "mapView:startIdentificationmTaks";
    public static final String ACTION_START_ROAD_IDENTIFICATION = "mapView:startRoadIdentification";
    public static final String ACTION_INSERT_POLYGON_WITH_AREA = "mapView:insertPolygonWithArea";
    public static final String ACTION_CLEAR_MEASUREMENTS = "mapView:measurementsClear";
    public static final String ACTION_AVERAGE_GPS_POINTS = "mapView:averageGpsPoints";
    public static final String ACTION_UPDATE_FIRELOG_SHORTCUT = "mapView:updateFirelogShortcut";
    public static final String ACTION_UPDATE_TRACKLOG_SHORTCUT = "mapView:updateTracklogShortcut";

    public static final String SHOW_INSERT_SHAPE_DIALOG =  "mapView:showInsertShapeDialog";

    public static final String ACTION_BLINK_GEOMETRY = "mapView:blinkGeometry";
    /**
     * This is a plain key without the "mapView:" prefix that the action names share.
     */
    public static final String GEOMETRY_PARAM = "geometry";

    public static final String ACTION_ZOOM_TO_ANIMATION = "mapView:zoomToAnimation" ;
}
