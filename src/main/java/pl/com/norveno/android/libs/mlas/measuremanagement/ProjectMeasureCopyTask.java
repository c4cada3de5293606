/*
 * Runs a copy of another project's measurement layers into the current one, on a background
 * thread. It reads layer, attribute, dictionary and style rows from the other project's meta
 * database, drops layers that clash with the current project, and keeps the rest as MetaLayer
 * snapshots. It then attaches the other project's vector database to AMLDatabase and copies each
 * data table under a temporary "_t" name. Metadata rows are written through the ORM, the first
 * transaction is committed or rolled back, and a second transaction renames the tables and
 * registers geometry, cleaning up on failure. Referenced media files are copied last, and progress
 * is published at fixed milestones.
 */
package pl.com.norveno.android.libs.mlas.measuremanagement;

import android.os.AsyncTask;
import android.util.Pair;

import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Copies editable measurement layers (vector data, layer metadata, styles and
 * multimedia files) from another project into the current project. Layers whose
 * name or data table name already exist in the current project are skipped and
 * reported in the result message.
 */
public class ProjectMeasureCopyTask extends AsyncTask<String, Integer, MeasureMngTaskResult> implements MeasureMngCommonTask {
    /**
     * Sent with every result in onPostExecute so the feedback receiver can tell which management
     * task finished.
     */
    private static final MeasureMngTaskTag taskTag = MeasureMngTaskTag.COPY_MEASUREMENTS;
    /**
     * Replaced by updateContext. Used for string resources and as the source of the meta database
     * helper.
     */
    private TaxusOrmLiteActivity<MetaDatabaseHelper> activity;
    /**
     * Cached on the first getHelper call. updateContext does not reset it, so a helper taken from
     * an earlier activity stays in use after the context is swapped.
     */
    private MetaDatabaseHelper helper;
    private MeasureMngTaskFeedback measureMngFeedback;
    /**
     * Collects the names of skipped layers, separated by ", ". If it is non-empty at the end, a
     * finished copy is still reported with success false and the duplicates message.
     */
    private StringBuilder messageBuilder;

    /**
     * Both the feedback and the context may be replaced later through updateContext. The message
     * builder is created once per task instance.
     */
    public ProjectMeasureCopyTask(AppCompatActivity context, MeasureMngTaskFeedback feedback) {
        updateContext(context, feedback);
        messageBuilder = new StringBuilder();
    }

    @Override
    public void updateContext(AppCompatActivity context, MeasureMngTaskFeedback feedback) {
        // Unchecked cast: the context passed in must be a TaxusOrmLiteActivity, or a
        // ClassCastException is thrown here.
        this.activity = (TaxusOrmLiteActivity<MetaDatabaseHelper>) context;
        this.measureMngFeedback = feedback;
    }

    private MetaDatabaseHelper getHelper() {
        if (helper == null) {
            helper = activity.getHelper();
        }
        return helper;
    }

    @Override
    protected void onPreExecute() {
        broadcastProgressChange(0);
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only the first value is used, because every publishProgress call in this task passes
        // exactly one percentage.
        broadcastProgressChange(values[0]);
        super.onProgressUpdate(values);
    }

    private void broadcastProgressChange(int progress) {
        if (measureMngFeedback != null) {
            // The resource string must contain a placeholder for the percentage. Locale.ENGLISH
            // keeps the formatting the same on every device locale.
            String msg = String.format(Locale.ENGLISH, activity.getString(R.string.project_measure_copy_in_progress),
                    String.valueOf(progress));
            measureMngFeedback.onTaskProgressChange(msg);
        }
    }

    @Override
    protected MeasureMngTaskResult doInBackground(String... params) {
        boolean failedTask = false;
        // params[0] is the folder name of the source project under the projects path. Both
        // database file names inside it are fixed.
        File externalProjectFolder = new File(AppProperties.getInstance().getProjectsPath(), params[0]);
        File externalProjectMetaDatabaseFile = new File(externalProjectFolder, "meta_db.sqlite");
        File externalProjectDataDatabaseFile = new File(externalProjectFolder, "vectors.sqlite");

        // A separate helper bound to the other project's meta database. The finally block closes
        // it whether the queries succeed or throw.
        MeasureCopyMetaOpenHelper externalDatabase = new MeasureCopyMetaOpenHelper(activity,
                externalProjectMetaDatabaseFile);
        HashMap<Integer, MetaLayer> metaData;
        List<Layer> layersToCopy;
        try {
            List<Layer> layersFromExternalProject = getMeasurementLayersWithData(externalDatabase);
            layersToCopy = prepareLayersToCopy(layersFromExternalProject);

            // The milestones are fixed at 9, 18, 28, 46, 73 and 100 and are not based on the
            // number of layers.
            publishProgress(9);

            // Reached when every candidate layer conflicts, or when the source has no editable
            // vector layers. Nothing has been written at this point, and the message lists the
            // skipped names (possibly none).
            if (layersToCopy == null || layersToCopy.size() == 0) {
                String msg = String.format(Locale.ENGLISH,
                        activity.getString(R.string.project_measure_copy_duplicates_only), messageBuilder.toString());
                return new MeasureMngTaskResult(false, msg);
            }

            // All source metadata must be read here, because the external helper is closed in the
            // finally block right after.
            metaData = prepareMetaLayers(externalDatabase, layersToCopy);
        } catch (SQLException e) {
            e.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.project_measure_copy_failed));
        } finally {
            externalDatabase.close();
        }

        AMLDatabase database = AMLDatabase.getInstance();

        List<Pair<String, Layer>> tempTables = null;

        // copyTempVectorTables attaches the source database and leaves a transaction open. On
        // failure this block rolls it back and detaches, so the next step never runs with a
        // half-built attachment.
        try {
            tempTables = copyTempVectorTables(database, layersToCopy, externalProjectDataDatabaseFile);
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
            failedTask = true;
            try {
                database.rollbackTransaction();
                database.detach_other_db();
            } catch (dorvoza.Exception e1) {
                e1.printStackTrace();
            }
        }

        publishProgress(18);

        if (failedTask) {
            return new MeasureMngTaskResult(false, activity.getString(R.string.project_measure_copy_failed));
        }

        // The metadata is written while the vector transaction is still open. Its outcome decides
        // below whether the temporary tables are committed or rolled back.
        try {
            copyMetaData(layersToCopy, metaData);
        } catch (Exception e) {
            e.printStackTrace();
            failedTask = true;
        }

        publishProgress(28);

        // Rolling back on a metadata failure drops the temporary tables, so no copied data tables
        // are kept without layer records. Detaching runs on both paths.
        try {
            if (failedTask) {
                database.rollbackTransaction();
            } else {
                database.commitTransaction();
            }
            database.detach_other_db();
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.project_measure_copy_failed));
        }

        publishProgress(46);

        if (failedTask) {
            return new MeasureMngTaskResult(false, activity.getString(R.string.project_measure_copy_failed));
        }

        // A second transaction turns the committed "_t" tables into final layer tables.
        try {
            database.beginTransaction();
            prepareTempVectorLayers(database, tempTables);
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
            failedTask = true;
        }

        // On failure the renames are rolled back, so the tables still carry their "_t" names and
        // removeTempVector can drop them. removeMetaData then deletes the rows copyMetaData
        // created. A failure during this cleanup ends the task with an IllegalStateException
        // instead of a result.
        if (failedTask) {
            try {
                database.rollbackTransaction();
                removeTempVector(database, tempTables);
                removeMetaData(tempTables);
            } catch (dorvoza.Exception | SQLException e) {
                e.printStackTrace();
                throw new IllegalStateException("Armageddon");
            }
        } else {
            try {
                database.commitTransaction();
            } catch (dorvoza.Exception e) {
                e.printStackTrace();
                throw new IllegalStateException("Armageddon");
            }
        }

        publishProgress(73);

        if (failedTask) {
            return new MeasureMngTaskResult(false, activity.getString(R.string.project_measure_copy_failed));
        }

        // This runs after both commits, so a failure here reports the task as failed while the
        // copied layers stay in the current project.
        try {
            File targetFolder = new File(AppProperties.getInstance().getProjectsPath(),
                    AppProperties.getInstance().getCurrentProjectName());
            copyMultimedia(externalProjectFolder, targetFolder, getHelper(), layersToCopy);
        } catch (IOException | dorvoza.Exception | SQLException e) {
            e.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.project_measure_copy_failed));
        }

        publishProgress(100);

        // When duplicates were skipped, the task completes but returns success false with the
        // skipped names. Only a copy with no conflicts returns true.
        if (messageBuilder != null && messageBuilder.length() > 0) {
            String msg = String.format(Locale.ENGLISH, activity.getString(R.string.project_measure_copy_success_duplicates),
                    messageBuilder.toString()
                    );
            return new MeasureMngTaskResult(false, msg);
        }

        return new MeasureMngTaskResult(true, activity.getString(R.string.project_measure_copy_success));
    }

    /**
     * Expects the temporary "_t" names from copyTempVectorTables. It only finds the tables while
     * the renames in prepareTempVectorLayers are rolled back.
     */
    private void removeTempVector(AMLDatabase database, List<Pair<String, Layer>> tempTables) throws dorvoza.Exception {
        for (Pair<String, Layer> tableInfo : tempTables) {
            String sql = String.format(Locale.ENGLISH, "DROP TABLE %1$s;", tableInfo.first);
            database.exec(sql, null);
        }
    }

    /**
     * Finds each copied layer among the current project's measurement layers by its data table
     * name, ignoring case. A name with no match is skipped. Deletion runs from dependants up: map
     * layers and their styles, then dictionary rows and attributes, then the Layer and the
     * LayerVector.
     */
    private void removeMetaData(List<Pair<String, Layer>> tempTables) throws SQLException {
        List<Layer> currentLayers = QueryHelper.getMeasurementLayersWithData(getHelper());
        for (Pair<String, Layer> tableInfo : tempTables) {
            String tableName = ((LayerVector) tableInfo.second.getData()).getDataTableName();
            Layer layer = null;
            for (Layer currentLayer : currentLayers) {
                if (tableName.equalsIgnoreCase(((LayerVector) currentLayer.getData()).getDataTableName())) {
                    layer = currentLayer;
                    break;
                }
            }
            if (layer == null) {
                continue;
            }
            // Reloads the layer data so its attribute collection is filled before the loop below
            // reads it.
            QueryHelper.getLayerData(getHelper(), layer);
            LayerVector layerData = (LayerVector) layer.getData();

            Dao<MapLayer, Integer> mapLayerDao = getHelper().getDaoFor(MapLayer.class);
            Dao<Style, Integer> styleDao = getHelper().getDaoFor(Style.class);
            List<MapLayer> mapLayers = mapLayerDao.queryBuilder().where().eq("layer_id", layer.getId()).query();
            for (MapLayer mapLayer : mapLayers) {
                if (mapLayer.getStyle() != null) {
                    styleDao.delete(mapLayer.getStyle());
                }
                mapLayerDao.delete(mapLayer);
            }

            Dao<LayerVectorAttribute, Integer> attributeHelper = getHelper().getDaoFor(LayerVectorAttribute.class);
            DeleteBuilder<LayerVectorAttributeDict, Integer> dictDeleteBuilder = getHelper().getDaoFor(LayerVectorAttributeDict.class).deleteBuilder();
            for (LayerVectorAttribute attribute : layerData.getAttributes()) {
                // reset clears the previous where clause. Without it, each pass would add another
                // condition to the same builder.
                dictDeleteBuilder.reset();
                dictDeleteBuilder.where().eq("layer_vector_attribute_id", attribute.getId());
                dictDeleteBuilder.delete();
                attributeHelper.delete(attribute);
            }

            getHelper().getDaoFor(Layer.class).delete(layer);
            getHelper().getDaoFor(LayerVector.class).delete(layerData);
        }
    }

    /**
     * For each temporary table it renames the table to the layer's data table name, then registers
     * its Geometry column with the current project's CRS, the type from prepareTableGeometryType
     * and dimension 2 (XY), then builds a spatial index. Example: the LINE layer "roads" has its
     * table "roads_t" renamed to 'roads' and its geometry recovered as MULTILINESTRING.
     */
    private void prepareTempVectorLayers(AMLDatabase database, List<Pair<String, Layer>> tempTables) throws dorvoza.Exception {
        /*
         * Update geometry columns
         */
        int crsIntValue = AppProperties.getInstance().getCrsForProject(AppProperties.getInstance().getCurrentProjectName());
        for (Pair<String, Layer> tableInfo : tempTables) {
            LayerVector layerData = (LayerVector) tableInfo.second.getData();
            String newTableName = layerData.getDataTableName();
            String sql = String.format(Locale.ENGLISH, "ALTER TABLE %1$s RENAME TO '%2$s';", tableInfo.first, newTableName);
            database.exec(sql, null);

            sql = String.format(Locale.ENGLISH, "SELECT RecoverGeometryColumn('%1$s', 'Geometry', %2$d, '%3$s', 2);", newTableName, crsIntValue,
                    prepareTableGeometryType(tableInfo.second));
            database.exec(sql, null);

            sql = String.format(Locale.ENGLISH, "SELECT CreateSpatialIndex('%1$s', 'Geometry');", newTableName);
            database.exec(sql, null);
        }
    }

    /**
     * Builds the snapshots while the external helper is still open. Each snapshot holds the
     * layer's map layer with its style, plus every attribute with its dictionary rows. The map is
     * keyed by the layer id in the source project.
     */
    private HashMap<Integer, MetaLayer> prepareMetaLayers(OrmLiteSqliteOpenHelper externalHelper, List<Layer> layersToCopy) throws SQLException {
        HashMap<Integer, MetaLayer> metaLayers = new HashMap<>();

        for (Layer layer : layersToCopy) {
            MetaLayer metaLayer = new MetaLayer(layer.getId(), getMapLayer(externalHelper, layer.getId()));

            List<LayerVectorAttribute> attributes = externalHelper.getDao(LayerVectorAttribute.class).queryForEq("layer_vector_id",
                    layer.getLayerDataId());
            for (LayerVectorAttribute attribute : attributes) {
                List<LayerVectorAttributeDict> dictionary = externalHelper.getDao(LayerVectorAttributeDict.class).queryForEq(
                        "layer_vector_attribute_id", attribute.getId());
                metaLayer.addAtribute(attribute, dictionary);
            }
            metaLayers.put(layer.getId(), metaLayer);
        }

        return metaLayers;
    }

    /**
     * All inserts run inside the Layer DAO's callBatchTasks. Each copied layer gets new rows with
     * fresh ids: a LayerVector with the same table name and CRS, always marked editable; a general
     * Layer under the source name; copies of the attributes and dictionaries; a new Style; and a
     * visible MapLayer.
     */
    private void copyMetaData(final List<Layer> layersToCopy, final HashMap<Integer, MetaLayer> metaData) throws Exception {
        Dao<Layer, Integer> layerDao = getHelper().getDao(Layer.class);
        layerDao.callBatchTasks(new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                Dao<LayerVector, Integer> layerVectorDao = getHelper().getDaoFor(LayerVector.class);
                Dao<LayerVectorAttribute, Integer> attributeDao = getHelper().getDaoFor(LayerVectorAttribute.class);
                Dao<MapLayer, Integer> mapLayerDao = getHelper().getDaoFor(MapLayer.class);

                for (Layer layer : layersToCopy) {
                    LayerVector layerData = new LayerVector();
                    layerData.setDataTableName(((LayerVector) layer.getData()).getDataTableName());
                    layerData.setEditable(true);
                    layerData.setCrs(((LayerVector) layer.getData()).getCrs());
                    
                    // The source type string is converted to a vector type and stored as its enum
                    // name. Only POINT, LINE and POLYGON set a type.
                    LayerVector.LayerVectorType layerVectorType = LayerVector.LayerVectorType.fromGeneralLayerType(
                            ((LayerVector) layer.getData()).getType());
                    switch (layerVectorType) {
                        case POINT:
                            layerData.setType(LayerVector.LayerVectorType.POINT.toString());
                            break;
                        case LINE:
                            layerData.setType(LayerVector.LayerVectorType.LINE.toString());
                            break;
                        case POLYGON:
                            layerData.setType(LayerVector.LayerVectorType.POLYGON.toString());
                            break;
                    }
                    layerVectorDao.create(layerData);

                    // The general Layer is produced from the new LayerVector under the source
                    // layer's name, so its id differs from the source layer's id.
                    Layer layerGeneral = layerData.createCorespondingLayer(getHelper(), layer.getName());

                    // The lookup uses the source layer id, because that is how prepareMetaLayers
                    // keyed the snapshots.
                    MetaLayer metaLayer = metaData.get(layer.getId());

                    for (LayerVectorAttribute attribute : metaLayer.getAttributes()) {
                        LayerVectorAttribute newAttribute = new LayerVectorAttribute();
                        newAttribute.setLayerVector(layerData);
                        newAttribute.setName(attribute.getName());
                        newAttribute.setLength(attribute.getLength());
                        newAttribute.setColumnName(attribute.getColumnName());
                        newAttribute.setType(attribute.getType());
                        newAttribute.setOrderKey(attribute.getOrderKey());
                        newAttribute.setVisible(attribute.isVisible());
                        newAttribute.setRequired(attribute.isRequired());
                        attributeDao.create(newAttribute);
                        // Dictionaries are copied only for STRING and DICTIONARY attributes whose
                        // source list is non-empty. getDictForAttr is keyed by the source
                        // attribute's id, not by newAttribute's.
                        if ((attribute.getTypeEnum() == LayerVectorAttributeType.STRING
                                || attribute.getTypeEnum() == LayerVectorAttributeType.DICTIONARY)
                                && metaLayer.getDictForAttr(attribute).size() > 0) {
                            // The empty foreign collection is assigned after newAttribute is
                            // created. Items added to an ORMLite foreign collection are inserted
                            // into the database with their parent set.
                            attributeDao.assignEmptyForeignCollection(newAttribute, "dictionary");
                            ForeignCollection<LayerVectorAttributeDict> levaDict = newAttribute.getDictionary();
                            for (LayerVectorAttributeDict dict : metaLayer.getDictForAttr(attribute)) {
                                LayerVectorAttributeDict levaDictItem = new LayerVectorAttributeDict();
                                levaDictItem.setLayerVectorAttribute(newAttribute);
                                levaDictItem.setValue(dict.getValue());
                                levaDictItem.setOrderKey(dict.getOrderKey());
                                levaDict.add(levaDictItem);
                            }
                        }
                    }

                    // The style is copied into a new row, so the new map layer does not share the
                    // source project's style id.
                    Style style = new Style();
                    style.setName(metaLayer.mapLayer.getStyle().getName());
                    style.setSldXml(metaLayer.mapLayer.getStyle().getSldXml());
                    getHelper().getDao(Style.class).create(style);

                    MapLayer mapLayerItem = new MapLayer();
                    mapLayerItem.setLayer(layerGeneral);
                    mapLayerItem.setName(metaLayer.mapLayer.getName());
                    mapLayerItem.setStyle(style);
                    mapLayerItem.setVisible(true);
                    // QueryHelper supplies the order key for measurement layers.
                    mapLayerItem.setOrderKey(QueryHelper.getNextMeasurementOrderKey(getHelper()));
                    mapLayerDao.create(mapLayerItem);
                }
                return null;
            }
        });
    }

    /**
     * Attaches the source vector database under the schema name "other" and opens the transaction.
     * For each layer it creates a table named after the source table plus "_t", with a new
     * autoincrement PK_UID, the source columns and a Geometry column. It then copies every row
     * into that table. The returned pairs link each temporary name to its source layer.
     */
    private List<Pair<String, Layer>> copyTempVectorTables(AMLDatabase database, List<Layer> layersToCopy, File externalProjectDataDatabaseFile)
            throws dorvoza.Exception {

        List<Pair<String, Layer>> results = new ArrayList<>();

        database.attach_other_db(externalProjectDataDatabaseFile.getAbsolutePath());

        // The transaction stays open; the caller commits or rolls it back.
        database.beginTransaction();
        for (Layer layer : layersToCopy) {

            LayerVector layerVectorData = (LayerVector) layer.getData();
            String tableName = layerVectorData.getDataTableName();
            // For example, the source table "trees" becomes "trees_t". The final name is only
            // taken in prepareTempVectorLayers.
            String newTableName = tableName + "_t";
            results.add(new Pair<String, Layer>(newTableName, layer));
            List<Pair<String, String>> tableColumns = database.getTableColumnsWithTypes("other", tableName);

            StringBuilder tableColumnsSql = new StringBuilder();
            for (int i = 0; i < tableColumns.size(); i++) {
                Pair<String, String> cele = tableColumns.get(i);
                // Column names and types are taken as read from the source schema. Names are
                // double-quoted in the CREATE statement but not in the INSERT column list.
                tableColumnsSql.append('"').append(cele.first).append("\" ").append(cele.second);
                // A column whose name matches the UUID attribute type's default name, ignoring
                // case, gets a UNIQUE constraint.
                if (cele.first.equalsIgnoreCase(LayerVectorAttributeType.UUID.defaultName)){
                    tableColumnsSql.append(" UNIQUE");
                }
                if (i < tableColumns.size() - 1) {
                    tableColumnsSql.append(',');
                }
            }
            StringBuilder insertArgsSql = new StringBuilder();
            for (int i = 0; i < tableColumns.size(); i++) {
                insertArgsSql.append(tableColumns.get(i).first);
                if (i < tableColumns.size() - 1) {
                    insertArgsSql.append(',');
                }
            }
            // Example: for the POINT layer "trees" with one column name TEXT, the statement is
            // CREATE TABLE trees_t (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, "name" TEXT,
            // Geometry POINT);.
            String sql = String.format(Locale.ENGLISH, "CREATE TABLE %1$s (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, %2$s, Geometry %3$s);",
                    newTableName, tableColumnsSql.toString(), prepareTableGeometryType(layer));

            database.exec(sql, null);

            // PK_UID is left out of the copy, so the rows receive new autoincrement keys in the
            // current database.
            sql = String.format(Locale.ENGLISH, "INSERT INTO %1$s (%2$s, Geometry) SELECT %2$s, Geometry FROM other.%3$s", newTableName,
                    insertArgsSql.toString(), tableName);
            database.exec(sql, null);
        }

        return results;
    }

    /**
     * Reads the copied layers' rows from the current project, finds the PHOTO, MOVIE and RECORD
     * columns, and splits their values on ';' into file names. Each named file is copied from the
     * source multimedia folder to the target folder.
     */
    private void copyMultimedia(File sourceProjectFolder, File targetProjectFolder, MetaDatabaseHelper metaDbHelper, List<Layer> layersToCopy)
            throws IOException, SQLException, dorvoza.Exception {
        File sourceMultimediaFolder = new File(sourceProjectFolder, activity.getString(R.string.multimedia_dir));
        File targetMultimediaFolder = new File(targetProjectFolder, activity.getString(R.string.multimedia_dir));
        if (!targetMultimediaFolder.exists()) {
            targetMultimediaFolder.mkdirs();
        }

        for (Layer layer : layersToCopy) {
            LayerVector layerData = (LayerVector) layer.getData();
            // The data table names are now those of the current project, so the rows come from the
            // tables committed earlier in the task.
            List<AttributeTableItem> layerItems = AMLDatabase.getInstance().getAttributeTableItems(metaDbHelper, layerData.getDataTableName(), null, 0, null,
                    false);
            if (layerItems == null || layerItems.size() <= 0) {
                continue;
            }

            // The column types come from the first row and are applied to every row of the layer.
            final List<LayerVectorAttributeType> types = layerItems.get(0).getTypes();
            ArrayList<Integer> mediaColumnIdxs = new ArrayList<>();
            for (int i = 0; i < types.size(); i++) {
                LayerVectorAttributeType type = types.get(i);
                if (type.equals(LayerVectorAttributeType.PHOTO) || type.equals(LayerVectorAttributeType.MOVIE)
                        || type.equals(LayerVectorAttributeType.RECORD)) {
                    mediaColumnIdxs.add(i);
                }
            }

            for (AttributeTableItem item : layerItems) {
                for (int colIdx : mediaColumnIdxs) {
                    ArrayList<String> mediasFilesNames = StringUtils.splitStringByChar(item.getValues().get(colIdx), ';');
                    if (mediasFilesNames.size() > 0) {
                        for (String fileName : mediasFilesNames) {
                            File source = new File(sourceMultimediaFolder, fileName);
                            File target = new File(targetMultimediaFolder, fileName);
                            // Any name whose canonical path resolves outside either multimedia
                            // folder is skipped.
                            if (!isInsideFolder(sourceMultimediaFolder, source) || !isInsideFolder(targetMultimediaFolder, target)) {
                                continue;
                            }
                            // A file already present in the target folder is kept and not
                            // overwritten. Names shared between projects therefore keep the
                            // target's file.
                            if (!target.exists()) {
                                FileHelper.copy(source, target);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. Adding a
     * separator to the folder prefix stops a sibling match. Example: for folder /p/media, the path
     * /p/media2/a.jpg fails and /p/media/../a.jpg resolves to /p/a.jpg and also fails. The folder
     * itself returns false.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.startsWith(prefix);
    }

    @Override
    protected void onPostExecute(MeasureMngTaskResult result) {
        // A null feedback makes this a no-op apart from the superclass call. The result itself
        // must be non-null.
        if (measureMngFeedback != null) {
            measureMngFeedback.onTaskFinish(taskTag, result.success, result.resultMsg);
        }
        super.onPostExecute(result);
    }

    /**
     * Gives the geometry type names used both in CREATE TABLE and in RecoverGeometryColumn, so the
     * two always agree. Lines and polygons map to the MULTI types. Any other layer type throws
     * IllegalStateException.
     */
    private String prepareTableGeometryType(Layer layer) {
        String type = ((LayerVector) layer.getData()).getType();
        LayerVector.LayerVectorType vectorType = LayerVector.LayerVectorType.fromGeneralLayerType(type);
        switch (vectorType) {
            case POINT:
                return "POINT";
            case LINE:
                return "MULTILINESTRING";
            case POLYGON:
                return "MULTIPOLYGON";
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Loads the layer's map layer that has no map (map_id IS NULL). Its style id is read with a
     * raw query, the Style is loaded by that id and attached to the map layer, so the caller can
     * read the style's name and SLD.
     */
    private MapLayer getMapLayer(OrmLiteSqliteOpenHelper dbHelper, Integer layerId) throws SQLException {
        MapLayer ml = dbHelper.getDao(MapLayer.class).queryBuilder().where().isNull("map_id").and().eq("layer_id", layerId).queryForFirst();
        GenericRawResults<String[]> styleIdQuery = dbHelper.getDao(MapLayer.class).queryRaw("SELECT style_id FROM map_layer WHERE layer_id = ? AND map_id IS NULL ", String.valueOf(layerId));
        List<String[]> results = styleIdQuery.getResults();
        String styleId = results.get(0)[0];
        List<Style> styleList = dbHelper.getDao(Style.class).queryForEq("id", Integer.valueOf(styleId));
        Style style = styleList.get(0);
        ml.setStyle(style);
        return ml;
    }

    /**
     * A source layer conflicts when its name or data table name matches any current measurement
     * layer, ignoring case. Example: a source layer "Trees" clashes with an existing "trees" and
     * is added to messageBuilder. A second clash is appended after ", ".
     */
    private List<Layer> prepareLayersToCopy(List<Layer> layersFromExternalProject) throws SQLException {
        List<Layer> existingLayers = QueryHelper.getMeasurementLayersWithData(getHelper());
        List<Layer> results = new ArrayList<>();

        for (Layer externalLayer : layersFromExternalProject) {
            boolean conflicted = false;
            String layerNameExtern = externalLayer.getName();
            String tableNameExtern = ((LayerVector) externalLayer.getData()).getDataTableName();

            exExists: for (Layer internalLayer : existingLayers) {
                if (layerNameExtern.equalsIgnoreCase(internalLayer.getName())
                        || tableNameExtern.equalsIgnoreCase(((LayerVector) internalLayer.getData()).getDataTableName())) {
                    conflicted = true;
                    break exExists;
                }
            }
            if (conflicted) {
                if (messageBuilder.length() > 0) {
                    messageBuilder.append(", ");
                }
                messageBuilder.append(externalLayer.getName());
            } else {
                results.add(externalLayer);
            }
        }

        return results;
    }

    /**
     * Keeps only VECTOR layers whose LayerVector is editable. Each layer's data is loaded and
     * attached before the check. Removal goes through the iterator so the list can change during
     * the loop.
     */
    private List<Layer> getMeasurementLayersWithData(OrmLiteSqliteOpenHelper dbHelper) throws SQLException {
        List<Layer> layers = dbHelper.getDao(Layer.class).queryBuilder().where().eq("type", Layer.LayerType.VECTOR.toString()).query();
        Iterator<Layer> it = layers.iterator();
        while (it.hasNext()) {
            Layer layer = it.next();
            layer.setData(dbHelper.getDao(LayerVector.class).queryBuilder().where().eq("id", layer.getLayerDataId()).queryForFirst());
            if (!((LayerVector) layer.getData()).isEditable()) {
                it.remove();
            }
        }

        return layers;
    }

    /**
     * A snapshot of one source layer's metadata, filled in prepareMetaLayers and read in
     * copyMetaData after the external helper is closed.
     */
    private class MetaLayer {
        public final Integer layerId;
        public final MapLayer mapLayer;
        
        private List<LayerVectorAttribute> attributes;
        /**
         * Keyed by attribute ids from the source database.
         */
        private HashMap<Integer, List<LayerVectorAttributeDict>> dictionaries;

        public MetaLayer(Integer layerId, MapLayer mapLayer) {
            this.layerId = layerId;
            this.mapLayer = mapLayer;
            this.attributes = new ArrayList<>();
            this.dictionaries = new HashMap<>();
        }

        /**
         * A second attribute with the same id replaces the stored dictionary but is still added to
         * the attribute list again.
         */
        public void addAtribute(LayerVectorAttribute attribute, List<LayerVectorAttributeDict> dictionary) {
            attributes.add(attribute);
            dictionaries.put(attribute.getId(), dictionary);
        }

        public List<LayerVectorAttribute> getAttributes() {
            return attributes;
        }

        /**
         * Returns null for an attribute that was never added.
         */
        public List<LayerVectorAttributeDict> getDictForAttr(LayerVectorAttribute attr) {
            return dictionaries.get(attr.getId());
        }
    }
}
