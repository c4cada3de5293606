/*
 * A map tool that finds the vector objects under a tap, highlights the best match and shows all
 * matches in a dialog. A single-finger touch in onTouch starts searchForObject. That runs a
 * background task which queries every visible vector layer whose style is drawn at the current
 * scale, via searchForGeometry. The task then filters the hits by size and distance and sorts them
 * with ComparableGeometry. On the UI thread, finishIdentification hands the list to
 * showSelectedRecord, which blinks the first hit on a temporary layer before showResult opens the
 * dialog. The showStarted flag blocks new taps until that chain ends. executeTool must run first,
 * because it sets the display metrics that the search uses.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import androidx.fragment.app.FragmentTransaction;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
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
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsInfoDialog;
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

public class ObjectIdentificationTool extends CustomMapToolBase implements View.OnTouchListener {

    static final String TAG = ObjectIdentificationTool.class.getSimpleName();
    static final boolean DEBUG = false;

    /**
     * Half-width, in density-independent pixels, of the square searched around the tap.
     * calcFingerOffset converts it into map units.
     */
    private static final int fingerOffset = 15;

    private ImageButton identifyObjectButton;

    private DisplayMetrics metrics;
    private GeometryType selectionLayerGeometryType;
    /**
     * Temporary layer that draws the highlighted geometry. It is created for one geometry type and
     * is replaced when a hit of a different type must be drawn.
     */
    private MemoryMapLayer<Geometry, Object> selectionMemoryLayer;

    public static final String SINGLE_SHOW_MODE_PARAM = "singleShowMode";
    public static final String CENTER_POINT_PARAM = "centerPoint";

    /**
     * When true, the tool finishes after one identification and adds no toolbar button. It is the
     * only state written to and restored from the saved-instance bundle.
     */
    private boolean singleShowMode = false;

    /**
     * Set when a tap is accepted. It is cleared when the result dialog has been handled, when
     * nothing was found, or when the search failed. While it is true, onTouch ignores every touch,
     * so only one search runs at a time.
     */
    private boolean showStarted = false;

    /**
     * When true, touches pass through to the map and panning is allowed. When false, taps identify
     * objects and the PAN tool is refused.
     */
    private boolean mapNavigationMode = false;

    // show result dialog
    IdentifiedObjectsInfoDialog objectDialog;

    /**
     * Restores only the single-show flag from the bundle; every other field starts fresh. The
     * bundle is read without a null check, so it must not be null.
     */
    public ObjectIdentificationTool(Bundle savedInstanceState) {
        super(savedInstanceState);

        identifyObjectButton = null;

        metrics = null;
        selectionLayerGeometryType = null;
        selectionMemoryLayer = null;

        singleShowMode = false;
        singleShowMode = savedInstanceState.getBoolean(SINGLE_SHOW_MODE_PARAM, false);
        showStarted = false;
        mapNavigationMode = false;
    }


    /**
     * Creates a new tool. Pass true to identify once and then finish without showing a toolbar
     * button.
     */
    public ObjectIdentificationTool(boolean singleShowMode) {
        identifyObjectButton = null;

        metrics = null;
        selectionLayerGeometryType = null;
        selectionMemoryLayer = null;

        this.singleShowMode = singleShowMode;
        showStarted = false;
        mapNavigationMode = false;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that the Bundle constructor reads back.
        outState.putBoolean(SINGLE_SHOW_MODE_PARAM, singleShowMode);
    }


    /**
     * Returns null when the map view's context is not a TaxusOrmLiteActivity. Callers such as
     * getVisibleVectorLayers use the result directly, so the tool needs to run inside that
     * activity.
     */
    protected MetaDatabaseHelper getHelper() {
        Context ctx = getMapView().getContext();
        MetaDatabaseHelper helper = null;
        if (ctx instanceof TaxusOrmLiteActivity) {
            helper = (MetaDatabaseHelper) ((TaxusOrmLiteActivity) ctx).getHelper();
        }
        return helper;
    }

    /**
     * @return the metrics
     */
    protected DisplayMetrics getMetrics() {
        return metrics;
    }

    protected boolean isInSingleShowMode() {
        return singleShowMode;
    }

    protected void setShowStarted(boolean started) {
        showStarted = started;
    }

    /**
     * Calc finger offset in map.
     *
     * @param settings the settings
     * @return the double
     */
    protected double calcFingerOffset(MapViewSettings settings) {
        // The dp offset becomes screen pixels through the metrics, then map units through the
        // resolution of the current scale index. For example, at density 2.0 the 15 dp give 30 px,
        // and with a resolution of 0.5 that is 15 map units. metrics is null until executeTool
        // runs.
        double mapResolution = settings.getMapReferenceSystem().getScaleResolution(settings.getScaleIndex());
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fingerOffset, metrics) * mapResolution;
    }

    /**
     * Builds an extent one tile wide (tileSize pixels times the current resolution) and zero high.
     * It then asks AMLTileRenderer.countScale for the scale at the screen's horizontal dpi. The
     * result is compared against the scale ranges of the style rules.
     */
    protected double calcMapScale(MapViewSettings settings) {
        MapExtent extent = new MapExtent(0, 0,
                settings.tileSize * settings.getMapReferenceSystem().getScaleResolution(settings.getScaleIndex()), 0);
        return AMLTileRenderer.countScale(settings.tileSize, settings.xdpi, extent,
                settings.getMapReferenceSystem());
    }

    /**
     * Return visible vector layers of the selected map
     *
     * @param mapScale the map scale
     * @param metrics  the display metrics
     * @return the visible map layers
     * @throws SQLException
     */
    protected List<MapLayer> getVisibleVectorLayers(final double mapScale, final DisplayMetrics metrics) throws SQLException {
        // Selects the map layers joined to layers of type VECTOR, ordered by order_key ascending.
        // The rows must have map_id equal to the selected map or null, and visible set to true.
        // or(2) merges the two map_id clauses so the later and() applies to them as a group.
        Dao<MapLayer, Integer> mapLayerDao = getHelper().getDaoFor(MapLayer.class);

        QueryBuilder<Layer, Integer> layerQb = getHelper().getDaoFor(Layer.class).queryBuilder();
        layerQb.where().eq("type", Layer.LayerType.VECTOR.toString());
        int mapId = AppProperties.getInstance().getSelectedMapId();
        List<MapLayer> result = mapLayerDao.queryBuilder().join(layerQb).orderBy("order_key", true)
                .where()
                .eq("map_id", mapId)
                .isNull("map_id").or(2)
                .and()
                .eq("visible", true) // layer visible?
                .query();

        return result;
    }

    /**
     * Runs the search on a thread pool. onPreExecute shows a progress dialog, doInBackground
     * queries and ranks the hits, and onPostExecute hides the dialog and passes the ranked list to
     * finishIdentification.
     */
    private void searchForObject(final float x, final float y) {
        @SuppressLint("StaticFieldLeak")
        AsyncTask<PointF, Void, List<IdentifiedGeometryObject>> task = new AsyncTask<PointF, Void, List<IdentifiedGeometryObject>>() {

            @Override
            protected List<IdentifiedGeometryObject> doInBackground(PointF... params) {
                MapViewSettings mapViewSettings = MapComponent.getInstance().getMapViewSettings();

                PointF positionPoint = params[0];
                // Screen pixels from the touch event become map coordinates, so the search square
                // and the distance filter share the map's units.
                MapPoint ptMap = mapViewSettings.mapCoordsFromScreenCoords(positionPoint.x, positionPoint.y);

                // The search square is 2 × offset on each side around ptMap. With a 15-unit offset
                // and a tap at (100, 200), the extent is (85, 185) to (115, 215).
                double fingerOffsetInMapUnit = calcFingerOffset(mapViewSettings);
                double mapScale = calcMapScale(mapViewSettings);

                //find geometry rect for search
                MapExtent extent = new MapExtent(ptMap.x - fingerOffsetInMapUnit, ptMap.y - fingerOffsetInMapUnit, ptMap.x + fingerOffsetInMapUnit,
                        ptMap.y + fingerOffsetInMapUnit);

                try {

                    int mapCrsSrid = AppProperties.getInstance().getSelectedMapCrs();
                    List<MapLayer> visibleLayers = getVisibleVectorLayers(mapScale, metrics);
                    List<IdentifiedGeometryObject> result = new ArrayList<>();

                    // Layers come in order_key order and their hits are appended in that order.
                    // The later stable sort keeps this order among equally ranked objects.
                    for (MapLayer layerToSearch : visibleLayers) {
                        // for each layer search geometry
                        QueryHelper.getLayerData(getHelper(), layerToSearch.getLayer());

                        List<WhereCondition> layerFilters = new ArrayList<>();
                        boolean styleInScale = false;
                        List<Rule> rules = SldHelper.getRulesForStyle(MapComponent.getInstance().getAppContext(),
                                layerToSearch.getStyle(), ObjectIdentificationTool.this.metrics);

                        // A layer is searched only if at least one of its style rules fits the
                        // current scale, so objects that are not drawn at this scale are not
                        // identified. Each fitting rule with a filter expression becomes a
                        // WhereCondition that keeps the rule's index. For example, with rules [0:
                        // fits, has filter; 1: out of scale], one condition with index 0 is built
                        // and the layer is searched.
                        for (int i = 0; i < rules.size(); i++) {
                            Rule r = rules.get(i);

                            if (!styleInScale) {
                                // Once a fitting rule is seen, the flag stays true, so later rules
                                // are not re-checked for this purpose.
                                styleInScale = r.checkIfScaleFits((float) mapScale);
                            }

                            if (r.checkIfScaleFits((float) mapScale) && (r.getRuleFilterExpression() != null)) {
                                layerFilters.add(new WhereCondition(r.getRuleFilterExpression(), i, true));
                            }
                        }

                        if (styleInScale) {
                            List<IdentifiedGeometryObject> searchResult = searchForGeometry(mapCrsSrid, layerToSearch, layerFilters, extent);
                            // searchForGeometry returns null instead of an empty list when a layer
                            // yields nothing.
                            if (searchResult != null) {
                                result.addAll(searchResult);
                            }
                        }

                    }

                    // The order is: drop oversized polygons, then hits too far from the tap, then
                    // rank what remains. Each step rewrites the same list in place.
                    filterResultWithSize(result, mapViewSettings.getMapExtent());
                    filterResultsWithDistance(result, ptMap, fingerOffsetInMapUnit);
                    sortByRelevance(result);

                    return result;

                } catch (SQLException e) {
                    // On a database or style read error the task returns null. onPostExecute then
                    // shows neither a result nor a "no geometry" toast, and resets showStarted so
                    // a new tap is accepted.
                    Log.e(TAG, e.getMessage());
                    return null;
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    return null;
                }

            }

            @Override
            protected void onPreExecute() {
                // Orientation stays locked until onPostExecute, so the activity that owns the
                // progress dialog and the map view is not recreated mid-search.
                ScreenOrientationHelper.lockScreenOrientation((Activity) getMapView().getContext());

                // A local broadcast that the map view answers with a progress dialog showing the
                // given message. It is paired with mapView:hideProgressDialog in onPostExecute.
                Intent showProgressIntent = new Intent("mapView:showProgressDialog");
                showProgressIntent.putExtra("message",
                        getMapComponent().getAppContext().getString(R.string.object_identification_in_progress));
                getMapComponent().getLocalBroadcastManager().sendBroadcast(showProgressIntent);

                ScreenOrientationHelper.lockScreenOrientation((Activity) getMapView().getContext());

                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(List<IdentifiedGeometryObject> result) {

                // Runs on the UI thread after the search. The hide broadcast is sent only if the
                // map component is still available.
                ScreenOrientationHelper.unlockScreenOrientation((Activity) getMapView().getContext());
                MapComponent mapComponent = getMapComponent();
                if (mapComponent != null) {
                    mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:hideProgressDialog"));
                }
                // A null list means the search failed, and showStarted is reset directly. An empty
                // list still goes to finishIdentification, which shows the "no geometry" toast.
                if (result != null) {
                    finishIdentification(result);
                } else {
                    setShowStarted(false);
                }

                ScreenOrientationHelper.unlockScreenOrientation((Activity) getMapView().getContext());

            }

        };
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PointF(x, y));

    }

    /**
     * Builds the query column list from the layer's attributes. Hidden attributes are skipped,
     * except the one named Geometry. DATE columns are wrapped as IFNULL(date(col), '') aliased
     * back to the column name, so a missing date reads as an empty string. The Geometry column is
     * not selected as a value; only its type is kept. Example: [name visible TEXT, created visible
     * DATE, Geometry hidden POLYGON] gives ["name", "IFNULL(date(created), '') as created"] and
     * geometryType POLYGON.
     */
    protected List<IdentifiedGeometryObject> searchForGeometry(final int mapCrsSrid, MapLayer layer,
                                                               final List<WhereCondition> layerFilters,
                                                               final MapExtent extent) {
        LayerVector layerVector = (LayerVector) layer.getLayer().getData();
        List<String> columnNames = new ArrayList<>();
        LayerVectorAttributeType geometryType = null;
        for (LayerVectorAttribute attribute : layerVector.getAttributes()) {
            if (!attribute.isVisible() && !"Geometry".equalsIgnoreCase(attribute.getColumnName())) {
                continue;
            }

            if (LayerVectorAttributeType.DATE.equals(attribute.getTypeEnum())) {
                columnNames.add("IFNULL(date(" + attribute.getColumnName() + "), '') as " + attribute.getColumnName());
            } else if (!"Geometry".equalsIgnoreCase(attribute.getColumnName())) {
                columnNames.add(attribute.getColumnName());
            } else {
                geometryType = attribute.getTypeEnum();
            }
        }

        // This exception is neither SQLException nor IOException, so the catch blocks in
        // searchForObject do not handle it.
        if (geometryType == null) {
            throw new IllegalArgumentException("Layer with no geometry attribute cannot be identified (" + layer.getName() + ")");
        }

        List<GeometryWithDataRow> result = AMLDatabase.getInstance().getObjectForIdentification(mapCrsSrid, layerVector.getCrs(),
                extent,
                columnNames,
                layerVector.getDataTableName(),
                layerVector.getMonitorings(),
                layerFilters);

        // A null result means no rows matched the extent and filters.
        if (result == null) {
            return null;
        }

        // The SRID and monitoring flag are looked up once, from the first row's layer, and applied
        // to every row. If the metadata query fails, the SRID falls back to the first geometry's
        // own SRID and monitoringLayer stays false.
        int layerCrsSrid;
        boolean monitoringLayer = false;
        try {
            layerCrsSrid = QueryHelper.getVectorLayerSrid(getHelper(), result.get(0).layerName);
            monitoringLayer = QueryHelper.isMonitoringLayer(getHelper(), layerVector.getDataTableName());
        } catch (SQLException e) {
            e.printStackTrace();
            layerCrsSrid = result.get(0).geometry.getSRID();
        }

        // One proj4 definition is shared by every object built from this layer.
        String layerCrsProj4String = AMLDatabase.getInstance().getProj4StringFor(layerCrsSrid);

        List<IdentifiedGeometryObject> realResults = new ArrayList<>();
        for (GeometryWithDataRow dbResult : result) {
            // The survey UUID is loaded only for editable layers, with one database call per row.
            // Objects on read-only layers get null.
            IdentifiedGeometryObject foundGeometry = new IdentifiedGeometryObject(dbResult.geometry,
                    dbResult.objectId,
                    dbResult.layerName,
                    layer.getName(),
                    layerCrsSrid,
                    layerCrsProj4String,
                    geometryType,
                    layerVector.canBeEdited(),
                    layerVector.canBeEdited() ? loadSurveyUuid(dbResult.layerName, dbResult.objectId) : null,
                    monitoringLayer);

            // Only attributes with a non-null value are copied. For BOOLEAN columns, the stored
            // "1" becomes the localized true label and any other value becomes the false label;
            // for example, "0" shows as the false text.
            for (LayerVectorAttribute attribute : layerVector.getAttributes()) {
                String attrValue = dbResult.getColumnValue(attribute.getColumnName());
                if (attrValue != null) {
                    if (LayerVectorAttributeType.BOOLEAN.equals(attribute.getTypeEnum())) {
                        foundGeometry.addAttribute(attribute.getColumnName(),
                                "1".equals(attrValue)
                                        ? getMapComponent().getAppContext().getString(R.string.attribute_table_boolean_true_value)
                                        : getMapComponent().getAppContext().getString(R.string.attribute_table_boolean_false_value),
                                attribute.getName(),
                                attribute.getTypeEnum());
                    } else {
                        foundGeometry.addAttribute(attribute.getColumnName(), attrValue, attribute.getName(), attribute.getTypeEnum());
                    }
                }
            }

            // Monitoring values are keyed by the monitoring table name and typed MONITORING, so
            // the dialog can tell them apart from plain attributes.
            for (LayerVectorMonit monitoringColumn : layerVector.getMonitorings()) {
                String attrValue = dbResult.getColumnValue(monitoringColumn.getName());
                if (attrValue != null) {
                    foundGeometry.addAttribute(monitoringColumn.getMonitTableName(), attrValue, monitoringColumn.getName(),
                            LayerVectorAttributeType.MONITORING);
                }
            }

            realResults.add(foundGeometry);
        }

        // An empty list becomes null, matching the no-rows case above.
        return realResults.size() > 0 ? realResults : null;
    }

    private String loadSurveyUuid(String layerName, long objectId) {
        return AMLDatabase.getInstance().getGeometryGuid(layerName, objectId);
    }

    protected void finishIdentification(List<IdentifiedGeometryObject> results) {
        // With hits, the map is redrawn and the first hit is highlighted. With none, a toast is
        // shown, the tool ends in single-show mode, and taps are accepted again.
        if (results.size() >= 1) {
            invalidateMapView();
            showSelectedRecord(results);
        } else {
            Toast.makeText(MapComponent.getInstance().getAppContext(), R.string.object_identification_no_gemetry,
                    Toast.LENGTH_SHORT).show();
            if (isInSingleShowMode()) {
                finish();
            }
            setShowStarted(false);
        }
    }

    /**
     * Sort geometry objects by relevance.
     *
     * @param objects the result list
     */
    @SuppressWarnings("boxing")
    protected void sortByRelevance(List<IdentifiedGeometryObject> objects) {
        ArrayList<ComparableGeometry> searchedObjectI = new ArrayList<>(objects.size());

        for (Iterator<IdentifiedGeometryObject> iterator = objects.iterator(); iterator.hasNext(); ) {
            IdentifiedGeometryObject identifiedGeometryObject = iterator.next();

            // JTS returns 0 for the area of points and lines, so among objects of the same rank
            // these come before any polygon with a positive area.
            Double area = identifiedGeometryObject.getGeometry().getArea();
            searchedObjectI.add(new ComparableGeometry(area, identifiedGeometryObject));
        }

        Collections.sort(searchedObjectI);
        objects.clear();

        for (Iterator<ComparableGeometry> iterator = searchedObjectI.iterator(); iterator.hasNext(); ) {
            ComparableGeometry div = iterator.next();

            objects.add(div.getGeometry());
        }
    }

    protected void filterResultWithSize(List<IdentifiedGeometryObject> result, MapExtent mapExtent) {

        // Polygons are measured against this enlarged copy of the visible map extent, not the
        // screen extent itself.
        MapExtent extent = mapExtent.expand(2.0);

        List<IdentifiedGeometryObject> resultFilter = new ArrayList<>();

        for (int i = 0; i < result.size(); i++) {
            String type = result.get(i).getGeometry().getGeometryType();

            // Only geometries whose JTS type name matches POLYGON or MULTIPOLYGON are
            // size-checked. Every other type is kept unchanged.
            if (type.equalsIgnoreCase(GeometryType.MULTIPOLYGON.toString())
                    || type.equalsIgnoreCase(GeometryType.POLYGON.toString())) {

                Polygon geometry = (Polygon) result.get(i).getGeometry().getEnvelope();
                Coordinate[] geometryCoordinate = geometry.getCoordinates();

                // A JTS envelope polygon lists its corners as (minx, miny), (minx, maxy), (maxx,
                // maxy), (maxx, miny), so these differences give the bounding width and height.
                // Example: with the expanded extent 200 × 100, a 300 × 50 polygon is kept because
                // its height fits, and a 300 × 150 one is dropped.
                double width = geometryCoordinate[2].x - geometryCoordinate[0].x;
                double height = geometryCoordinate[1].y - geometryCoordinate[0].y;

                // polygons larger than the expanded map extent in both dimensions are skipped
                if ((extent.getWidth() >= width) || (extent.getHeight() >= height)) {
                    resultFilter.add(result.get(i));
                }
            } else {
                resultFilter.add(result.get(i));
            }
        }

        result.clear();
        result.addAll(resultFilter);

    }

    protected void filterResultsWithDistance(List<IdentifiedGeometryObject> result, MapPoint point, double fingerOffsetInMapUnit) {

        List<IdentifiedGeometryObject> resultFilter = new ArrayList<>();
        Point screenPoint = JtsGeometryHelper.createPoint(point);

        for (int i = 0; i < result.size(); i++) {

            // Only the exact type name "POINT" bypasses the distance check. MultiPoint geometries
            // are distance-filtered like lines and polygons.
            if (result.get(i).getGeometry().getGeometryType().equalsIgnoreCase("POINT")) {

                resultFilter.add(result.get(i));

            } else {

                if (result.get(i).getGeometry().distance(screenPoint) <= fingerOffsetInMapUnit) {
                    resultFilter.add(result.get(i));
                }

            }

        }

        result.clear();
        result.addAll(resultFilter);
    }

    /**
     * Runs on the UI thread after the blink. The whole list goes to the dialog, copied into an
     * ArrayList because putParcelableArrayList requires one. If the tool was recycled, the method
     * returns before finishing the tool or resetting showStarted.
     */
    protected void showResult(List<IdentifiedGeometryObject> searchResult) {
        if (searchResult.size() > 0) {
            if (isRecycled()) {
                return;
            }
            FragmentTransaction transaction = getMapView().getFragmentManager().beginTransaction();

            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("searchResultKey",
                    new ArrayList<>(searchResult));

            objectDialog = new IdentifiedObjectsInfoDialog();
            objectDialog.setArguments(bundle);
            transaction.add(objectDialog, "dialog");

            // commitAllowingStateLoss avoids the exception a normal commit throws once the
            // activity's state has been saved.
            transaction.commitAllowingStateLoss();
        }

        // This runs even for an empty list, so a single-show tool ends after every identification
        // attempt that reaches here.
        if (isInSingleShowMode()) {
            finish();
        }
        setShowStarted(false);
    }

    @Override
    public boolean addMapToolbarItems(MapViewBase mapView) {
        clearToolbar();

        if (!(mapView instanceof MapViewBaseWithToolbar)) {
            throw new IllegalStateException("Cannot add map toolbar items to non MapViewToolbar instances");
        }

        if (isInSingleShowMode()) {
            return false;
        }

        identifyObjectButton = addImageButtonToMapToolbar((MapViewBaseWithToolbar) mapView,
                null,
                R.drawable.object_identification,
                false,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The button toggles between identifying and navigating.
                        // updateMapToolbarItems shows it as selected while identification is
                        // active.
                        setOperationMode(!mapNavigationMode);
                    }
                }, null);

        updateMapToolbarItems();
        return super.addMapToolbarItems(mapView);
    }

    @Override
    protected void executeTool() {
        super.executeTool();
        // The display metrics are captured here, and calcFingerOffset and the style rules read
        // them. So executeTool must run before any tap is processed.
        metrics = MapComponent.getInstance().getAppContext().getResources().getDisplayMetrics();
        if (!isInSingleShowMode()) {
            setOperationMode(false);
        }
    }

    @Override
    public boolean isNavigationToolAllowed(MapToolType newMapToolType) {
        return mapNavigationMode || newMapToolType != MapToolType.PAN;
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mapNavigationMode || isRecycled()) {
            return false;
        }

        if (showStarted) {
            return false;
        }

        if ((event.getAction() == MotionEvent.ACTION_DOWN) && (event.getPointerCount() == 1)) {
            setShowStarted(true);
            showScreenPositionInfo(event.getX(), event.getY());
            return true;
        }

        return false;
    }

    @Override
    protected void recycleTool() {
        super.recycleTool();
        removeSelectionMemoryLayer();
    }

    private void removeSelectionMemoryLayer() {
        if (selectionMemoryLayer == null) {
            return;
        }
        // Removes the layer from the map's temporary layers before recycling it, so the map no
        // longer draws it.
        getMapView().getTemporalLayers().removeLayer(selectionMemoryLayer);
        selectionMemoryLayer.recycle();
    }

    private void setOperationMode(boolean mapNavigationMode) {
        // Repeating the current mode is a no-op, so the button is only updated on a real change.
        if (this.mapNavigationMode == mapNavigationMode) {
            return;
        }
        this.mapNavigationMode = mapNavigationMode;
        updateMapToolbarItems();
    }

    /**
     * Show screen position info.
     *
     * @param x the x
     * @param y the y
     */
    public void showScreenPositionInfo(final float x, final float y) {
        searchForObject(x, y);
    }

    private void showSelectedRecord(final List<IdentifiedGeometryObject> objects) {
        // Only the first object, the best ranked after sortByRelevance, is drawn. The selection
        // layer is reused and cleared when its geometry type matches. Otherwise it is replaced by
        // one styled for the new type.
        GeometryType objGeomType = JtsGeometryHelper.getGeometryType(objects.get(0).getGeometry());

        if ((selectionMemoryLayer == null) || (objGeomType != selectionLayerGeometryType)) {
            removeSelectionMemoryLayer();
            selectionLayerGeometryType = objGeomType;
            addSelectionMemoryLayer();
        } else {
            selectionMemoryLayer.clear();
        }
        addGeometryToSelectionLayer(objects.get(0).getGeometry());

        if (isRecycled()) {
            return;
        }

        @SuppressLint("StaticFieldLeak")
        AsyncTask<List<IdentifiedGeometryObject>, Void, List<IdentifiedGeometryObject>> asyncTask =
                new AsyncTask<List<IdentifiedGeometryObject>, Void, List<IdentifiedGeometryObject>>() {

                    @Override
                    protected void onPreExecute() {
                        // Orientation stays locked from here until showResult has run, and the
                        // finally block unlocks it even if showResult throws.
                        ScreenOrientationHelper.lockScreenOrientation((Activity) getMapView().getContext());
                    }

                    @Override
                    protected List<IdentifiedGeometryObject> doInBackground(List<IdentifiedGeometryObject>... params) {
                        // The blink sleeps, so it runs on a background thread and passes the list
                        // through to onPostExecute unchanged.
                        blinkSelectionLayer();
                        return params[0];
                    }

                    @Override
                    protected void onPostExecute(List<IdentifiedGeometryObject> params) {
                        try {
                            showResult(params);
                        } finally {
                            ScreenOrientationHelper.unlockScreenOrientation((Activity) getMapView().getContext());
                        }
                    }
                };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objects);
    }

    /**
     * Blinks the selection layer.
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
        } catch (InterruptedException ex) {
            Log.w(tag, "InterruptedException: " + ex.getMessage());
        }
    }

    /**
     * Adds the geometry to selection layer.
     *
     * @param geometry the geometry
     */
    private void addGeometryToSelectionLayer(final Geometry geometry) {
        selectionMemoryLayer.addGeometry(geometry);
        invalidateMapView();
    }

    /**
     * Adds the selection memory layer.
     */
    private <T extends Geometry> void addSelectionMemoryLayer() {
        // selectionLayerGeometryType must already hold the new type, because both the layer and
        // its selection symbolizer are built for it.
        selectionMemoryLayer = getMapView().getTemporalLayers().addMemoryLayer(
                selectionLayerGeometryType,
                SelectionStyleHolder.getSelectionSymbolizerFor(getMapView().getContext(),
                        selectionLayerGeometryType));
    }

    private void updateMapToolbarItems() {
        if (isRecycled()) {
            return;
        }

        // Selected means taps identify objects. Unselected means the map is in navigation mode.
        identifyObjectButton.setSelected(!this.mapNavigationMode);
    }

    @Override
    public void onBackPressed() {
        stopCustomTool();
    }

    /**
     * Orders identified objects by relevance. Objects on measurement layers come first; then
     * points, then other types, with polygons last; then smaller area before larger. Equal area
     * and equal type ranks compare as 0.
     */
    public static class ComparableGeometry implements Comparable<ComparableGeometry> {

        private double area;
        private IdentifiedGeometryObject geometry;

        public ComparableGeometry(double area, IdentifiedGeometryObject geometry) {
            super();
            this.area = area;
            this.geometry = geometry;
        }

        public IdentifiedGeometryObject getGeometry() {
            return geometry;
        }

        @Override
        public int compareTo(ComparableGeometry geometry) {
            int layersTypesCompareResult = compareLayerTypes(getGeometry(), geometry.geometry);

            if (layersTypesCompareResult != 0) {
                return layersTypesCompareResult;
            }

            int geometryTypeCompareResult = compareGeometryTypes(getGeometry(), geometry.geometry);

            if (geometryTypeCompareResult != 0) {
                return geometryTypeCompareResult;
            }

            if (this.area == geometry.area) {
                return 0;
            }

            return this.area > geometry.area ? +1 : -1;
        }

        /**
         * Only when exactly one of the two objects is on a measurement layer does the result
         * differ from 0, and that object sorts first.
         */
        private static int compareLayerTypes(final IdentifiedGeometryObject obj1, final IdentifiedGeometryObject obj2) {

            boolean isObj1Measurement = obj1.isMeasurementLayer();
            boolean xOr = isObj1Measurement ^ obj2.isMeasurementLayer();

            if (xOr) {
                return obj1.isMeasurementLayer() ? -1 : 1;
            }

            return 0;
        }

        /**
         * Example results: POINT against any other type gives -1, LINE against POLYGON gives -1,
         * and POLYGON against POINT gives 1 through the second check. Two types that are neither
         * POINT nor POLYGON compare as 0.
         */
        private static int compareGeometryTypes(final IdentifiedGeometryObject obj1, final IdentifiedGeometryObject obj2) {

            LayerVectorAttributeType geomType1 = obj1.getGeometryAttribute();
            LayerVectorAttributeType geomType2 = obj2.getGeometryAttribute();

            if (geomType1.equals(geomType2)) {
                return 0;
            }

            if (geomType1.equals(LayerVectorAttributeType.POINT) ||
                    geomType2.equals(LayerVectorAttributeType.POLYGON)) {
                return -1;
            }
            if (geomType2.equals(LayerVectorAttributeType.POINT) ||
                    geomType1.equals(LayerVectorAttributeType.POLYGON)) {
                return 1;
            }
            return 0;
        }
    } //ComparableGeometry

    /**
     * Pairs a map layer with the rule filters to query it by and a styleWithoutFill flag. All
     * three are final and set once in the constructor.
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
