/*
 * Installs a received project package into the app. A new project is extracted straight into the
 * projects folder. An existing one is extracted into a cache folder, checked for vector layers the
 * merge would delete, and then merged into the app's meta database table by table. Progress and
 * outcome are reported through local broadcasts. A caller that receives STATUS_CONFLICT can resend
 * the intent with ACTION_SYNC_WITH_CONFLICTS to merge the copy that is already extracted. Both
 * database helpers are opened lazily, shared by the sync steps of one intent and released when
 * that intent finishes. An optional permissions file limits which measurement layers are kept.
 */
package pl.com.norveno.android.libs.mlasextension.sync;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.amldata.LayerRemover;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDbUtils;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.sync.RasterLayerSynchronizer;
import pl.com.norveno.android.libs.mapdata.db.sync.SourceMetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.sync.VectorLayerSynchronizer;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectImporter;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * If project with same name doesn't exist, extracts the project and saves it as new project.
 *
 * If project with same name exists checks for conflicting layers, reports them, and merges on request.
 *
 * After synchronizing content we should delete extracted files and delete source package file.
 */
public class DatabaseSyncService extends IntentService {

    /**
     * When an intent carries this action, the extraction and conflict check are skipped, and the
     * cache folder left by the earlier run that reported conflicts is merged as it is.
     */
    public static final String ACTION_SYNC_WITH_CONFLICTS = "realDeal";
    public static final String ACTION_TEST_RUN = "testRun";

    public static final String STATUS_CHECKING_COMPATIBILITY = "syncService:checkingCompatibility";
    public static final String STATUS_COMPATIBLE = "syncService:compatible";
    public static final String STATUS_CONFLICT = "syncService:conflict";

    public static final String STATUS_EXTRACTING = "syncService:extracting";
    public static final String STATUS_SYNCING = "syncService:syncing";
    public static final String STATUS_SYNCHRONIZED = "syncService:synchronized";
    public static final String STATUS_ERROR = "syncService:errorInSync";

    public static final String ERROR_PARAM = "errorMsg";
    public static final String EXTRACTED_PROJECT_DIR_PARAM = "extractedProjectDirectory";
    public static final String SOURCE_PROJECT_PACKAGE_FILE_PATH_PARAM = "sourceProjectPackageFile";
    public static final String SOURCE_LAYERS_PERMISSIONS_FILE_PATH_PARAM = "sourceLayersPermissionsFile";
    public static final String PROJECT_NAME_PARAM = "projectName";
    public static final String PROJECT_URL_PARAM = "projectUrl";
    public static final String CONFLICTING_LAYERS = "conflictingLayers";

    private static final String TAG = DatabaseSyncService.class.getSimpleName();

    private static final String URL_PARTIAL_REGEX = ".+(/[a-zA-Z0-9_\\-]+/[a-zA-Z0-9_\\-\\.]+)";

    /**
     * Opened on first use by getAppMetaDbHelper and set back to null by closeHandlers.
     */
    private MetaDatabaseHelper metaDbHelper;
    /**
     * Bound to whichever folder was passed on the first call after the last closeHandlers. Later
     * calls get the same helper whatever path they pass.
     */
    private SourceMetaDatabaseHelper sourceMetaDbHelper;

    public DatabaseSyncService() {
        super(TAG);
    }

    protected MetaDatabaseHelper getAppMetaDbHelper() {
        if (metaDbHelper == null) {
            metaDbHelper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
        }
        return metaDbHelper;
    }

    /**
     * A null path is accepted once the helper is open, and it fails only when a new helper would
     * have to be created.
     */
    protected SourceMetaDatabaseHelper getSourceMetaDbHelper(String extractedProjectDir) {
        if (sourceMetaDbHelper == null) {
            if (extractedProjectDir == null)
                throw new IllegalStateException("Cannot open source meta db");
            sourceMetaDbHelper = new SourceMetaDatabaseHelper(this,
                    new File(extractedProjectDir, "meta_db.sqlite").getAbsolutePath());
        }
        return sourceMetaDbHelper;
    }

    /**
     * Safe to call repeatedly because each helper is released only while it is set, and then
     * cleared. This lets cleanup, the finally block and onDestroy all call it.
     */
    private void closeHandlers() {
        if (metaDbHelper != null) {
            OpenHelperManager.releaseHelper();
            metaDbHelper = null;
        }
        if (sourceMetaDbHelper != null) {
            sourceMetaDbHelper.close();
            sourceMetaDbHelper = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeHandlers();
    }

    private void sendError(String error) {
        Intent errorIntent = new Intent(STATUS_ERROR);
        errorIntent.putExtra(ERROR_PARAM, error);
        LocalBroadcastManager.getInstance(DatabaseSyncService.this).sendBroadcast(errorIntent);
    }

    private void sendConflict(List<String> conflictingLayers) {
        Intent conflictIntent = new Intent(STATUS_CONFLICT);
        conflictIntent.putExtra(CONFLICTING_LAYERS, conflictingLayers.toArray(new String[conflictingLayers.size()]));
        LocalBroadcastManager.getInstance(DatabaseSyncService.this).sendBroadcast(conflictIntent);
    }

    private void sendCheckingCompatibility() {
        Intent compatibilityCheckIntent = new Intent(STATUS_CHECKING_COMPATIBILITY);
        LocalBroadcastManager.getInstance(DatabaseSyncService.this).sendBroadcast(compatibilityCheckIntent);
    }

    private void sendCompatible() {
        Intent compatibleIntent = new Intent(STATUS_COMPATIBLE);
        LocalBroadcastManager.getInstance(DatabaseSyncService.this).sendBroadcast(compatibleIntent);
    }

    private void sendExtracting() {
        Intent statusIntent = new Intent(STATUS_EXTRACTING);
        LocalBroadcastManager.getInstance(DatabaseSyncService.this).sendBroadcast(statusIntent);
    }

    private void sendSuccess() {
        Intent statusIntent = new Intent(STATUS_SYNCHRONIZED);
        LocalBroadcastManager.getInstance(DatabaseSyncService.this).sendBroadcast(statusIntent);
    }

    /**
     * A null extractedDir means the package was extracted straight into the projects folder, so
     * only the zip file is removed.
     */
    private void cleanup(File extractedDir, String sourceProjectPackageFilePath) {
        if (extractedDir != null)
            deleteRecursive(extractedDir);

        closeHandlers();
        new File(sourceProjectPackageFilePath).delete(); // delete zip file
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String sourceProjectPackageFilePath = intent.getStringExtra(SOURCE_PROJECT_PACKAGE_FILE_PATH_PARAM);
            String projectName = intent.getStringExtra(PROJECT_NAME_PARAM);
            String projectUrl = intent.getStringExtra(PROJECT_URL_PARAM);
            // The cache copy is named after the project, so a rerun for the same project finds the
            // folder left by the earlier conflict check.
            File extractedDir = projectName != null ? new File(getCacheDir(), projectName) : null;

            ArrayList<String> permittedLayers = null;
            String layersPermissionsSourcePath = intent.getStringExtra(SOURCE_LAYERS_PERMISSIONS_FILE_PATH_PARAM);
            // permittedLayers stays null when no path is given or the file cannot be read, and in
            // that case no layers are removed later.
            if (!StringUtils.isNullOrEmpty(layersPermissionsSourcePath)) permittedLayers = parseLayersJson(new File(layersPermissionsSourcePath));



            // All three extras are required. The URL is needed to record the project's sync
            // address after a successful install.
            if (sourceProjectPackageFilePath != null && projectName != null && projectUrl != null) {
                File targetDir = new File(AppProperties.getInstance().getProjectsPath(), projectName);
                if (MapProjectManager.projectExists(projectName)) {
                    Log.d(TAG, "Project " + projectName + " exists");
                    // overwrite -> always ok
                    if (!ACTION_SYNC_WITH_CONFLICTS.equals(intent.getAction())) {
                        // check for conflicts (extract first then sync)
                        sendExtracting();
                        if (extractedDir.exists())
                            deleteRecursive(extractedDir);

                        extractProjectPackage(extractedDir, projectName, sourceProjectPackageFilePath);
                        String extractedProjectDir = extractedDir.getAbsolutePath();

                        sendCheckingCompatibility();
                        // Conflicts are the vector layers that syncing the extracted meta database
                        // into the app's would delete.
                        List<String> conflictingLayers = VectorLayerSynchronizer.getLayersToBeDeleted(
                                getSourceMetaDbHelper(extractedProjectDir), getAppMetaDbHelper());
                        if (conflictingLayers != null && !conflictingLayers.isEmpty()) {
                            Log.d(TAG, "Project contains conflicts");
                            sendConflict(conflictingLayers);
                            // Returning here leaves the extracted folder and the package file in
                            // place, so a follow-up ACTION_SYNC_WITH_CONFLICTS intent can merge
                            // them. The finally block still closes the helpers.
                            return;
                        }
                    }
                    // proceed to sync process

                    if (!extractedDir.exists()) {
                        // the package must have been extracted by an earlier run
                        throw new IOException("Extracted directory should exist by now");
                    }

                    Log.d(TAG, "No conflicts detected, syncing project");
                    sendCompatible();
                    String extractedProjectDir = extractedDir.getAbsolutePath();

                    // The meta tables are merged first. The URL file and the timestamp are updated
                    // only if that merge succeeds, because a SQLException skips them.
                    syncDatabases(extractedProjectDir);
                    createOrUpdateProjectPartialUrlFile(projectName, projectUrl);
                    updateTimestamp(extractedDir, targetDir);

                    if (permittedLayers != null && permittedLayers.size() > 0) {
                        // Layers are removed from the app's meta database and from the
                        // vectors.sqlite file of the installed project, after the merge has
                        // brought them in.
                        removeNotPermittedLayers(getAppMetaDbHelper(), new File(targetDir, "vectors.sqlite").getAbsolutePath(), permittedLayers);
                    }

                    sendSuccess();
                    cleanup(extractedDir, sourceProjectPackageFilePath);
                }
                else {
                    sendExtracting();
                    Log.d(TAG, "Project " + projectName + " doesn't exist, creating directory structure");
                    // A new project has nothing to merge, so the package goes straight into the
                    // projects folder and no cache copy is made.
                    extractProjectPackage(targetDir, projectName, sourceProjectPackageFilePath);
                    createOrUpdateProjectPartialUrlFile(projectName, projectUrl);

                    if (permittedLayers != null && permittedLayers.size() > 0) {
                        // Here the source helper is opened on the target folder, so the filter
                        // works on the new project's own meta database. That helper is passed
                        // where a MetaDatabaseHelper is expected.
                        removeNotPermittedLayers(getSourceMetaDbHelper(targetDir.getAbsolutePath()), new File(targetDir, "vectors.sqlite").getAbsolutePath(), permittedLayers);
                    }

                    sendSuccess();
                    // Only the package file is deleted, because the extracted files now form the
                    // installed project.
                    cleanup(null, sourceProjectPackageFilePath);
                }
            }
            else {
                sendError("Project package path or project name or project url not supplied");
            }
        } catch (SQLException ex) {
            sendError(ex.getMessage());
        } catch (IOException ex) {
            sendError(ex.getMessage());
        } finally {
            closeHandlers();
        }
    }

    /**
     * Expects an object whose "layers" array holds objects with a "name". For example,
     * {"layers":[{"name":"roads"},{"name":"rivers"}]} yields ["roads","rivers"]. A missing file,
     * an unreadable file or invalid JSON returns null. The list is created before the loop, so if
     * an entry fails, the names read before it are still returned.
     */
    private ArrayList<String> parseLayersJson(File file ) {
        ArrayList<String> editLayerNames = null;
        if (file != null && file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader(isr);

                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }
                    bufferedReader.close();

                    String responseString = sb.toString();
                    JSONObject userLayers = new JSONObject(responseString);
                    JSONArray layers = userLayers.getJSONArray("layers");

                    editLayerNames = new ArrayList<>();

                    for (int i = 0; i < layers.length(); i++) {
                        JSONObject layer = layers.getJSONObject(i);
                        editLayerNames.add(layer.getString("name"));
                    }
                }
                finally {
                    if(bufferedReader != null) {
                        bufferedReader.close();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return editLayerNames;
    }

    /**
     * A failed copy is only logged, so the sync still reports success without an updated
     * timestamp.
     */
    private void updateTimestamp(File extractedDir, File targetDir) {
        try {
            FileUtils.copyFile(new File(extractedDir, "timestamp"), new File(targetDir, "timestamp"));
        }
        catch (IOException ex) {
            Log.e(TAG, "Cannot update timestamp file due to error: " + ex.getMessage());
        }
    }

    /**
     * If the URL does not match URL_PARTIAL_REGEX, no sync copy address is recorded and no error
     * is reported.
     */
    private void createOrUpdateProjectPartialUrlFile(String projectName, String projectUrl) {
        // get url partial
        Pattern mypatt = Pattern.compile(URL_PARTIAL_REGEX);
        Matcher m = mypatt.matcher(projectUrl);
        if (m.find()) {
            String projectUrlPartial = m.group(1);
            MapProjectManager.setProjectSyncCopy(projectName, projectUrlPartial);
        }
    }

    /**
     * Children are deleted first, because File.delete does not remove a directory that still has
     * entries.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    private void extractProjectPackage(File targetDir, String projectName, String sourceProjectPackageFilePath) {
        targetDir.mkdirs();
        MapProjectImporter.extract(new File(sourceProjectPackageFilePath), projectName, targetDir);
    }

    /**
     * All steps run in one transaction on the app meta database connection. If any step throws,
     * the changes made on that connection are rolled back and the error comes back as a
     * SQLException. Maps and layers are synced before WMS, vector, raster and style data.
     */
    private void syncDatabases(final String extractedProjectDir) throws SQLException {
        TransactionManager.callInTransaction(getAppMetaDbHelper().getConnectionSource(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                syncMaps(extractedProjectDir);
                syncLayers(extractedProjectDir);
                syncWmsEntries(extractedProjectDir);
                syncVectors(extractedProjectDir);
                syncRasters(extractedProjectDir);
                syncStyles(extractedProjectDir);
                return null;
            }
        });
    }


    /**
     * Makes the target table mirror the source by id. For example, target ids {1,2,3} and source
     * ids {2,4} delete 1 and 3, then create or update 2 and 4, which leaves {2,4}. An empty source
     * is handled on its own branch by clearing the whole target table.
     */
    private <T extends IdentifiableDbObject<K>, K> void performSimpleSync(Class<T> entityClass, String extractedProjectDir) throws SQLException {
        Dao<T, K> sourceDao = getSourceMetaDbHelper(extractedProjectDir).getDao(entityClass);
        Dao<T, K> targetDao = getAppMetaDbHelper().getDao(entityClass);
        List<T> sourceObjects = sourceDao.queryForAll();
        if (sourceObjects.isEmpty()) {
            // if source is empty then clear target
            DeleteBuilder<T, K> deleteBuilder = targetDao.deleteBuilder();
            deleteBuilder.delete();
        }
        else {
            // remove tuples from target table that are not included in source table
            List<K> sourceIds = new ArrayList<>(sourceObjects.size());
            for (T sourceObject : sourceObjects) {
                sourceIds.add(sourceObject.getId());
            }
            DeleteBuilder<T, K> deleteBuilder = targetDao.deleteBuilder();
            deleteBuilder.where().notIn(MetaDbUtils.getIdFieldNameFor(entityClass), sourceIds);
            deleteBuilder.delete();
            // add/update all tuples from source table
            for (T sourceObject : sourceObjects) {
                targetDao.createOrUpdate(sourceObject);
            }
        }
    }

    /**
     * Each measurement map layer is kept only if the data table name of its vector data is in
     * permittedLayers. Any other layer is removed through LayerRemover with the given vectors
     * file. SQL errors are printed and not rethrown, so the caller still broadcasts success.
     */
    private void removeNotPermittedLayers(final MetaDatabaseHelper appMetaDbHelper, final String absoluteTargetFolder, final ArrayList<String> permittedLayers)
    {
        try {
            List<MapLayer> mapLayers = QueryHelper.getMeasurementMapLayers(appMetaDbHelper);

            final LayerRemover layerRemover = new LayerRemover();
            for(MapLayer mapLayer: mapLayers) {
                Layer layer = mapLayer.getLayer();
                // This cast expects every measurement map layer to hold LayerVector data.
                LayerVector layerVector = (LayerVector) layer.getData();
                if(!permittedLayers.contains(layerVector.getDataTableName())) {
                    layerRemover.removeVectorLayer(appMetaDbHelper, absoluteTargetFolder, mapLayer, true);
                }
            }
        } catch(SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * After the maps are mirrored, the stored selected map id may point to a deleted map. In that
     * case the first remaining map and its CRS become the selection.
     */
    private void syncMaps(String extractedProjectDir) throws SQLException {
        performSimpleSync(Map.class, extractedProjectDir);
        performSimpleSync(MapLayer.class, extractedProjectDir);
        // make sure we have proper selected map
        Dao mapDao = getAppMetaDbHelper().getDaoFor(Map.class);
        Map selectedMap = (Map) mapDao.queryForId(AppProperties.getInstance().getSelectedMapId());
        if (selectedMap == null) {
            Map newMap = (Map) mapDao.queryForAll().get(0);
            AppProperties.getInstance().setSelectedMapId(newMap.getId());
            AppProperties.getInstance().setSelectedMapCrs(newMap.getCrs());
        }
    }

    private void syncLayers(String extractedProjectDir) throws SQLException {
        performSimpleSync(Layer.class, extractedProjectDir);
        performSimpleSync(LayerWms.class, extractedProjectDir);
        performSimpleSync(LayerTms.class, extractedProjectDir);
    }

    /**
     * The WMS cache is cleared after the server dictionaries are replaced, so entries from the old
     * tables are not served.
     */
    private void syncWmsEntries(String extractedProjectDir) throws SQLException {
        performSimpleSync(WmsServer.class, extractedProjectDir);
        performSimpleSync(WmsServerCrs.class, extractedProjectDir);
        performSimpleSync(WmsServerLayer.class, extractedProjectDir);
        // clear wms cache
        WMSDatabaseCache.getInstance().clearCache();
    }

    private void syncStyles(String extractedProjectDir) throws SQLException {
        performSimpleSync(Style.class, extractedProjectDir);
        performSimpleSync(StyleResource.class, extractedProjectDir);
    }

    /**
     * Raster rows are mirrored first, and then RasterLayerSynchronizer merges the package's
     * rasters.sqlite using both meta databases.
     */
    private void syncRasters(String extractedProjectDir) throws SQLException {
        performSimpleSync(LayerRaster.class, extractedProjectDir);
        File rastersFile = new File(extractedProjectDir, "rasters.sqlite");
        RasterLayerSynchronizer.sync(getSourceMetaDbHelper(extractedProjectDir), getAppMetaDbHelper(),
                rastersFile.getAbsolutePath());
    }

    /**
     * The vector layers are merged from the package's vectors.sqlite, and the vector cache is then
     * cleared by a separate task so that it is rebuilt from the merged data.
     */
    private void syncVectors(String extractedProjectDir) throws SQLException {
        File vectorsFile = new File(extractedProjectDir, "vectors.sqlite");
        VectorLayerSynchronizer.sync(getSourceMetaDbHelper(extractedProjectDir), getAppMetaDbHelper(),
                vectorsFile.getAbsolutePath());
        // clean vector cache
        new CacheManager.ClearVectorCacheTask().execute();
    }
}
