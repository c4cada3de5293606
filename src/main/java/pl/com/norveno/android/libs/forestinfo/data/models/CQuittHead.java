package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Rows of the c_quitt_head table: the head of the receipt a wood stock position refers to.
 */
@DatabaseTable(tableName = CQuittHead.TABLE_NAME)
public class CQuittHead {

    public static final String TABLE_NAME = "c_quitt_head";

    @DatabaseField(columnName = "quitt_int_num")
    private Integer quittIntNum;

    public CQuittHead() {
    }
}
