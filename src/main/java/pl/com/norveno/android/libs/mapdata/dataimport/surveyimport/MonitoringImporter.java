/*
 * Merges monitoring observations from a "<dataTable>_monit.json" file into the layer's monitoring
 * table, and deletes rows listed in a matching ".del" file. syncMonitoring looks up the layer by
 * its data table name. It reads guid, parent guid and dates from the database and full
 * observations from the JSON file. It then splits the JSON rows into new ones and ones whose
 * modification date is not older than the stored one. New rows become INSERT statements and the
 * rest become UPDATE statements keyed by guid, both built from the attribute maps with bound
 * parameters, and the caller's two lists collect what was written.
 */
package pl.com.norveno.android.libs.mapdata.dataimport.surveyimport;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import dorvoza.Stmt;
import dorvoza.VectorDatabase;

import org.json.JSONObject;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.mapdata.dataimport.webgis.DelJsonParser;
import pl.com.norveno.android.libs.mapdata.dataimport.webgis.ObservationTableUuidPair;
import pl.com.norveno.android.libs.mapdata.dataimport.webgis.WebgisDeletedAfterSyncPersister;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaRemover;

public class MonitoringImporter {
    /**
     * Suffix joined to the data table name to form file names; table "trees" gives
     * "trees_monit.json" and "trees_monit.del".
     */
    public static final String MONIT_APPENDIX = "_monit";
    /**
     * Attribute skipped, compared case-insensitively, whenever INSERT and UPDATE column lists are
     * built.
     */
    public static final String KEY_ID_COLUMN = "PK_UID";
    public static final String JSON_EXTENSION = ".json";
    private static final String DELETE_FILE_EXT = ".del";

    private static final String TAG = "MonitoringImporter";
    /**
     * Formats Date values bound into statements as text in DATE_TIME_FORMAT; SimpleDateFormat
     * keeps mutable state, so one importer must not be used from several threads at once.
     */
    private SimpleDateFormat dateFormat;
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public MonitoringImporter() {
        this.dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH);
    }

    /**
     * Returns without any change if the layer has no monitoring, the JSON file is missing or
     * parsing it yields a null list; SQLException comes from the meta lookup, the vector
     * database's exception from statement work.
     */
    public void syncMonitoring(VectorDatabase vectorDatabase, MetaDatabaseHelper helper, File parentDirectory,
                               String dataTable, List<MonitoringObservation> addedObservations, List<MonitoringObservation> updatedObservations)
            throws SQLException, dorvoza.Exception {

        // Only the first layer whose data_table_name equals dataTable is used.
        LayerVector layerVector = (LayerVector) helper.getDaoFor(LayerVector.class).queryBuilder().where().eq("data_table_name", dataTable).queryForFirst();


        Collection<LayerVectorMonit> monitoringData = layerVector.getMonitorings();
        if(monitoringData == null || monitoringData.isEmpty()) {
            return;
        }

        // Only the first monitoring's table and attributes are synced, while
        // loadObservationsFromDb still reads every monitoring table of the layer.
        LayerVectorMonit monitoring = monitoringData.iterator().next();
        String monitTable = monitoring.getMonitTableName();
        File fileToParse = new File(parentDirectory, dataTable + MONIT_APPENDIX + JSON_EXTENSION);

        if(!fileToParse.exists()) {
            return;
        }

        Map<String, List<MonitoringObservation>> dbObservationsMap = loadObservationsFromDb(vectorDatabase, layerVector);
        Map<String, List<MonitoringObservation>> jsonObservationsMap = loadObservationsFromJson(monitTable, monitoring.getAttributes(), fileToParse);

        List<MonitoringObservation> monitObservationsToAdd = new ArrayList<>();
        List<MonitoringObservation> monitObservationsToModify = new ArrayList<>();

        // Each map holds a single "first" entry, so its first key yields that one list.
        List<MonitoringObservation> dbObservations = dbObservationsMap.get(dbObservationsMap.keySet().iterator().next());
        List<MonitoringObservation> jsonObservations = jsonObservationsMap.get(jsonObservationsMap.keySet().iterator().next());

        if(jsonObservations == null) {
            return;
        }

        // Pairs each JSON row with database rows sharing guid and parent guid, ignoring case; an
        // unpaired JSON row is inserted, a paired one is updated or skipped by the date rules
        // below.
        for(MonitoringObservation jsonObservation : jsonObservations) {
            boolean alreadyExists = false;
            for(MonitoringObservation dbObservation : dbObservations) {
                if(dbObservation.guid.equalsIgnoreCase(jsonObservation.guid) && dbObservation.parentGuid.equalsIgnoreCase(jsonObservation.parentGuid)) {
                    alreadyExists = true;
                    //Now we have to check Date modifiedDate attribute.
                    if(jsonObservation.modDate == null && dbObservation.modDate == null) {
                        //Cannot compare should add to force overwrite...
                        monitObservationsToModify.add(jsonObservation);
                    } else if(jsonObservation.modDate == null && dbObservation.modDate != null) {
                        //Data from DB are newer, so we do not add or update data,  do nothing...
                    } else if(jsonObservation.modDate != null && dbObservation.modDate == null) {
                        monitObservationsToModify.add(jsonObservation);
                    } else if(jsonObservation.modDate != null && dbObservation.modDate != null) {
                        //Now we can compare data and there is only one option we should want to add/update monitoring
                        if(jsonObservation.modDate.after(dbObservation.modDate) || jsonObservation.modDate.equals(dbObservation.modDate)) {
                            monitObservationsToModify.add(jsonObservation);
                        } else {
                            //Older than the DB row, keep looking at further matching rows
                            continue;
                        }
                    }
                    // Stops at the first pair that decided the row, so a JSON row enters the
                    // update list at most once.
                    break;
                }
            }
            if(!alreadyExists) {
                monitObservationsToAdd.add(jsonObservation);
            }
        }

        // Inserts run before updates; both lists come from one pass over the JSON rows, so no row
        // is in both.
        for(MonitoringObservation observation : monitObservationsToAdd) {
            insertObservation(vectorDatabase, monitTable, observation);
        }

        for(MonitoringObservation observation : monitObservationsToModify) {
            updateObservation(vectorDatabase, monitTable, observation);
        }

        // Appends to the caller's lists and keeps whatever they already held.
        addedObservations.addAll(monitObservationsToAdd);
        updatedObservations.addAll(monitObservationsToModify);
    }

    /**
     * Builds "UPDATE table SET mod_date=?,"a"=?,... WHERE guid = ?" from the attributes without
     * meta columns; values and placeholders are collected in the same order, so parameter i binds
     * the i-th value.
     */
    private void updateObservation(VectorDatabase db, String table, MonitoringObservation observation) throws dorvoza.Exception {
        List<Object> values = new ArrayList<>();
        StringBuilder query = new StringBuilder("UPDATE ");
        // mod_date is taken from the field, because the attribute map used here has the meta
        // columns removed.
        query.append(table).append(" SET mod_date=?,");
        values.add(observation.modDate);
        Set<String> keySet = observation.getAttributesWithoutMetaColumns().keySet();
        for(String key : keySet) {
            if(KEY_ID_COLUMN.equalsIgnoreCase(key)) {
                continue;
            }
            query.append(quoteIdentifier(key)).append("=?,");
            values.add(observation.getAttributesWithoutMetaColumns().get(key));
        }
        // Drops the trailing comma; "mod_date=?," ensures there is always one to drop.
        query.deleteCharAt(query.length() - 1);
        query.append(" WHERE guid = ?");
        Stmt stmt = null;
        try {
            stmt = db.prepare(query.toString());
            int i = 1;
            for (Object value : values) {
                // JSON nulls arrive as JSONObject.NULL and, like Java null, take the value-less
                // bind.
                if (value == null || JSONObject.NULL.equals(value)) {
                    stmt.bind(i);
                } else {
                    if (value instanceof Integer) {
                        stmt.bind(i, ((Integer) value).intValue());
                    } else if (value instanceof byte[]) {
                        stmt.bind(i, (byte[]) value);
                    } else if (value instanceof Long) {
                        stmt.bind(i, ((Long) value).longValue());
                    } else if (value instanceof Double) {
                        stmt.bind(i, ((Double) value).doubleValue());
                    } else if (value instanceof String) {
                        stmt.bind(i, (String) value);
                    } else if (value instanceof Boolean) {
                        // Booleans are stored as 1 or 0.
                        stmt.bind(i, (boolean) value ? 1 : 0);
                    } else if(value instanceof Date) {
                        // Dates become text in the yyyy-MM-dd HH:mm:ss pattern.
                        stmt.bind(i, dateFormat.format((Date) value));
                    }
                    else {
                        // Any other value type aborts the statement with an exception; the finally
                        // block still closes it.
                        throw new IllegalArgumentException("Nie wiem co to jest " + value);
                    }
                }
                i++;
            }
            // After the loop i equals values.size() + 1, which is the placeholder of the WHERE
            // clause.
            stmt.bind(i, observation.guid);
            stmt.step();

        } finally {
            if(stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Builds "INSERT INTO table("a","b") VALUES (?,?)" from all attributes, including guid,
     * parent_guid and both dates, skipping only the key column; binding follows the same type
     * rules as updateObservation.
     */
    private void insertObservation(VectorDatabase db, String table, MonitoringObservation observation) throws dorvoza.Exception {
        List<Object> values = new ArrayList<>();
        StringBuilder tableBilder = new StringBuilder("INSERT INTO ");
        StringBuilder valuesBuilder = new StringBuilder();
        tableBilder.append(table).append('(');
        Set<String> keySet = observation.getAllAttributes().keySet();
        for(String key : keySet) {
            if(KEY_ID_COLUMN.equalsIgnoreCase(key)) {
                continue;
            }
            tableBilder.append(quoteIdentifier(key)).append(',');
            valuesBuilder.append("?,");
            values.add(observation.getAllAttributes().get(key));
        }
        // Removes the trailing comma from both the column list and the placeholder list.
        tableBilder.deleteCharAt(tableBilder.length() - 1);
        valuesBuilder.deleteCharAt(valuesBuilder.length() - 1);
        tableBilder.append(") VALUES (").append(valuesBuilder.toString()).append(')');
        Stmt stmt = null;
        try {
            stmt = db.prepare(tableBilder.toString());
            int i = 1;
            for (Object value : values) {
                if (value == null || JSONObject.NULL.equals(value)) {
                    stmt.bind(i);
                } else {
                    if (value instanceof Integer) {
                        stmt.bind(i, ((Integer) value).intValue());
                    } else if (value instanceof byte[]) {
                        stmt.bind(i, (byte[]) value);
                    } else if (value instanceof Long) {
                        stmt.bind(i, ((Long) value).longValue());
                    } else if (value instanceof Double) {
                        stmt.bind(i, ((Double) value).doubleValue());
                    } else if (value instanceof String) {
                        stmt.bind(i, (String) value);
                    } else if (value instanceof Boolean) {
                        stmt.bind(i, (boolean) value ? 1 : 0);
                    } else if(value instanceof Date) {
                        stmt.bind(i, dateFormat.format((Date) value));
                    }
                    else {
                        throw new IllegalArgumentException("Nie wiem co to jest " + value);
                    }
                }
                i++;
            }
            stmt.step();
        } finally {
            if(stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Wraps a column name in double quotes and doubles any inner quote, so a"b becomes "a""b",
     * letting names with spaces or reserved words be used as columns.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Wraps the parsed list under the key "first" to give it the same map shape as
     * loadObservationsFromDb.
     */
    private Map<String, List<MonitoringObservation>> loadObservationsFromJson(String monitTable, Collection<LayerVectorAttributeMonit> attributes, File fileToParse) {
        List<MonitoringObservation> monitoringObservations = MonitoringDataParser.readObservations(monitTable, attributes, fileToParse);
        Map<String, List<MonitoringObservation>> observationsMap = new HashMap<>();
        //to be able to avoid modyfing code below also - assume that every monitoring has always single table...
        //If it changes then simply append table to this key or parse DB using different code sample ;)
        observationsMap.put("first", monitoringObservations);
        return observationsMap;
    }

    /**
     * Reads only parent_guid, guid, add_date and mod_date, which is enough for matching and date
     * comparison; these observations carry no attributes.
     */
    private Map<String, List<MonitoringObservation>> loadObservationsFromDb(VectorDatabase db, LayerVector layerVector) throws dorvoza.Exception {
        Map<String, List<MonitoringObservation>> observationsMap = new HashMap<>();
        List<MonitoringObservation> monitoringObservations = new ArrayList<>();
        Stmt stmt = null;
        // Rows from every monitoring table go into one shared list, stored again under "first"
        // after each table; the map ends with that single entry, or is empty if the layer has no
        // monitorings.
        for(LayerVectorMonit monit : layerVector.getMonitorings()) {
            try {
                stmt = db.prepare("SELECT parent_guid, guid, add_date, mod_date FROM " + monit.getMonitTableName() + ";");
                while (stmt.step()) {
                    MonitoringObservation monitoringObservation = new MonitoringObservation(
                            monit.getMonitTableName(),
                            stmt.column_string(0),
                            stmt.column_string(1),
                            ParseHelper.parseDate(stmt.column_string(2)),
                            StringUtils.isNullOrEmpty(stmt.column_string(3)) ? null : ParseHelper.parseDate(stmt.column_string(3))
                    );
                    monitoringObservations.add(monitoringObservation);
                }
                //To be able to avoid modyfing code below also - assume that every monitoring has always single table...
                //If it changes then simply append table to this key and loadObservationsFromJson or parse DB using different code sample ;)
                observationsMap.put("first", monitoringObservations);
            } finally {
                // Each table's statement is closed before the next is prepared, also when stepping
                // throws.
                if(stmt != null) {
                    stmt.close();
                }
            }
        }
         return observationsMap;
    }

    /**
     * Deletes the rows listed in "<dataTable>_monit.del". It returns quietly if the file is
     * absent, cannot be parsed, or the layer whose data_table_name equals dataTable has no monitoring.
     */
    public void deleteObservations(MetaDatabaseHelper metaHelper, VectorDatabase vectorDatabase, String dataTable, File dirWithJsons) throws SQLException, dorvoza.Exception {


            File toParse = new File(dirWithJsons, dataTable + MONIT_APPENDIX + DELETE_FILE_EXT);
            if (!toParse.exists()) {
                return;
            }

            DelJsonParser.DelObjects delObjects = DelJsonParser.parseDelFile(toParse);

            if (delObjects == null) {
                return;
            }

            LayerVector layerVector = (LayerVector) metaHelper.getDaoFor(LayerVector.class).queryBuilder().where().eq("data_table_name", dataTable).queryForFirst();
            Collection<LayerVectorMonit> monitorings = layerVector == null ? null : layerVector.getMonitorings();
            LayerVectorMonit monitoringLayer = monitorings == null || monitorings.isEmpty() ? null : monitorings.iterator().next();
            if(monitoringLayer == null) {
                return;
            }

            // Loads the persisted record of observations deleted after sync, used below to find
            // surveys whose multimedia must also go.
            WebgisDeletedAfterSyncPersister restoredState = new WebgisDeletedAfterSyncPersister();
            restoredState.restoreState();

            for (String guid : delObjects.guids) {
                // Turns the guid into an SQL string literal by doubling single quotes, so O'x
                // becomes 'O''x', then removes that row's multimedia.
                MultimediaRemover.removeMultimediaByWhere(vectorDatabase, metaHelper, monitoringLayer.getMonitTableName(), monitoringLayer.getReferenceId() + " = \'" + String.valueOf(guid).replace("'", "''") + "\'");
                // The row is deleted after its multimedia, matching on the monitoring's reference
                // column rather than on guid; the guid is passed separately as the argument for
                // the %q placeholder.
                vectorDatabase.deleteFromTable(monitoringLayer.getMonitTableName(), monitoringLayer.getReferenceId() + " = '%q'", new String[] { guid });

                // If the persisted record lists this guid as deleted for dataTable, the multimedia
                // of the survey it names is removed as well.
                ObservationTableUuidPair pair = restoredState.containsDeletedObservation(dataTable, guid);
                if (pair != null) {
                    MultimediaRemover.removeAllMultimediaBySurvey(pair.getObservationTable(), pair.getObservationUuid());
                }
            }

    }


}
