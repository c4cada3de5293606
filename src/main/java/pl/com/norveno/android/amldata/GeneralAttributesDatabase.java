/*
 * Loads rows of a vector layer's attribute table as AttributeTableItem objects. It asks
 * QueryHelper for the layer's attribute definitions and builds a SELECT over the visible
 * attributes, the row id and, optionally, the guid. The query runs either paged or for a single
 * guid, and each result row is wrapped in an item. All items share one columns list and one types
 * list, while each item gets its own values list.
 */
package pl.com.norveno.android.amldata;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import dorvoza.Stmt;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.GenericAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * Baza atrybutow obiektowych listy
 */
class GeneralAttributesDatabase extends VectorDatabase {
	
	public static final String KEY_ID_COLUMN = "PK_UID";
	public static final String KEY_GUID_COLUMN = "guid";
	public static final String KEY_GEOMETRY_COLUMN = "Geometry";
	
	public List<AttributeTableItem> getAttributeTableItems(MetaDatabaseHelper metaDatabaseHelper, String tableName, String guid, int page, int maxPerPage, boolean showGuid, String filter, boolean isVectorMonit) throws SQLException, dorvoza.Exception {
    	List<GenericAttribute> attibutes = new ArrayList<GenericAttribute>(
    			isVectorMonit ? QueryHelper.getAttributesForVectorMonitLayer(metaDatabaseHelper, tableName) :
    				QueryHelper.getAttributesForVectorLayer(metaDatabaseHelper, tableName));
    	List<AttributeTableItem> result = new ArrayList<AttributeTableItem>();
    	List<String> columns = new ArrayList<String>();
    	List<String> values = new ArrayList<String>();
    	List<LayerVectorAttributeType> types = new ArrayList<LayerVectorAttributeType>();
		// PK_UID always comes first, so column 0 gives the item id and value reading starts at
		// column 1, which keeps values aligned with columns.
		String columnList = KEY_ID_COLUMN + ",";
		for (int i = 0; i < attibutes.size(); i++) {
			if (attibutes.get(i).isVisible()) {
				columns.add(attibutes.get(i).getName());
				types.add(attibutes.get(i).getTypeEnum());
				// Date attributes are selected through date() and all others are double-quoted;
				// for a text attribute A and a date attribute D the list becomes
				// PK_UID,"A",date(D), before trimming.
				columnList += LayerVectorAttributeType.DATE.equals(attibutes.get(i).getTypeEnum()) ? ("date(" + attibutes.get(i).getColumnName() + ")") : ("\"" + attibutes.get(i).getColumnName() + "\"");
				columnList+=",";
			}
		}
		if (showGuid) {
			columns.add(LayerVectorAttributeType.UUID.defaultName);
			types.add(LayerVectorAttributeType.UUID);
			columnList += LayerVectorAttributeType.UUID.defaultName;
			columnList+=",";
		}
		// Drops the trailing comma; with no visible attributes and no guid the list is just
		// PK_UID.
		columnList = columnList.substring(0, columnList.length() - 1);
		String query = null;
		if (StringUtils.isNullOrEmpty(guid)) {
			StringBuilder queryBuilder = new StringBuilder(String.format("SELECT %1$s FROM %2$s", columnList, tableName));
			if (!StringUtils.isNullOrEmpty(filter)) {
			    queryBuilder.append(" WHERE ");
			    queryBuilder.append(filter);
			}
			// a negative maxPerPage disables paging
			if (maxPerPage > -1) {
			    queryBuilder.append(" LIMIT ");
			    queryBuilder.append(maxPerPage); 
			    queryBuilder.append(" OFFSET ");
			    // page is passed unchanged as the OFFSET row count.
			    queryBuilder.append(page);
			}
			query = queryBuilder.toString();
		} else {
			if (!StringUtils.isNullOrEmpty(filter)) {
			    // With a guid, the query matches that guid through a bound parameter, the filter
			    // (if any) is ANDed in parentheses, and paging is not applied.
			    query = String.format("SELECT %1$s FROM %2$s WHERE %3$s=?  AND (", columnList,
				    tableName, KEY_GUID_COLUMN) + filter + ")";
			} else {
			    query = String.format("SELECT %1$s FROM %2$s WHERE %3$s=? ", columnList, tableName,
				    KEY_GUID_COLUMN);
			}
		}

		Stmt stmt = null;
		try {
			stmt = this.prepare(query);
			if (!StringUtils.isNullOrEmpty(guid)) {
				stmt.bind(1, guid);
			}
			while (stmt.step()) {
				int colCount = stmt.column_count();
				for (int i = 1; i < colCount; i++) {
					values.add(stmt.column_string(i));
				}
				result.add(new AttributeTableItem(tableName, stmt.column_long(0), columns, values, types));
				values = new ArrayList<String>();
			}
		}  finally {
			// The statement is closed even when stepping or reading throws.
			if (stmt != null) {
				stmt.close();
			}
		}
		return result;
	}
}
