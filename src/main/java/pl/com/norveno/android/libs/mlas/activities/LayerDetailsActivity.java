/*
 * Shows the file name, location and size of the GeoPackage raster behind one map layer, and hosts
 * a CopyGpkgTask that copies that GeoPackage and then rewrites its stored path. onCreate either
 * loads the full details or, when a copy task survives a configuration change, hands the task this
 * new activity and reloads only the layer. The task reports back through the ImportGpkgTaskHandler
 * callbacks. onPreImport swaps the form for a progress view, and onImportUpdate shows the percent.
 * onPostImport saves the new path to the GeoPackage record and finishes, with RESULT_OK only on
 * success.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.sql.SQLException;

import pl.com.norveno.android.amldata.geopackage.CopyGpkgTask;
import pl.com.norveno.android.amldata.geopackage.ImportGpkgTaskHandler;
import pl.com.norveno.android.exceptions.InvalidLayerTypeException;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class LayerDetailsActivity extends TaxusCompatOrmLiteActivity<MetaDatabaseHelper> implements
        ImportGpkgTaskHandler {

    public static final int LAYER_DETAILS_ACTIVITY_REQUEST = 39487;
    /**
     * Key for the map layer id, read from the launching intent's extras or from saved state.
     */
    public static final String MAP_LAYER_ID = "mapLayerId";
    private Layer layer;
    private int mapLayerId;
    private CopyGpkgTask copyGpkgTask;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.updateResources(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.edit_layer_details);
        this.setContentView(R.layout.activity_layer_details);
        // Non-null only when the previous instance returned a running copy task from
        // onRetainCustomNonConfigurationInstance. The progress view is then shown again and the
        // task is pointed at this activity, so its callbacks reach live views.
        Object activity = getLastCustomNonConfigurationInstance();

        if (activity != null) {
            findViewById(R.id.raster_input_spinner).setVisibility(View.VISIBLE);
            findViewById(R.id.raster_input_form).setVisibility(View.GONE);

            copyGpkgTask = (CopyGpkgTask) activity;
            copyGpkgTask.updateActivity(this);
        }

        if (copyGpkgTask == null) {
            // Saved state wins over intent extras, so a recreated activity reloads the id it
            // stored in onSaveInstanceState.
            loadData(savedInstanceState == null ? this.getIntent().getExtras() : savedInstanceState);
        } else {
            // During a copy the detail views are hidden behind the spinner, so only the layer is
            // needed, for updateGeoPackagePath when the copy ends.
            loadMapLayer(savedInstanceState == null ? this.getIntent().getExtras() : savedInstanceState);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Keeps a running copy task alive across activity recreation; null when nothing is
        // copying.
        return copyGpkgTask == null ? null : copyGpkgTask;
    }

    private void loadData(Bundle bundle) {
        loadMapLayer(bundle);
        // loadLayerData has already finished the activity when the layer cannot be shown.
        if (isFinishing()) {
            return;
        }
        loadFileName(layer);
        loadFileSize(layer);
    }

    private void loadMapLayer(Bundle bundle) {
        // getInt yields 0 when the key is absent.
        mapLayerId = bundle.getInt(MAP_LAYER_ID);
        layer = loadLayerData();

    }

    private void loadFileSize(Layer layer) {
        TextView textView = findViewById(R.id.size_name);
        // The GeoPackage file's length in bytes is passed to StorageHelper for display.
        textView.setText(StorageHelper.bytesToHumanReadable(((LayerRasterGeoPackage) layer.getData()).getDb()
                .getDbFile().length()));
    }

    /**
     * On a database error or an unsupported type, this shows a toast, cancels and finishes. The
     * result is then null or a layer without GeoPackage data, so loadData checks isFinishing first.
     */
    private Layer loadLayerData() {
        Layer layer = null;
        try {
            MapLayer mapLayer = getHelper().getDaoFor(MapLayer.class).queryForId(mapLayerId);
            layer = mapLayer.getLayer();
            // The type is checked before the data is loaded, so only GP_RASTER layers reach the
            // later casts to LayerRasterGeoPackage.
            isLayerTypeSupported(layer);
            // Fills layer.getData(), which loadFileName, loadFileSize and updateGeoPackagePath all
            // cast and read.
            QueryHelper.getLayerData(getHelper(), layer);
        } catch (SQLException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.edit_layer_details_read_failed, Toast.LENGTH_SHORT).show();
            this.setResult(RESULT_CANCELED);
            finish();
        } catch (InvalidLayerTypeException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.edit_layer_details_type_not_supported, e.getType()),
                    Toast.LENGTH_SHORT).show();
            this.setResult(RESULT_CANCELED);
            finish();
        }
        return layer;
    }

    private void loadFileName(Layer layer) {
        LayerRasterGeoPackage layerRaster = (LayerRasterGeoPackage) layer.getData();
        TextView textView = findViewById(R.id.file_name);
        textView.setText(layerRaster.getDb().getDbFile().getName());
        // A GeoPackage local to the project gets a fixed label; otherwise the label shows the
        // absolute path of the file's parent directory.
        if (layerRaster.getDb().isGpkgLocal()) {
            textView = findViewById(R.id.location_name);
            textView.setText(R.string.file_location_in_project);
        } else {
            textView = findViewById(R.id.location_name);
            textView.setText(getString(R.string.file_location_in_memory, layerRaster.getDb().getDbFile().getParentFile()
                    .getAbsolutePath()));
        }
    }

    private void isLayerTypeSupported(Layer layer) throws InvalidLayerTypeException {
        // Compares the GP_RASTER enum's string form with the type string stored on the layer.
        if (!Layer.LayerType.GP_RASTER.toString().equals(layer.getType())) {
            throw new InvalidLayerTypeException(layer.getType());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the id so that the recreated activity reloads the same layer.
        outState.putInt(MAP_LAYER_ID, mapLayerId);
        super.onSaveInstanceState(outState);
    }

    /**
     * A failed import finishes without setting RESULT_OK, so the caller receives whatever result
     * was set earlier.
     */
    public void onImportFinished(boolean success) {
        if (success) {
            this.setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onPreImport() {
        findViewById(R.id.raster_input_spinner).setVisibility(View.VISIBLE);
        findViewById(R.id.raster_input_form).setVisibility(View.GONE);
        ((ProgressBar) findViewById(R.id.import_raster_preogress)).setProgress(0);
    }

    @Override
    public void onImportUpdate(Integer... values) {
        ((ProgressBar) findViewById(R.id.import_raster_preogress)).setProgress(values[0]);
        ((TextView) findViewById(R.id.import_raster_msg)).setText(values[0] + "%");
    }

    @Override
    public void onPostImport(File outFile) {
        // A null file means the copy failed; the user is told and the activity finishes without
        // RESULT_OK.
        if (outFile != null) {
            try {
                changeGeoPackagePath(outFile.getAbsolutePath());
                onImportFinished(true);
            } catch (SQLException e) {
                e.printStackTrace();
                onImportFinished(false);
            }
        } else {
            Toast.makeText(this, R.string.add_raster_gpkg_can_not_copy, Toast.LENGTH_LONG).show();
            onImportFinished(false);
        }
    }

    private void changeGeoPackagePath(String path) throws SQLException {
        // A plain string-prefix test: a path under the projects path is stored as the bare file
        // name, and any other path is stored in full. For example, with projects path /p,
        // /p/x/a.gpkg is stored as a.gpkg.
        if (isPathInProject(path)) {
            updateGeoPackagePath(new File(path).getName());
        } else {
            updateGeoPackagePath(path);
        }
    }

    private void updateGeoPackagePath(String path) throws SQLException {
        // Edits the GeoPackage record that loadMapLayer already loaded, so the layer must be
        // loaded before a copy finishes; both branches of onCreate do this.
        GeoPackage gpkg = ((LayerRasterGeoPackage) layer.getData()).getDb();
        gpkg.setDbName(path);
        getHelper().getDaoFor(GeoPackage.class).update(gpkg);
    }

    private boolean isPathInProject(String path) {
        String projectPath = AppProperties.getInstance().getProjectsPath();
        return path.startsWith(projectPath);
    }

}
