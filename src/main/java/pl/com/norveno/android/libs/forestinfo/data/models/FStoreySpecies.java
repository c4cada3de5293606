package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Rows of the f_storey_species table: the species of a storey.
 */
@DatabaseTable(tableName = FStoreySpecies.TABLE_NAME)
public class FStoreySpecies {

    public static final String TABLE_NAME = "f_storey_species";

    @DatabaseField(columnName = "arodes_int_num")
    private Integer arodesIntNum;

    @DatabaseField(columnName = "species_cd")
    private String speciesCd;

    @DatabaseField(columnName = "site_class_cd")
    private String siteClassCd;

    public FStoreySpecies() {
    }
}
