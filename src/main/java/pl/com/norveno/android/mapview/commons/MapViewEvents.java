/*
 * Broadcast action names for the map view, each beginning with "mapView:", whether written as a
 * literal or built from MAP_VIEW_PREFIX. Senders and receivers match on these exact strings, as
 * PreviewMapView does with its intent filters for EVENT_EXTENT_PICKED and
 * ACTION_START_EXTENT_PICKER_TOOL, so changing a value disconnects them.
 */
package pl.com.norveno.android.mapview.commons;

public class MapViewEvents {

	public static final String SHOW_PROGRESS_DIALOG = "mapView:showProgressDialog";
	public static final String HIDE_PROGRESS_DIALOG = "mapView:hideProgressDialog";
	/**
	 * PreviewMapView reads the "geometryWkt" and "geometrySrid" extras from this event.
	 */
	public static final String EVENT_EXTENT_PICKED = "mapView:extentPicked";
	public static final String ACTION_PRINT_MAP = "mapView:printMap";
	public static final String ACTION_START_COORDINATE_TOOL = "mapView:startCoordinateTool";
	public static final String ACTION_UPDATE_GPS_BUTTON = "mapView:updateGpsButton";
	/**
	 * Its value equals the literal prefix used by the constants above, so both ways of writing an
	 * action give the same namespace.
	 */
	public static final String MAP_VIEW_PREFIX = "mapView:";
	public static final String ACTION_RESTORE_MAGNIFIER = MAP_VIEW_PREFIX + "restoreMagnifier";
	public static final String ACTION_LOAD_EXTEND_FROM_NOTIFICATION = MAP_VIEW_PREFIX + "fireExtend";
	public static final String ACTION_REFRESH_GOTO = MAP_VIEW_PREFIX + "refreshGoto";
	/**
	 * PreviewMapView accepts an optional "centerPoint" MapPoint extra with this action.
	 */
	public static final String ACTION_START_EXTENT_PICKER_TOOL = MAP_VIEW_PREFIX + "startExtentPicker";
	public static final String ACTION_SHOW_GPS_CONFIG = MAP_VIEW_PREFIX + "showGpsConfig";
	public static final String ACTION_SCROLL_GPS = MAP_VIEW_PREFIX + "scrollGps";
	public static final String ACTION_ZOOM_TO_FIRE_EXTENT = "mapView:zoomToFireExtend";
	public static final String ACTION_SEND_TEXT = "mapView:send";
	public static final String ACTION_REFRESH_VIEW = "mapView:refreshView";
	public static final String ACTION_ZOOM_TO_ACTIVE_GOTO = "mapView:zoomToActive";
	public static final String ACTION_ZOOM_TO_FULL_EXTENT = "mapView:zoomToFullExtent";
	public static final String ACTION_START_MEASURE_LINE = "mapView:startMeasureLine";
	public static final String ACTION_START_MEASURE_AREA = "mapView:startMeasureArea";
	public static final String ACTION_ZOOM_TO_1KM_EXTENT = "mapView:zoomTo1KmExtent";
	public static final String ACTION_UPDATE_MOCK_GPS_STATE = "mapView:updateMockGpsState";
	public static final String ACTION_SHOW_MOCK_DISABLED_ERROR = "mapView:showMockGpsDisabledError";
	public static final String ACTION_SHOW_GPS_ERROR = "mapView:showGpsError";
	public static final String ACTION_SHOW_GPS_ALERT = "mapView:showGpsAlert";
	public static final String ACTION_UPDATE_MAGNIFIER = "mapView:updateMagnifier";
	public static final String ACTION_GPS_INTERRUPTED_ERROR = "mapView:gpsInterruptedError";
	/**
	 * This value differs from EVENT_EXTENT_PICKED, so a filter registered for one never receives
	 * the other.
	 */
	public static final String ACTION_PRINT_MAP_EXTENT = "mapView:printMapextentPicked";
}
