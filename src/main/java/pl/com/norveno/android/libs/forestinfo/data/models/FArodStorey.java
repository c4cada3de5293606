package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Rows of the f_arod_storey table: the storeys of a stand.
 */
@DatabaseTable(tableName = FArodStorey.TABLE_NAME)
public class FArodStorey {

    public static final String TABLE_NAME = "f_arod_storey";

    @DatabaseField(columnName = "arodes_int_num")
    private Integer arodesIntNum;

    @DatabaseField(columnName = "storey_cd")
    private String storeyCd;

    @DatabaseField(columnName = "mixture_cd")
    private String mixtureCd;

    @DatabaseField(columnName = "density_cd")
    private String densityCd;

    @DatabaseField(columnName = "silv_quality_cd")
    private String silvQualityCd;

    public FArodStorey() {
    }
}
