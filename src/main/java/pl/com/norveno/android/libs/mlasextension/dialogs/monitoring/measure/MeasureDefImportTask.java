/*
 * Imports measurement-layer definitions into two stores: the spatial data database reached through
 * AMLDatabase, and the ORMLite metadata database reached through MetaDatabaseHelper. For each
 * definition, doInBackground first creates or alters the geometry table and an optional monitoring
 * table in an AMLDatabase transaction. It then writes or updates the layer metadata inside one
 * ORMLite transaction: vector, attributes, dictionaries, map layer, group and sync time. The data
 * transaction is committed only when both steps succeed, so each layer is imported whole or not at
 * all. Progress and the final result go back to the launching Activity through the
 * MeasureDefImportTaskFeedback callbacks.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.misc.TransactionManager;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorAttributeDictM;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorAttributeM;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorGroup;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorSync;
import pl.com.norveno.android.sld.SldHelper;

public class MeasureDefImportTask
        extends AsyncTask<MeasureDefLayer, Integer, Boolean> {
    private static final String TAG = MeasureDefImportTask.class.getSimpleName();

    /**
     * Suffix added to a layer's table name to get its monitoring table, so layer "trees" gets the
     * monitoring table "trees_m".
     */
    public static final String MONITOR_TABLE_APPENDIX = "_m";

    private MetaDatabaseHelper metaDatabaseHelper;

    /**
     * The same Activity as the activity field, cast to the callback interface; it is used only on
     * the UI thread, from onProgressUpdate and onPostExecute.
     */
    private MeasureDefImportTaskFeedback feedback;
    private Activity activity;
    /**
     * Produces strings such as 2024-01-31 08:05:09, which are 19 characters long;
     * prepareMAttributes gives the creation-date column length 19 to match.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Pairs a string resource holding a multimedia column's display label with the attribute type
     * that supplies its column name and SQL type.
     */
    private class MediaWithName {
        public final Integer visibleNameRes;
        public final LayerVectorAttributeType type;

        public MediaWithName(Integer visibleNameRes, LayerVectorAttributeType type) {
            this.visibleNameRes = visibleNameRes;
            this.type = type;
        }
    }

    /**
     * These three entries, in this order, drive every multimedia column the task touches: the
     * ALTER TABLE on existing layers, the columns of the monitoring table, and both the layer and
     * monitoring metadata rows. Adding an entry here changes all of them together.
     */
    private final MediaWithName[] multimediaColumns = {
            new MediaWithName(R.string.layer_editor_attribute_type_photo,
                    LayerVectorAttributeType.PHOTO),
            new MediaWithName(R.string.layer_editor_attribute_type_movie,
                    LayerVectorAttributeType.MOVIE),
            new MediaWithName(R.string.layer_editor_attribute_type_record,
                    LayerVectorAttributeType.RECORD)
    };

    private MetaDatabaseHelper getHelper() {
        return metaDatabaseHelper;
    }

    /**
     * The Activity must implement MeasureDefImportTaskFeedback, otherwise the cast below throws
     * ClassCastException before the task can run.
     */
    public MeasureDefImportTask(Activity activity) {
        super();
        this.activity = activity;
        // The helper comes from ORMLite's OpenHelperManager and is shared by every metadata method
        // through getHelper().
        metaDatabaseHelper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
        feedback = (MeasureDefImportTaskFeedback) activity;
    }

    @Override
    protected Boolean doInBackground(MeasureDefLayer... measureDefLayers) {
        publishProgress(0);
        int length = measureDefLayers.length;
        AMLDatabase amlDatabase = AMLDatabase.getInstance();
        boolean wasTransactionInProgress = false;
        boolean success = true;
        try {
            int progress = 0;
            for (MeasureDefLayer measureLayer : measureDefLayers) {
                // A separate data transaction per layer means a failure rolls back only that
                // layer's DDL, and layers already committed stay in place.
                amlDatabase.beginTransaction();
                wasTransactionInProgress = true;
                // On false, createOrUpdateVector has already printed the stack trace, which is why
                // the log message below refers to "the exception above".
                boolean wereOperationsOnTableSuccessful = createOrUpdateVector(amlDatabase, measureLayer);

                if (wereOperationsOnTableSuccessful) {
                    try {
                        // The metadata runs in its own ORMLite transaction on a different
                        // database. If it throws, that transaction is discarded, and the data
                        // transaction is rolled back here too, so neither store keeps half a
                        // layer.
                        createOrUpdateMeta(measureLayer);
                        wasTransactionInProgress = true;
                    } catch (SQLException ex) {
                        wereOperationsOnTableSuccessful = false;
                        wasTransactionInProgress = false;
                        amlDatabase.rollbackTransaction();
                        Log.w(TAG, "Can not add " + measureLayer.file +
                                " because of " + ex.getMessage());
                        ex.printStackTrace();
                        success = false;
                    }

                    if (wereOperationsOnTableSuccessful) {
                        wasTransactionInProgress = false;
                        amlDatabase.commitTransaction();
                    }
                    // Progress counts only layers whose data step succeeded. With 3 layers all
                    // succeeding, the values 33, 66 and 100 follow the initial 0. A zero-length
                    // argument list never reaches this division.
                    progress++;
                    publishProgress(progress * 100 / length);
                } else {
                    wasTransactionInProgress = false;
                    amlDatabase.rollbackTransaction();
                    Log.w(TAG, "Can not add " + measureLayer.file + " because of the exception above...");
                    success = false;
                }
            }

        } catch (Exception e) {
            // The flag is true only between beginTransaction and commit/rollback, so an exception
            // thrown after a layer was finished does not roll back a transaction that no longer
            // exists.
            if (wasTransactionInProgress) {
                try {
                    amlDatabase.rollbackTransaction();
                } catch (dorvoza.Exception e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
            return false;
        }
        return success;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        feedback.onMeasureDefProgress(values[0] + 100);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        feedback.onMeasureDefFinish(success);
        super.onPostExecute(success);
    }

    /**
     * Builds or extends the data tables for one layer and returns false instead of throwing. That
     * lets doInBackground decide the rollback.
     */
    private boolean createOrUpdateVector(AMLDatabase amlDatabase, MeasureDefLayer layer) {
        try {
            // For an existing table, the three multimedia columns are appended and the UUID and
            // date values are copied into their standard columns. Otherwise the full geometry
            // table is created with general, multimedia and geometry columns.
            if (amlDatabase.table_exists(layer.name)) {
                for (MediaWithName mediaWithName : multimediaColumns) {
                    amlDatabase.exec(
                            String.format(Locale.ENGLISH, "ALTER TABLE %1$s ADD COLUMN %2$s %3$s;",
                                    quoteIdentifier(layer.name),  // %1$s
                                    mediaWithName.type.defaultName, // %2$s
                                    LayerVectorAttributeValue.getAttributeDbType(mediaWithName.type)), // %3$s
                            null);
                }
                copyUuidAndDateFields(amlDatabase, layer);
            } else {
                // layer nie istnieje
                createGeometryTable(amlDatabase, layer);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
            return false;
        }

        // The monitoring table is created only when the definition has monitoring attributes. Its
        // columns are those attributes plus the three multimedia columns and the creation date,
        // joined with commas, e.g. CREATE TABLE "trees_m"(a INTEGER,...);.
        if (layer.getMAttributes() != null && layer.getMAttributes().size() > 0) {
            StringBuilder builder = new StringBuilder("CREATE TABLE ")
                    .append(quoteIdentifier(layer.name + MeasureDefImportTask.MONITOR_TABLE_APPENDIX))
                    .append("(");
            List<MeasureDefLayerAttribute> monAttr = prepareMAttributes(layer, true);
            for (int i = 0; i < monAttr.size(); ++i) {
                if (i != 0) {
                    builder.append(',');
                }
                // General attribute types use their fixed default column name and mapped database
                // type. Other columns use the definition's name, quoted, and its type name
                // upper-cased.
                if (monAttr.get(i).type.generealAttribute) {
                    builder.append(monAttr.get(i).type.defaultName)
                            .append(' ')
                            .append(LayerVectorAttributeValue.getAttributeDbType(monAttr.get(i).type));
                } else {
                    builder.append(quoteIdentifier(monAttr.get(i).name))
                            .append(' ')
                            .append(monAttr.get(i).type.toString().toUpperCase(Locale.ENGLISH));
                }
            }
            builder.append(");");
            try {
                amlDatabase.exec(builder.toString(), null);
            } catch (dorvoza.Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Requires getMAttributes() to be non-null, since the list is copied from it; both callers
     * check this first. The copy keeps the definition's own list unchanged while columns are
     * appended.
     */
    private List<MeasureDefLayerAttribute> prepareMAttributes(MeasureDefLayer measureDefLayer, boolean addMultimediaAndTimestamp) {
        List<MeasureDefLayerAttribute> measureLayerAttributes = new ArrayList<>(measureDefLayer.getMAttributes());

        if (addMultimediaAndTimestamp) {
            // Skipped when metadata for an existing layer is written, because
            // addMultimediaToMetaStructure has already created the multimedia monitoring rows.
            for (MediaWithName mediaWithName : multimediaColumns) {
                measureLayerAttributes.add(new MeasureDefLayerAttribute(
                        mediaWithName.type.defaultName, // nazwa atrybutu
                        mediaWithName.type.toString(), // type atrybutu
                        255, // dlugosc atrybutu
                        getString(mediaWithName.visibleNameRes))); // wyswietlana nazwa atrybutu
            }
        }

        // The creation-date column is always appended, last, with length 19, the length of a
        // DATE_TIME_FORMAT timestamp.
        measureLayerAttributes.add(
                new MeasureDefLayerAttribute(
                        LayerVectorAttributeType.CREATE_DATE.defaultName, // nazwa atrybutu
                        LayerVectorAttributeType.CREATE_DATE.toString(), // type atrybutu
                        19, // dlugosc atrybutu
                        "")); // wyswietlana nazwa atrybutu

        return measureLayerAttributes;
    }

    /**
     * Every metadata write for one layer happens inside this ORMLite transaction, so an exception
     * from any step discards all of them and reaches doInBackground as SQLException.
     */
    private void createOrUpdateMeta(final MeasureDefLayer layerDef) throws SQLException {
        TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Dao<LayerVector, Integer> layerVectorDao = getHelper().getDaoFor(LayerVector.class);
                // A layer found by its table name already has general attributes, so only
                // multimedia rows, dictionaries and name/visibility updates are added. A new layer
                // gets its full structure.
                boolean addMediaAttributes = true;
                LayerVector layerVector = layerVectorDao.queryBuilder().where()
                        .eq("data_table_name", layerDef.name)
                        .queryForFirst();
                if (layerVector != null) {
                    addMediaAttributes = false;
                    // The flag tells the method whether a monitoring table was made in
                    // createOrUpdateVector, using the same non-empty test.
                    addMultimediaToMetaStructure(layerVector,
                            layerDef.getMAttributes() != null && layerDef.getMAttributes().size() > 0);
                    addDictionariesToShpMeta(layerVector, layerDef.getAttributes());
                    updateAttrNamesAndVisibility(layerVector, layerDef);
                } else {
                    // createMetaStructureOfLayer does not return the vector it created, so it is
                    // read back by table name for the steps below.
                    createMetaStructureOfLayer(layerDef);
                    // pobierz utworzony layerVector
                    layerVector = layerVectorDao.queryBuilder().where()
                            .eq("data_table_name", layerDef.name)
                            .queryForFirst();
                }
                // dodaj atrybuty 1n
                if (layerDef.getMAttributes() != null && layerDef.getMAttributes().size() > 0) {
                    // Together with addMultimediaToMetaStructure, this gives each monitoring table
                    // one set of multimedia metadata rows, whether or not the layer existed.
                    addMonitoringAttributesWithDictionaries(layerVector, layerDef, addMediaAttributes);
                }
                // The group and the sync time are written on every import, for new and existing
                // layers alike.
                addGroup(layerVector, layerDef);
                setSyncTime(layerVector);
                return null;
            }
        });
    }

    /**
     * Keeps one sync row per layer vector: it creates the row if none exists, otherwise it updates
     * the one found. In both cases the time is the current local time formatted in the English
     * locale.
     */
    private void setSyncTime(LayerVector layerVector) throws SQLException {
        Dao<LayerVectorSync, Integer> layerVectorSyncDao = getHelper().getDaoFor(LayerVectorSync.class);
        LayerVectorSync layerVectorSync = layerVectorSyncDao.queryBuilder().where()
                .eq("layer_vector_id", layerVector.getId())
                .queryForFirst();
        if (layerVectorSync == null) {
            layerVectorSync = new LayerVectorSync();
            layerVectorSync.setLayerVector(layerVector);
            layerVectorSync.setSyncTime(new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH).format(new Date()));
            layerVectorSyncDao.create(layerVectorSync);
        } else {
            layerVectorSync.setLayerVector(layerVector);
            layerVectorSync.setSyncTime(new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH).format(new Date()));
            layerVectorSyncDao.update(layerVectorSync);
        }
    }

    /**
     * Each call inserts a new group row; no existing row is looked up.
     */
    private void addGroup(LayerVector layerVector, MeasureDefLayer layerDef) throws SQLException {
        LayerVectorGroup layerVectorGroup = new LayerVectorGroup();
        layerVectorGroup.setLayerVector(layerVector);
        layerVectorGroup.setName(layerDef.group);
        getHelper().getDaoFor(LayerVectorGroup.class).create(layerVectorGroup);
    }

    /**
     * Copies display name, type, visibility and length from the definition onto stored attributes
     * with the same column name. Definition attributes without a stored match are ignored, and the
     * break stops at the first match. An empty visible name hides the attribute.
     */
    private void updateAttrNamesAndVisibility(LayerVector layerVector, MeasureDefLayer measureDefLayer) throws SQLException {
        Dao<LayerVectorAttribute, Integer> layerVectorAttributeDao = getHelper().getDaoFor(LayerVectorAttribute.class);
        List<LayerVectorAttribute> attrs = layerVectorAttributeDao.queryBuilder().where()
                .eq("layer_vector_id", layerVector).query();
        for(MeasureDefLayerAttribute layerDefAttr : measureDefLayer.getAttributes()) {
            for (LayerVectorAttribute layerAttr : attrs) {
                if (layerDefAttr.name.equals(layerAttr.getColumnName())) {
                    layerAttr.setName(layerDefAttr.visible_name);
                    layerAttr.setType(layerDefAttr.type.toString());
                    layerAttr.setVisible(!StringUtils.isNullOrEmpty(layerDefAttr.visible_name));
                    layerAttr.setLength(getMaxLength(layerAttr.getTypeEnum(), layerDefAttr.length));
                    layerVectorAttributeDao.update(layerAttr);
                    break;
                }
            }
        }
    }

    /**
     * Clamps a requested length to the type's default length, and treats 0 as "use the default".
     * If the default is 255, then 0 gives 255, 300 gives 255 and 50 gives 50.
     */
    private int getMaxLength(LayerVectorAttributeType type, int lengthToCheck) {
        int maxLength = LayerVectorAttributeValue.getAttributeDefaultLength(type);
        if (lengthToCheck == 0 || lengthToCheck > maxLength) {
            return maxLength;
        } else {
            return lengthToCheck;
        }
    }

    /**
     * Adds dictionary entries for definition attributes that carry values to a layer that already
     * exists. The matching attribute row is looked up by column name within this layer vector.
     */
    private void addDictionariesToShpMeta(LayerVector layerVector, List<MeasureDefLayerAttribute> measureDefLayerAttributes) throws SQLException {
        Dao<LayerVectorAttribute, Integer> layerVectorAttributeDao = getHelper().getDaoFor(LayerVectorAttribute.class);
        // dla kazdego atrybutu, ktory ma wartosci...
        for (MeasureDefLayerAttribute attr : measureDefLayerAttributes) {
            if (attr.getValues() != null && attr.getValues().size() > 0) {
                // pobierz layerVectorAttribute o danej nazwie
                LayerVectorAttribute layerVectorAttribute = layerVectorAttributeDao.queryBuilder().where()
                        .eq("column_name", attr.name).and()
                        .eq("layer_vector_id", layerVector)
                        .queryForFirst();
                // dodaj wartosci tego slownika
                layerVectorAttributeDao.assignEmptyForeignCollection(layerVectorAttribute, "dictionary");
                ForeignCollection<LayerVectorAttributeDict> layerAttrDictValues = layerVectorAttribute.getDictionary();
                for (MeasureDefLayerAttributeValue value : attr.getValues()) {
                    // dodaj wartosc do slownika
                    LayerVectorAttributeDict layerAttrDictValue = new LayerVectorAttributeDict();
                    layerAttrDictValue.setLayerVectorAttribute(layerVectorAttribute);
                    // jesli jest kod to go wpisz, w przeciwnym wypadku wpisz kolumne ID
                    layerAttrDictValue.setValue(
                            !StringUtils.isNullOrEmpty(value.kod) ?
                                    value.kod : value.id);
                    // Every entry added here gets order key 1, unlike createMetaStructureOfLayer,
                    // which numbers entries 1, 2, 3 and so on.
                    layerAttrDictValue.setOrderKey(1);
                    layerAttrDictValues.add(layerAttrDictValue);
                }
            }
        }
    }

    /**
     * Writes one monitoring metadata row per entry from prepareMAttributes, plus its dictionary
     * entries when that entry has values.
     */
    private void addMonitoringAttributesWithDictionaries(
            LayerVector layerVector,
            MeasureDefLayer measureDefLayer,
            boolean addMediaAttributes) throws SQLException {
        Dao<LayerVectorAttributeM, ?> layerVectorAttributeMDao = getHelper().getDaoFor(LayerVectorAttributeM.class);
        // zbierz kolekcje z wszystmi atrybutami
        List<MeasureDefLayerAttribute> monitoringAttributes = prepareMAttributes(measureDefLayer, addMediaAttributes);
        for (MeasureDefLayerAttribute monitoringAttribute : monitoringAttributes) {
            // dodaj atrybut LayerVectorAttributeM
            LayerVectorAttributeM layerVectorAttributeM = new LayerVectorAttributeM();
            layerVectorAttributeM.setLayerVector(layerVector);
            // The display name falls back to the column name when no visible name is given.
            layerVectorAttributeM.setName(
                    StringUtils.isNullOrEmpty(monitoringAttribute.visible_name) ?
                            monitoringAttribute.name : monitoringAttribute.visible_name);
            layerVectorAttributeM.setColumnName(monitoringAttribute.name);
            layerVectorAttributeM.setType(monitoringAttribute.type.toString().toUpperCase(Locale.ENGLISH));
            // The upper-cased type string must name a LayerVectorAttributeType constant; otherwise
            // valueOf throws and the enclosing transaction is rolled back.
            layerVectorAttributeM.setLength(getMaxLength(
                    LayerVectorAttributeType.valueOf(monitoringAttribute.type.toString().toUpperCase(Locale.ENGLISH)),
                    monitoringAttribute.length));
            // Order key 99 puts multimedia columns after the ordinary monitoring columns, which
            // all get 1. Multimedia columns are always visible, while the others are visible only
            // when they have a visible name.
            if (monitoringAttribute.type.isMultimedia) {
                layerVectorAttributeM.setOrderKey(99);
            } else {
                layerVectorAttributeM.setOrderKey(1);
            }

            if (monitoringAttribute.type.isMultimedia) {
                layerVectorAttributeM.setVisible(true);
            } else {
                layerVectorAttributeM.setVisible(!StringUtils.isNullOrEmpty(monitoringAttribute.visible_name));
            }
            layerVectorAttributeMDao.create(layerVectorAttributeM);

            // dodaj wartosci tego atrybutu
            List<MeasureDefLayerAttributeValue> mattrValues = monitoringAttribute.getValues();
            if (mattrValues != null && mattrValues.size() > 0) {
                // The foreign collection is assigned after the attribute row is created, so the
                // dictionary entries can refer to an existing row.
                layerVectorAttributeMDao.assignEmptyForeignCollection(layerVectorAttributeM, "dictionary");
                ForeignCollection<LayerVectorAttributeDictM> monAttrValues = layerVectorAttributeM.getDictionary();
                for (MeasureDefLayerAttributeValue mattrValue : mattrValues) {
                    LayerVectorAttributeDictM layerVectorAttributeDictM = new LayerVectorAttributeDictM();
                    layerVectorAttributeDictM.setLayerVectorAttribute(layerVectorAttributeM);
                    layerVectorAttributeDictM.setValue(
                            !StringUtils.isNullOrEmpty(mattrValue.kod) ?
                                    mattrValue.kod : mattrValue.id);
                    layerVectorAttributeDictM.setOrderKey(1);
                    monAttrValues.add(layerVectorAttributeDictM);
                }
            }
        }
    }

    /**
     * For an existing layer, adds a metadata row for each multimedia column matching the ALTER
     * TABLE in createOrUpdateVector. Matching monitoring rows are added only when a monitoring
     * table was created.
     */
    private void addMultimediaToMetaStructure(LayerVector layerVector, boolean monitorTableCreated)
            throws SQLException {
        Dao<LayerVectorAttribute, ?> layerVectorAttributeDao = getHelper().getDaoFor(LayerVectorAttribute.class);
        Dao<LayerVectorAttributeM, ?> layerVectorAttributeMDao = getHelper().getDaoFor(LayerVectorAttributeM.class);
        // dodaj pola multimedialne
        for (MediaWithName mediaWithName : multimediaColumns) {
            if (monitorTableCreated) {
                LayerVectorAttributeM multimediaAttributeM = new LayerVectorAttributeM();
                multimediaAttributeM.setLayerVector(layerVector);
                multimediaAttributeM.setName(getString(mediaWithName.visibleNameRes));
                multimediaAttributeM.setColumnName(mediaWithName.type.defaultName);
                multimediaAttributeM.setType(mediaWithName.type.toString());
                // Order 99, visible and length 255 are the same values used for multimedia rows in
                // addMonitoringAttributesWithDictionaries and addGeneralAttributes.
                multimediaAttributeM.setOrderKey(99);
                multimediaAttributeM.setVisible(true);
                multimediaAttributeM.setLength(255);
                layerVectorAttributeMDao.create(multimediaAttributeM);
            }

            LayerVectorAttribute multimediaAttribute = new LayerVectorAttribute();
            multimediaAttribute.setLayerVector(layerVector);
            multimediaAttribute.setName(getString(mediaWithName.visibleNameRes));
            multimediaAttribute.setColumnName(mediaWithName.type.defaultName);
            multimediaAttribute.setType(mediaWithName.type.toString());
            multimediaAttribute.setOrderKey(99);
            multimediaAttribute.setVisible(true);
            multimediaAttribute.setLength(255);
            layerVectorAttributeDao.create(multimediaAttribute);
        }
    }

    /**
     * Creates the full metadata for a new layer: the vector row, its corresponding Layer, one
     * attribute row per column of the geometry table, and a visible MapLayer with a default style.
     */
    private void createMetaStructureOfLayer(MeasureDefLayer measureLayer) throws SQLException {
        Dao<LayerVector, ?> layerVectorDao = getHelper().getDaoFor(LayerVector.class);
        Dao<LayerVectorAttribute, ?> layerVectorAttributeDao = getHelper().getDaoFor(LayerVectorAttribute.class);
        Dao<MapLayer, ?> mapLayerDao = getHelper().getDaoFor(MapLayer.class);

        LayerVector layerVector = new LayerVector();
        layerVector.setDataTableName(measureLayer.name);
        layerVector.setEditable(true);
        // The default_epsg string resource must hold a plain integer, otherwise Integer.valueOf
        // throws NumberFormatException.
        layerVector.setCrs(Integer.valueOf(getString(R.string.default_epsg)));
        // Only POINT, LINE and POLYGON set a type; any other value leaves the vector's type unset.
        switch (measureLayer.type) {
            case POINT:
                layerVector.setType(LayerVector.LayerVectorType.POINT.toString());
                break;
            case LINE:
                layerVector.setType(LayerVector.LayerVectorType.LINE.toString());
                break;
            case POLYGON:
                layerVector.setType(LayerVector.LayerVectorType.POLYGON.toString());
                break;
        }
        layerVectorDao.create(layerVector);
        Layer layer = layerVector.createCorespondingLayer(getHelper(), measureLayer.name);

        ArrayList<MeasureDefLayerAttribute> attributes = new ArrayList<>(measureLayer.getAttributes());
        // Uses the same addGeneralAttributes list as createGeometryTable, so the metadata rows
        // match the table columns one to one.
        List<MeasureDefLayerAttribute> allAttributes = addGeneralAttributes(measureLayer.type, attributes);
        if (allAttributes != null && allAttributes.size() > 0) {
            // Order keys follow list order: the definition's own attributes come first, then the
            // general, multimedia and geometry columns. For example, 2 file attributes give keys 1
            // and 2 before the general columns.
            int orderKey = 1;
            for (MeasureDefLayerAttribute attr : allAttributes) {
                LayerVectorAttribute layerVectorAttribute = new LayerVectorAttribute();
                layerVectorAttribute.setLayerVector(layerVector);
                layerVectorAttribute.setName(
                        StringUtils.isNullOrEmpty(attr.visible_name) ?
                                attr.name : attr.visible_name);
                layerVectorAttribute.setColumnName(attr.name);
                layerVectorAttribute.setType(attr.type.toString());
                layerVectorAttribute.setOrderKey(orderKey);
                layerVectorAttribute.setVisible(!StringUtils.isNullOrEmpty(attr.visible_name));
                layerVectorAttribute.setLength(getMaxLength(attr.type, attr.length));
                // Dictionaries are attached only to STRING attributes; values given for other
                // types are not stored.
                if (attr.type == LayerVectorAttributeType.STRING) {
                    layerVectorAttributeDao.create(layerVectorAttribute);
                    if (attr.getValues() != null && attr.getValues().size() > 0) {
                        layerVectorAttributeDao.assignEmptyForeignCollection(layerVectorAttribute, "dictionary");
                        ForeignCollection<LayerVectorAttributeDict> layerVectorAttributeDicts
                                = layerVectorAttribute.getDictionary();
                        int j = 1;
                        for (MeasureDefLayerAttributeValue value : attr.getValues()) {
                            LayerVectorAttributeDict layerAttrDictValue = new LayerVectorAttributeDict();
                            layerAttrDictValue.setLayerVectorAttribute(layerVectorAttribute);
                            layerAttrDictValue.setValue(
                                    !StringUtils.isNullOrEmpty(value.kod) ?
                                            value.kod : value.id);
                            // Dictionary entries keep their file order through order keys starting
                            // at 1.
                            layerAttrDictValue.setOrderKey(j);
                            layerVectorAttributeDicts.add(layerAttrDictValue);
                            j++;
                        }
                    }
                } else {
                    layerVectorAttributeDao.create(layerVectorAttribute);
                }
                orderKey++;
            }
        }

        Style style = null;
        try {
            // A style that cannot be built is only logged, and the map layer is then created with
            // a null style.
            style = SldHelper.createSimpleStyleForLayer(measureLayer.type, getHelper());
        } catch (IOException e) {
            e.printStackTrace();
        }

        MapLayer mapLayer = new MapLayer();
        mapLayer.setLayer(layer);
        mapLayer.setName(measureLayer.visible_name);
        mapLayer.setStyle(style);
        mapLayer.setVisible(true);
        // The new map layer's position comes from QueryHelper.getNextMeasurementOrderKey, read
        // inside the current metadata transaction.
        mapLayer.setOrderKey(QueryHelper.getNextMeasurementOrderKey(getHelper()));
        mapLayerDao.create(mapLayer);
    }

    /**
     * Creates the data table from the definition's attributes plus the general, multimedia and
     * geometry columns. Each column uses its name as the display name too, length 255, and no
     * dictionary. The CRS comes from the default_epsg resource.
     */
    private void createGeometryTable(AMLDatabase amdb, MeasureDefLayer measureLayerFile) throws dorvoza.Exception {
        List<AttributeEditorDialog.AttributeData> attributesData = new ArrayList<>();
        ArrayList<MeasureDefLayerAttribute> attributes = new ArrayList<>(measureLayerFile.getAttributes());
        List<MeasureDefLayerAttribute> allAttributes = addGeneralAttributes(measureLayerFile.type, attributes);
        for (MeasureDefLayerAttribute attr : allAttributes) {
            attributesData.add(new AttributeEditorDialog.AttributeData(
                    attr.name, // nazwa atrybutu
                    attr.name, // wyswietlana nazwa atrybutu
                    new AttributeEditorDialog.LayerVectorAttributeTypeData(
                            (attr.type),
                            attr.type.defaultName), // tylko nazwa atrybutu jest wazna
                    255, // dlugosc atrybutu
                    null, // wartosci slownika
                    false)); // czy wartosci slownika moga byc dodawane z palca
        }

        amdb.createGeometryTable(measureLayerFile.name,
                Integer.valueOf(getString(R.string.default_epsg)),
                attributesData);
    }

    /**
     * Returns a new list: a copy of the given attributes, or an empty list for null, followed by
     * every general attribute, the three multimedia columns and one geometry column for the shape
     * type. That makes the list the single source of column layout for both the table and the
     * metadata.
     */
    private ArrayList<MeasureDefLayerAttribute> addGeneralAttributes(LayerVector.LayerVectorType shpType,
                                                                     List<MeasureDefLayerAttribute> fileAttributes) {
        ArrayList<MeasureDefLayerAttribute> attributesToAdd = null;
        if (fileAttributes == null) {
            attributesToAdd = new ArrayList<>();
        } else {
            attributesToAdd = new ArrayList<>(fileAttributes);
        }
        for (LayerVectorAttributeType generalAttribute : LayerVectorAttributeType.getGeneralAttributes()) {
            attributesToAdd.add(new MeasureDefLayerAttribute(
                    generalAttribute.defaultName, // nazwa atrybutu
                    new AttributeEditorDialog.LayerVectorAttributeTypeData(
                            (generalAttribute),
                            generalAttribute.defaultName).layerVectorAttributeType.toString(),
                    255, // dlugosc atrybutu
                    null)); // wyswietlana nazwa atrybutu
        }
        // dodaj pola multimedialne
        for (MediaWithName mediaWithName : multimediaColumns) {
            attributesToAdd.add(new MeasureDefLayerAttribute(
                    mediaWithName.type.defaultName, // nazwa atrybutu
                    new AttributeEditorDialog.LayerVectorAttributeTypeData(
                            (mediaWithName.type),
                            mediaWithName.type.defaultName).layerVectorAttributeType.toString(),
                    255, // dlugosc atrybutu
                    getString(mediaWithName.visibleNameRes))); // wyswietlana nazwa atrybutu
        }
        // POINT layers get a POINT column, LINE layers a MULTILINESTRING column and POLYGON layers
        // a MULTIPOLYGON column. Length 0 lets getMaxLength substitute the type's default.
        switch (shpType) {
            case POINT:
                attributesToAdd.add(new MeasureDefLayerAttribute(
                        LayerVectorAttributeType.POINT.defaultName, // nazwa atrybutu
                        new AttributeEditorDialog.LayerVectorAttributeTypeData(
                                (LayerVectorAttributeType.POINT),
                                LayerVectorAttributeType.POINT.defaultName).layerVectorAttributeType.toString(),
                        0, // dlugosc atrybutu
                        null)); // wyswietlana nazwa atrybutu
                break;

            case LINE:
                attributesToAdd.add(new MeasureDefLayerAttribute(
                        LayerVectorAttributeType.MULTILINESTRING.defaultName, // nazwa atrybutu
                        new AttributeEditorDialog.LayerVectorAttributeTypeData(
                                (LayerVectorAttributeType.MULTILINESTRING),
                                LayerVectorAttributeType.MULTILINESTRING.defaultName).layerVectorAttributeType.toString(),
                        0, // dlugosc atrybutu
                        null)); // wyswietlana nazwa atrybutu
                break;

            case POLYGON:
                attributesToAdd.add(new MeasureDefLayerAttribute(
                        LayerVectorAttributeType.MULTIPOLYGON.defaultName, // nazwa atrybutu
                        new AttributeEditorDialog.LayerVectorAttributeTypeData(
                                (LayerVectorAttributeType.MULTIPOLYGON),
                                LayerVectorAttributeType.MULTIPOLYGON.defaultName).layerVectorAttributeType.toString(),
                        0, // dlugosc atrybutu
                        null)); // wyswietlana nazwa atrybutu
                break;
        }

        return attributesToAdd;
    }

    /**
     * For an existing table, copies the UUID_ and DAT_OBS source columns into the standard UUID
     * and creation-date columns. Rows where the source is NULL keep their current value.
     */
    private void copyUuidAndDateFields(AMLDatabase amdb, MeasureDefLayer measureLayerFile) throws dorvoza.Exception {
        amdb.exec(String.format(Locale.ENGLISH, "UPDATE %1$s SET %2$s=%3$s WHERE %3$s IS NOT NULL;",
                        quoteIdentifier(measureLayerFile.name),  // %1$s
                        LayerVectorAttributeType.UUID.defaultName,  // %2$s
                        MeasureAttributeType.UUID_.columnName), // %3$s
                null);
        amdb.exec(String.format(Locale.ENGLISH, "UPDATE %1$s SET %2$s=%3$s WHERE %3$s IS NOT NULL;",
                        quoteIdentifier(measureLayerFile.name),  // %1$s
                        LayerVectorAttributeType.CREATE_DATE.defaultName,  // %2$s
                        MeasureAttributeType.DAT_OBS.columnName), // %3$s
                null);
    }

    private String getString(Integer id) {
        return activity.getString(id);
    }

    /**
     * Wraps a name in double quotes and doubles any embedded quote, so a"b becomes "a""b" and can
     * be used as an SQL identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Implemented by the Activity passed to the constructor. Both methods are called on the UI
     * thread.
     */
    public interface MeasureDefImportTaskFeedback {
        void onMeasureDefFinish(boolean success);

        void onMeasureDefProgress(int progress);
    }
}
