package pl.com.norveno.android.libs.multimedia.cache;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.io.FileFilter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import dorvoza.Stmt;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;

/**
 * Deletes multimedia files stored under the layer, column and survey directories, then prunes
 * directories the deletion leaves empty, working from the survey level up to the layer.
 */
public class MultimediaRemover {

    /**
     * Method to be called when removing all surveys from layer.
     * It will purge all the multimedia related to the layer
     * @param db - database with layer table
     * @param dbHelper - ORM database helper
     * @param layerName - name of the layer table
     * @throws SQLException - if any exception with db occurs
     */
    public static void removeAllMultimedia(VectorDatabase db, MetaDatabaseHelper dbHelper, String layerName) throws SQLException {
        removeMultimedia(db, dbHelper, layerName, null);
    }

    /**
     * Method to be called when removing one survey.
     * It will purge all multimedia bind to this particular survey
     * @param db - database with layer table
     * @param dbHelper - ORM database helper
     * @param layerName - name of the layer table
     * @param surveyId - id of the particular survey
     * @throws SQLException - if any exception with db occurs
     */
    public static void removeMultimediaByObject(VectorDatabase db, MetaDatabaseHelper dbHelper, String layerName, String surveyId) throws SQLException {
        // single quotes are doubled so the id stays a SQL string literal
        String where = LayerVectorAttributeType.UUID.defaultName + "=" + "'" + (surveyId == null ? null : surveyId.replace("'", "''")) + "'";
        removeMultimedia(db, dbHelper, layerName, where);
    }

    /**
     * Method for common use using WHERE clause
     * @param db - database with layer table
     * @param dbHelper - ORM database helper
     * @param layerName - name of the layer table
     * @param where - SQL WHERE clause
     * @throws SQLException - if any exception with db occurs
     */
    public static void removeMultimediaByWhere(VectorDatabase db, MetaDatabaseHelper dbHelper, String layerName, String where) throws SQLException {
        removeMultimedia(db, dbHelper, layerName, where);
    }

    /**
     * Scans every column subdirectory of the layer on disk for an entry named by the uuid, without
     * consulting the database. This also removes files for columns the metadata no longer lists.
     */
    public static void removeAllMultimediaBySurvey(final String layerName, String uuid) {
        File multimediaDirForLayer = MultimediaStorage.getInstance().getMultimediaDirForLayer(layerName);
        if (multimediaDirForLayer == null || !multimediaDirForLayer.exists() || !multimediaDirForLayer.isDirectory()) {
            return;
        }
        File[] multimediaColumns = multimediaDirForLayer.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        if (multimediaColumns == null || multimediaColumns.length == 0) {
            return;
        }
        for (File multiFolder : multimediaColumns) {
            File file = new File(multiFolder, uuid);
            if (file.exists()) {
                FileHelper.justDeleteItProperly(file);
                // Pruning runs right after each deletion, so the layer directory can vanish
                // mid-loop. Later iterations then see no file and skip.
                removeEmptyMultimediaDirForColumn(layerName, multiFolder.getName());
                removeEmptyMultimediaDirForLayer(layerName);
            }
        }
    }

    /**
     * Column names come from the metadata database, and survey guids come from the layer table.
     * Every column directory is checked for every guid, so 3 columns and 10 guids give 30 survey
     * directories.
     */
    private static void removeMultimedia(VectorDatabase db, MetaDatabaseHelper dbHelper, String layerName, String where) throws SQLException {
        List<String> fileColumnNames = getMultimediaColumns(dbHelper, layerName);
        // A layer with no photo, movie or record attribute has no multimedia directories, so the
        // layer table is never queried.
        if (fileColumnNames == null || fileColumnNames.size() <= 0) {
            return;
        }
        String sql = prepareQuery(layerName, where);
        // A dorvoza error is only printed and yields whatever guids were read before it, so files
        // are removed for a partial set rather than the call failing.
        List<String> guids = getGuidsToPurge(db, sql);
        removeMultimediaFiles(layerName, fileColumnNames, guids);
    }

    /**
     * Reads the first result column of each row as a string. The statement is closed in the
     * finally block whether stepping succeeds or throws.
     */
    private static List<String> getGuidsToPurge(VectorDatabase db, String sql) {
        List<String> guids = new ArrayList<>();
        Stmt stmt = null;
        try {
            stmt = db.prepare(sql);
            while (stmt.step()) {
                String guid = stmt.column_string(0);
                guids.add(guid);
            }
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(stmt != null) {
                    stmt.close();
                }
            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return guids;
    }

    /**
     * With a null or empty where clause the query selects every guid in the layer. Every
     * occurrence of the text "WHERE" is stripped from the clause, so callers may pass it with or
     * without that keyword.
     */
    private static String prepareQuery(String layerName, String where) {
        StringBuilder sb = new StringBuilder("SELECT guid FROM ");
        sb.append(layerName);
        if (!StringUtils.isNullOrEmpty(where)) {
            sb.append(" WHERE ").append(where.replace("WHERE", ""));
        }
        return sb.toString();
    }

    /**
     * Collects multimedia columns from both the regular layer attributes and the monit attributes.
     * A layer name may match either data_table_name or monit_table_name, and the list may contain
     * both kinds.
     */
    private static List<String> getMultimediaColumns(MetaDatabaseHelper dbHelper, String layerName) throws SQLException {
        Dao<LayerVectorAttribute, Integer> layerVectorAttributeDao = dbHelper.getDaoFor(LayerVectorAttribute.class);
        Dao<LayerVector, Integer> layerVectorDao = dbHelper.getDaoFor(LayerVector.class);
        QueryBuilder<LayerVectorAttribute, Integer> layerVectorAttributeQueryBuilder = layerVectorAttributeDao.queryBuilder();
        QueryBuilder<LayerVector, Integer> layerVectorQueryBuilder = layerVectorDao.queryBuilder();
        // Only PHOTO, MOVIE and RECORD attributes have directories on disk. Other attribute types
        // are ignored.
        layerVectorAttributeQueryBuilder.where().in("type", LayerVectorAttributeType.PHOTO, LayerVectorAttributeType.MOVIE, LayerVectorAttributeType.RECORD);
        layerVectorQueryBuilder.where().eq("data_table_name", layerName);
        List<LayerVectorAttribute> layerVectorAttributeResultList = layerVectorAttributeQueryBuilder.join(layerVectorQueryBuilder).query();
        List<String> columnNames = new ArrayList<>();
        for (LayerVectorAttribute attr : layerVectorAttributeResultList) {
            columnNames.add(attr.getColumnName());
        }

        Dao<LayerVectorAttributeMonit, Integer> layerVectorMonitAttributeDao = dbHelper.getDaoFor(LayerVectorAttributeMonit.class);
        Dao<LayerVectorMonit, Integer> layerVectorMonitDao = dbHelper.getDaoFor(LayerVectorMonit.class);
        QueryBuilder<LayerVectorAttributeMonit, Integer> layerVectorAttributeMonitQueryBuilder = layerVectorMonitAttributeDao.queryBuilder();
        QueryBuilder<LayerVectorMonit, Integer> layerVectorMonitQueryBuilder = layerVectorMonitDao.queryBuilder();
        layerVectorAttributeMonitQueryBuilder.where().in("type", LayerVectorAttributeType.PHOTO, LayerVectorAttributeType.MOVIE, LayerVectorAttributeType.RECORD);
        layerVectorMonitQueryBuilder.where().eq("monit_table_name", layerName);
        List<LayerVectorAttributeMonit> layerVectorMonitAttributeResultList = layerVectorAttributeMonitQueryBuilder.join(layerVectorMonitQueryBuilder).query();
        for (LayerVectorAttributeMonit attr : layerVectorMonitAttributeResultList) {
            columnNames.add(attr.getColumnName());
        }
        return columnNames;
    }

    /**
     * Empty column directories are pruned after all guids for that column are processed, and the
     * layer directory is pruned once at the end. A parent is therefore only checked after its
     * children have been deleted.
     */
    private static void removeMultimediaFiles(String layerName, List<String> fileColumnNames, List<String> guids) {
        for (String fileColumnName : fileColumnNames) {
            for (String guid : guids) {
                File multimediaDirForSurvey = MultimediaStorage.getInstance().getMultimediaDirForSurvey(layerName, fileColumnName, guid);
                FileHelper.justDeleteItProperly(multimediaDirForSurvey);
            }
            removeEmptyMultimediaDirForColumn(layerName, fileColumnName);
        }
        removeEmptyMultimediaDirForLayer(layerName);
    }

    /**
     * Method to remove one multimedia file from storage
     * @param layerName - name of the layer table
     * @param columnName - name of the column containing multimedia reference
     * @param surveyId - id of the survey belonging to
     * @param fileName - name of the multimedia file
     */
    public static void removeParticularFile(String layerName, String columnName, String surveyId, String fileName) {
        // The file is deleted first, so the survey directory can become empty. Pruning then goes
        // from the innermost directory outward, because a parent is only removed when it has no
        // entries.
        File multimediaDir = MultimediaStorage.getInstance().getMultimediaDirForSurvey(layerName, columnName, surveyId);
        File file = new File(multimediaDir, fileName);
        if (file.exists()) {
            file.delete();
        }
        removeEmptyMultimediaDirForUuid(layerName, columnName, surveyId);
        removeEmptyMultimediaDirForColumn(layerName, columnName);
        removeEmptyMultimediaDirForLayer(layerName);
    }

    /**
     * Deletes the layer directory only when it has no entries at all. The same rule applies to the
     * column and uuid variants below.
     */
    private static void removeEmptyMultimediaDirForLayer(String layerName) {
        File multimediaDirForLayer = MultimediaStorage.getInstance().getMultimediaDirForLayer(layerName);
        if (multimediaDirForLayer == null || !multimediaDirForLayer.exists() || !multimediaDirForLayer.isDirectory()) {
            return;
        }
        File[] listFiles = multimediaDirForLayer.listFiles();
        if (listFiles.length == 0) {
            multimediaDirForLayer.delete();
        }
    }

    private static void removeEmptyMultimediaDirForColumn(String layerName, String columnName) {
        File multimediaDirFotColumn = MultimediaStorage.getInstance().getMultimediaDirForColumn(layerName, columnName);
        if (multimediaDirFotColumn == null || !multimediaDirFotColumn.exists() || !multimediaDirFotColumn.isDirectory()) {
            return;
        }
        File[] listFiles = multimediaDirFotColumn.listFiles();
        if (listFiles.length == 0) {
            multimediaDirFotColumn.delete();
        }
    }

    private static void removeEmptyMultimediaDirForUuid(String layerName, String columnName, String surveyId) {
        File multimediaDir = MultimediaStorage.getInstance().getMultimediaDirForSurvey(layerName, columnName, surveyId);
        if (multimediaDir == null || !multimediaDir.exists() || !multimediaDir.isDirectory()) {
            return;
        }
        File[] listFiles = multimediaDir.listFiles();
        if (listFiles.length == 0) {
            multimediaDir.delete();
        }
    }
}
