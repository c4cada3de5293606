/*
 * Turns a single-finger tap on the map into a lookup on the visible layer named by WYDZ_POL, then
 * launches an external application with the ADR_LES attribute of the first hit.
 * MTaksShearchAsyncTask converts the tap to map coordinates off the UI thread and builds a square
 * search extent from a fixed dp offset. It collects filter conditions from style rules that fit
 * the current scale, queries rows through searchForGeometry, then narrows them with the size and
 * distance filters. lunchMTaks either reports an empty result or highlights the first geometry on
 * a temporary selection layer; after a short blink, showResult sends the launch intent. The
 * showStarted flag blocks new taps from acceptance until a result is handled, mapNavigationMode
 * decides whether touches go to the map or to identification, and executeTool must run first
 * because it sets the display metrics used for the offset and style rules.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.GeometryWithDataRow;
import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.mapview.commons.SelectionStyleHolder;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.MapToolType;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldHelper;
import pl.com.norveno.android.sld.WhereCondition;
import pl.com.norveno.android.tileproviders.AMLTileRenderer;

/**
 * Map tool that searches the visible "wydz_pol" vector layer at the position tapped by the user
 * and opens the forest address ("adr_les" attribute) of the found object in the mTaks application.
 * Screen neighborhood of the tap is searched, and only style rules that fit the scale currently
 * set on the active map are considered.
 * Found features are additionally filtered by geometry size and distance from the tap point.
 *
 * By clicking 'Identify geometry' button, user can decide if touch events will be used for
 * map navigation or for object identification.
 *
 * When the tap does not hit any object, identification cancels with message.
 *
 * All AML queries are executed using AsyncTask (in background), dialog progress
 * is shown during search operations.
 *
 * To use this tool as one time identification tool pass in Bundle key singleShowMode with value true.
 * In this mode the tool is immediately in identification mode, no toolbar button is added and
 * finish() is called once the result has been handled (also when nothing was found).
 */
public class MtaksAddressIdentificationTool extends CustomMapToolBase implements View.OnTouchListener {

    public static final String CENTER_POINT_PARAM = "centerPoint";
    /**
     * Bundle key read by the Bundle constructor and written by onSaveInstanceState, so the
     * one-shot mode survives a state save and restore.
     */
    public static final String SINGLE_SHOW_MODE_PARAM = "singleShowMode";
    static final String TAG = "ObjectIdentificationTool";

    /**
     * showResult asks the PackageManager for a launch intent for this package; a missing intent is
     * treated as "not installed".
     */
    private static final String MTAKS_PACKAGE = "pl.com.jaldetra.mtaks";                      //Nazwa pakietu mTaks
    private static final String MTAKS_ACTION = "OPEN_ADDRESS";                               //Nazwa akcji wysylanej do mTaks
    private static final String MTAKS_ADDRESS_EXTRA = "mtaks_address_extra";                 //Konkretny adres dla dodatku mTaks


    /**
     * Stays null in single show mode, because addMapToolbarItems returns before creating the
     * button.
     */
    private ImageButton identifyObjectButton = null;

    static final boolean DEBUG = false;

    /**
     * Half the side of the square search area, in density-independent pixels; calcFingerOffset
     * converts it to map units.
     */
    private static final int fingerOffset = 15;

    /**
     * Name of the only layer that getVisibleVectorLayers accepts.
     */
    private static final String WYDZ_POL = "wydz_pol";
    /**
     * Attribute name matched case-insensitively in showResult; its value becomes the intent extra.
     */
    private static final String ADR_LES = "adr_les";


    /**
     * Filled in executeTool and read by calcFingerOffset and SldHelper.getRulesForStyle, so no
     * search may start before the tool is executed.
     */
    private DisplayMetrics metrics = null;


    /**
     * Geometry type the current selection layer was created for; showSelectedRecord reuses the
     * layer only while the type matches.
     */
    private GeometryType selectionLayerGeometryType = null;
    private MemoryMapLayer<Geometry, Object> selectionMemoryLayer = null;


    /**
     * Most recently started search; searchForObject inspects its status to decide between
     * cancelling and starting a new one.
     */
    private MTaksShearchAsyncTask searchTask;
    private boolean singleShowMode = false;
    /**
     * Set true when onTouch accepts a tap and reset by lunchMTaks (empty result) or showResult;
     * while true, further taps are ignored.
     */
    private boolean showStarted = false;
    /**
     * When true, touches pass through to the map and panning is allowed; when false, taps start
     * identification.
     */
    private boolean mapNavigationMode = false;


    /**
     * The Bundle is also handed to the base class; the flag defaults to false when the key is
     * absent.
     */
    public MtaksAddressIdentificationTool(Bundle singleShowMode) {
        super(singleShowMode);
        this.singleShowMode = singleShowMode.getBoolean(SINGLE_SHOW_MODE_PARAM, false);
    }

    public MtaksAddressIdentificationTool(boolean singleShowMode) {
        super();
        this.singleShowMode = singleShowMode;
    }

    /**
     * Writing the flag here lets the Bundle constructor restore the same mode later.
     */
    @Override
    public void onSaveInstanceState(Bundle customToolData) {
        super.onSaveInstanceState(customToolData);
        customToolData.putBoolean(SINGLE_SHOW_MODE_PARAM, singleShowMode);
    }

    /**
     * Returns null when the map view's context is not a TaxusOrmLiteActivity; the query methods
     * below call it without a null check.
     */
    protected MetaDatabaseHelper getHelper() {
        Context appContext = getMapView().getContext();
        MetaDatabaseHelper helper = null;
        if (appContext instanceof TaxusOrmLiteActivity) {
            helper = (MetaDatabaseHelper) ((TaxusOrmLiteActivity) appContext).getHelper();
            return helper;
        }
        return null;
    }

    protected DisplayMetrics getMetrics() {
        return metrics;
    }


    protected boolean isInSingleShowMode() {
        return singleShowMode;
    }


    protected void setShowStarted(boolean showStarted) {
        this.showStarted = showStarted;
    }

    /**
     * Returns the first matching map layer, or null when none is visible or named WYDZ_POL.
     */
    protected MapLayer getVisibleVectorLayers() throws SQLException {
        Dao<MapLayer, Integer> mapLayerDao = getHelper().getDaoFor(MapLayer.class);

        QueryBuilder<Layer, Integer> layersQueryBuilder = getHelper().getDaoFor(Layer.class).queryBuilder();
        layersQueryBuilder.where().eq("type", Layer.LayerType.VECTOR.toString());

        int selectedMapId = AppProperties.getInstance().getSelectedMapId();

        // Joins map layers with VECTOR layers and keeps rows where map_id equals the selected map
        // or is null; or(2) joins those two clauses, then visible and name must also match, and
        // order_key ascending picks the first.
        MapLayer mapLayer = mapLayerDao.queryBuilder()
                .join(layersQueryBuilder)
                .orderBy("order_key", true)
                .where()
                .eq("map_id", selectedMapId)
                .isNull("map_id").or(2)
                .and()
                .eq("visible", true)
                .and()
                .eq("name", WYDZ_POL)
                .queryForFirst();

        return mapLayer;
    }


    private void searchForObject(float x, float y) {

        Log.d(TAG, "Searching mTaks area");


        // Cancel the search if one is still running, otherwise start a new one.
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(true);
        } else {
            // Only screen coordinates are stored here; the task converts them to map coordinates
            // in doInBackground.
            searchTask = new MTaksShearchAsyncTask(new PointF(x, y));
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Builds the column list from the layer's attributes, queries rows inside the search extent
     * that satisfy the rule conditions, and wraps each row as an IdentifiedGeometryObject; returns
     * null when nothing is found.
     */
    protected List<IdentifiedGeometryObject> searchForGeometry(int mapCrs, MapLayer mapLayer,
                                                               List<WhereCondition> whereCondition,
                                                               MapExtent searchExtent) {

        LayerVector layerVector = (LayerVector) mapLayer.getLayer().getData();

        List<String> attributesToGet = new ArrayList<>();
        LayerVectorAttributeType geometryType = null;
        for (LayerVectorAttribute column : layerVector.getAttributes()) {
            // The column named Geometry passes regardless of its visibility flag, so a layer whose
            // geometry column is hidden can still be identified.
            if (column.isVisible() || "Geometry".equalsIgnoreCase(column.getColumnName())) {
                if (LayerVectorAttributeType.DATE.equals(column.getTypeEnum())) {
                    //Date columns are retrieved using SQL functions -> IFNULL(date(column), '')
                    attributesToGet.add("IFNULL(date(" + column.getColumnName() + "), '')" + " as " + column.getColumnName());
                } else if (!"Geometry".equalsIgnoreCase(column.getColumnName())) {
                    attributesToGet.add(column.getColumnName());
                } else {
                    // The geometry column itself is not added to the requested attributes; only
                    // its type is kept for the result objects.
                    geometryType = column.getTypeEnum();
                }
            }
        }

        // Reached when the layer has no column named Geometry at all.
        if (geometryType == null) {
            throw new IllegalArgumentException("Layer with no geometry attribute cannot be identified (" + mapLayer.getName() + ")");
        }


        List<GeometryWithDataRow> geometriesFromLayer = AMLDatabase.getInstance().getObjectForIdentification(mapCrs,
                layerVector.getCrs(), searchExtent, attributesToGet, layerVector.getDataTableName(),
                layerVector.getMonitorings(), whereCondition);

        // Null rather than an empty list, which the search task checks before filtering.
        if (geometriesFromLayer == null || geometriesFromLayer.isEmpty()) {
            return null;
        }


        int srid;
        try {
            // The SRID is looked up once from the first row's layer name, so every returned object
            // gets the same SRID and proj4 string.
            srid = QueryHelper.getVectorLayerSrid(getHelper(), geometriesFromLayer.get(0).layerName);
        } catch (SQLException e) {
            e.printStackTrace();
            //Fall back to the SRID stored in the geometry itself
            srid = geometriesFromLayer.get(0).geometry.getSRID();
        }


        String proj4string = AMLDatabase.getInstance().getProj4StringFor(srid);

        List<IdentifiedGeometryObject> identifiedGeometryObjects = new ArrayList<>();
        IdentifiedGeometryObject identifiedGeometryObject;

        for (GeometryWithDataRow geometryFromLayer : geometriesFromLayer) {
            identifiedGeometryObject = new IdentifiedGeometryObject(geometryFromLayer.geometry,
                    geometryFromLayer.objectId, geometryFromLayer.layerName, mapLayer.getName(),
                    srid, proj4string, geometryType, layerVector.isEditable(), false);
            // All layer columns are scanned here, not only the visible ones; a column is attached
            // only when the row returns a non-null value for it.
            for (LayerVectorAttribute column : layerVector.getAttributes()) {
                String value = geometryFromLayer.getColumnValue(column.getColumnName());
                if (value != null) {
                    identifiedGeometryObject.addAttribute(column.getColumnName(), value,
                            column.getName(),
                            column.getTypeEnum());
                }
            }
            identifiedGeometryObjects.add(identifiedGeometryObject);
        }
        if (identifiedGeometryObjects.size() > 0) {
            return identifiedGeometryObjects;
        }
        return null;
    }


    /**
     * Handles the search result on the UI thread. An empty or null list shows a toast, finishes
     * the tool in single show mode and clears showStarted so the next tap is accepted. Otherwise
     * showStarted stays true until showResult runs.
     */
    protected void lunchMTaks(List<IdentifiedGeometryObject> mTaksToProcess) {
        if (mTaksToProcess == null || mTaksToProcess.size() < 1) {
            Toast.makeText(MapComponent.getInstance().getAppContext(),
                    R.string.object_identification_no_gemetry, Toast.LENGTH_SHORT).show();
            if (singleShowMode) {
                finish();
            }
            showStarted = false;
            return;
        }

        invalidateMapView();
        showSelectedRecord(mTaksToProcess);

    }


    /**
     * Drops polygon results whose envelope is both wider and taller than the visible extent after
     * expand(2); other geometry types are kept. For example, against a 200 by 100 expanded extent,
     * a 300 by 150 envelope is removed, but 300 by 80 is kept because both sizes must exceed.
     */
    protected void filterResultWithSize(List<IdentifiedGeometryObject> geometries, MapExtent mapExtent) {
        MapExtent extentBigger = mapExtent.expand(2);
        List<IdentifiedGeometryObject> toRemove = new ArrayList<IdentifiedGeometryObject>();
        for (int i = 0; i < geometries.size(); i++) {
            String geometryType = geometries.get(i).getGeometry().getGeometryType();
            if (geometryType.equalsIgnoreCase(GeometryType.MULTIPOLYGON.toString())
                    || geometryType.equalsIgnoreCase(GeometryType.POLYGON.toString())) {
                Polygon polygonBbox = (Polygon) geometries.get(i).getGeometry().getEnvelope();
                Coordinate[] bboxCoordinates = polygonBbox.getCoordinates();

                // In a JTS envelope polygon the ring runs (minx,miny), (minx,maxy), (maxx,maxy),
                // (maxx,miny), so index 2 minus 0 gives the width and 1 minus 0 gives the height.
                double geomBoundsWidth = bboxCoordinates[2].x - bboxCoordinates[0].x;
                double geomBoundsHeight = bboxCoordinates[1].y - bboxCoordinates[0].y;

                if (extentBigger.getWidth() < geomBoundsWidth && extentBigger.getHeight() < geomBoundsHeight) {
                    toRemove.add(geometries.get(i));
                }
            }
        }

        // Removal is collected first and applied afterwards so the index loop above is not
        // disturbed; the caller's list is changed in place.
        geometries.removeAll(toRemove);
    }


    protected void filterResultsWithDistance(List<IdentifiedGeometryObject> geometries, MapPoint mapPoint, double
            distance) {
        List<IdentifiedGeometryObject> toRemove = new ArrayList<IdentifiedGeometryObject>();
        Point point = JtsGeometryHelper.createPoint(mapPoint);
        for (int i = 0; i < geometries.size(); i++) {
            /*Points are always kept, only other geometries
             * farther than the given distance are removed
             * */
            if (!geometries.get(i).getGeometry().getGeometryType().equalsIgnoreCase("POINT")
                    && geometries.get(i).getGeometry().distance(point) > distance) {
                toRemove.add(geometries.get(i));
            }
        }

        geometries.removeAll(toRemove);
    }


    /**
     * Uses only the first object in the list, looks up its ADR_LES value and starts the external
     * application with it. In single show mode it always ends by finishing the tool, whether or
     * not anything was launched.
     */
    protected void showResult(List<IdentifiedGeometryObject> layersToIdentifyItems) {

        if (layersToIdentifyItems.size() > 0) {

            // Recycler may be run before async task execution
            if (isRecycled()) {
                return;
            }

            // Stays empty when the first object has no ADR_LES attribute, and that empty value is
            // still sent as the extra.
            String adresLES = "";

            final List<IdentifiedGeometryObject.IdentifiedGeometryObjectAttribute> attribs
                    = layersToIdentifyItems.get(0).getAttributes();

            for (final IdentifiedGeometryObject.IdentifiedGeometryObjectAttribute attribut : attribs) {
                if (attribut.attributeName.equalsIgnoreCase(ADR_LES)) {
                    adresLES = attribut.attributeValue;
                    break;
                }
            }

            try {
                PackageManager packageManager = getMapComponent().getAppContext().getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage(MTAKS_PACKAGE);
                // No launch intent means mTaks is not installed
                if (intent == null) {
                    // Throwing here lets the missing-application case share the toast in the catch
                    // block with a failed startActivity.
                    throw new ActivityNotFoundException();
                }
                intent.setAction(MTAKS_ACTION);
                intent.putExtra(MTAKS_ADDRESS_EXTRA, adresLES);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getMapComponent().getAppContext().startActivity(intent);

            } catch (ActivityNotFoundException e) {
                Toast.makeText(getMapComponent().getAppContext(), getMapComponent().getAppContext().getString(R.string.mtaks_is_not_instaled), Toast.LENGTH_SHORT).show();

            }

        }
        //When single show mode is triggered this tool should be finished
        if (singleShowMode) {
            finish();
        }
        showStarted = false;
    }


    /**
     * Following methods are used to handle screen touches
     * and move differently according to currently active mode
     */

    @Override
    public boolean addMapToolbarItems(MapViewBase mapView) {

        clearToolbar();

        if (!(mapView instanceof MapViewBaseWithToolbar)) {
            throw new IllegalStateException("Cannot add map toolbar items to non MapViewToolbar instances");
        }

        /*When tool is in single show mode toolbar map should not be displayed*/
        if (singleShowMode) {
            return false;
        }
        identifyObjectButton = addImageButtonToMapToolbar((MapViewBaseWithToolbar) mapView, null,
                R.drawable.object_identification, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setOperationMode(!mapNavigationMode);
                    }
                }, null
        );


        updateMapToolbarItems();
        return super.addMapToolbarItems(mapView);

    }

    /**
     * Metrics are stored before the single show mode return, so one-shot searches can still
     * compute offsets. In that mode mapNavigationMode keeps its initial false, so the tool starts
     * identifying at once.
     */
    @Override
    protected void executeTool() {
        super.executeTool();

        metrics = MapComponent.getInstance().getAppContext().getResources().getDisplayMetrics();

        //    in single show mode the operation mode is not changed here
        if (singleShowMode) {
            return;
        }
        setOperationMode(false);
    }

    /**
     * Panning is allowed only in navigation mode; any other navigation tool is always allowed, so
     * taps in identification mode are not turned into pans.
     */
    @Override
    public boolean isNavigationToolAllowed(MapToolType navigationTool) {
        return mapNavigationMode || navigationTool != MapToolType.PAN;
    }

    /**
     * Returning false hands the event back to the map view, and returning true consumes it. Only a
     * one-finger ACTION_DOWN is accepted, and showStarted is set before the search so that a
     * second tap during the search is ignored.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        //Ignore touch events when map navigation is in use
        if (mapNavigationMode) {
            return false;
        }

        //Tool was recycled
        if (isRecycled()) {
            return false;
        }

        //Ignore touches while a previous search is still being shown
        if (showStarted) {
            return false;
        }


        if (event.getAction() != MotionEvent.ACTION_DOWN || event.getPointerCount() != 1) {
            return false;
        }

        showStarted = true;

        showScreenPositionInfo(event.getX(), event.getY());

        return true;
    }

    /**
     * Removes the temporary selection layer after the base class has recycled the tool.
     */
    @Override
    protected void recycleTool() {
        super.recycleTool();
        removeSelectionMemoryLayer();
    }

    /**
     * Detaches the selection layer from the map view's temporal layers and recycles it; nothing
     * happens when no layer was ever created.
     */
    private void removeSelectionMemoryLayer() {
        // remove "selection" memory layer
        if (selectionMemoryLayer == null) {
            return;
        }
        getMapView().getTemporalLayers().removeLayer(selectionMemoryLayer);
        selectionMemoryLayer.recycle();
    }


    /**
     * Run query execution asynchronously and return result
     *
     * @param x - x screen coordinate for query
     * @param y - y screen coordinate for query
     */
    public void showScreenPositionInfo(float x, float y) {
        searchForObject(x, y);
    }


    /**
     * Highlights the first geometry only, replacing the selection layer when its geometry type
     * differs from the previous one. A background task then blinks the highlight and hands the
     * list to showResult, with the screen orientation locked for the duration.
     */
    private void showSelectedRecord(final List<IdentifiedGeometryObject> list) {

        final GeometryType geometryType = JtsGeometryHelper.getGeometryType(list.get(0).getGeometry());

        // add or update "selection" memory layer
        if (selectionMemoryLayer != null && geometryType == selectionLayerGeometryType) {
            selectionMemoryLayer.clear();
        } else {
            removeSelectionMemoryLayer();
            selectionLayerGeometryType = geometryType;
            addSelectionMemoryLayer();
        }

        addGeometryToSelectionLayer(list.get(0).getGeometry());


        // Recycler may be run before async task execution.
        if (isRecycled()) {
            return;
        }

        // doInBackground only sleeps through the blink and returns its input unchanged;
        // onPostExecute then runs showResult on the UI thread.
        new AsyncTask<List<IdentifiedGeometryObject>, Void, List<IdentifiedGeometryObject>>() {
            @Override
            protected void onPreExecute() {
                ScreenOrientationHelper.lockScreenOrientation((Activity) getMapView().getContext());
            }

            @Override
            protected List<IdentifiedGeometryObject> doInBackground(List<IdentifiedGeometryObject>... params) {
                blinkSelectionLayer();
                return params[0];
            }

            @Override
            protected void onPostExecute(List<IdentifiedGeometryObject> attributeValues) {

                try {
                    showResult(attributeValues);
                } finally {
                    // The unlock sits in finally so that an exception from showResult cannot leave
                    // the orientation locked.
                    ScreenOrientationHelper.unlockScreenOrientation((Activity) getMapView().getContext());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, list);


    }

    /**
     * Runs on the worker thread: it hides, shows and then clears the highlight at 300 ms steps,
     * about 900 ms in total, redrawing after each change. The selection is empty again before
     * showResult launches anything.
     */
    private void blinkSelectionLayer() {
        if (isRecycled()) {
            return;
        }

        try {
            Thread.sleep(300);
            selectionMemoryLayer.setVisible(false);
            invalidateMapView();
            Thread.sleep(300);
            selectionMemoryLayer.setVisible(true);
            invalidateMapView();
            Thread.sleep(300);
            selectionMemoryLayer.clear();
            invalidateMapView();
        } catch (InterruptedException e) {
            Log.w(tag, "InterruptedException: " + e.getMessage());
        }
    }

    private void addGeometryToSelectionLayer(Geometry geometry) {
        selectionMemoryLayer.addGeometry(geometry);

        // refresh map
        invalidateMapView();
    }

    /**
     * The symbolizer is chosen from the geometry type stored in selectionLayerGeometryType, so
     * that field must be set before this call.
     */
    private <T extends Geometry> void addSelectionMemoryLayer() {
        selectionMemoryLayer = getMapView().getTemporalLayers().addMemoryLayer(selectionLayerGeometryType, SelectionStyleHolder.getSelectionSymbolizerFor(getMapView().getContext(), selectionLayerGeometryType));
    }

    /**
     * Does nothing when the mode is unchanged; otherwise it stores the mode and refreshes the
     * button state.
     */
    private void setOperationMode(boolean mapNavigationMode) {
        if (this.mapNavigationMode == mapNavigationMode) {
            return;
        }
        this.mapNavigationMode = mapNavigationMode;
        updateMapToolbarItems();
    }

    /**
     * The button shows as selected while the tool is in identification mode.
     */
    private void updateMapToolbarItems() {

        // Recycler may be run before async task execution
        if (isRecycled()) {
            return;
        }
        identifyObjectButton.setSelected(!mapNavigationMode);
    }


    /**
     * Search pipeline run for one tap: it shows the progress dialog, queries and filters in the
     * background, then passes the result to lunchMTaks.
     */
    private class MTaksShearchAsyncTask extends AsyncTask<Void, Void, List<IdentifiedGeometryObject>> {

        private final PointF pointF;

        public MTaksShearchAsyncTask(PointF pointF) {
            this.pointF = pointF;
        }

        /**
         * Works out the map point, search half-size and current scale, then the filter conditions
         * from style rules. After that it queries the layer and applies the size and distance
         * filters. SQL or IO errors are logged and yield null, which the user sees as the "no
         * geometry" toast.
         */
        @Override
        protected List<IdentifiedGeometryObject> doInBackground(Void... params) {
            MapViewSettings mapViewSettings = MapComponent.getInstance().getMapViewSettings();
            MapPoint mapPoint = mapViewSettings.mapCoordsFromScreenCoords(pointF.x, pointF.y);
            double offset = calcFingerOffset(mapViewSettings);
            double scale = calcMapScale(mapViewSettings);

            // The search extent is a square centred on the tap; for a tap at (1000, 2000) with
            // offset 15, it spans x 985 to 1015 and y 1985 to 2015.
            MapExtent searchExtent = new MapExtent(mapPoint.x - offset, mapPoint.y - offset, mapPoint.x + offset, mapPoint.y + offset);

            try {
                int mapCrsId = AppProperties.getInstance().getSelectedMapCrs();

                MapLayer visibleLayer = getVisibleVectorLayers();

                if (visibleLayer != null) {
                    // prepare data table (check if exits, is ok etc)
                    QueryHelper.getLayerData(getHelper(), visibleLayer.getLayer());

                    /*
                     * Check if any rule that contains filter fits current map scale
                     */
                    boolean anyStyleForScaleFound = false;
                    List<WhereCondition> whereConditionList = new ArrayList<WhereCondition>();

                    List<Rule> rules = SldHelper.getRulesForStyle(MapComponent.getInstance().getAppContext(), visibleLayer.getStyle(), metrics);
                    for (int index = 0; index < rules.size(); index++) {
                        Rule rule = rules.get(index);

                        if (!anyStyleForScaleFound) {
                            anyStyleForScaleFound = rule.checkIfScaleFits((float) scale);
                        }

                        // Only rules that fit the current scale and carry a filter produce a
                        // condition; rules without a filter add nothing.
                        if (rule.checkIfScaleFits((float) scale) && rule.getRuleFilterExpression() != null) {
                            /*
                            The rule index within the style is used as the rule number.
                            */
                            WhereCondition whereCondition = new WhereCondition(rule.getRuleFilterExpression(), index, true);
                            whereConditionList.add(whereCondition);
                        }
                    }


                    List<IdentifiedGeometryObject> geometriesToIdentify = null;
                    List<IdentifiedGeometryObject> geometries = searchForGeometry(mapCrsId, visibleLayer,
                            whereConditionList, searchExtent);

                    // Both filters edit the list in place, so the result can be an empty list,
                    // which lunchMTaks handles like null.
                    if (geometries != null) {
                        filterResultWithSize(geometries, mapViewSettings.getMapExtent());
                        filterResultsWithDistance(geometries, mapPoint, offset);

                        geometriesToIdentify = geometries;


                    }
                    return geometriesToIdentify;
                }
                return null;
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            return null;
        }


        /**
         * Locks the orientation and asks the map view, through a local broadcast, to show a
         * progress dialog with the "in progress" message.
         */
        @Override
        protected void onPreExecute() {
            ScreenOrientationHelper.lockScreenOrientation((Activity) getMapView().getContext());
            final Intent showProgressIntent = new Intent("mapView:showProgressDialog");
            showProgressIntent.putExtra("message",
                    getMapComponent().getAppContext().getString(R.string.object_identification_in_progress));
            getMapComponent().getLocalBroadcastManager().sendBroadcast(showProgressIntent);
            ScreenOrientationHelper.lockScreenOrientation((Activity) getMapView().getContext());
            super.onPreExecute();

        }

        /**
         * Runs on the UI thread after doInBackground: it unlocks the orientation, hides the
         * progress dialog through a broadcast, and lets lunchMTaks handle the result.
         */
        @Override
        protected void onPostExecute(
                List<IdentifiedGeometryObject> geometriesToIdentify) {
            ScreenOrientationHelper.unlockScreenOrientation((Activity) getMapView().getContext());
            final MapComponent mapApplication = getMapComponent();
            if (mapApplication != null) {
                mapApplication.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:hideProgressDialog"));
            }
            lunchMTaks(geometriesToIdentify);
            ScreenOrientationHelper.unlockScreenOrientation((Activity) getMapView().getContext());
        }
    }


    /**
     * Converts fingerOffset from dp to pixels, then to map units using the resolution of the
     * current scale level. For example, at density 2.0, 15 dp is 30 px, and with a resolution of
     * 0.5 units per pixel the offset is 15 units.
     */
    protected double calcFingerOffset(MapViewSettings mapViewSettings) {
        double mapResolution = mapViewSettings.getMapReferenceSystem().getScaleResolution(mapViewSettings.getScaleIndex());
        return (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fingerOffset, metrics) * mapResolution);
    }

    /**
     * Builds an extent one tile wide in map units (tileSize times resolution, for example 256
     * times 2 gives 512) and lets AMLTileRenderer.countScale derive the scale from it, the tile
     * size and the screen's xdpi.
     */
    protected double calcMapScale(MapViewSettings mapViewSettings) {
        MapExtent resExtent = new MapExtent(0, 0, mapViewSettings.tileSize *
                mapViewSettings.getMapReferenceSystem().getScaleResolution(mapViewSettings.getScaleIndex()), 0);
        return AMLTileRenderer.countScale(mapViewSettings.tileSize, mapViewSettings.xdpi, resExtent, mapViewSettings.getMapReferenceSystem());
    }

    /**
     * Back press stops the tool through the base class instead of using the default handling.
     */
    @Override
    public void onBackPressed() {
        stopCustomTool();
    }

    /**
     * Holder that pairs a map layer with its rule conditions and a flag for styles without fill.
     */
    public class MapLayerToIdentify {
        public final MapLayer mapLayer;
        public final List<WhereCondition> whereCondition;
        public final boolean styleWithoutFill;

        public MapLayerToIdentify(MapLayer mapLayer, List<WhereCondition> whereCondition, boolean styleWithoutFill) {
            this.mapLayer = mapLayer;
            this.whereCondition = whereCondition;
            this.styleWithoutFill = styleWithoutFill;
        }
    }
}
