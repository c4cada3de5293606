package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Rows of the f_parcel_land_use table: the land uses of a parcel.
 */
@DatabaseTable(tableName = FParcelLandUse.TABLE_NAME)
public class FParcelLandUse {

    public static final String TABLE_NAME = "f_parcel_land_use";

    @DatabaseField(columnName = "parcel_int_num")
    private Long parcelIntNum;

    @DatabaseField(columnName = "area_use_cd")
    private String areaUseCd;

    @DatabaseField(columnName = "soil_quality_cd")
    private String soilQualityCd;

    public FParcelLandUse() {
    }
}
