/*
 * Imports a GeoPackage raster file picked by the user into the current project. CopyGpkgTask first
 * copies the picked URI into a cache directory and reports progress through the
 * ImportGpkgTaskHandler callbacks. The copy is then opened and checked: a tile matrix set must use
 * the selected map CRS, and none of its tables may already be registered from a file of the same
 * name. One editable name row is built per content table in that CRS. The import button moves the
 * copy into the project directory and writes GeoPackage, layer data, layer, style and map layer
 * rows to the meta database. The copy task is retained across configuration changes, while the
 * temp path and the table-to-row map go through the saved state.
 */
package pl.com.norveno.android.libs.mlas.activities.geopackage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.amldata.GeoPackageDatabase;
import pl.com.norveno.android.amldata.geopackage.CopyGpkgTask;
import pl.com.norveno.android.amldata.geopackage.ImportGpkgTaskHandler;
import pl.com.norveno.android.amldata.geopackage.model.GpkgContents;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrixSet;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.views.ClearableEditText;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Result contract: RESULT_OK after layers are registered, or RESULT_CANCELED with FAILURE_MSG_ID
 * holding a string resource id when validation rejects the file.
 */
public class AddGpkgActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements View.OnClickListener, ImportGpkgTaskHandler {
    /**
     * Subdirectory of the cache directory; it is deleted with all its content each time a new copy
     * starts.
     */
    private static final String TEMP_GPKG_DIR = "gpkg";
    private static final String LAYER_NAME_VIEWS = "layerNameViews";
    private static final String TEMP_GPKG_PATH = "tempGpkgPath";
    private static final String TAG = AddGpkgActivity.class.toString();

    /**
     * Keyed by content table name; each value holds the row view id (1-based) and the name shown
     * for it, and the map is put in the saved state so rows keep their ids after recreation.
     */
    private HashMap<String, LayerWithName> layerNameViewIds;
    /**
     * Non-null while the copy runs; it is cleared in onPostImport and handed over to the next
     * instance by onRetainCustomNonConfigurationInstance.
     */
    private CopyGpkgTask copyGpkgTask;
    private Uri gpkgUri;
    /**
     * Set only once a copy has been opened in loadGpkgData, or restored from saved state.
     */
    private File tempGpkgPath;
    /**
     * Read once in onCreate; createLayerViews and registerLayer both filter contents by it, so the
     * rows shown and the tables registered are the same set.
     */
    private int currentEpsg;

    /**
     * Extra key of the cancel result; its value is a string resource id.
     */
    public static final String FAILURE_MSG_ID = "failureMsgId";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so resources resolve in the locale chosen by LocaleManager.
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.add_raster);

        setContentView(R.layout.activity_add_gpkg);
        findViewById(R.id.import_raster).setOnClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        currentEpsg = AppProperties.getInstance().getSelectedMapCrs();

        // A retained copy task is looked up through the custom instance first, then the plain one;
        // if found, the spinner replaces the form and the task is pointed at this new instance so
        // its callbacks reach live views.
        Object lastInstance = getLastCustomNonConfigurationInstance();
        if (lastInstance == null) {
            lastInstance = getLastNonConfigurationInstance();
        }
        if (lastInstance instanceof CopyGpkgTask) {
            findViewById(R.id.raster_input_spinner).setVisibility(View.VISIBLE);
            findViewById(R.id.raster_input_form).setVisibility(View.GONE);
            findViewById(R.id.import_raster).setVisibility(View.GONE);
            copyGpkgTask = (CopyGpkgTask) lastInstance;
            copyGpkgTask.updateActivity(this);
        }

        // The first start reads the picked URI from the intent; after recreation the bundle also
        // carries the temp path and the row map.
        if (savedInstanceState == null) {
            setParams(getIntent().getExtras());
        } else {
            setParams(savedInstanceState);
        }

        // A copy is started only when no task was retained and no copied file is known yet.
        // tempGpkgPath is set in loadGpkgData, after a copy has finished, and restored from the
        // saved state, where the form is rebuilt from the copy with the saved row ids and names.
        if (copyGpkgTask == null && tempGpkgPath == null) {
            startCopyToTempTask();
        } else if (copyGpkgTask == null) {
            loadGpkgData(tempGpkgPath.getAbsolutePath(), true);
        }
    }

    /**
     * Without a saved row map the rows start empty, and tempGpkgPath stays null when no path was
     * saved, which makes onCreate start a fresh copy.
     */
    private void setParams(Bundle extras) {
        gpkgUri = extras.getParcelable("selected_File_Uri");
        if (extras.containsKey(LAYER_NAME_VIEWS)) {
            layerNameViewIds = (HashMap<String, LayerWithName>) extras.getSerializable(LAYER_NAME_VIEWS);
        } else {
            layerNameViewIds = new HashMap<>();
        }
        if (extras.containsKey(TEMP_GPKG_PATH)) {
            tempGpkgPath = new File(extras.getString(TEMP_GPKG_PATH));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("selected_File_Uri", gpkgUri);
        // Don't update views content when copy task was running
        if (copyGpkgTask == null) {
            updateLayerNameViewIds();
        }
        outState.putSerializable(LAYER_NAME_VIEWS, layerNameViewIds);
        if (tempGpkgPath != null) {
            outState.putString(TEMP_GPKG_PATH, tempGpkgPath.getAbsolutePath());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Copies the current text of each name field into the map, finding the field by row id + 100;
     * every row in the map must be inflated at this point.
     */
    private void updateLayerNameViewIds() {
        for (String tableName : layerNameViewIds.keySet()) {
            LayerWithName layerWithName = layerNameViewIds.get(tableName);
            layerWithName.visibleName = ((ClearableEditText) findViewById(layerWithName.id + 100)).getText().toString();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only a running copy is carried over a configuration change; once it has finished, the
        // copied file is found again through the saved temp path.
        if (copyGpkgTask != null) {
            return copyGpkgTask;
        }
        return null;
    }

    /**
     * Opening failure shows a toast and removes the file if it is in the cache. Validation failure
     * removes the file and its journal and returns RESULT_CANCELED. A SQLException ends without
     * RESULT_OK. Otherwise the rows are built; getNameFromGpkg true means rows reuse the saved ids
     * and names.
     */
    private void loadGpkgData(String dbPath, boolean getNameFromGpkg) {
        GeoPackageDatabase geoPackageDatabase = new GeoPackageDatabase();
        try {
            geoPackageDatabase.openDb(dbPath);
        } catch (Exception ex) {
            Toast.makeText(this, R.string.add_raster_invalid_file, Toast.LENGTH_LONG).show();
            finishWithCleanup(dbPath);
            return;
        }
        try {
            Integer crsError = validateReferenceSystem(geoPackageDatabase);
            Integer distCategoryError = validateNewLayers(geoPackageDatabase);

            if (crsError != null || distCategoryError != null) {
                geoPackageDatabase.closeDb();
                // Nulled so the finally block does not close the database a second time.
                geoPackageDatabase = null;

                deleteDb(dbPath);
                Intent resultIntent = new Intent();
                // When both checks fail, the CRS message is the one reported.
                resultIntent.putExtra(FAILURE_MSG_ID, crsError != null ? crsError : distCategoryError);
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            } else {
                createLayerViews(geoPackageDatabase, getNameFromGpkg);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            onImportFinished(false);
        } finally {
            if (geoPackageDatabase != null)
                geoPackageDatabase.closeDb();
        }

        DropDownInstantAutoComplete crsAutoComplete = ((DropDownInstantAutoComplete) findViewById(R.id.coordinate));
        // Disabled because layers are registered only in the selected map CRS; the field just
        // shows that code after the prefix.
        crsAutoComplete.setEnabled(false);
        crsAutoComplete.setText(getString(R.string.current_epsg_prefix) + AppProperties.getInstance().getSelectedMapCrs());
        ((TextView) findViewById(R.id.file_name)).setText(FilePickerHelper.extractFileNameFromUri(getContentResolver(), gpkgUri));

        // Remembered so onSaveInstanceState can store it, and so onClick knows which file to move.
        tempGpkgPath = new File(dbPath);
    }

    @Override
    public void onBackPressed() {
        // The copy is removed only when it lies in the app cache.
        if (FileHelper.isThisFileInCache(this, tempGpkgPath)) {
            FileHelper.justDeleteItProperly(tempGpkgPath);
        }
        super.onBackPressed();
    }

    private void finishWithCleanup(String dbPath) {
        if (FileHelper.isThisFileInCache(this, new File(dbPath))) {
            FileHelper.justDeleteItProperly(new File(dbPath));
        }
        finish();
    }

    /**
     * Removes the database file and the SQLite rollback journal that may sit beside it as
     * "<path>-journal".
     */
    private void deleteDb(String dbPath) {
        File db = new File(dbPath);
        if (db.exists()) {
            db.delete();
        }
        File journal = new File(dbPath + "-journal");
        if (journal.exists()) {
            journal.delete();
        }
    }

    /**
     * Returns the duplicate message when any content table of the new file matches the data table
     * of an existing GP_RASTER layer whose database file has the same name, else null. Example:
     * new "a.gpkg" with table "t" and a registered layer from "a.gpkg" on "t" is rejected; the
     * same file with only table "u" passes. All contents are checked here, whatever their CRS.
     */
    private Integer validateNewLayers(GeoPackageDatabase geoPackageDatabase) throws SQLException {
        String fileName = FilePickerHelper.extractFileNameFromUri(getContentResolver(), gpkgUri);
        List<Layer> existingRasterLayers = QueryHelper.getLayersByType(getHelper(), Layer.LayerType.GP_RASTER);

        List<Layer> sameFileLayers = getLayersFromSpecificDb(fileName, existingRasterLayers);
        if (sameFileLayers.isEmpty()) {
            return null;
        }

        boolean layerAlreadyExists = false;

        for (GpkgContents geoPackage : geoPackageDatabase.getAllContents()) {
            for (Layer layer : sameFileLayers) {
                LayerRasterGeoPackage layerData = (LayerRasterGeoPackage) layer.getData();
                if (layerData.getDataTableName().equals(geoPackage.tableName)) {
                    layerAlreadyExists = true;
                }
            }
        }
        return layerAlreadyExists ? R.string.add_raster_gpkg_already_added : null;

    }

    private List<Layer> getLayersFromSpecificDb(String fileName, List<Layer> existingRasterLayers) throws SQLException {
        List<Layer> sameFileLayers = new ArrayList<Layer>();
        for (Layer layer : existingRasterLayers) {
            // Called before getData is cast, so each layer's raster data and database are
            // available for the name check.
            QueryHelper.getLayerData(getHelper(), layer);
            // Registered databases are matched by comparing their file name with the bare
            // display name from the picker.
            if (((LayerRasterGeoPackage) layer.getData()).getDb().getDbFile().getName().equals(fileName)) {
                sameFileLayers.add(layer);
            }
        }
        return sameFileLayers;
    }

    /**
     * Only contents whose SRS matches currentEpsg get a row; others are skipped silently.
     */
    private void createLayerViews(GeoPackageDatabase geoPackageDatabase, boolean getNameFromGpkg) {
        for (GpkgContents geoPackage : geoPackageDatabase.getAllContents()) {
            if (contentCrsEquals(geoPackageDatabase, geoPackage, currentEpsg)) {
                createLayerView(geoPackage, getNameFromGpkg);
            }
        }
    }

    private void createLayerView(GpkgContents geopackage, boolean getNameFromGpkg) {
        // A new row gets the map size + 1 as id; a restored row reuses its saved id. Example:
        // three tables give rows 1, 2 and 3, with name fields 101, 102 and 103.
        int id = getNextId(getNameFromGpkg ? geopackage.tableName : null);
        View layer = getLayoutInflater().inflate(R.layout.list_item_gpkg_layer, null);
        layer.setId(id);
        // the name field gets an id derived from its row id
        layer.findViewById(R.id.raster_layer_name).setId(id + 100);
        ((ClearableEditText) layer.findViewById(id + 100))
                .setText(getNameFromGpkg ? getVisibleLayerName(geopackage.tableName) : geopackage.tableName);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Each row after the first is placed below the row with the previous id, stacking them in
        // creation order; row 1 has no rule and sits at the top.
        if (id > 1) {
            p.addRule(RelativeLayout.BELOW, id - 1);
        }

        ((RelativeLayout) findViewById(R.id.raster_layer_layout)).addView(layer, p);
        // On restore this resets the entry's name to the table name, while the typed name stays in
        // the field; updateLayerNameViewIds copies it back before it is used.
        putLayerNameViewId(geopackage.tableName, new LayerWithName(id, geopackage.tableName));
    }

    private void putLayerNameViewId(String tableName, LayerWithName id) {
        layerNameViewIds.put(tableName, id);
    }

    private String getVisibleLayerName(String tableName) {
        return layerNameViewIds.get(tableName).visibleName;
    }

    /**
     * An empty or null table name asks for a fresh serial id; this relies on each new row being
     * put into the map before the next id is taken.
     */
    private int getNextId(String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            return layerNameViewIds.keySet().size() + 1;
        } else {
            return layerNameViewIds.get(tableName).id;
        }
    }

    /**
     * The serializable payload of the row map; id is fixed per row, visibleName follows the field
     * text.
     */
    private static class LayerWithName {
        public final Integer id;
        public String visibleName;

        public LayerWithName(Integer id, String visibleName) {
            this.id = id;
            this.visibleName = visibleName;
        }
    }

    /**
     * Passes when any tile matrix set's SRS has an organization coordsys id equal to the selected
     * map CRS; a file with no tile matrix sets fails.
     */
    private Integer validateReferenceSystem(GeoPackageDatabase geoPackageDatabase) {
        int activeEpsg = AppProperties.getInstance().getSelectedMapCrs();

        for (GpkgTileMatrixSet tileMatrixSet : geoPackageDatabase.getAllTileMatrixSets()) {
            if (geoPackageDatabase.getSpatialRefSys(tileMatrixSet.srsId).organizationCoordsysId.equals(activeEpsg)) {
                return null;
            }
        }
        return R.string.add_raster_gpkg_invalid_srs;
    }

    @Override
    public void onClick(View v) {
        // Typed names are read first because registerLayer takes the map layer names from the map;
        // a failed move ends without RESULT_OK.
        if (v.getId() == R.id.import_raster) {
            updateLayerNameViewIds();
            String gpkgPath = moveToProject();
            if (gpkgPath == null) {
                onImportFinished(false);
            } else {
                registerLayer(gpkgPath);
            }
        }
    }

    /**
     * The target is "<projects path>/<current project>/<temp file name>". While that name exists,
     * "_ddMMyyyy_HHmmss" formatted with the current time is added before the extension, e.g.
     * "area.gpkg" becomes "area" + suffix + ".gpkg". A clash within the same second adds a second
     * suffix.
     */
    private String moveToProject() {
        File targetDir = new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance().getCurrentProjectName());
        File targetFile = new File(targetDir, tempGpkgPath.getName());
        SimpleDateFormat s = new SimpleDateFormat("_ddMMyyyy_HHmmss");
        while (targetFile.exists()) {
            targetFile = new File(targetFile.getParent(),
                    FileHelper.getFileWithoutExtension(targetFile.getName()) + s.format(new Date()) + "."
                            + FileHelper.getExtensionOfFile(targetFile));
        }
        // renameTo fails across file systems (e.g. from the internal cache), so the file is then
        // copied; null when that fails too.
        if (!tempGpkgPath.renameTo(targetFile)) {
            try {
                FileHelper.move(tempGpkgPath, targetFile);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return targetFile.getAbsolutePath();
    }

    /**
     * A path inside the current project directory is stored as the bare file name, otherwise as
     * the absolute path. An existing GeoPackage row with that db_name is reused; otherwise one is
     * created. Each content table in the current CRS gets raster layer data, a layer and a map
     * layer on the current map. The database is closed in finally.
     */
    public void registerLayer(String absoluteGpkgPath) {
        GeoPackageDatabase geoPackageDatabase = new GeoPackageDatabase();
        geoPackageDatabase.openDb(absoluteGpkgPath);

        try {
            // remove path from absoluteGpkgPath if file is saved in current project directory
            if ((new File(absoluteGpkgPath)).getParentFile().getAbsolutePath()
                    .equalsIgnoreCase((new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance()
                            .getCurrentProjectName())).getAbsolutePath())) {
                absoluteGpkgPath = (new File(absoluteGpkgPath)).getName();
            }

            Dao<GeoPackage, Integer> gpkgDao = getHelper().getDaoFor(GeoPackage.class);

            // Only the id column is loaded; that is enough to link the new layer data to this row.
            GeoPackage geoPackage = gpkgDao.queryBuilder().selectColumns("id").where().eq("db_name", absoluteGpkgPath).queryForFirst();
            if (geoPackage == null) {
                geoPackage = new GeoPackage();
                geoPackage.setDbName(absoluteGpkgPath);

                getHelper().getDaoFor(GeoPackage.class).create(geoPackage);
            }

            for (GpkgContents geopackage : geoPackageDatabase.getAllContents()) {
                if (!contentCrsEquals(geoPackageDatabase, geopackage, currentEpsg)) {
                    continue;
                }
                LayerRasterGeoPackage layerData = new LayerRasterGeoPackage();
                layerData.setCrs(currentEpsg);
                layerData.setDataTableName(geopackage.tableName);
                layerData.setDb(geoPackage);
                // The extent is read per table from the GeoPackage and stored in serialized form.
                layerData.setDataExtent(geoPackageDatabase.getLayerExtent(geopackage.tableName).serialize());

                getHelper().getDaoFor(LayerRasterGeoPackage.class).create(layerData);

                Layer gpkgLayer = layerData.createCorespondingLayer(getHelper(), geopackage.tableName);
                Map currentMap = QueryHelper.getCurrentMap(getHelper());

                MapLayer newMapLayer = new MapLayer();
                newMapLayer.setMap(currentMap);
                // The name comes from the row map, which onClick refreshed from the fields just
                // before.
                newMapLayer.setName(layerNameViewIds.get(geopackage.tableName).visibleName);
                newMapLayer.setStyle(getDefaultGPKGStyle());
                // Each new map layer takes order key 1 after prepareFirstOrderKey runs for the
                // current map and the GP_RASTER type.
                QueryHelper.prepareFirstOrderKey(getHelper(), currentMap.getId(), Layer.LayerType.GP_RASTER.toString());
                newMapLayer.setOrderKey(1);
                newMapLayer.setLayer(gpkgLayer);

                getHelper().getDaoFor(MapLayer.class).create(newMapLayer);
            }

            onImportFinished(true);
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(TAG, "Error while creating raster layer: " + e.getMessage());
            onImportFinished(false);
        } finally {
            geoPackageDatabase.closeDb();
        }
    }

    /**
     * Each call stores a new Style copying the name and SLD of the first "default_raster" default
     * style, so every map layer gets its own style row. The IllegalStateException is not caught by
     * registerLayer, which catches only SQLException.
     */
    private Style getDefaultGPKGStyle() throws SQLException {
        Dao<DefaultStyle, Integer> defaultStyleDao = getHelper().getDaoFor(DefaultStyle.class);
        List<DefaultStyle> defaultStyles = defaultStyleDao.queryForEq("name", "default_raster");
        if (defaultStyles == null || defaultStyles.isEmpty()) {
            // MetaDatabase is probably outdated
            throw new IllegalStateException("No default style for GPKG. MetaDatabase is probably outdated");
        }
        Style s = new Style();
        s.setName(defaultStyles.get(0).getName());
        s.setSldXml(defaultStyles.get(0).getSldXml());
        getHelper().getDaoFor(Style.class).create(s);

        return s;
    }

    /**
     * On failure no result is set here, so the caller gets whatever was set before, or the default
     * RESULT_CANCELED.
     */
    public void onImportFinished(boolean result) {
        if (result) {
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Compares the organization coordsys id of the content's SRS with the given EPSG code.
     */
    private boolean contentCrsEquals(GeoPackageDatabase geoPackageDatabase, GpkgContents content, int layerCrs) {
        return geoPackageDatabase.getSpatialRefSys(content.srsId).organizationCoordsysId.equals(layerCrs);
    }

    /**
     * Prefers the external cache and falls back to internal storage when it is unavailable.
     * Leftovers from earlier imports are wiped, and the copy is named after the picker display
     * name with illegal characters replaced by "_".
     */
    private void startCopyToTempTask() {
        File externalCacheDir = getApplicationContext().getExternalCacheDir();
        File cacheDir = externalCacheDir == null ? getApplicationContext().getCacheDir() : externalCacheDir;
        File tempGpkgDir = new File(cacheDir, TEMP_GPKG_DIR);
        if (tempGpkgDir.exists()) {
            FileHelper.deleteDirectoryWithContent(tempGpkgDir);
        }
        copyGpkgTask = new CopyGpkgTask(
                this,
                new File(tempGpkgDir, FileHelper.replaceIllegalCharsFromFileName(
                        FilePickerHelper.extractFileNameFromUri(getContentResolver(), gpkgUri), "_")));
        copyGpkgTask.execute(gpkgUri);
    }

    @Override
    public void onPreImport() {
        // Hides the form and shows an indeterminate bar until the first progress value arrives.
        findViewById(R.id.raster_input_spinner).setVisibility(View.VISIBLE);
        findViewById(R.id.raster_input_form).setVisibility(View.GONE);
        findViewById(R.id.import_raster).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.import_raster_title)).setText(R.string.importing_raster_wait_msg);

        ((ProgressBar) findViewById(R.id.import_raster_preogress)).setIndeterminate(true);
    }

    @Override
    public void onImportUpdate(Integer... values) {
        ProgressBar progressBar = ((ProgressBar) findViewById(R.id.import_raster_preogress));
        // The first update switches the bar to determinate, starts it at 0 and changes the title;
        // later updates only move it.
        if (progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(0);

            ((TextView) findViewById(R.id.import_raster_title)).setText(R.string.importing_raster_msg);
        }

        // values[0] is a percentage, shown on the bar and as text such as "42%".
        progressBar.setProgress(values[0]);
        ((TextView) findViewById(R.id.import_raster_msg)).setText(values[0] + "%");
    }

    @Override
    public void onPostImport(File result) {
        // A null result means the copy failed: a toast is shown and the activity ends without
        // RESULT_OK.
        if (result != null) {
            loadGpkgData(result.getAbsolutePath(), false);
            findViewById(R.id.raster_input_spinner).setVisibility(View.GONE);
            findViewById(R.id.raster_input_form).setVisibility(View.VISIBLE);
            findViewById(R.id.import_raster).setVisibility(View.VISIBLE);
            // Cleared so onSaveInstanceState reads the name fields again and nothing is retained
            // on rotation.
            copyGpkgTask = null;
        } else {
            Toast.makeText(this, R.string.add_raster_gpkg_can_not_copy, Toast.LENGTH_LONG).show();
            onImportFinished(false);
        }

    }
}
