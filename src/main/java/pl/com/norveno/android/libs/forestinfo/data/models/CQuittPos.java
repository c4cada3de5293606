package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Rows of the c_quitt_pos table: the receipt position a wood stock position refers to.
 */
@DatabaseTable(tableName = CQuittPos.TABLE_NAME)
public class CQuittPos {

    public static final String TABLE_NAME = "c_quitt_pos";

    @DatabaseField(columnName = "quitt_int_num")
    private Integer quittIntNum;

    public CQuittPos() {
    }
}
