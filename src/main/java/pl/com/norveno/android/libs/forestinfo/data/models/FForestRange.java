package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Rows of the f_forest_range table: the forest ranges of the district.
 */
@DatabaseTable(tableName = FForestRange.TABLE_NAME)
public class FForestRange {

    public static final String TABLE_NAME = "f_forest_range";

    @DatabaseField(columnName = "forest_range_cd")
    private String forestRangeCd;

    @DatabaseField(columnName = "forest_range_name")
    private String forestRangeName;

    public FForestRange() {
    }
}
