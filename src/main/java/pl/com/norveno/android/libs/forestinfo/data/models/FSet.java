package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Rows of the f_set table: the sets (protected areas, units) a stand belongs to.
 */
@DatabaseTable(tableName = FSet.TABLE_NAME)
public class FSet {

    public static final String TABLE_NAME = "f_set";

    @DatabaseField(columnName = "set_name")
    private String setName;

    @DatabaseField(columnName = "set_type_fl")
    private String setTypeFl;

    public FSet() {
    }
}
