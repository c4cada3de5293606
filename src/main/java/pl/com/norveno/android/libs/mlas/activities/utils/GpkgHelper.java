/*
 * Validates a GeoPackage file and registers its raster tables as layers of the current map in the
 * metadata database. registerLayer first calls loadGpkgData. loadGpkgData checks that some tile
 * matrix set uses the selected map CRS and that no table from the same file path is already
 * registered. If either check fails it shows a toast and stops registration. Otherwise it records
 * matching tables in layerNameWithIds. registerLayer then reopens the file and finds or creates a
 * GeoPackage row by file name. For each table in currentEpsg it creates a raster layer record, its
 * Layer and a MapLayer with its own copy of the default raster style.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.amldata.GeoPackageDatabase;
import pl.com.norveno.android.amldata.geopackage.model.GpkgContents;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrixSet;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class GpkgHelper {
    private final MetaDatabaseHelper helper;
    private final Context context;
    /**
     * Keyed by table name and filled by getAllLayers, so a repeated table name overwrites the
     * earlier entry; getNextId reads its size or an existing entry's id.
     */
    private final HashMap<String, LayerWithName> layerNameWithIds = new HashMap<>();
    /**
     * Read once at construction and used for every CRS comparison here except
     * validateReferenceSystem, which reads the setting again itself.
     */
    private final int currentEpsg;
    private static final String TAG = "GpkgHelper";

    public GpkgHelper(MetaDatabaseHelper helper, Context context) {
        this.helper = helper;
        this.context = context;
        currentEpsg = AppProperties.getInstance().getSelectedMapCrs();
    }

    /**
     * Returns early when validation failed: loadGpkgData returns true only after it showed a
     * message and either deleted the file or kept it because it is already in use by registered
     * layers. If the delete fails it returns false and registration goes on anyway.
     */
    public void registerLayer(String dbPath, String layerName) {
        if (loadGpkgData(dbPath, false)) {
            return;
        }
        // A second handle on the same file; the one opened by loadGpkgData was already closed in
        // its finally block.
        GeoPackageDatabase db = new GeoPackageDatabase();
        db.openDb(dbPath);
        try {
            File file = new File(dbPath);
            String dbName = file.getName();
            // Matched by file name only, not full path, and only the id column is loaded, which is
            // enough to link the raster layers created below to this row.
            GeoPackage gpkg = helper.getDaoFor(GeoPackage.class).queryBuilder().selectColumns("id")
                    .where().eq("db_name", dbName).queryForFirst();
            if (gpkg == null) {
                gpkg = new GeoPackage();
                gpkg.setDbName(dbName);
                helper.getDaoFor(GeoPackage.class).create(gpkg);
            }
            // Tables in another CRS are skipped; each remaining table gets one raster record, one
            // Layer and one MapLayer, all given the same layerName.
            for (GpkgContents gpkgContents : db.getAllContents()) {
                if (!contentCrsEquals(db, gpkgContents, currentEpsg)) {
                    continue;
                }
                LayerRasterGeoPackage layerRaster = new LayerRasterGeoPackage();
                layerRaster.setCrs(currentEpsg);
                layerRaster.setDataTableName(gpkgContents.tableName);
                layerRaster.setDb(gpkg);
                layerRaster.setDataExtent(db.getLayerExtent(gpkgContents.tableName).serialize());
                helper.getDaoFor(LayerRasterGeoPackage.class).create(layerRaster);
                Layer layer = layerRaster.createCorespondingLayer(helper, layerName);
                Map map = QueryHelper.getCurrentMap(helper);
                MapLayer mapLayer = new MapLayer();
                mapLayer.setMap(map);
                mapLayer.setName(layerName);
                // getDefaultGPKGStyle inserts a new Style row on each call, so every map layer
                // owns its style; its IllegalStateException is not caught below, but the finally
                // block still closes the file.
                mapLayer.setStyle(getDefaultGPKGStyle());
                // The order key is prepared for this map and the GP_RASTER type before the new
                // layer is given key 1.
                QueryHelper.prepareFirstOrderKey(helper, map.getId(), Layer.LayerType.GP_RASTER.toString());
                mapLayer.setOrderKey(1);
                mapLayer.setLayer(layer);
                helper.getDaoFor(MapLayer.class).create(mapLayer);
            }

        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(TAG, "Error while creating raster layer: " + e.getMessage());
        } finally {
            db.closeDb();
        }
    }

    private Style getDefaultGPKGStyle() throws SQLException {
        // Only the first row named default_raster is copied; its name and SLD XML go into the new
        // Style.
        List<DefaultStyle> styles = helper.getDaoFor(DefaultStyle.class).queryForEq("name", "default_raster");
        if (styles == null || styles.isEmpty()) {
            throw new IllegalStateException("No default style for GPKG. MetaDatabase is probably outdated");
        }
        Style style = new Style();
        style.setName(styles.get(0).getName());
        style.setSldXml(styles.get(0).getSldXml());
        helper.getDaoFor(Style.class).create(style);
        return style;
    }

    /**
     * Returns true only when validation failed and the file was deleted, or kept because its
     * tables are already registered from this path. On success it fills
     * layerNameWithIds and returns false; an SQLException also yields false.
     */
    private boolean loadGpkgData(String dbPath, boolean isCreatingTaskInAsyncMode) {
        GeoPackageDatabase db = new GeoPackageDatabase();
        db.openDb(dbPath);
        try {
            // Both checks run before either result is used, so the already-registered query runs
            // even when the CRS check has failed.
            Integer resSrsMessage = validateReferenceSystem(db);
            Integer resLayerMessage = validateNewLayers(dbPath, db);
            if (resSrsMessage != null || resLayerMessage != null) {
                // The CRS message wins when both are set, yet the file is then kept because
                // resLayerMessage is not null.
                int message = (resSrsMessage == null) ? resLayerMessage : resSrsMessage;
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                // Short-circuit: the file is deleted only when the CRS check alone failed, and the
                // result of that delete becomes the return value.
                return resLayerMessage != null || new File(dbPath).delete();
            } else {
                getAllLayers(db, isCreatingTaskInAsyncMode);
                return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.closeDb();
        }
        return false;
    }

    private void getAllLayers(GeoPackageDatabase database, boolean isCreatingTaskInAsyncMode) {
        LayerWithName lwn;
        // With the flag true the id is looked up from the entry already stored for that table;
        // with false it is the map size plus one. Example with an empty map and two matching
        // tables: ids 1 and 2.
        for (GpkgContents gpkgContents : database.getAllContents()) {
            if (contentCrsEquals(database, gpkgContents, currentEpsg)) {
                lwn = new LayerWithName(getNextId(isCreatingTaskInAsyncMode ? gpkgContents.tableName : null), gpkgContents.tableName);
                putLayerNameWithId(gpkgContents.tableName, lwn);

            }
        }
    }

    private int getNextId(String tableName) {
        // TextUtils.isEmpty treats null as empty, so getAllLayers' null argument takes this
        // branch.
        if (TextUtils.isEmpty(tableName)) {
            return layerNameWithIds.keySet().size() + 1;
        } else {
            return layerNameWithIds.get(tableName).id;
        }
    }

    private void putLayerNameWithId(String tableName, LayerWithName lwn) {
        layerNameWithIds.put(tableName, lwn);
    }

    private Integer validateReferenceSystem(GeoPackageDatabase database) {
        int systemEpsg = AppProperties.getInstance().getSelectedMapCrs();
        boolean isCorrectReferenceSystem = false;
        // Passes as soon as any tile matrix set uses the selected CRS; a file with no tile matrix
        // sets gets the invalid-SRS message.
        for (GpkgTileMatrixSet gpkgTileMatrixSet : database.getAllTileMatrixSets()) {
            if (database.getSpatialRefSys(gpkgTileMatrixSet.srsId).organizationCoordsysId.equals(systemEpsg)) {
                isCorrectReferenceSystem = true;
                break;
            }
        }
        return isCorrectReferenceSystem ? null : R.string.add_raster_gpkg_invalid_srs;
    }

    private Integer validateNewLayers(String dbPath, GeoPackageDatabase database) throws SQLException {
        List<Layer> gpkgLayersFromProject = QueryHelper.getLayersByType(helper, Layer.LayerType.GP_RASTER);
        List<Layer> gpkgLayersInSelectedDb = getLayersFromSpecificDb(dbPath, gpkgLayersFromProject);
        // Tables can only be flagged as already added when some registered GP_RASTER layer points
        // at this exact file path.
        if (gpkgLayersInSelectedDb.isEmpty()) {
            return null;
        }
        boolean isNewLayer = false;
        // The flag is set when any table in the file has the same name as the data table of a
        // layer already registered from this path.
        for (GpkgContents gpkgContents : database.getAllContents()) {
            for (Layer layer : gpkgLayersInSelectedDb) {
                if (((LayerRasterGeoPackage) layer.getData()).getDataTableName().equals(gpkgContents.tableName)) {
                    isNewLayer = true;
                }
            }
        }
        return isNewLayer ? R.string.add_raster_gpkg_already_added : null;
    }

    private List<Layer> getLayersFromSpecificDb(String dbPath, List<Layer> gpkgLayersFromProject) throws SQLException {
        List<Layer> layersFromSelectedDb = new ArrayList<>();
        for (Layer layer : gpkgLayersFromProject) {
            // Loads the layer's data before getData is cast and read; the absolute path must equal
            // dbPath exactly, so a relative or differently written path does not match.
            QueryHelper.getLayerData(helper, layer);
            if (((LayerRasterGeoPackage) layer.getData()).getDb().getDbFile().getAbsolutePath().equals(dbPath)) {
                layersFromSelectedDb.add(layer);
            }
        }
        return layersFromSelectedDb;
    }

    private boolean contentCrsEquals(GeoPackageDatabase database, GpkgContents contents, int crs) {
        return database.getSpatialRefSys(contents.srsId).organizationCoordsysId.equals(crs);
    }


    /**
     * Pairs the id chosen by getNextId with the table name used as the visible name.
     */
    private class LayerWithName {
        public final Integer id;
        public String visibleName;

        public LayerWithName(Integer id, String visibleName) {
            this.id = id;
            this.visibleName = visibleName;
        }
    }
}
