package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Rows of the fc_object_measures table: the measures of the plan project.
 */
@DatabaseTable(tableName = FcObjectMeasures.TABLE_NAME)
public class FcObjectMeasures {

    public static final String TABLE_NAME = "fc_object_measures";

    @DatabaseField(columnName = "arodes_int_num")
    private Integer arodesIntNum;

    public FcObjectMeasures() {
    }
}
