/*
 * Shows one forest sketch on the map as a map tool. When toolbar items are added, it registers
 * five custom selection layers, four of them filtered to the sketch id, and starts a background
 * load of the sketch's polygons and list record. The load then zooms the map to the polygons'
 * extent and stores the record in the sketch field. The two toolbar buttons read that field and
 * return without acting while it is still null. The id and record are written to a Bundle and read
 * back by the Bundle constructor, and stopping the tool, also through back, clears the custom
 * selection layers.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.CustomSelectionRecordInfo;
import pl.com.norveno.android.apps.mlaslite8.R;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.libs.commons.data.GeneralFilter;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.data.models.GForestSketch;
import pl.com.norveno.android.libs.forestinfo.sketches.SketchDetailsActivity;
import pl.com.norveno.android.libs.forestinfo.sketches.models.ListItemSketch;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.tileproviders.MapLayerStyleHolder;

public class SketchMapTool extends CustomMapToolBase {

    /**
     * Bundle key under which the loaded sketch record is saved as a Parcelable and read back by
     * the Bundle constructor.
     */
    public static final String SKETCH = "sketch";

    /**
     * Carries the extent computed from the sketch geometries together with the sketch's list
     * record, so both reach onPostExecute as a single AsyncTask result.
     */
    class SketchLoadResult {
        public final MapExtent extent;
        public final ListItemSketch sketch;


        public SketchLoadResult(MapExtent extent, ListItemSketch sketch) {
            this.extent = extent;
            this.sketch = sketch;
        }
    }

    /**
     * Bundle key for the sketch id, which is written as a primitive long.
     */
    public static final String SKETCH_MAP_TOOL_SKETCH_ID = "sketchMapToolSketchId";
    private final Long sketchId;
    /**
     * Stays null until loadData succeeds or a restored Bundle supplies it; both toolbar click
     * listeners check it first.
     */
    private ListItemSketch sketch;
    private HashMap<String, List<MemoryMapLayer>> layers;
    private ImageButton sketchPdfButton;
    private ImageButton sketchDetailsButton;



    public SketchMapTool(Long sketchId) {
        this.sketchId = sketchId;

    }

    /**
     * Rebuilds the tool after a state save; Bundle.getLong gives 0 and getParcelable gives null
     * when a key is absent, so an incomplete Bundle yields id 0 and no record.
     */
    public SketchMapTool(Bundle restoredState) {
        sketchId = restoredState.getLong(SketchMapTool.SKETCH_MAP_TOOL_SKETCH_ID);
        sketch = restoredState.getParcelable(SketchMapTool.SKETCH);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(SKETCH_MAP_TOOL_SKETCH_ID, sketchId);
        outState.putParcelable(SketchMapTool.SKETCH, sketch);
    }

    /**
     * Queries the sketch polygons and its list record on a worker thread, then on the UI thread
     * either stores the record and zooms to the extent, or shows a toast and finishes the tool
     * when either part is missing.
     */
    private void loadData(final Long id) {
        AsyncTask<Long, Void, SketchLoadResult> asyncTask = new AsyncTask<Long, Void, SketchLoadResult>() {
            protected SketchLoadResult doInBackground(Long... params) {

                AMLDatabase database = AMLDatabase.getInstance();
                List<Geometry> sketchPoly = database.getSketchPoly(id);

                // Stays null when getSketchPoly returns no geometries, which makes the whole
                // result null below.
                MapExtent extent = null;

                // The first geometry seeds the extent from its own bounds, and every geometry, the
                // first included, is then passed to incrementBy on that same extent object.
                for(Geometry g : sketchPoly) {
                    if(extent == null) {
                        extent = JtsGeometryHelper.getMapExtent(g);
                    }

                    extent.incrementBy(JtsGeometryHelper.getMapExtent(g));
                }
                GeneralFilter gf = new GeneralFilter();
                // Restricts the sketch list query to rows whose gfs.forest_sketch_id equals this
                // id; only the first returned row is used.
                GeneralFilter.SingleFilter singleFilter = new GeneralFilter.SingleFilter("gfs.forest_sketch_id", String.valueOf(id), " ", "=");
                gf.addFilter(singleFilter);
                List<ListItemSketch> allSketches = database.getAllSketches(gf, null);

                // A null result means no geometry or no matching record, and onPostExecute handles
                // both cases the same way.
                return extent != null && allSketches!= null && !allSketches.isEmpty()
                        ? new SketchLoadResult(extent, allSketches.get(0))
                        : null;


            }

            @Override
            protected void onPreExecute() {
                // Locks orientation for the length of the task so a rotation cannot recreate the
                // activity while it runs; the cast requires the map view's context to be an
                // Activity.
                ScreenOrientationHelper.lockScreenOrientation((Activity) getMapView().getContext());
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(SketchLoadResult result) {
                ScreenOrientationHelper.unlockScreenOrientation((Activity) getMapView().getContext());
                ScreenOrientationHelper.unlockScreenOrientation((Activity) getMapView().getContext());
                if(result != null) {
                    sketch = result.sketch;
                    MapComponent.getInstance().setMapExtent(result.extent, -1);
                } else {
                    // The tool ends itself right after the toast, so no sketch view remains open
                    // without data.
                    Toast.makeText(getMapView().getContext(), R.string.sketch_map_tool_sketch_not_exist, Toast.LENGTH_LONG).show();
                    finishTool();
                }


            }
        };
        // Uses the thread pool executor so the load does not queue behind other AsyncTasks on the
        // default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
    }

    /**
     * Returns the ORM helper of the hosting activity, or null when the map view's context is not a
     * TaxusOrmLiteActivity.
     */
    protected MetaDatabaseHelper getHelper() {
        MetaDatabaseHelper databaseHelper = null;
        Context context = getMapView().getContext();
        if (context instanceof TaxusOrmLiteActivity) {
            databaseHelper = (MetaDatabaseHelper) ((TaxusOrmLiteActivity) context).getHelper();
        }
        return databaseHelper;
    }


    @Override
    public void onBackPressed() {
        stopCustomTool();
    }

    /**
     * Clears the toolbar, builds layer styles, registers the sketch selection layers, starts the
     * data load and then adds the PDF and details buttons. It throws IllegalStateException for map
     * views without a toolbar.
     */
    @Override
    public boolean addMapToolbarItems(MapViewBase mapView) {

        clearToolbar();
        if(!(mapView instanceof MapViewBaseWithToolbar)) {
            throw new IllegalStateException("Cannot add map toolbar items to non MapViewToolbar instances");
        }
        // Remains null if generating the sketch layers throws SQLException, and that null is then
        // handed to MapLayerStyleHolder.
        List layers = null;
        try {

            layers = new ArrayList<>(QueryHelper.generateSketchMapLayers(getHelper()).values());


        } catch (SQLException e) {
            e.printStackTrace();

        }

        MapLayerStyleHolder mapLayerStyleHolder = new MapLayerStyleHolder(getHelper().getContext(), getHelper(), layers, MapComponent.getInstance().getAppContext().getResources().getDisplayMetrics());

        // Each layer gives a table, a geometry type, an optional SQL filter and style rules looked
        // up by a layer id. Four filter on id_szkic, so sketch id 42 gives "id_szkic = 42", while
        // zreb_pol has no filter.
        CustomSelectionRecordInfo pt = new CustomSelectionRecordInfo("szkic_pkt", LayerVector.LayerVectorType.POINT, "id_szkic = " + sketchId, 2180, mapLayerStyleHolder.getStyleRulesForLayer(218998));
        CustomSelectionRecordInfo poly = new CustomSelectionRecordInfo("szkic_pol", LayerVector.LayerVectorType.POLYGON, "id_szkic = " + sketchId, 2180, mapLayerStyleHolder.getStyleRulesForLayer(218996));
        CustomSelectionRecordInfo zrebPoly = new CustomSelectionRecordInfo("zreb_pol", LayerVector.LayerVectorType.POLYGON, null, 2180, mapLayerStyleHolder.getStyleRulesForLayer(218995));
        CustomSelectionRecordInfo nswPolly = new CustomSelectionRecordInfo("szkic_pnsw", LayerVector.LayerVectorType.POLYGON, "id_szkic = " + sketchId, 2180, mapLayerStyleHolder.getStyleRulesForLayer(218997));
        CustomSelectionRecordInfo lin = new CustomSelectionRecordInfo("szkic_lin", LayerVector.LayerVectorType.LINE, "id_szkic = " + sketchId, 2180, mapLayerStyleHolder.getStyleRulesForLayer(218999));

        // Clears any earlier custom layer selection, passing true, before the new layers are
        // registered.
        removeSelectionMemoryLayer(true);


        getMapComponent().getSelectionLayerManager().addCustomSelectionRecordInfoPoints(pt);
        getMapComponent().getSelectionLayerManager().addCustomSelectionRecordInfoPolys(poly);
        getMapComponent().getSelectionLayerManager().addCustomSelectionRecordInfoPolys(nswPolly);
        getMapComponent().getSelectionLayerManager().addCustomSelectionRecordInfoPolys(zrebPoly);
        getMapComponent().getSelectionLayerManager().addCustomSelectionRecordInfoLines(lin);
        // Called once after all five registrations rather than after each one.
        getMapComponent().getSelectionLayerManager().customSelectionRecordInfoAdded();

        // Starts the load before the buttons exist, so early taps find sketch still null.
        loadData(sketchId);

        MapViewBaseWithToolbar mapTViewWithToolbar = ((MapViewBaseWithToolbar) mapView);
        sketchPdfButton = addImageButtonToMapToolbar(mapTViewWithToolbar, null, pl.com.norveno.android.libs.mlasextension.R.drawable.file_icon_pdf, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sketch == null) {
                            return;
                        }
                        // The broadcast carries only the sketch's forestSketchId and goes through
                        // the map component's local broadcast manager.
                        Intent intent = new Intent("forrest:showSktechPdf");
                        // Does nothing until the load sets the sketch.
                        intent.putExtra("forestSketchId", sketch.forestSketchId);
                        getMapComponent().getLocalBroadcastManager().sendBroadcast(intent);
                    }
                }, null);
        sketchDetailsButton = addImageButtonToMapToolbar(mapTViewWithToolbar, null, pl.com.norveno.android.libs.mlasextension.R.drawable.note_info, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sketch == null) {
                            return;
                        }
                        // Builds the details intent from the loaded record: the default database
                        // path, an FArodes holding the full forest address with arodesIntNum as
                        // its id, and a GForestSketch with the type code and sketch id.
                        Intent intent = new Intent(getMapView().getContext(), SketchDetailsActivity.class);
                        intent.putExtra("key_db_path", AMLDatabase.getDbPathDefault());
                        FArodes fArodes = new FArodes();
                        fArodes.setAddressForest(sketch.fullAddressForest);
                        fArodes.setId(sketch.arodesIntNum);

                        intent.putExtra("key_f_arodes", fArodes);

                        GForestSketch forestSketch = new GForestSketch();
                        forestSketch.setSketchTypeCd(sketch.sketchTypeCd);
                        forestSketch.setForestSketchId(sketch.forestSketchId);
                        intent.putExtra("key_forest_sketch", forestSketch);
                        getMapView().getContext().startActivity(intent);

                    }
                }, null);

        // The base class adds its own items after the two sketch buttons.
        return super.addMapToolbarItems(mapView);
    }

    @Override
    protected void stopCustomTool() {
        // Clears the custom layers, passing false, before the base class stops the tool.
        removeSelectionMemoryLayer(false);
        super.stopCustomTool();
    }

    private void removeSelectionMemoryLayer(boolean buttons) {
        getMapComponent().getSelectionLayerManager().clearCustomLayerSelection(buttons);
    }
}
