/*
 * Keeps an in-memory, map-projected copy of the visible navigation target objects and uses it to
 * handle taps on them, to recenter the map and to fill a panel with bearing and distance to the
 * selected target. refreshView rebuilds visibleObjectsCache and objectsIdMapping together from the
 * goto component. The onTouch sequence finds the nearest cached object on ACTION_DOWN and opens
 * its options dialog on a short ACTION_UP. Map-change events first rebuild the coordinate
 * transformations and then refresh the cache, which the info panel depends on. Local broadcasts
 * with "goto:" actions open the list, edit, new-object and remove dialogs, and recycle unregisters
 * the map and broadcast listeners.
 */
package pl.com.norveno.android.mapview.delegates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineSegment;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.geo.DistanceBearing;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.gotoobjects.GotoObjectListDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;
import pl.com.norveno.android.mapview.drawings.GotoPointInfoPanel;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

/**
 * Acts both as a touch listener on the map view and as a Recyclable whose recycle call detaches it
 * from the map component and the broadcast manager.
 */
public class GotoPointGUIManager
        implements View.OnTouchListener, Recyclable {
    private static final boolean DEBUG = false;
    private static final String TAG = "GotoPointGUIManager";
    private final MapComponent mapComponent;
    private final MapView mapView;
    private final GotoObjectMapComponent gotoPointComponent;
    private final GotoPointInfoPanel gotoPointInfoPanel;
    /**
     * For each object type, maps gotoObjectId to that object's index in visibleObjectsCache, so a
     * point with id 3 and a polygon with id 3 land in separate arrays. It is cleared and refilled
     * only in refreshView, together with the cache, so the indexes stay valid between refreshes.
     */
    private final HashMap<MLasGotoObjectType, SparseIntArray> objectsIdMapping;
    /**
     * Holds objects whose geometry is already expressed in the selected map CRS. It is empty from
     * construction until the first refreshView, and onTouch ignores every event while it is empty.
     */
    private List<MLasGotoObject> visibleObjectsCache = null;
    /**
     * Transforms from the map CRS to WGS84 and is used to bring start and destination coordinates
     * to WGS84 before the azimuth is computed. It is null when the map is WGS84 or before the
     * first map-change event.
     */
    private SRSTransformation srsTransformation = null;
    /**
     * Transforms from WGS84 to the map CRS and is applied to GPS packet positions in
     * getStartingCoordinate. It is set and cleared together with srsTransformation.
     */
    private SRSTransformation wgsToMapTransformation = null;
    private final Object pointsLayerLock = new Object();
    private boolean enableGotoDrawing = false; // Flaga włączająca rysowanie punktów, linii i poligonów celu
    private static final int GOTO_POINT_OPACITY = 128; // gotoPointOpacity

    private final PointF touchDownScreenPoint = new PointF(-1, -1); // Punkt ekranu, w którym zarejestrowano naciśnięcie
    private final Float searchDistancePix; // Dystans szukania obiektów w pixelach na ekranie. Jeżeli naciśnięcie było
    // w odległości > searchDistancePix od ostatnio naciśniętego obiektu,
    // włączana jest lupka.
    private MLasGotoObjectSelection touchDownObjectId = null;
    private boolean touchDownSuccess = false;
    private boolean touchMoveMode = false;
    private MapViewMagnifier.PreviewSource originalPreviewSource = null;
    private MapViewMagnifier.VisibilityMode originalVisibilityMode = null;
    private boolean recycled = false;
    /**
     * Holds the wall-clock time in milliseconds of the last ACTION_DOWN, which wasTouchShort
     * compares against.
     */
    long touchDownTime;
    /**
     * These three fields are the key of the last computed info panel. Setting lastCenterPoint to
     * null forces the next updateGotoPointInfoPanel call to recompute.
     */
    private Coordinate lastCenterPoint;
    private int lastInfoObjectId;
    private MLasGotoObjectType lastInfoObjectType;

    public boolean enableDrawing() {
        return enableGotoDrawing;
    }

    /**
     * The transformations are rebuilt before refreshView, because refreshView ends in
     * updateGotoPointInfoPanel, which reads them. Passing false keeps a map change from
     * recentering the map.
     */
    private final MapComponent.OnMapChangeListener onMapChangeListener = new MapComponent.OnMapChangeListener() {
        @Override
        public void onMapChange(int changeType) {
            updateSRSTransformation();
            refreshView(false);
        }
    };

    /**
     * One receiver is registered for all four actions and dispatches on the action string. The
     * edit action chooses its dialog by the first extra present, checked in this order: pointId,
     * NEW_POINT_KEY, objectTable. An edit intent with none of these extras does nothing.
     */
    private BroadcastReceiver gotoPointReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().startsWith("goto:")) {
                return;
            }
            if ("goto:showGotoListDialog".equals(intent.getAction())) {
                showGotoListDialog();
            } else if ("goto:showEditDialog".equals(intent.getAction())) {
                if (intent.hasExtra("pointId")) {
                    int pointId = intent.getIntExtra("pointId", 0);
                    GotoPointDialogs.showEditObjectDescriptionDialog(
                            gotoPointComponent, mapView.getFragmentManager(),
                            (MLasGotoObjectType) intent.getSerializableExtra("objectType"),
                            pointId);
                } else if (intent.hasExtra("NEW_POINT_KEY")) {
                    MapPoint newObjectCenterPoint = intent.getParcelableExtra("NEW_POINT_KEY");
                    boolean selectNewObject = intent.getBooleanExtra("SELECT_NEW_OBJECT_KEY", false);
                    // When the sender gives no SRID, the new point is taken as WGS84.
                    int srid = intent.getIntExtra("NEW_POINT_SRID_KEY",
                            SpatialReferenceSystem.WGS84.srid);
                    GotoPointDialogs.showNewPointDialog(
                            mapView.getFragmentManager(), newObjectCenterPoint, srid, selectNewObject);
                } else if (intent.hasExtra("objectTable")) {
                    boolean selectNewObject = intent.getBooleanExtra("SELECT_NEW_OBJECT_KEY", false);
                    MLasGotoObjectType objectType = (MLasGotoObjectType) intent.getSerializableExtra(
                            "objectType");
                    String objectTable = intent.getStringExtra("objectTable");
                    // When objectPkuid is missing, -1 is passed on to the dialog.
                    long objectPkuid = intent.getLongExtra("objectPkuid", -1);
                    GotoPointDialogs.showNewObjectDialogFromDb(mapView.getFragmentManager(),
                            objectType,
                            objectTable,
                            objectPkuid,
                            selectNewObject);
                }
            } else if ("goto:showRemoveDialog".equals(intent.getAction())) {
                int pointId = intent.getIntExtra("pointId", 0);
                MLasGotoObjectType objectType = (MLasGotoObjectType) intent.getSerializableExtra(
                        "objectType");
                GotoPointDialogs.showRemovePointDialog(gotoPointComponent, mapView, pointId, objectType);
            } else if ("goto:centerToPoint".equals(intent.getAction())) {
                intent.getIntExtra("pointId", 0);
            }
        }
    };

    /**
     * Subscribes to touches, map changes and the four broadcast actions. The cache starts empty,
     * so no tap is handled until the first refreshView fills it.
     */
    public GotoPointGUIManager(MapView mapView, MapComponent mapComponent) {
        this.mapComponent = mapComponent;
        this.mapView = mapView;
        this.gotoPointComponent = mapComponent.getGotoPointComponent();

        visibleObjectsCache = new ArrayList<>();
        objectsIdMapping = new HashMap<>();
        gotoPointInfoPanel = new GotoPointInfoPanel(mapView.getContext(), mapView);

        mapView.addOnTouchListener(this);
        // The search radius is a density-scaled dimension in pixels. onTouchDown converts it to
        // map units at the current scale.
        searchDistancePix = mapView.getResources().getDimension(R.dimen.goto_object_search_radius);

        mapComponent.registerOnMapChangeListener(onMapChangeListener);
        mapComponent.getLocalBroadcastManager().registerReceiver(
                gotoPointReceiver, new IntentFilter("goto:showGotoListDialog"));
        mapComponent.getLocalBroadcastManager().registerReceiver(
                gotoPointReceiver, new IntentFilter("goto:showEditDialog"));
        mapComponent.getLocalBroadcastManager().registerReceiver(
                gotoPointReceiver, new IntentFilter("goto:showRemoveDialog"));
        mapComponent.getLocalBroadcastManager().registerReceiver(
                gotoPointReceiver, new IntentFilter("goto:centerToPoint"));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With no cached objects, returning false leaves the touch to the map's other listeners.
        if (visibleObjectsCache == null || visibleObjectsCache.size() == 0) {
            return false;
        }

        // Multi-finger gestures such as pinch zoom are never consumed here.
        if (event.getPointerCount() != 1) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                updateTouchDownTime();
                // The result tells the map view whether this listener took the gesture, and it is
                // true only when an object within the radius was found. onTouchMove also reads it.
                touchDownSuccess = onTouchDown(event.getX(), event.getY());
                return touchDownSuccess;
            case MotionEvent.ACTION_MOVE:
                return onTouchMove(event.getX(), event.getY());
            case MotionEvent.ACTION_UP:
                // TODO ignore if ACTION_UP without ACTION_DOWN (problem: multitouch).
                // TODO ignore if swipe detected.
                // The finally block resets the touch state on every lift, even when onTouchUp
                // returns early or throws, so the next ACTION_DOWN never sees the previous tap's
                // object or screen point.
                try {
                    if (wasTouchShort()) {
                        return onTouchUp(event.getX(), event.getY());
                    }
                    restoreMapMagnifier(mapView);
                    return false;
                } finally {
                    touchDownSuccess = false;
                    touchDownObjectId = null;
                    touchDownScreenPoint.set(-1, -1);
                }
            default:
                return false;
        }
    }

    private void updateTouchDownTime() {
        touchDownTime = System.currentTimeMillis();
    }

    /**
     * A tap counts as short when at most 200 ms passed since the last ACTION_DOWN. Longer presses
     * end with false after the magnifier is restored and the touch state is reset.
     */
    private boolean wasTouchShort() {
        long eventTime = System.currentTimeMillis();

        return eventTime - touchDownTime <= 200L;
    }

    /**
     * Counts only objects that passed the CRS check in refreshView, not every object of the
     * component.
     */
    public int getGotoPointsCount() {
        return visibleObjectsCache.size();
    }

    /**
     * Consumes move events only after a successful ACTION_DOWN on an object. Move mode switches on
     * once, when the finger leaves the search circle. For example, with a 30 px radius, a down at
     * (100,100) and a move to (120,125) give a distance of about 32, so the magnifier is shown.
     */
    private boolean onTouchMove(float x, float y) {
        if (!isTouchMoveAllowed()) {
            return false;
        }

        if (!touchDownSuccess) {
            return false;
        }

        if (touchDownObjectId == null) {
            return false;
        }

        if (!touchMoveMode) {
            float distance =
                    (float) GeometryUtility.distance(touchDownScreenPoint.x, touchDownScreenPoint.y,
                            x, y);
            if (distance > searchDistancePix) {
                touchMoveMode = true;
                showMapMagnifier(mapView);
            }
        }

        return true;
    }

    /**
     * The magnifier is restored first so it is reset even when no object was hit. In move mode the
     * lift is consumed without opening a dialog. Otherwise the options dialog opens for the object
     * picked on ACTION_DOWN, not the one under the lift point.
     */
    private boolean onTouchUp(float x, float y) {
        restoreMapMagnifier(mapView);

        if (touchDownObjectId == null) {
            return false;
        }

        if (touchMoveMode) {
            // todo Obsługa drag'n'drop.
            return true;
        }

        GotoPointDialogs.showPointOptionsDialog(
                gotoPointComponent,
                mapView,
                touchDownObjectId.id,
                touchDownObjectId.type);

        return true;
    }

    /**
     * Converts the tap and the pixel radius to map coordinates and searches the cache. A hit is
     * kept only when its id is below the component's goto object limit. In every other case
     * touchDownObjectId is cleared and false is returned, so move and up events then see no
     * object.
     */
    private boolean onTouchDown(float x, float y) {
        touchMoveMode = false;

        final MapViewSettings mapViewSettings = mapComponent.getMapViewSettings();
        // The radius is converted at the scale at the moment of the tap, so the search circle
        // covers the same screen area at any zoom.
        final double searchDistance = mapViewSettings.mapOffsetFromScreenOffset(searchDistancePix);
        final MapPoint searchPoint = mapViewSettings.mapCoordsFromScreenCoords(x, y);
        if (searchPoint == null) {
            throw new IllegalStateException("Search point cannot be a null reference.");
        }
        final MLasGotoObjectSelection newObjectId = findNearestObject(
                searchPoint.x, searchPoint.y, searchDistance);
        if (newObjectId != null) {
            touchDownObjectId = newObjectId;
        }
        touchDownScreenPoint.set(x, y);
        if (newObjectId != null && newObjectId.id < gotoPointComponent.getMaxGotoObjectsLimit()) {
            return true;
        }
        touchDownObjectId = null;
        return false;
    }

    /**
     * Scans the whole cache linearly. JTS distance is 0 when the point lies on the geometry or
     * inside a polygon, and such a hit ends the scan at once. Otherwise the strictly smaller
     * distance wins, so ties keep the earlier object. For example, with a radius of 5 and objects
     * at distances 3, 2 and 2, the second object is returned. The method returns null when nothing
     * lies within the radius.
     */
    private MLasGotoObjectSelection findNearestObject(double x, double y, double searchDistance) {
        MLasGotoObject candidate = null;
        Double minDistance = null;
        Point searchPoint = JtsGeometryHelper.createPoint(x, y);

        for (int i = 0; i < visibleObjectsCache.size(); i++) {
            MLasGotoObject naviMapObject = visibleObjectsCache.get(i);
            final Geometry geometry = naviMapObject.geometry;
            final double distance = geometry.distance(searchPoint);

            if (distance <= searchDistance && (minDistance == null || distance < minDistance)) {
                candidate = naviMapObject;
                if (distance == 0) {
                    break;
                } else {
                    minDistance = distance;
                }
            }
        }
        return candidate != null ? new MLasGotoObjectSelection(candidate.gotoObjectId, candidate.type) : null;
    }

    /**
     * Returns false, so onTouchMove returns false for every move and move mode is never entered.
     */
    public boolean isTouchMoveAllowed() {
        // TODO return selected object.isMoveable();
        return false;
    }

    /**
     * Saves the magnifier's current source and visibility so restoreMapMagnifier can put them
     * back, then forces a visible preview that follows the touch point.
     */
    private void showMapMagnifier(MapView mapView) {
        final MapViewMagnifier mapViewMagnifier = mapView.getMagnifier();
        originalPreviewSource = mapViewMagnifier.getPreviewSource();
        originalVisibilityMode = mapViewMagnifier.getVisibilityMode();
        mapViewMagnifier.setPreviewSource(MapViewMagnifier.PreviewSource.TOUCH_POINT);
        mapViewMagnifier.setVisibilityMode(MapViewMagnifier.VisibilityMode.VISIBLE);
    }

    /**
     * Non-null saved values mark that showMapMagnifier ran. Nulling them makes later calls no-ops,
     * so calling this from both onTouch and onTouchUp is harmless.
     */
    private void restoreMapMagnifier(MapView mapView) {
        if (originalVisibilityMode != null || originalPreviewSource != null) {
            final MapViewMagnifier mapViewMagnifier = mapView.getMagnifier();
            mapViewMagnifier.setVisibilityMode(originalVisibilityMode);
            mapViewMagnifier.setPreviewSource(originalPreviewSource);
            originalVisibilityMode = null;
            originalPreviewSource = null;
        }
    }

    @Override
    public boolean isRecycled() {
        return recycled;
    }

    @Override
    public void recycle() {
        mapComponent.unregisterOnMapChangeListener(onMapChangeListener);
        mapComponent.getLocalBroadcastManager().unregisterReceiver(gotoPointReceiver);
        gotoPointInfoPanel.recycle();

        recycled = true;
    }

    /**
     * Resolves the component's current selection through objectsIdMapping and returns the cached
     * copy in map coordinates. It returns null when nothing is selected or when the selected
     * object was left out of the last refresh. The bounds check guards against an index that no
     * longer fits the cache.
     */
    public MLasGotoObject getSelectedPoint() {
        MLasGotoObjectSelection objectSelection = gotoPointComponent.getSelection();
        if (objectSelection != null) {
            final SparseIntArray objectsMap = objectsIdMapping.get(objectSelection.type);
            final int index = objectsMap != null ? objectsMap.get(objectSelection.id, -1) : -1;
            if (index >= 0 && index < visibleObjectsCache.size()) {
                return visibleObjectsCache.get(index);
            }
        }
        return null;
    }

    /**
     * Rebuilds the cache from scratch. A map CRS of 0 or less yields an empty list, which clears
     * the cache and turns drawing off. Source geometries are treated as WGS84. For any other map
     * CRS, a WGS84-to-map transformation is built on each call, and each object is copied with a
     * transformed geometry while keeping its id, description, timestamp, visibility, number and
     * type.
     */
    public void refreshView(boolean refreshSelection) {

        int selectedMapCrs = AppProperties.getInstance().getSelectedMapCrs();
        List<MLasGotoObject> visibleGotoObjects = selectedMapCrs > 0 ?
                gotoPointComponent.getAllVisibleObjects() :
                new ArrayList<MLasGotoObject>();

        objectsIdMapping.clear();
        visibleObjectsCache.clear();

        SRSTransformation coordinatesTransform = null;
        if (selectedMapCrs != SpatialReferenceSystem.WGS84.srid) {
            coordinatesTransform = new SRSTransformation(
                    SpatialReferenceSystem.WGS84.srid, selectedMapCrs);
        }
        MLasGotoObject mapObject;
        for (MLasGotoObject object : visibleGotoObjects) {
            // Objects whose geometry does not fit the selected CRS are left out of both the cache
            // and the id mapping.
            if (!ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(
                    object.geometry, selectedMapCrs)) {
                continue;
            }

            switch (object.type) {
                case POINT:
                    if (coordinatesTransform != null) {
                        Geometry transformedGeom = coordinatesTransform
                                .getTransformation().transform((Point) object.geometry);
                        mapObject = new MLasGotoObject(object.gotoObjectId, object.description,
                                object.createTimestamp, transformedGeom, object.visible, object.objectNumber, object.type);
                        visibleObjectsCache.add(mapObject);
                    } else {
                        visibleObjectsCache.add(object);
                    }
                    break;
                case MULTILINESTRING:
                    if (coordinatesTransform != null) {
                        Geometry transformedGeom = coordinatesTransform
                                .getTransformation().transform((MultiLineString) object.geometry);
                        mapObject = new MLasGotoObject(object.gotoObjectId, object.description,
                                object.createTimestamp, transformedGeom, object.visible, object.objectNumber, object.type);
                        visibleObjectsCache.add(mapObject);
                    } else {
                        visibleObjectsCache.add(object);
                    }
                    break;
                case MULTIPOLYGON:
                    if (coordinatesTransform != null) {
                        Geometry transformedGeom = coordinatesTransform
                                .getTransformation().transform((MultiPolygon) object.geometry);
                        mapObject = new MLasGotoObject(object.gotoObjectId, object.description,
                                object.createTimestamp, transformedGeom, object.visible, object.objectNumber, object.type);
                        visibleObjectsCache.add(mapObject);
                    } else {
                        visibleObjectsCache.add(object);
                    }
                    break;
            }

            // The object was just appended, so its index is the last position in the cache.
            final int objectIndex = visibleObjectsCache.size() - 1;
            if (objectsIdMapping.get(object.type) != null) {
                objectsIdMapping.get(object.type).put(object.gotoObjectId, objectIndex);
            } else {
                final SparseIntArray idsMap = new SparseIntArray();
                idsMap.put(object.gotoObjectId, objectIndex);
                objectsIdMapping.put(object.type, idsMap);
            }
        }

        if (getGotoPointsCount() > 0)
            enableGotoDrawing = true;
        else enableGotoDrawing = false;


        // The panel is updated before the memory cache is cleared and the view invalidated, so the
        // next draw shows the new panel content.
        updateGotoPointInfoPanel();
        mapView.getMapComponent().clearMemoryCache(true);

        // Only callers that pass true move the map to the selection.
        if (refreshSelection) {
            zoomToSelectedObject();
        }
        mapView.invalidateView();
    }

    /**
     * Only recenters the map on the centroid of the cached, map-projected geometry; no scale is
     * set here.
     */
    private void zoomToSelectedObject() {
        MLasGotoObject gotoPoint = getSelectedPoint();
        if (gotoPoint != null) {
            // TODO Sprawdzić prostokąt widoczny po zpbliżeniu do celu.

            final Point centroid = gotoPoint.geometry.getCentroid();
            mapComponent.centerMapTo(centroid.getX(), centroid.getY());
        }
    }

    /**
     * Takes the start point from GPS or the map center in map coordinates and asks the selected
     * object for its destination point relative to that start. Geometries with more than one
     * coordinate also get a path length measured along the geometry. Both ends are brought to
     * WGS84 when a transformation exists, and then passed to MeasureHelper with the destination
     * first.
     */
    public void updateGotoPointInfoPanel() {
        final MLasGotoObject selectedObject = getSelectedPoint();
        if (selectedObject == null) {
            gotoPointInfoPanel.clearInfo();
            lastCenterPoint = null;
        } else {
            final Coordinate startingCoord = getStartingCoordinate(mapComponent.getGpsComponent(),
                    mapComponent.getMapViewSettings());
            // The panel is recomputed only after the start point moves by at least 0.0001 in map
            // units or the selected object changes. This keeps repeated refreshes from redoing the
            // azimuth and path calculation while the position is still.
            if (lastCenterPoint != null && selectedObject.gotoObjectId == lastInfoObjectId
                    && selectedObject.type == lastInfoObjectType
                    && startingCoord.distance(lastCenterPoint) < .0001) {
                return;
            }
            lastCenterPoint = new Coordinate(startingCoord);
            lastInfoObjectId = selectedObject.gotoObjectId;
            lastInfoObjectType = selectedObject.type;

            final Coordinate destinationCoord = selectedObject.getDestinationPoint(JtsGeometryHelper.createPoint(startingCoord.x, startingCoord.y));
            final Double distance;
            // A single-coordinate geometry such as a point has no path to measure, so the distance
            // passed to the panel is null.
            if (selectedObject.geometry.getCoordinates().length > 1) {
                distance = getDistanceFromPoint(selectedObject.geometry, destinationCoord);
            } else {
                distance = null;
            }
            final Coordinate transformedStartingCoord;
            final Coordinate transformedDestinationCoord;

            // This is null when the map is WGS84, and also before any map change has run
            // updateSRSTransformation.
            if (srsTransformation != null) {
                // Transformacja współrzędnych na WGS84.
                transformedStartingCoord = srsTransformation.getTransformation().transform(startingCoord);
                transformedDestinationCoord = srsTransformation.getTransformation().transform(destinationCoord);
            } else {
                transformedStartingCoord = startingCoord;
                transformedDestinationCoord = destinationCoord;
            }

            // Obliczenie azymutu i odległości
            DistanceBearing distanceBearing =
                    MeasureHelper.calcAzimuthAndDistance(transformedDestinationCoord,
                            transformedStartingCoord);
            gotoPointInfoPanel.showInfo(distanceBearing, distance, selectedObject.geometry
                    .getGeometryType());
        }
    }

    /**
     * Finds the segment nearest to the position, then walks the coordinates. At the first vertex
     * equal in 2D to that segment's start, summing begins from the position itself. Every later
     * vertex adds its distance from the previous one, through to the last coordinate. For example,
     * with (0,0),(10,0),(20,0) and position (5,0), it sums getDistanceBetween((10,0),(5,0)) and
     * getDistanceBetween((20,0),(10,0)). With fewer than two coordinates the pair is null and 0 is
     * returned.
     */
    public static double getDistanceFromPoint(Geometry geometry, Coordinate userPosition) {
        final Pair<Coordinate, Coordinate> startPair =
                findTheClosestPair(userPosition, geometry.getCoordinates());

        double distance = 0;
        boolean startCalculation = false;
        Coordinate prevC = null;
        for (Coordinate c : geometry.getCoordinates()) {
            if (!startCalculation && startPair != null
                    && startPair.first.equals2D(c)) {
                startCalculation = true;
                prevC = userPosition;
            } else if (startCalculation) {
                distance += JtsGeometryHelper.getDistanceBetween(c, prevC);
                prevC = c;
            }
        }
        return distance;
    }

    /**
     * Compares every consecutive pair as a 2D segment, dropping z. The strict comparison keeps the
     * earliest segment on ties, and the original array elements are returned. Fewer than two
     * points gives null.
     */
    public static Pair<Coordinate, Coordinate> findTheClosestPair(Coordinate p, Coordinate[] points) {
        Double minDist = null;
        Coordinate c1 = null;
        Coordinate c2 = null;
        for (int i = 0; i < points.length - 1; i++) {
            double dist = new LineSegment(
                    new Coordinate(points[i].x, points[i].y),
                    new Coordinate(points[i + 1].x, points[i + 1].y)).distance(p);
            if (minDist == null || dist < minDist) {
                minDist = dist;
                c1 = points[i];
                c2 = points[i + 1];
            }
        }
        if (c1 == null)
            return null;
        return new Pair<Coordinate, Coordinate>(c1, c2);
    }

    /**
     * Uses the last GPS packet only when localization and tracking are on and the validator
     * accepts the packet, with longitude as x and latitude as y. Without a WGS84-to-map
     * transformation it returns raw degrees. A packet that does not fit the map CRS falls through
     * to the map center, as do all other cases.
     */
    private Coordinate getStartingCoordinate(GpsMapComponent gpsComponent, MapViewSettings mapViewSettings) {
        if (gpsComponent != null && gpsComponent.isLocalizationEnabled()
                && gpsComponent.isTrackingEnabled() && gpsComponent.getLastGpsPacket() != null
                && GpsPacketValidator.isEligibleForDrawing(gpsComponent.getLastGpsPacket())) {
            final Point packetPoint = JtsGeometryHelper.createPoint(
                    gpsComponent.getLastGpsPacket().longitude, gpsComponent.getLastGpsPacket().latitude);
            packetPoint.setSRID(SpatialReferenceSystem.WGS84.srid);
            if (wgsToMapTransformation == null) {
                return JtsGeometryHelper.createCoordinate(packetPoint);
            } else {
                if (ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(packetPoint,
                        wgsToMapTransformation.getDstSRID())) {
                    return JtsGeometryHelper.createCoordinate(
                            wgsToMapTransformation.getTransformation().transform(packetPoint));
                }
            }
        }
        final MapPoint coords = mapViewSettings.getMapCenter();
        return new Coordinate(coords.x, coords.y);
    }

    /**
     * Both transformations are nulled for a WGS84 map, so callers use coordinates unchanged.
     */
    private void updateSRSTransformation() {
        final int selectedMapCrs = AppProperties.getInstance().getSelectedMapCrs();
        if (selectedMapCrs != SpatialReferenceSystem.WGS84.srid) {
            srsTransformation = new SRSTransformation(
                    selectedMapCrs, SpatialReferenceSystem.WGS84.srid);

            if (wgsToMapTransformation == null
                    || wgsToMapTransformation.getSrcSRID() != selectedMapCrs) {
                wgsToMapTransformation = new SRSTransformation(
                        SpatialReferenceSystem.WGS84.srid, selectedMapCrs);
            }
        } else {
            srsTransformation = null;
            wgsToMapTransformation = null;
        }
    }

    /**
     * Any list dialog already shown under the same tag is removed in the same transaction before
     * the new one is added, so at most one is present. commitAllowingStateLoss lets the commit
     * happen even after the activity state was saved, at the cost of the transaction possibly
     * being lost on restore.
     */
    private void showGotoListDialog() {
        final GotoObjectListDialog dialog = new GotoObjectListDialog();
        final FragmentManager fm = mapView.getFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        Fragment fragmentByTag = fm.findFragmentByTag(GotoObjectListDialog.TAG);
        if (fragmentByTag != null) {
            ft.remove(fragmentByTag);
        }
        ft.add(dialog, GotoObjectListDialog.TAG);
        ft.commitAllowingStateLoss();
    }

}
