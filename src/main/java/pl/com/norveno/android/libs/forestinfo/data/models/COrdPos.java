package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Rows of the c_ord_pos table: the positions of an order a wood stock position refers to.
 */
@DatabaseTable(tableName = COrdPos.TABLE_NAME)
public class COrdPos {

    public static final String TABLE_NAME = "c_ord_pos";

    @DatabaseField(columnName = "ord_int_num")
    private Integer ordIntNum;

    public COrdPos() {
    }
}
