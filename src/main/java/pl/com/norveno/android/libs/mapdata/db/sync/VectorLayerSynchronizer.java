/*
 * Brings the app's vector layers in line with a source metadata database and a source vector
 * database file. getLayersToBeDeleted is a read-only preview: it lists the editable layer tables
 * that sync will remove or rebuild. sync does the work: it removes app layers whose ids are
 * missing from the source, then gives each source layer a COPY, REPLACE or MERGE action, drops the
 * old tables of replaced layers, and applies the actions in one VectorDatabase transaction with
 * the source file attached. Both methods decide per layer from id match, editability, data table
 * name and canAttributesBeConverted, so a change to one decision must be made in both.
 */
package pl.com.norveno.android.libs.mapdata.db.sync;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.properties.AppProperties;

public class VectorLayerSynchronizer {
    private static final String TAG = "VectorLayerSynchronizer";
    private static final boolean DEBUG = false;

    /**
     * File name for the source vector database. sync does not read this constant; it receives the
     * file as its sourceVectorDbFile parameter.
     */
    public static final String SOURCE_VECTOR_DB_FILE = "data_db.sqlite";

    /**
     * Returns list of table names that are editable on device but will be deleted
     * after synchronization.
     */
    public static final List<String> getLayersToBeDeleted(
            SourceMetaDatabaseHelper sourceMeta,
            MetaDatabaseHelper appHelper) throws SQLException {
        // A table is reported only when its app layer is editable and either has no source layer
        // with the same id, has a different data table name, or fails canAttributesBeConverted.
        // Non-editable layers are never reported, although sync also removes or replaces them.
        Dao<LayerVector, Integer> sourceDao = sourceMeta.getDaoFor(
                LayerVector.class);
        Dao<LayerVector, Integer> appDao = appHelper.getDaoFor(
                LayerVector.class);
        
        List<String> toBeDeleted = new ArrayList<String>();
        // Example: source ids {1,2} and app ids {1,3}, with layer 3 editable. The first loop
        // reports the table of layer 3, and the second loop checks layer 1 against its source
        // counterpart.
        List<LayerVector> sourceVectors = sourceDao.queryForAll();
        List<Integer> sourceVectorIds = new ArrayList<Integer>(
                sourceVectors.size());
        
        for (LayerVector v : sourceVectors) {
            sourceVectorIds.add(v.getId());
        }
        
        // If the source has no layers, getAppVectorsNotIn returns every app layer, so every
        // editable table is listed.
        List<LayerVector> vectorsToBeDeleted = getAppVectorsNotIn(
                appDao, sourceVectorIds);
        
        for (LayerVector v : vectorsToBeDeleted) {
            if (v.isEditable()) {
                toBeDeleted.add(v.getDataTableName());
            }
        }
        
        for (LayerVector sourceVector : sourceVectors) {
            LayerVector appVector = appDao.queryForId(sourceVector.getId());
            
            if (appVector == null) {
                continue;
            }
            
            if (!appVector.isEditable()) {
                continue;
            }
            
            // When the app layer's table name differs from the source's, sync replaces the layer,
            // so the data in the old table is lost.
            if (!appVector.getDataTableName().equals(
                    sourceVector.getDataTableName())) {
                toBeDeleted.add(appVector.getDataTableName());
                continue;
            }
            
            if (!canAttributesBeConverted(
                    sourceVector, appVector, sourceMeta, appHelper)) {
                toBeDeleted.add(appVector.getDataTableName());
                continue;
            }
        }     
        
        return toBeDeleted;
    }
    
    
    /**
     * Existing app layers are classified as follows: a non-editable layer, a layer with a renamed
     * table, or a layer whose attributes cannot be converted gets REPLACE; any other existing
     * layer gets MERGE. A source layer with no app row gets COPY. Any exception rolls back the
     * VectorDatabase transaction, and the caller receives it as an SQLException.
     */
    public static final void sync(SourceMetaDatabaseHelper sourceMeta, 
            MetaDatabaseHelper appHelper, String sourceVectorDbFile)
            throws SQLException {
        Dao<LayerVector, Integer> sourceDao = sourceMeta.getDaoFor(
                LayerVector.class);
        Dao<LayerVector, Integer> appDao = appHelper.getDaoFor(
                LayerVector.class);
        
        List<LayerVector> sourceVectors = sourceDao.queryForAll();
        List<Integer> sourceVectorIds = new ArrayList<Integer>(
                sourceVectors.size());
        
        for (LayerVector v : sourceVectors) {
            sourceVectorIds.add(v.getId());
        }
        
        // The source file is attached before the transaction begins so that the copy and merge
        // helpers can read its tables next to the app's own.
        VectorDatabase db = new VectorDatabase();
        
        try {
            try {
                db.openOrCreate(AppProperties.getInstance().getVectorDbPath(),
                        2);
                db.attach_other_db(sourceVectorDbFile);
                db.beginTransaction();
                
                // Layers that are no longer in the source are removed before any classification;
                // see removeAppData for the order of deletes.
                List<LayerVector> vectorsToBeDeleted = getAppVectorsNotIn(
                        appDao, sourceVectorIds);
                
                for (LayerVector appVector : vectorsToBeDeleted) {
                    removeAppData(appHelper, appVector, db);
                }
                
                List<DbActionItem> actions = new ArrayList<DbActionItem>(
                        sourceVectors.size());
                
                for (LayerVector sourceVector : sourceVectors) {
                    // The lookup by the source id decides between COPY, when no app row exists,
                    // and REPLACE or MERGE, when one does.
                    LayerVector appVector = appDao.queryForId(sourceVector.getId());                
                    
                    if (appVector != null) {
                        if (!appVector.isEditable()) {
                            actions.add(new DbActionItem(DbActionItem.Action.REPLACE, 
                                    appVector.getDataTableName(), sourceVector));
                        } else {
                            if (!appVector.getDataTableName().equals(
                                    sourceVector.getDataTableName())) {
                                actions.add(new DbActionItem(DbActionItem.Action.REPLACE, 
                                        appVector.getDataTableName(), sourceVector));
                            } else {
                                if (!canAttributesBeConverted(sourceVector, 
                                        appVector, sourceMeta, appHelper)) {
                                    actions.add(new DbActionItem(DbActionItem.Action.REPLACE, 
                                            appVector.getDataTableName(), 
                                            sourceVector));
                                } else {
                                    actions.add(new DbActionItem(DbActionItem.Action.MERGE, 
                                            appVector.getDataTableName(), 
                                            sourceVector));
                                }
                            }
                        }
                        
                        // The metadata row of an existing layer is overwritten with the source
                        // values before its data is touched. For REPLACE, replaceVectorData writes
                        // the same row again with createOrUpdate.
                        appDao.update(sourceVector);
                    } else {
                        // COPY carries no local table name because the app has no table for this
                        // layer yet. copyVectorData creates the metadata row itself.
                        actions.add(new DbActionItem(DbActionItem.Action.COPY, null, sourceVector));
                    }
                }
                
                // drop geometry tables of replaced layers first
                for (DbActionItem a : actions) {
                    // Every drop runs before any table is rebuilt. Otherwise a later drop could
                    // remove a table that an earlier action had just created, for example when two
                    // layers swap their data table names.
                    if (DbActionItem.Action.REPLACE.equals(a.getAction())) {
                        db.drop_geometry_table(a.getLocalDbTable(), "Geometry");
                    }
                }
                
                // apply actions
                for (DbActionItem a : actions) {
                    // Each action type goes to its own helper. All three helpers read the source
                    // table by sourceVector's table name from the attached database.
                    if (DbActionItem.Action.REPLACE.equals(a.getAction())) {
                        replaceVectorData(a.getLocalDbTable(), a.getSourceVector(), 
                                db, sourceMeta, appHelper);
                    } else if (DbActionItem.Action.MERGE.equals(a.getAction())) {
                        mergeVectorData(a.getSourceVector(), db, appHelper, 
                                sourceMeta);
                    } else if (DbActionItem.Action.COPY.equals(a.getAction())) {
                        copyVectorData(a.getSourceVector(), db, sourceMeta, 
                                appHelper);
                    }
                }
                
                // vacuum runs only after a successful commit, and never on the rollback paths
                // below.
                db.commitTransaction();
                db.vacuum();            
            } catch (dorvoza.Exception e) {
                // The transaction is rolled back before the error propagates. The exception is
                // rebuilt from its message only, and the outer catch then wraps it in an
                // SQLException.
                db.rollbackTransaction();
                throw new dorvoza.Exception(e.getMessage());
            } catch (SQLException e) {
                db.rollbackTransaction();
                throw e;
            } finally {
                // The finally block detaches the source file and closes the database on success
                // and on failure alike.
                db.detach_other_db();
                db.close();
            }
        } catch (dorvoza.Exception e) {
            // Any dorvoza.Exception from the inner block becomes an SQLException, so callers of
            // sync handle only SQLException. This includes exceptions rethrown by the inner catch
            // and any raised in the finally block.
            throw new SQLException(e);
        }
    }

    
    /**
     * Deletes child rows before their parents. The geometry table goes first, then each
     * attribute's dictionary entries, then the attribute itself, and finally the layer row, so no
     * dictionary entry is left pointing at a deleted attribute.
     */
    private static void removeAppData(MetaDatabaseHelper appMeta, 
            LayerVector appVector, VectorDatabase db) 
                    throws SQLException, dorvoza.Exception {
        db.drop_geometry_table(appVector.getDataTableName(), "Geometry");
        List<LayerVectorAttribute> attributes = appMeta
                .getDaoFor(LayerVectorAttribute.class).queryBuilder().where()
                .eq("layer_vector_id", 
                        appVector.getId()).query();
        
        for (LayerVectorAttribute a : attributes) {
            DeleteBuilder<LayerVectorAttributeDict, Integer> delBuilder = 
                    appMeta.getDaoFor(LayerVectorAttributeDict.class)
                    .deleteBuilder();
            delBuilder.where().eq(
                    "layer_vector_attribute_id", 
                    a.getId());
            delBuilder.delete();            
            appMeta.getDaoFor(LayerVectorAttribute.class).delete(a);
        }
        
        appMeta.getDaoFor(LayerVector.class).delete(appVector);
    }

    
    /**
     * Keeps the existing app table and brings its schema and metadata up to the source. Source
     * attributes unknown to the app get a new column, attribute and dictionary rows are upserted,
     * and app dictionary entries that no longer exist in the source are deleted. The rows are then
     * merged from the attached table.
     */
    private static void mergeVectorData(LayerVector sourceVector, 
            VectorDatabase db, MetaDatabaseHelper appMeta, 
            SourceMetaDatabaseHelper sourceMeta)  
                    throws SQLException, dorvoza.Exception {
        List<LayerVectorAttribute> attributes = sourceMeta.getDaoFor(
                LayerVectorAttribute.class).queryBuilder().where().eq(
                "layer_vector_id", 
                sourceVector.getId()).query();
        
        for (LayerVectorAttribute lva : attributes) {
            // This check has to come before the createOrUpdate below. After the upsert, the
            // attribute would exist and its column would never be added.
            if (appMeta.getDaoFor(LayerVectorAttribute.class).
                    queryForId(lva.getId()) == null) {
                LayerVectorAttributeType attrType = LayerVectorAttributeType
                        .valueOf(lva.getType());
                
                // The column type comes from the attribute type. It is the same mapping that
                // canAttributesBeConverted relies on when it requires unchanged types for shared
                // ids.
                db.add_column_to_table(sourceVector.getDataTableName(), 
                        lva.getColumnName(), LayerVectorAttributeValue
                            .getAttributeDbType(attrType, false));
            }
            
            appMeta.getDaoFor(LayerVectorAttribute.class).createOrUpdate(lva);
            
            List<LayerVectorAttributeDict> dicts = sourceMeta.getDaoFor(
                    LayerVectorAttributeDict.class).queryBuilder().where().eq(
                    "layer_vector_attribute_id", 
                    lva.getId()).query();
            
            List<Integer> dictIds = new ArrayList<Integer>(dicts.size());
            
            for (LayerVectorAttributeDict d : dicts) {
                dictIds.add(d.getId());
            }
            
            // Example: the source has dictionary ids {5,6} for this attribute and the app has
            // {5,7}. Entry 7 is deleted here, and entries 5 and 6 are upserted below.
            DeleteBuilder<LayerVectorAttributeDict, Integer> delBuilder = 
                    appMeta.getDaoFor(LayerVectorAttributeDict.class)
                    .deleteBuilder();
            delBuilder.where().eq(
                        "layer_vector_attribute_id", lva.getId())
                        .and().notIn("id", 
                        dictIds);            
            delBuilder.delete();
            
            for (LayerVectorAttributeDict d : dicts) {
                appMeta.getDaoFor(LayerVectorAttributeDict.class)
                        .createOrUpdate(d);
            }
        }
        
        // The default column names of the MOD_DATE and UUID attribute types are passed to the
        // merge.
        db.merge_table_from_attached_db(sourceVector.getDataTableName(), 
                LayerVectorAttributeType.MOD_DATE.defaultName, 
                LayerVectorAttributeType.UUID.defaultName);
    }
    
    
    /**
     * Used only for layers with no app row, so it uses create rather than createOrUpdate. If a row
     * with the same id already exists, create throws an SQLException, and sync rolls back.
     * Dictionary entries are created before the attribute they belong to.
     */
    private static void copyVectorData(LayerVector sourceVector, 
            VectorDatabase db, SourceMetaDatabaseHelper sourceMeta, 
            MetaDatabaseHelper appMeta) 
                    throws dorvoza.Exception, SQLException {
        // Builds the app table from the attached source table's definition, passing "Geometry" and
        // the layer CRS in the same way as replaceVectorData.
        db.copy_table_structure_from_attached_db(
                sourceVector.getDataTableName(), "Geometry", 
                sourceVector.getCrs());
        appMeta.getDaoFor(LayerVector.class).create(sourceVector);
        
        List<LayerVectorAttribute> attributes = sourceMeta.getDaoFor(
                LayerVectorAttribute.class).queryBuilder().where().eq(
                "layer_vector_id", 
                    sourceVector.getId()).query();
            
        for (LayerVectorAttribute lva : attributes) {
            List<LayerVectorAttributeDict> dicts = sourceMeta.getDaoFor(
                    LayerVectorAttributeDict.class).queryBuilder().where().eq(
                        "layer_vector_attribute_id", 
                        lva.getId()).query();
            
            for (LayerVectorAttributeDict d : dicts) {
                appMeta.getDaoFor(LayerVectorAttributeDict.class).create(d);
            }
            
            appMeta.getDaoFor(LayerVectorAttribute.class).create(lva);
        }
    }
    
    
    /**
     * Rebuilds the table from the source after sync has dropped the old one, then makes the
     * layer's attribute and dictionary rows match the source exactly. Rows are upserted, and app
     * rows the source lacks are deleted.
     */
    private static void replaceVectorData(String localDbTableName, 
            LayerVector sourceVector, VectorDatabase db, 
            SourceMetaDatabaseHelper sourceMeta, MetaDatabaseHelper appMeta) 
                    throws dorvoza.Exception, SQLException {
        db.copy_table_structure_from_attached_db(
                sourceVector.getDataTableName(), "Geometry", sourceVector.getCrs());
        appMeta.getDaoFor(LayerVector.class).createOrUpdate(sourceVector);
        
        List<LayerVectorAttribute> attributes = sourceMeta.getDaoFor(
                LayerVectorAttribute.class).queryBuilder().where().eq(
                "layer_vector_id", 
                    sourceVector.getId()).query();
        
        List<Integer> attributeIds = new ArrayList<Integer>(attributes.size());
            
        for (LayerVectorAttribute lva : attributes) {
            List<LayerVectorAttributeDict> dicts = sourceMeta.getDaoFor(
                    LayerVectorAttributeDict.class).queryBuilder().where().eq(
                        "layer_vector_attribute_id", 
                        lva.getId()).query();
            
            List<Integer> dictIds = new ArrayList<Integer>(dicts.size());
            
            for (LayerVectorAttributeDict d : dicts) {
                appMeta.getDaoFor(LayerVectorAttributeDict.class)
                        .createOrUpdate(d);
                dictIds.add(d.getId());
            }
            
            DeleteBuilder<LayerVectorAttributeDict, Integer> delBuilder = 
                    appMeta.getDaoFor(LayerVectorAttributeDict.class)
                    .deleteBuilder();
            // This deletes the app dictionary entries of the attribute whose ids are absent from
            // the source, after the source entries have been upserted.
            delBuilder.where()
                    .notIn("id", dictIds)
                        .and().eq(
                    "layer_vector_attribute_id", 
                    lva.getId());
            delBuilder.delete();
                
            appMeta.getDaoFor(LayerVectorAttribute.class).createOrUpdate(lva);
            attributeIds.add(lva.getId());
        }
        
        // Example: the source attributes of this layer are {10,11} and the app has {10,12}.
        // Attribute 12 is deleted here, and 10 and 11 were upserted in the loop.
        DeleteBuilder<LayerVectorAttribute, Integer> delBuilder = 
                appMeta.getDaoFor(LayerVectorAttribute.class).deleteBuilder();
        delBuilder.where().notIn("id", attributeIds)
                .and().eq("layer_vector_id", 
                        sourceVector.getId());            
        delBuilder.delete();
    }

    
    private static List<LayerVector> getAppVectorsNotIn(
            Dao<LayerVector, Integer> appDao, List<Integer> sourceIds) 
                    throws SQLException {
        // With no source ids, nothing is excluded, so every app layer counts as absent from the
        // source. This check also means notIn never receives an empty list here.
        if (sourceIds == null || sourceIds.isEmpty()) {
            return appDao.queryForAll();
        }
        
        return appDao.queryBuilder().where().notIn(
                "id", sourceIds).query();
    }
    
    
    /**
     * Returns false if the app has any attribute for this layer that the source lacks, or if an
     * attribute with the same id has a different type. Source-only attributes are allowed, because
     * mergeVectorData adds columns for them. Example: source {1:text, 2:int} and app {1:text}
     * gives true, while app {1:int} or {1:text, 3:text} gives false.
     */
    private static boolean canAttributesBeConverted(LayerVector sourceVector, 
            LayerVector appVector, SourceMetaDatabaseHelper sourceMeta, 
            MetaDatabaseHelper appMeta) throws SQLException {
        List<LayerVectorAttribute> sourceAttributes = sourceMeta.getDaoFor(
                LayerVectorAttribute.class)
                .queryBuilder().where().eq("layer_vector_id", 
                        sourceVector.getId()).query();
        List<Integer> sourceAttrIds = new ArrayList<Integer>(
                sourceAttributes.size());
        
        for (LayerVectorAttribute sourceAttr : sourceAttributes) {
            sourceAttrIds.add(sourceAttr.getId());
        }
        
        // attributes present on device but missing in source
        List<LayerVectorAttribute> appOnlyAttributes = appMeta.getDaoFor(
                LayerVectorAttribute.class).queryBuilder().where()
                .eq("layer_vector_id", 
                        sourceVector.getId()).and()
                .notIn("id", sourceAttrIds).query();
        
        if (!appOnlyAttributes.isEmpty()) {
            return false;
        }
        
        for (LayerVectorAttribute sourceAttr : sourceAttributes) {
            LayerVectorAttribute appAttr = appMeta.getDaoFor(
                    LayerVectorAttribute.class).queryForId(sourceAttr.getId());
            // A null appAttr is an attribute that is new to the app and does not block conversion.
            if (appAttr != null && !appAttr.getType().equals(
                    sourceAttr.getType())) {
                return false;
            }
        }
        
        return true;
    }
    
    
    /**
     * Records one decision from sync's classification pass. Keeping the decisions until all of
     * them are made lets every REPLACE drop run before any action is applied. mLocalDbTable is the
     * app's current table name, and it is null for COPY.
     */
    private static class DbActionItem {
        public enum Action {
            REPLACE, 
            MERGE, 
            COPY
        }
        
        private Action mAction;
        
        private String mLocalDbTable;
        
        private LayerVector mSourceVector;
        
        public DbActionItem(Action action, String localDbTableName, 
                LayerVector sourceVector) {
            mAction = action;
            mLocalDbTable = localDbTableName;
            mSourceVector = sourceVector;
        }

        public Action getAction() {
            return mAction;
        }

        public String getLocalDbTable() {
            return mLocalDbTable;
        }

        public LayerVector getSourceVector() {
            return mSourceVector;
        }   
    }
}
