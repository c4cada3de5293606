package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Rows of the ac_lok table: the years (rok) of the estimation records of a stand (object_ref).
 */
@DatabaseTable(tableName = AcLok.TABLE_NAME)
public class AcLok {

    public static final String TABLE_NAME = "ac_lok";

    @DatabaseField(columnName = "object_ref")
    private String objectRef;

    @DatabaseField(columnName = "rok")
    private String rok;

    public AcLok() {
    }
}
