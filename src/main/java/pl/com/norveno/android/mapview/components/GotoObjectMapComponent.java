/*
 * Manages the user's goto objects (points and objects taken from database tables) on the map,
 * keeping a cached copy of the selected object's id next to the one stored by
 * MLasGotoObjectsService. Adding is two-phase: the add-request methods check the limit and only
 * broadcast a dialog request, while the insert methods write to the service, optionally select the
 * new object and broadcast a map refresh. Every change that affects what is drawn ends with
 * refreshObjectsOnMap, and visibility and description changes also invalidate the map view. The
 * isActive flag, switched by start and stop, is what isComponentActive reports to the component
 * container.
 */
package pl.com.norveno.android.mapview.components;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectsService;
import pl.com.norveno.android.geo.MapUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Component responsible for managing of points which user marks on the map.
 * It supports multiple points at once. So point could be added, removed and selected from the active collection.
 */
public class GotoObjectMapComponent extends BroadcastingComponentBase implements MapViewComponent {

    private static final String TAG = GotoObjectMapComponent.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Thrown by prepareShareUrl when the object's geometry lies outside the full WGS84 extent.
     */
    public static class GoToOutsideExtendException extends Exception {}

    private final MapComponent mapComponent;
    private final MLasGotoObjectsService gotoObjectService;

    /**
     * Limit enforced by checkIfNewObjectCanBeAdded and passed to every getAllObjects query;
     * getMaxObjectNumber is not consulted for these.
     */
    private static final int MAX_GOTO_OBJECTS_LIMIT = 3;

    /**
     * Cached selection; refreshSelectedObjectId reloads it from the service, and setSelection
     * writes both this field and the service.
     */
    private MLasGotoObjectSelection selection = null;

    private boolean isActive = false;

    /**
     * The base class is given the map component's broadcast manager, and the goto service is the
     * shared singleton.
     */
    public GotoObjectMapComponent(MapComponent mapComponent) {
        super(mapComponent.getLocalBroadcastManager());
        this.mapComponent = mapComponent;
        gotoObjectService = MLasGotoObjectsService.getInstance();
    }

    public boolean isComponentActive() {
        return isActive;
    }

    /**
     * Prepares share url
     */
    public String prepareShareUrl(int objectId) throws GoToOutsideExtendException {
        try {
            MLasGotoObjectSelection sel = new MLasGotoObjectSelection(objectId, MLasGotoObjectType.POINT);
            MLasGotoObject object = gotoObjectService.findObjectById(sel);

            // A null object yields an empty url.
            if (object == null) {
                return "";
            }
            // A geometry outside the WGS84 full extent throws instead of producing a URL.
            if (!MapUtils.isPointInsideExtent(object.geometry, SpatialReferenceSystem.WGS84.getFullExtent())) {
                throw new GoToOutsideExtendException();
            }

            URLEncoder.encode(object.description, "UTF-8");

            Coordinate coord = object.geometry.getCoordinate();
            // The string resource is formatted with latitude first, so a coordinate with x = 21.0
            // and y = 52.2 is inserted as "52.2,21.0".
            return String.format(Locale.getDefault(), mapComponent.getAppContext().getString(R.string.goto_share_url), coord.y + "," + coord.x);
        } catch (UnsupportedEncodingException e) {
            // An encoding failure is logged and the method falls through to return an empty URL.
            Log.e(TAG, "Returning empty url because cannot encode: " + e.getMessage());
        }
        return "";
    }

    private void invalidateMapView() {
        mapComponent.invalidateMapView();
    }

    @Override
    protected void startComponentInstance(Context context) {
        isActive = true;
        super.startComponentInstance(context);
    }

    @Override
    public void stopComponentInstance() {
        isActive = false;
        super.stopComponentInstance();
    }

    /**
     * Returns currently selected point or <code>null</code> when there is no point selected.
     * 
     * @return Currently selected point or <code>null</code>.
     */
    public MLasGotoObjectSelection getSelection() {
        return selection;
    }

    /**
     * Returns maximal number of goto objects imposed by goto service.
     *
     * @return Maximal number of goto objects.
     */
    public int getMaxObjectNumber() {
        return gotoObjectService.getMaxObjectNumber();
    }

    public void refreshObjectsOnMap(boolean zoomToActive){
        // Sent at once through sendBroadcast rather than the delayed broadcastIntent, so repeated
        // refreshes are not merged into one.
        Intent i = new Intent("mapView:refreshGoto");
        i.putExtra("mapView:zoomToActive", zoomToActive);
        mapComponent.getLocalBroadcastManager().sendBroadcast(i);
    }

    public List<MLasGotoObject> getAllObjects(String filter) {
        // Each list query first reloads the selection from the service, so getSelection agrees
        // with the returned list.
        refreshSelectedObjectId();
        return MLasGotoObjectsService.getAllObjects(getMaxGotoObjectsLimit(), false, filter);
    }

    public List<MLasGotoObject> getAllObjects() {
        refreshSelectedObjectId();
        return MLasGotoObjectsService.getAllObjects(getMaxGotoObjectsLimit(), false);
    }

    public List<MLasGotoObject> getAllVisibleObjects() {
        refreshSelectedObjectId();
        // Differs from getAllObjects() only in passing true for the boolean argument.
        return MLasGotoObjectsService.getAllObjects(getMaxGotoObjectsLimit(), true);
    }

    public void refreshSelectedObjectId(){
        selection = gotoObjectService.getSelectedObjectId();
    }

    public boolean addScreenPointAndSelect(float x, float y) {
        // True means only that the edit-dialog request was broadcast; no object exists yet at this
        // point.
        if (addGotoPointOnScreen(x, y)) {
            refreshObjectsOnMap(false);
            return true;
        }
        return false;
    }

    public boolean checkIfNewObjectCanBeAdded(){
        // With the limit of 3, a store already holding 3 objects gives false. The toast is posted
        // to the main looper so this check can be called from a non-UI thread.
        if (gotoObjectService.getAllObjectsCount() >= getMaxGotoObjectsLimit()) {
            new Handler(mapComponent.getAppContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mapComponent.getAppContext(), R.string.goto_point_tool_warning_cannot_add_more_points, Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }
        return true;
    }

    private boolean addGotoPointFromMap(MapPoint mapLocation, int srid, boolean selectNewObject) {
        // The null check runs before the limit check, so a null location throws even when the
        // store is full.
        if (mapLocation == null) {
            throw new IllegalArgumentException("Map location cannot be a null reference.");
        }

        // When the limit is reached the list dialog is requested instead, and the caller gets
        // false.
        if(!checkIfNewObjectCanBeAdded()) {
            // show list, so user can remove some points
            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("goto:showGotoListDialog"));
            return false;
        }

        // The edit dialog receives the map location, its SRID and whether the new object should be
        // selected.
        final Intent intent = new Intent("goto:showEditDialog");
        intent.putExtra("NEW_POINT_KEY", mapLocation);
        intent.putExtra("NEW_POINT_SRID_KEY", srid);
        intent.putExtra("SELECT_NEW_OBJECT_KEY", selectNewObject);
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);

        return true;
    }

    private boolean addGotoPointOnScreen(float x, float y) {
        // Screen pixels are converted through the current map view settings, and the SRID is the
        // map CRS selected in app properties; points added this way are always selected.
        final MapPoint mapLocation = mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(x, y);
        final int srid = AppProperties.getInstance().getSelectedMapCrs();

        return addGotoPointFromMap(mapLocation, srid, true);
    }

    public void addGotoObject(final String objectTableName, final long objectPkuid, MLasGotoObjectType type, boolean selectNewObject) {
        // Same limit gate as addGotoPointFromMap, but the caller gets no result.
        if(!checkIfNewObjectCanBeAdded()) {
            // show list, so user can remove some points
            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("goto:showGotoListDialog"));
            return;
        }
        final Intent intent = new Intent("goto:showEditDialog");
        intent.putExtra("objectTable", objectTableName);
        intent.putExtra("objectPkuid", objectPkuid);
        intent.putExtra("SELECT_NEW_OBJECT_KEY", selectNewObject);
        intent.putExtra("objectType", type);
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
    }

    public void addGotoPoint(Point location, String description, Integer color, boolean selectNewObject) {
        final Date timeCreation = new Date();
        // The point is stored with its own SRID and the current time; the returned object supplies
        // the id used for selection.
        final MLasGotoObject object = gotoObjectService.insertPoint(location, location.getSRID(), description, timeCreation, true, color);
        if (selectNewObject) {
            this.setSelection(new MLasGotoObjectSelection(object.gotoObjectId, MLasGotoObjectType.POINT));
        }

        // Refreshes with zoomToActive true, unlike removals and visibility changes, which pass
        // false.
        refreshObjectsOnMap(true);
    }

    public void addGotoObjectFromDb(MLasGotoObjectType objectType, String objectTableName, long objectPkuid, String name, Integer color, boolean selectNewObject) {
        final Date timeCreation = new Date();
        final MLasGotoObject object = gotoObjectService.insertNewGotoObject(objectType, objectTableName, objectPkuid, name, timeCreation, true, color);
        if (selectNewObject) {
            this.setSelection(new MLasGotoObjectSelection(object.gotoObjectId, object.type));
        }
        refreshObjectsOnMap(true);
    }

    public void addGotoObject(MLasGotoObjectType objectType, Geometry goto_geom, String name, Integer color, boolean selectNewObject, boolean visible) {
        final Date timeCreation = new Date();
        // Unlike the other insert methods, the refresh below happens only when the new object is
        // selected.
        final MLasGotoObject object = gotoObjectService.insertNewGotoObject(objectType, goto_geom, name, timeCreation, color, visible);
        if (selectNewObject) {
            this.setSelection(new MLasGotoObjectSelection(object.gotoObjectId, object.type));
            refreshObjectsOnMap(true);
        }
    }

    public int getVisibleObjectCount(){
        // With no service the count falls back to 0.
        if (gotoObjectService != null) {
            return gotoObjectService.getVisibleObjectsCount();
        }
        return 0;
    }

    public void setObjectDescription(MLasGotoObjectType type, int id, String newDescription) {
        gotoObjectService.updateObjectDescription(type, id, newDescription);
        refreshObjectsOnMap(false);
        invalidateMapView();
    }

    public void removeAllObjects() {
        gotoObjectService.deleteAllObjects();
        // Only the cached selection is cleared here; the refresh follows regardless of whether
        // anything was selected.
        selection = null;
        refreshObjectsOnMap(false);
    }

    public boolean removeObject(MLasGotoObjectSelection selection) {
        // Clearing a matching selection first makes setSelection(null) broadcast its own refresh
        // in addition to the one after deletion. The method returns true in every case.
        if (this.selection != null && this.selection.equals(selection)) {
            setSelection(null);
        }

        gotoObjectService.deleteObject(selection);
        refreshObjectsOnMap(false);

        return true;
    }

    /**
     * Returns goto object for given selection.
     *
     * @param selection The selection identifying the object.
     * @return Found object or {@code null}.
     */
    public MLasGotoObject findGotoObject(MLasGotoObjectSelection selection) {
        return gotoObjectService.findObjectById(selection);
    }

    public void setSelection(MLasGotoObjectSelection objectId) {
        // Null clears the selection in both the service and the cache and refreshes the map.
        if (objectId == null) {
            gotoObjectService.setSelectedObjectId(null);
            this.selection = null;
            refreshObjectsOnMap(false);
        } else if (this.selection == null || !objectId.equals(this.selection)) {
            gotoObjectService.setSelectedObjectId(objectId);
            this.selection = objectId;
            MLasGotoObject obj = findGotoObject(objectId);
            if (obj != null) {
                // A hidden object is made visible when selected, so the selection is always
                // drawable; setObjectVisibility itself refreshes and invalidates, before the
                // refresh below.
                if (!obj.visible) { // if object is not visible, set it's visibility to true
                    this.setObjectVisibility(objectId, true);
                }
            }
            refreshObjectsOnMap(false);
        }
    }

    public void setObjectVisibility(MLasGotoObjectSelection objectId, boolean newVisible) {
        // Hiding the selected object drops the selection first; showing an object never changes
        // the selection.
        if (!newVisible && this.selection != null && this.selection.equals(objectId)) { // clear selection if object is removed from map
            gotoObjectService.setSelectedObjectId(null);
            this.selection = null;
        }

        gotoObjectService.updateObjectVisible(objectId, newVisible);
        refreshObjectsOnMap(false);
        invalidateMapView();
    }

    public boolean addRealCoords(int srid, double left, double top) {
        // Left is used as x and top as y; points added this way are not selected.
        MapPoint mapPoint = new MapPoint(left, top);
        return addGotoPointFromMap(mapPoint, srid, false);
    }

    /**
     * Return count of goto objects in db.
     * @return Returns count of goto objects in db.
     */
    public int getGotoObjectsCount() {
        return gotoObjectService.getAllObjectsCount();
    }

    public void setAllObjectsVisibility(boolean newVisible) {
        gotoObjectService.updateAllObjectsVisible(newVisible);
        // Making all objects visible keeps the current selection, while hiding them all clears it
        // in both places.
        if (!newVisible) { // if set all to hidden then deselect...
            gotoObjectService.setSelectedObjectId(null);
            selection = null;
        }
        refreshObjectsOnMap(false);
        invalidateMapView();
    }

    public int getMaxGotoObjectsLimit() {
        return MAX_GOTO_OBJECTS_LIMIT;
    }
}
