/*
 * Stores and reads monitoring observations in per-layer tables, building on
 * MultimediaEnabledDatabase and its prepare and exec helpers. Observation tables are created from
 * a LayerVectorMonit's attribute list. Rows are inserted, updated or deleted by PK_UID or parent
 * guid: SQL text is assembled from table and column names, while values are bound as parameters.
 * Read paths look up the LayerVectorMonit and its attributes through a MetaDatabaseHelper to build
 * select lists, and return AttributeTableItem rows, counts, uuid pairs or a JSON dump file. Every
 * statement is closed in a finally block, and most methods log failures and return false, zero or
 * a partial list instead of throwing.
 */
package pl.com.norveno.android.amldata;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import dorvoza.Stmt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.dataimport.webgis.ObservationTableUuidPair;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;

/**
 * Holds one SimpleDateFormat instance, so every Date value bound by insertObservation is written
 * with the same pattern and locale.
 */
class MonitoringDatabase extends MultimediaEnabledDatabase {

    static final String TAG = "MonitoringDatabase";

    /**
     * Pattern for Date values stored as text; HH is the 24-hour field, so a time of 3:05:09 PM is
     * written as 15:05:09.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Locale.ENGLISH keeps the formatted digits and separators the same whatever the device locale
     * is.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH);


    protected MonitoringDatabase(Context context, String fileName, int version) {
        super(context, fileName, version);
    }

    /**
     * Builds a CREATE TABLE statement with an autoincrementing PK_UID first, followed by one
     * column per monitoring attribute in the order getAttributes returns them. Each SQL column
     * type comes from getAttributeDbType applied to the attribute's type enum.
     */
    public void createObservationsTable(LayerVectorMonit monit) throws dorvoza.Exception {
        List<String> columns = new ArrayList<>();
        for (LayerVectorAttributeMonit attribute : monit.getAttributes()) {
            LayerVectorAttributeType attributeType = LayerVectorAttributeType.valueOf(attribute.getType());
            String columnType = LayerVectorAttributeValue.getAttributeDbType(attributeType);
            columns.add(attribute.getColumnName() + " " + columnType);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(monit.getMonitTableName()).append("(");
        sb.append("PK_UID INTEGER PRIMARY KEY AUTOINCREMENT,");
        for (String column : columns) {
            sb.append(column).append(',');
        }
        // Removes the comma after the last column. With no attributes, it removes the comma after
        // the PK_UID definition instead, so the table gets only PK_UID.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(");");
        // Runs the DDL through the inherited exec; a failure propagates as the declared
        // dorvoza.Exception.
        exec(sb.toString(), null);
    }

    /**
     * Inserts one row from a column-to-value map and skips PK_UID in any letter case, so the table
     * assigns the key itself. Column names and the values to bind are collected in the same pass
     * over keySet, so the i-th placeholder always matches the i-th column. Returns false when
     * preparing, binding, stepping or closing throws dorvoza.Exception.
     */
    public boolean insertObservation(String observationTableName, Map<String, Object> observationFieldValueMap) {
        List<Object> valueList = new ArrayList<>();
        StringBuilder sbFields = new StringBuilder();
        StringBuilder sbValues = new StringBuilder();
        sbFields.append("INSERT INTO ").append(observationTableName).append('(');
        for (String field : observationFieldValueMap.keySet()) {
            if ("PK_UID".equalsIgnoreCase(field)) {
                continue;
            }
            sbFields.append(field).append(',');
            sbValues.append("?,");
            valueList.add(observationFieldValueMap.get(field));
        }
        // Drops the trailing commas from both builders, so "INSERT INTO t(a,b," and "?,?," become
        // "INSERT INTO t(a,b" and "?,?".
        sbFields.deleteCharAt(sbFields.length() - 1);
        sbValues.deleteCharAt(sbValues.length() - 1);
        sbFields.append(") VALUES (").append(sbValues.toString()).append(')');

        Stmt stmt = null;
        try {
            stmt = prepare(sbFields.toString());

            // Statement parameters are 1-based.
            int i = 1;
            for (Object value : valueList) {
                // Dispatches on the runtime type. null and JSONObject.NULL use the index-only
                // bind, and Integer is tested before Long so it binds as int. Boolean becomes 1 or
                // 0, and Date is bound as text in DATE_TIME_FORMAT. Any other type throws
                // IllegalArgumentException.
                if( value == null || JSONObject.NULL.equals(value) )
                    stmt.bind(i++);
                else if ( value instanceof Integer )
                    stmt.bind(i++, (int)(Integer) value );
                else if ( value instanceof byte[] )
                    stmt.bind(i++, (byte[]) value );
                else if( value instanceof Long )
                    stmt.bind(i++, (long)(Long) value );
                else if ( value instanceof Double )
                    stmt.bind(i++, (double)(Double) value );
                else if ( value instanceof String )
                    stmt.bind(i++, (String) value );
                else if ( value instanceof Boolean)
                    stmt.bind(i++, ((Boolean)value)?1:0 );
                else if (value instanceof Date)
                    stmt.bind(i++, dateFormat.format(value) );
                else
                    throw new IllegalArgumentException("Nie wiem co to jest " + value );
            }
            // A single step executes the insert.
            stmt.step();
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // A failure to close also returns false, even when the insert itself already ran.
            try {
                if( stmt != null )
                    stmt.close();
            } catch (dorvoza.Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Inserts a row built from attribute values. Every value is bound as text through
     * String.valueOf, so a null value or a null parentGuid is stored as the string "null".
     */
    public boolean insertObservation(MetaDatabaseHelper metaDatabaseHelper, String tableName, String parentGuid, List<LayerAttributeValue> attributeValues){
        String sql = "";
        String attrNames = "";
        String attrValues = "";
        List<String> valuesToBind = new ArrayList<>();

        // Attribute types with index 8 and 9 are always written with their default values
        for( LayerVectorAttributeType atrType : LayerVectorAttributeType.values()){
            // The loop covers every enum constant, so each type with index 8 or 9 adds a column
            // even when attributeValues does not contain it. These columns come first in the
            // statement and take whatever getAttributeValue returns for a null input.
            if( atrType.index == 8 || atrType.index == 9 ) {
                attrNames += "'" + atrType.defaultName + "',";
                attrValues += "?,";
                valuesToBind.add(String.valueOf(LayerVectorAttributeValue.getAttributeValue(atrType, null)));
            }
        }

        // Each attribute goes to the first branch it matches. parent_guid takes the parentGuid
        // argument, a hidden editable attribute takes its type default, and a visible attribute
        // takes its own db value. A hidden, non-editable UUID takes its own value, and any other
        // hidden, non-editable attribute is left out of the insert.
        for (LayerAttributeValue atrVal : attributeValues){
            if ( atrVal.getAttrName().equals("parent_guid")){
                attrNames += "'" + atrVal.getAttrName() + "',";
                attrValues += "?,";
                valuesToBind.add(String.valueOf(parentGuid));
            } else if (!atrVal.getAttrType().visible && atrVal.getAttrType().canBeEdited) {
                attrNames += "'" + atrVal.getAttrName() + "',";
                attrValues += "?,";
                valuesToBind.add(String.valueOf(LayerVectorAttributeValue.getAttributeValue(atrVal.getAttrType(), null)));
            }else if ( atrVal.getAttrType().visible ){
                attrNames += "'" + atrVal.getAttrName() + "',";
                attrValues += "?,";
                valuesToBind.add(String.valueOf(atrVal.getAttrDbValue()));
            }else if ( LayerVectorAttributeType.UUID.equals(atrVal.getAttrType()) ){
                attrNames += "'" + atrVal.getAttrName() + "',";
                attrValues += "?,";
                valuesToBind.add(String.valueOf(atrVal.getAttrDbValue()));
            }
        }
        // The substrings drop the trailing commas, so names "'a','b'," and placeholders "?,?,"
        // become "'a','b'" and "?,?".
        sql = String.format("INSERT INTO %1$s (%2$s) VALUES (%3$s);", tableName, attrNames.substring(0,attrNames.length()-1),attrValues.substring(0,attrValues.length()-1));
        Stmt stmt = null;
        try {
            stmt = prepare(sql);
            int i = 1;
            for (String value : valuesToBind) {
                // Values bind in the same order their columns were appended.
                stmt.bind(i++, value);
            }
            stmt.step();
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if( stmt != null )
                    stmt.close();
            } catch (dorvoza.Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Updates the row whose PK_UID equals objectID. The SET list and the binds come from two
     * separate passes over attributeValues with the same branch tests, which keeps the placeholder
     * count and bind order aligned; any change to one pass must be mirrored in the other. guid and
     * parent_guid are never changed, and hidden, non-editable attributes are left as they are.
     */
    public boolean updateObservation(MetaDatabaseHelper metaDatabaseHelper, String tableName, long objectID, List<LayerAttributeValue> attributeValues){
        String attrNames="";
        String sql = "";

        for (LayerAttributeValue atrVal : attributeValues){
            if ( atrVal.getAttrName().equals("parent_guid") || atrVal.getAttrName().equals("guid")) {
                continue;
            } else if ( atrVal.getAttrType().visible ){
                attrNames+="'" + atrVal.getAttrName() +"'";
                attrNames += " = ?,";
            } else if (!atrVal.getAttrType().visible && atrVal.getAttrType().canBeEdited) {
                attrNames+="'" + atrVal.getAttrName() +"'";
                attrNames += " = ?,";
            }

        }
        // The substring removes the comma after the last "'name' = ?" pair before the WHERE clause
        // is added.
        sql=String.format("UPDATE %1$s SET %2$s WHERE %3$s = ?;", tableName, attrNames.substring(0,attrNames.length()-1), "PK_UID");
        Stmt stmt = null;
        try {
            stmt = prepare(sql);
            final int PARAM_INDEX_START = 1;
            int currentParamIndex = PARAM_INDEX_START;
            for (LayerAttributeValue atrVal : attributeValues){
                if ( atrVal.getAttrName().equals("parent_guid") || atrVal.getAttrName().equals("guid")) {
                    continue;
                } else if ( atrVal.getAttrType().visible ){
                    stmt.bind(currentParamIndex++, atrVal.getAttrDbValue());
                } else if (!atrVal.getAttrType().visible && atrVal.getAttrType().canBeEdited) {
                    // A hidden editable attribute is reset to its type default, the same value
                    // insertObservation writes for it.
                    stmt.bind(currentParamIndex++, LayerVectorAttributeValue.getAttributeValue(atrVal.getAttrType(), null));
                }
            }
            // The WHERE placeholder comes last, so it takes the index after the final SET bind;
            // for example, two SET columns put objectID at index 3.
            stmt.bind(currentParamIndex, objectID);
            stmt.step();
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if( stmt != null )
                    stmt.close();
            } catch (dorvoza.Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Writes the rows of tableName to outputFile as {"name": monitoringLayerName, "data": [
     * {column: value, ...}, ... ]}. A non-empty where is appended after WHERE exactly as given. If
     * getTableColumns returns null or an empty list, the file is still written, with an empty data
     * array.
     */
    public void dumpMonitoringToJson(String tableName, String monitoringLayerName, File outputFile, String where) throws IOException, dorvoza.Exception, JSONException {
        // Creates missing parent directories. An existing file is deleted only when its parent
        // already existed, and FileWriter below replaces its content in any case.
        if( !outputFile.getParentFile().exists() ){
            outputFile.getParentFile().mkdirs();
        }else if( outputFile.exists() ){
            outputFile.delete();
        }

        JSONObject root = new JSONObject();
        root.put("name", monitoringLayerName);

        JSONArray jsonArray = new JSONArray();
        List<String> tableColumns = getTableColumns(null, tableName);
        Stmt stmt = null;
        if( tableColumns != null && !tableColumns.isEmpty() ){
            try {
                StringBuilder sbQuery = new StringBuilder();
                sbQuery.append("SELECT ");
                for (int i = 0; i < tableColumns.size(); ++i) {
                    // Each column is qualified with the table name, so table obs with columns
                    // PK_UID and note gives "SELECT obs.PK_UID,obs.note,"; the trailing comma is
                    // cut next.
                    sbQuery.append(tableName).append('.').append(tableColumns.get(i)).append(',');
                }
                sbQuery.setLength(sbQuery.length() - 1);

                sbQuery.append(" FROM ").append(tableName);
                if( where != null && !where.isEmpty() )
                    sbQuery.append(" WHERE ").append(where);

                stmt = prepare(sbQuery.toString());
                // One JSON object is added per result row until step reports no more rows.
                while( stmt.step() ){
                    JSONObject jsonObject = new JSONObject();

                    for (int i = 0; i < tableColumns.size(); i++) {
                        // Keys come from the result's column names. SQL NULL is stored as
                        // JSONObject.NULL, because put with a null value would remove the key
                        // instead of keeping it.
                        jsonObject.put(stmt.column_name(i), (stmt.column(i) ==null) ? JSONObject.NULL : stmt.column(i));
                    }
                    jsonArray.put(jsonObject);
                }
            } finally {
                if( stmt != null )
                    stmt.close();
            }
        }
        root.put("data", jsonArray);

        // The whole JSON text is built in memory and written at once, and flush and close run even
        // if write throws.
        FileWriter fileWriter = new FileWriter(outputFile);
        try {
            fileWriter.write(root.toString());
        } finally {
            fileWriter.flush();
            fileWriter.close();
        }
    }

    /**
     * For every row, stores the number of linked monitoring rows as a new column named after the
     * monitoring layer. On a database error the count stays null, and null is still added as that
     * column's value.
     */
    public void addObservations(List<GeometryWithDataRow> rows, LayerVectorMonit layerVectorMonit) {
        // For each data row
        for (GeometryWithDataRow geometryWithDataRow : rows) {
            // Get observations count joining monitoring table and vector data table
            // and apply where clause based on local column name (in joined layer) and
            // object id (of given GeometryWithDataRow)
            String fromClause = " FROM " + layerVectorMonit.getMonitTableName() + " monit_table JOIN " +
                    layerVectorMonit.getLayerVector().getDataTableName() + " layer_table ON " +
                    "monit_table." + layerVectorMonit.getLocalColumn() + " = layer_table." + layerVectorMonit.getReferenceId();
            String whereClause = " WHERE layer_table.PK_UID = " + geometryWithDataRow.objectId;
            String sql = "SELECT COUNT(*)" + fromClause + whereClause;
            Stmt stmt = null;
            String monitCount = null;
            try {
                stmt = prepare(sql);
                // COUNT(*) returns a single row, so this loop body runs once. The column_count
                // check falls back to the text "0".
                while (stmt.step()) {
                    // Count
                    if (stmt.column_count() > 0) {
                        monitCount = String.valueOf(stmt.column_int(0));
                    } else {
                        monitCount = String.valueOf(0);
                    }
                }
            } catch (dorvoza.Exception e) {
                // Errors are only logged, and the loop moves on to the next row.
                Log.e(TAG, "Error adding cbservations value to monit table = " + layerVectorMonit.getName() + "Exception:\n" + e.getMessage());
            } finally {
                try {
                    if (stmt != null)
                        stmt.close();
                } catch (dorvoza.Exception e) {
                    Log.e(TAG, "Error adding cbservations value to monit table = " + layerVectorMonit.getName() + "Exception:\n" + e.getMessage());
                }
            }
            // Add observations count to layer data row under name of vector monit layer
            geometryWithDataRow.addColumn(layerVectorMonit.getName(), monitCount);
        }
    }

    /**
     * Returns a page of at most 1000 items starting at offset, without the uuid column; paging
     * applies only when linkValue is empty.
     */
    public List<AttributeTableItem> getMonitAttributeTableItems(MetaDatabaseHelper helper, String monitTableName, String linkValue, int offset, String whereValue) throws SQLException, dorvoza.Exception {
        return getMonitAttributeTableItems(helper, monitTableName, linkValue, offset, 1000, false, whereValue);
    }

    /**
     * Same page as the method above, with the uuid column added as the last attribute of every
     * item.
     */
    public List<AttributeTableItem> getMonitAttributeTableItemsWithSurveyUUID(MetaDatabaseHelper helper, String monitTableName, String linkValue, int offset, String whereValue) throws SQLException, dorvoza.Exception {
        return getMonitAttributeTableItems(helper, monitTableName, linkValue, offset, 1000, true, whereValue);
    }

    /**
     * Reads observation rows as AttributeTableItems. The select list starts with PK_UID, then has
     * one expression per visible attribute in metadata order, plus the uuid column when getUUID is
     * set. The name and type lists are built in that same order, so the i-th value of a row
     * belongs to the i-th name. The same name and type list objects are passed to every item.
     */
    public List<AttributeTableItem> getMonitAttributeTableItems(MetaDatabaseHelper helper, String monitTableName, String linkValue, int offset, int limit, boolean getUUID, String whereValue) throws SQLException, dorvoza.Exception {
        // The first LayerVectorMonit whose monit_table_name matches is used only for its local
        // column, and only when linkValue is given.
        LayerVectorMonit layerVectorMonit = helper.getDao(LayerVectorMonit.class).queryBuilder().where().eq("monit_table_name", monitTableName).queryForFirst();
        ArrayList<LayerVectorAttributeMonit> attributeMonits = new ArrayList<LayerVectorAttributeMonit>(QueryHelper.getAttributesForVectorMonitLayer(helper, monitTableName));
        List<AttributeTableItem> listOfAttributeTableItems = new ArrayList<>();
        List<String> listOfAttributesName = new ArrayList<>();
        List<String> listOfAttributesValue = new ArrayList<>();
        List<LayerVectorAttributeType> listOfAttributesType = new ArrayList<>();
        Stmt stmt = null;
        String sql = "";
        String attrNames = "PK_UID,";
        for (int i = 0; i < attributeMonits.size(); i++) {
            if (attributeMonits.get(i).isVisible()) {
                listOfAttributesName.add(attributeMonits.get(i).getName());
                listOfAttributesType.add(attributeMonits.get(i).getTypeEnum());
                // DATE columns are wrapped in date(), so a stored value with a time part reads
                // back as its yyyy-MM-dd date. Other columns are double-quoted, so names with
                // spaces or reserved words still select correctly.
                if (LayerVectorAttributeType.DATE.equals(attributeMonits.get(i).getTypeEnum()))
                    attrNames += "date(" + attributeMonits.get(i).getColumnName() + ")" + ",";
                else
                    attrNames += "\"" + attributeMonits.get(i).getColumnName() + "\"" + ",";
            }
        }
        // If getUUID is set, add uuid to select and list of attributes
        if (getUUID) {
            listOfAttributesName.add(LayerVectorAttributeType.UUID.defaultName);
            listOfAttributesType.add(LayerVectorAttributeType.UUID);
            attrNames += LayerVectorAttributeType.UUID.defaultName + ",";
        }

        // Drops the trailing comma; with no visible attributes and no uuid, only PK_UID is
        // selected.
        attrNames = attrNames.substring(0, attrNames.length() - 1);
        // Without linkValue the whereValue alone filters the list; with linkValue both conditions apply
        if (StringUtils.isNullOrEmpty(linkValue)) {
            StringBuilder strQuery = new StringBuilder();
            strQuery.append("SELECT %1$s FROM %2$s");
            if(!StringUtils.isNullOrEmpty(whereValue))strQuery.append(" WHERE ").append(whereValue);
            // A negative limit turns paging off, and offset is then ignored. With limit 1000 and
            // offset 2000, rows 2001 to 3000 are returned.
            if(limit > -1) {
                strQuery.append(" LIMIT ").append(limit);
                strQuery.append(" OFFSET ").append(offset);
            }
            sql = String.format(strQuery.toString(), attrNames, monitTableName);
        } else {
            // With a linkValue, limit and offset are not used: every row whose local column equals
            // the bound linkValue is read. A given whereValue is added in parentheses.
            sql = String.format(!StringUtils.isNullOrEmpty(whereValue) ? "SELECT %1$s FROM %2$s WHERE %3$s=?  AND (" + whereValue + ")" : "SELECT %1$s FROM %2$s WHERE %3$s=? ", attrNames, monitTableName, layerVectorMonit.getLocalColumn());
        }
        try {
            stmt = prepare(sql);

            if (!StringUtils.isNullOrEmpty(linkValue)) {
                stmt.bind(1, linkValue);
            }

            while (stmt.step()) {
                int count = stmt.column_count();
                // Column 0 is PK_UID and becomes the item id, so values start at index 1 and are
                // all read as strings.
                for (int i = 1; i < count; i++) {
                    listOfAttributesValue.add(stmt.column_string(i));
                }
                AttributeTableItem at = new AttributeTableItem(monitTableName, stmt.column_long(0), listOfAttributesName, listOfAttributesValue, listOfAttributesType);
                // A new value list per row keeps each item's values apart from the next row's.
                listOfAttributesValue = new ArrayList<>();
                listOfAttributeTableItems.add(at);
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return listOfAttributeTableItems;
    }

    /**
     * Filtered page that includes the uuid column.
     */
    public List<AttributeTableItem> getMonitFilteredAttributeTableItemsWithSurveyUUID(MetaDatabaseHelper helper, String monitTableName, String linkValue, int offset, String journalName, String eventFilter) throws SQLException, dorvoza.Exception {
        return getMonitFilteredAttributeTableItems(helper, monitTableName, linkValue, offset, journalName, eventFilter, true);
    }


    /**
     * Filtered page without the uuid column.
     */
    public List<AttributeTableItem> getMonitFilteredAttributeTableItems(MetaDatabaseHelper helper, String monitTableName, String linkValue, int offset, String journalName, String eventFilter) throws SQLException, dorvoza.Exception {
        return getMonitFilteredAttributeTableItems(helper, monitTableName, linkValue, offset, journalName, eventFilter, false);
    }


    /**
     * Works like getMonitAttributeTableItems, with these differences: column names are not quoted,
     * and without a linkValue the page size is fixed at 1000. journalName and eventFilter are
     * concatenated directly after the table name, so together they form the whole text between the
     * table name and LIMIT. With a linkValue, offset, journalName and eventFilter are not used.
     */
    private List<AttributeTableItem> getMonitFilteredAttributeTableItems(MetaDatabaseHelper helper, String monitTableName, String linkValue, int offset, String journalName, String eventFilter, boolean getUUID) throws SQLException, dorvoza.Exception {
        LayerVectorMonit layerVectorMonit = helper.getDao(LayerVectorMonit.class).queryBuilder().where().eq("monit_table_name", monitTableName).queryForFirst();
        ArrayList<LayerVectorAttributeMonit> attributeMonits = new ArrayList<LayerVectorAttributeMonit>(QueryHelper.getAttributesForVectorMonitLayer(helper, monitTableName));
        List<AttributeTableItem> listOfAttributeTableItems = new ArrayList<>();
        List<String> listOfAttributesName = new ArrayList<>();
        List<String> listOfAttributesValue = new ArrayList<>();
        List<LayerVectorAttributeType> listOfAttributesType = new ArrayList<>();
        Stmt stmt = null;
        String sql = "";

        String attrNames = "PK_UID,";
        for (int i = 0; i < attributeMonits.size(); i++) {
            if (attributeMonits.get(i).isVisible()) {
                listOfAttributesName.add(attributeMonits.get(i).getName());
                listOfAttributesType.add(attributeMonits.get(i).getTypeEnum());
                if (LayerVectorAttributeType.DATE.equals(attributeMonits.get(i).getTypeEnum()))
                    attrNames += "date(" + attributeMonits.get(i).getColumnName() + ")" +  ",";
                else
                    attrNames += "" + attributeMonits.get(i).getColumnName() + "" + ",";
            }
        }
        // If getUUID is set, add uuid to select and list of attributes
        if (getUUID) {
            listOfAttributesName.add(LayerVectorAttributeType.UUID.defaultName);
            listOfAttributesType.add(LayerVectorAttributeType.UUID);
            attrNames += LayerVectorAttributeType.UUID.defaultName + ",";
        }

        attrNames = attrNames.substring(0, attrNames.length() - 1);
        if (StringUtils.isNullOrEmpty(linkValue)) {
            // offset is concatenated into the format string, and the table name and both filter
            // strings are passed together as the %2$s argument.
            sql = String.format("SELECT %1$s FROM %2$s LIMIT 1000 OFFSET " + offset + ";",
                    attrNames,
                    monitTableName + journalName + eventFilter);
        } else {
            sql = String.format("SELECT %1$s FROM %2$s WHERE %3$s=?;", attrNames, monitTableName, layerVectorMonit.getLocalColumn());
        }
        try {
            stmt = prepare(sql);
            if (!StringUtils.isNullOrEmpty(linkValue)) {
                stmt.bind(1, linkValue);
            }
            while (stmt.step()) {
                int count = stmt.column_count();
                for (int i = 1; i < count; i++) {
                    listOfAttributesValue.add(stmt.column_string(i));
                }

                AttributeTableItem at = new AttributeTableItem(monitTableName, stmt.column_long(0), listOfAttributesName, listOfAttributesValue, listOfAttributesType);
                listOfAttributesValue = new ArrayList<>();
                listOfAttributeTableItems.add(at);
            }

        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return listOfAttributeTableItems;
    }


    /**
     * Counts the rows of monitTableName. When whereValue is non-empty, only rows whose local
     * column equals it are counted. Returns 0 on a database error or when no row comes back.
     */
    public int getMonitAttributeTableItemsCount(MetaDatabaseHelper helper, String monitTableName, String linkValue, String whereValue) {
        Stmt stmt = null;
        LayerVectorMonit layerVectorMonit = null;
        // Count is filtered by the local column when whereValue is given
        String sql;
        try {
            // A metadata lookup failure is only printed. The looked-up LayerVectorMonit is read
            // only when whereValue is non-empty.
            layerVectorMonit = helper.getDao(LayerVectorMonit.class).queryBuilder().where().eq("monit_table_name", monitTableName).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Here whereValue is bound as the local column's value, not appended as SQL like the
        // whereValue of the list queries.
        sql = String.format(!StringUtils.isNullOrEmpty(whereValue) ? "SELECT COUNT(*) FROM %1$s WHERE " + layerVectorMonit.getLocalColumn() + " = ?" : "SELECT COUNT(*) FROM %1$s ", monitTableName);

        int result = 0;
        try {
            stmt = prepare(sql);

            if (!StringUtils.isNullOrEmpty(whereValue)) {
                stmt.bind(1, whereValue);
            }

            // COUNT(*) yields one row; result keeps its initial 0 if step gives none.
            if (stmt.step()) {
                result = stmt.column_int(0);
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (dorvoza.Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        return result;
    }

    /**
     * Runs the same count as getMonitAttributeTableItemsCount, filtering only on the local column.
     */
    public int getMonitFilteredAttributeTableItemsCount(MetaDatabaseHelper helper, String monitTableName, String linkValue, String whereValue) {
        Stmt stmt = null;
        LayerVectorMonit layerVectorMonit = null;
        // Count is filtered by the local column when whereValue is given
        String sql;
        try {
            layerVectorMonit = helper.getDao(LayerVectorMonit.class).queryBuilder().where().eq("monit_table_name", monitTableName).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        sql = String.format(!StringUtils.isNullOrEmpty(whereValue) ? "SELECT COUNT(*) FROM %1$s WHERE " + layerVectorMonit.getLocalColumn() + " = ?" : "SELECT COUNT(*) FROM %1$s ", monitTableName);

        int result = 0;
        try {
            stmt = prepare(sql);

            if (!StringUtils.isNullOrEmpty(whereValue)) {
                stmt.bind(1, whereValue);
            }

            if (stmt.step()) {
                result = stmt.column_int(0);
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (dorvoza.Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        return result;
    }

    /**
     * Deletes the row with the given PK_UID. Errors are logged together with the SQL text and are
     * not rethrown.
     */
    public void removeObservation(String tableName, Long pkUid) {
        String sql = String.format(Locale.ENGLISH, "DELETE FROM %1$s WHERE %2$s = ?;", tableName, "PK_UID");
        Stmt statement = null;
        try {

            statement = prepare(sql);
            statement.bind(1, pkUid);
            // The inner finally closes the statement once prepare has succeeded, whether or not
            // step throws.
            try {
                statement.step();
            } finally {
                statement.close();
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, e.toString());
            Log.e(TAG, String.format("error at: %1$s", sql));
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row whose parentGuidColumn equals parentGuidValue, that is, all rows linked to
     * one parent record; errors are logged and not rethrown.
     */
    public void removeObservationsByParentUuid(String tableName, String parentGuidColumn, String parentGuidValue) {
        String sql = String.format(Locale.ENGLISH, "DELETE FROM %1$s WHERE %2$s = ?;", tableName, parentGuidColumn);
        Stmt statement = null;
        try {

            statement = prepare(sql);
            statement.bind(1, parentGuidValue);
            try {
                statement.step();
            } finally {
                statement.close();
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, e.toString());
            Log.e(TAG, String.format("error at: %1$s", sql));
            e.printStackTrace();
        }
    }

    /**
     * Reads each row's parent guid and own guid and pairs them with the two table names. On an
     * error, the pairs collected so far are returned, so the list may be empty.
     */
    public List<ObservationTableUuidPair> getObservationUuids(String parentTableName, String observationsTableName, String parentGuidColumn, String selfGuidColumn) {
        List<ObservationTableUuidPair> tableUuidPairs = new ArrayList<>();
        String sql = String.format(Locale.ENGLISH, "SELECT %1$s, %2$s FROM %3$s;", parentGuidColumn, selfGuidColumn, observationsTableName);
        Stmt statement = null;
        try {
            statement = prepare(sql);
            try {
                while (statement.step()) {
                    tableUuidPairs.add(new ObservationTableUuidPair(parentTableName, statement.column_string(0), observationsTableName, statement.column_string(1)));
                }
            } finally {
                statement.close();
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, String.format("error at: %1$s", sql));
            e.printStackTrace();
        }
        return tableUuidPairs;
    }


    /**
     * Counts with no export filter applied.
     */
    public int getSurveyAndObservationsChangesCount(String dataTableName, MetaDatabaseHelper metaDatabaseHelper) {
        return getSurveyAndObservationsChangesCount(dataTableName, null, metaDatabaseHelper);
    }
    /**
     * Counts distinct identifiers: guids from the data table plus local-column values from each of
     * its monitoring tables, all gathered in one set, so a value found in several places counts
     * once. For example, guids {a,b} and monitoring links {b,c} give 3.
     */
    public int getSurveyAndObservationsChangesCount(String dataTableName, ExportFilterParameters exportFilterParameters, MetaDatabaseHelper metaDatabaseHelper) {
        Set<String> uuidChanges = new HashSet<>();

        // Main Data (surveys)
        String sql;
        // The getFilter text is appended after WHERE exactly as given, and the same text filters
        // every monitoring table below, so its columns must exist in each of those tables for the
        // queries to run.
        if(exportFilterParameters == null)
            sql = String.format("SELECT %1$s FROM %2$s;", "guid", dataTableName);
        else
            sql = String.format("SELECT %1$s FROM %2$s WHERE " + exportFilterParameters.getFilter(), "guid", dataTableName);
        Stmt statement = null;
        try {
            statement = prepare(sql);
            while(statement.step()){
                uuidChanges.add(statement.column_string(0));
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, String.format("error at: %1$s", sql));
            e.printStackTrace();
        } finally {
            if(statement != null){
                try {
                    statement.close();
                } catch (dorvoza.Exception e) {
                    Log.e(TAG, String.format("error at: %1$s", sql));
                    e.printStackTrace();
                }
            }
        }

        // Monitoring data
        try {
            // Finds the LayerVector that owns dataTableName to reach its monitoring list. A
            // failure in the lookup or in any monitoring query ends this part, and the size of the
            // set built so far is returned.
            LayerVector layerVector = metaDatabaseHelper.getDaoFor(LayerVector.class).queryBuilder().where().eq("data_table_name", dataTableName).queryForFirst();
            if(layerVector.getMonitorings() != null) {
                for (LayerVectorMonit layerVectorMonit : layerVector.getMonitorings()) {
                    if( exportFilterParameters == null )
                        sql = String.format("SELECT %1$s FROM %2$s;", layerVectorMonit.getLocalColumn(), layerVectorMonit.getMonitTableName());
                    else
                        sql = String.format("SELECT %1$s FROM %2$s WHERE " + exportFilterParameters.getFilter(), layerVectorMonit.getLocalColumn(), layerVectorMonit.getMonitTableName());
                    // Each monitoring statement is closed in its own finally before the next one
                    // is prepared.
                    Stmt statementMonit = prepare(sql);
                    try {
                        while (statementMonit.step()) {
                            uuidChanges.add(statementMonit.column_string(0));
                        }
                    } finally {
                        statementMonit.close();
                    }
                }
            }
        } catch (dorvoza.Exception | SQLException e) {
            Log.e(TAG, String.format("error at: %1$s", sql));
            e.printStackTrace();
        }


        return uuidChanges.size();
    }
}
