package pl.com.norveno.android.libs.mapdata.dataimport;

import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorvoza.Stmt;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class LayerAttributeExtractor {

    private static final String TAG = "LayerAttributeExtractor";

    /**
     * Keys match declared types exactly and case-sensitively. The multi-geometry types share the
     * single-geometry entry, so MULTIPOLYGON maps to POLYGON.
     */
    private static Map<String, LayerVectorAttributeType> ATTRIBUTE_MAPPINGS = new HashMap<>();

    static {
        ATTRIBUTE_MAPPINGS.put("INTEGER", LayerVectorAttributeType.INTEGER);
        ATTRIBUTE_MAPPINGS.put("TEXT", LayerVectorAttributeType.STRING);
        ATTRIBUTE_MAPPINGS.put("DOUBLE", LayerVectorAttributeType.DOUBLE);
        ATTRIBUTE_MAPPINGS.put("DATE", LayerVectorAttributeType.DATE);
        ATTRIBUTE_MAPPINGS.put("POINT", LayerVectorAttributeType.POINT);
        ATTRIBUTE_MAPPINGS.put("MULTIPOINT", LayerVectorAttributeType.POINT);
        ATTRIBUTE_MAPPINGS.put("LINESTRING", LayerVectorAttributeType.LINESTRING);
        ATTRIBUTE_MAPPINGS.put("MULTILINESTRING", LayerVectorAttributeType.LINESTRING);
        ATTRIBUTE_MAPPINGS.put("POLYGON", LayerVectorAttributeType.POLYGON);
        ATTRIBUTE_MAPPINGS.put("MULTIPOLYGON", LayerVectorAttributeType.POLYGON);
    }

    /**
     * Function for attaining corresponding {@link LayerVectorAttributeType}
     * for provided {@code sqliteVectorAttributeType}
     * @param sqliteVectorAttributeType the datatype in string representation
     * @return corresponding {@link LayerVectorAttributeType} for provided {@code sqliteVectorAttributeType}
     */
    private static LayerVectorAttributeType getLayerVectorAttributeType(String sqliteVectorAttributeType) {
        // Returns null for any type not in the table, which the caller turns into an error.
        return ATTRIBUTE_MAPPINGS.get(sqliteVectorAttributeType);
    }


    public List<LayerVectorAttribute> getVectorLayerAttributes(String tableName, VectorDatabase db) throws SQLException {
            // Keeps PK_UID in the list, marked invisible.
            return getVectorLayerAttributes(tableName, db, true);
    }

    public List<LayerVectorAttribute> getVectorLayerAttributes(String tableName, VectorDatabase db, boolean showHiddenAttributes) throws SQLException {
        StringBuilder builder;
        builder = new StringBuilder("PRAGMA table_info('");
        // Single quotes are doubled to stay inside the SQL string literal; a null name becomes the
        // text "null".
        builder.append(tableName == null ? null : tableName.replace("'", "''")).append("');");
        List<LayerVectorAttribute> result = new ArrayList<>();
        Stmt stmt = null;
        try {
            stmt = db.prepare(builder.toString());
            int orderKey = 1;
            while(stmt.step()) {
                // table_info rows hold cid, name, type, notnull, default and pk, so index 1 is the
                // column name and index 2 its declared type.
                String columnName  = stmt.column_string(1);
                String type        = stmt.column_string(2);

                if(!showHiddenAttributes && "PK_UID".equals(columnName)){
                    continue;
                }

                // A type matched by column name wins over the declared type.
                LayerVectorAttributeType vat = LayerVectorAttributeType.getByDefaultName(columnName);
                if(vat == null) {
                    vat = getLayerVectorAttributeType(type);
                }
                if (vat == null) {
                    // This is thrown inside the try, so it is logged and surfaces as SQLException;
                    // one unknown type aborts the whole list.
                    throw new dorvoza.Exception("Invalid layer attribute data type encountered: " + type);
                }
                LayerVectorAttribute lva = new LayerVectorAttribute();
                lva.setColumnName(columnName);
                lva.setName(columnName);
                lva.setType(vat.toString());
                lva.setOrderKey(orderKey);
                // Kolumna PK_UID jest ukrywana
                if("PK_UID".equals(columnName)) {
                    lva.setVisible(false);
                }
                result.add(lva);
                // Only added columns are counted, so skipping PK_UID leaves no gap: PK_UID, name,
                // Geometry get 1, 2, 3 when shown, and name 1, Geometry 2 when hidden.
                orderKey += 1;
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Error while retrieving attributes for table: " + e.getMessage());
            throw new SQLException(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch(dorvoza.Exception e) {
                Log.e(TAG, "Error while retrieving attributes for table: " + e.getMessage());
                throw new SQLException(e);
            }
        }
        return result;
    }
}
