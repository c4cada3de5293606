package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Rows of the mli_measures table: the measures of the plan by plan year.
 */
@DatabaseTable(tableName = MliMeasures.TABLE_NAME)
public class MliMeasures {

    public static final String TABLE_NAME = "mli_measures";

    @DatabaseField(columnName = "arodes_int_num")
    private Integer arodesIntNum;

    @DatabaseField(columnName = "plan_year")
    private Integer planYear;

    public MliMeasures() {
    }
}
