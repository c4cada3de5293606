package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Rows of the f_subarea table: the subarea of a stand with its site description. Search results
 * also carry the forest address and the selection the row was found by.
 */
@DatabaseTable(tableName = FSubarea.TABLE_NAME)
public class FSubarea {

    public static final String TABLE_NAME = "f_subarea";

    @DatabaseField(columnName = "arodes_int_num")
    private Integer arodID;

    @DatabaseField(columnName = "area_type_cd")
    private String areaTypeCd;

    @DatabaseField(columnName = "sub_area")
    private Float subArea;

    @DatabaseField(columnName = "site_type_cd")
    private String siteTypeCd;

    @DatabaseField(columnName = "moisture_cd")
    private String moistureCd;

    @DatabaseField(columnName = "degradation_cd")
    private String degradationCd;

    @DatabaseField(columnName = "veg_cover_cd")
    private String vegCoverCd;

    @DatabaseField(columnName = "soil_subtype_cd")
    private String soilSubtypeCd;

    @DatabaseField(columnName = "soil_kind_cd")
    private String soilKindCd;

    @DatabaseField(columnName = "stand_struct_cd")
    private String standStructCd;

    @DatabaseField(columnName = "silviculture_cd")
    private String silvicultureCd;

    private String addressForest;

    private Integer selectionID;

    public FSubarea() {
    }

    public Integer getArodID() {
        return arodID;
    }

    public void setArodID(Integer arodID) {
        this.arodID = arodID;
    }

    public String getAreaTypeCd() {
        return areaTypeCd;
    }

    public void setAreaTypeCd(String areaTypeCd) {
        this.areaTypeCd = areaTypeCd;
    }

    public Float getSubArea() {
        return subArea;
    }

    public void setSubArea(Float subArea) {
        this.subArea = subArea;
    }

    public String getAddressForest() {
        return addressForest;
    }

    public void setAddressForest(String addressForest) {
        this.addressForest = addressForest;
    }

    public Integer getSelectionID() {
        return selectionID;
    }

    public void setSelectionID(Integer selectionID) {
        this.selectionID = selectionID;
    }
}
