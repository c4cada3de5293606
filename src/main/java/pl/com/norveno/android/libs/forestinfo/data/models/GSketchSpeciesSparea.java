/*
 * Maps rows of the g_sketch_species_sparea table through ORMLite, with four nullable columns and
 * only getters and setters. No field is declared as id, and ORMLite builds instances through the
 * implicit no-argument constructor.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The table is mapped by TABLE_NAME, so queries built from TABLE_NAME name the same table that
 * ORMLite maps.
 */
@DatabaseTable(tableName = GSketchSpeciesSparea.TABLE_NAME)
public class GSketchSpeciesSparea {

    /**
     * This value is used by the annotation above.
     */
    public static final String TABLE_NAME = "g_sketch_species_sparea";

    /**
     * These constants are the actual column names used in the annotations, so changing a value
     * renames the mapped column.
     */
    public static final String SKETCH_SPECIAL_AREA_ID = "sketch_special_area_id";
    public static final String SP_RANK_ORDER = "sp_rank_order";
    public static final String SPECIES_CD = "species_cd";
    public static final String SP_AGE = "sp_age";

    @DatabaseField(columnName = SKETCH_SPECIAL_AREA_ID )
    private Integer sketchSpecialAreaId;
    /**
     * Stored as a plain Integer; nothing here checks that rank values are unique or in sequence
     * for one area.
     */
    @DatabaseField(columnName = SP_RANK_ORDER )
    private Integer spRankOrder;
    @DatabaseField(columnName = SPECIES_CD )
    private String speciesCd;
    /**
     * A nullable Integer, so a missing age comes back as null rather than 0.
     */
    @DatabaseField(columnName = SP_AGE )
    private Integer spAge;

    public Integer getSketchSpecialAreaId() {
        return sketchSpecialAreaId;
    }

    public void setSketchSpecialAreaId(Integer sketchSpecialAreaId) {
        this.sketchSpecialAreaId = sketchSpecialAreaId;
    }

    public Integer getSpRankOrder() {
        return spRankOrder;
    }

    public void setSpRankOrder(Integer spRankOrder) {
        this.spRankOrder = spRankOrder;
    }

    public String getSpeciesCd() {
        return speciesCd;
    }

    public void setSpeciesCd(String speciesCd) {
        this.speciesCd = speciesCd;
    }

    public Integer getSpAge() {
        return spAge;
    }

    public void setSpAge(Integer spAge) {
        this.spAge = spAge;
    }
}
