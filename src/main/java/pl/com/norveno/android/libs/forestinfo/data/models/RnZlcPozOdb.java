/*
 * Maps one row of rn_zlc_poz_odb to an ORMLite entity, with one field and one getter/setter pair
 * per column. Its nr_zlc and forest_range_cd constants carry the same column names as those in
 * RnZlcOdb, so rows of the two tables can be matched on those two columns. As in that class, no
 * field is marked as the id.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = RnZlcPozOdb.TABLE_NAME)
public class RnZlcPozOdb {

    public static final String TABLE_NAME = "rn_zlc_poz_odb";
    public static final String NR_ZLC = "nr_zlc";

    public static final String FOREST_RANGE_CD = "forest_range_cd";
    public static final String PLAN_POS = "plan_pos";
    public static final String MEASURE_CD = "measure_cd";
    public static final String ACTIVITY_CD = "activity_cd";
    public static final String UNIT_CD = "unit_cd";
    public static final String ILOSC = "ilosc";
    public static final String UWAGA = "uwaga";

    @DatabaseField(columnName = NR_ZLC)
    private Long nrZlc;
    @DatabaseField(columnName = FOREST_RANGE_CD)
    private Integer forestRangeCd;
    @DatabaseField(columnName = PLAN_POS)
    private Integer planPos;
    @DatabaseField(columnName = MEASURE_CD)
    private String measureCd;
    @DatabaseField(columnName = ACTIVITY_CD)
    private String activityCd;
    @DatabaseField(columnName = UNIT_CD)
    private String unitCd;
    /**
     * Float holds single precision, so an amount keeps only about seven significant digits; for
     * example, 123456.789 comes back as 123456.79.
     */
    @DatabaseField(columnName = ILOSC)
    private Float ilosc;
    @DatabaseField(columnName = UWAGA)
    private String uwaga;

    /**
     * Unlike the other columns, this column name is written inline and has no public constant.
     * Queries that filter on it therefore have to repeat the literal arodes_int_num.
     */
    @DatabaseField(columnName = "arodes_int_num")
    private Integer arodID;

    public Long getNrZlc() {
        return nrZlc;
    }

    public void setNrZlc(Long nrZlc) {
        this.nrZlc = nrZlc;
    }

    public Integer getArodID() {
        return arodID;
    }

    public void setArodID(Integer arodID) {
        this.arodID = arodID;
    }

    public Integer getForestRangeCd() {
        return forestRangeCd;
    }

    public void setForestRangeCd(Integer forestRangeCd) {
        this.forestRangeCd = forestRangeCd;
    }

    public Integer getPlanPos() {
        return planPos;
    }

    public void setPlanPos(Integer planPos) {
        this.planPos = planPos;
    }

    public String getMeasureCd() {
        return measureCd;
    }

    public void setMeasureCd(String measureCd) {
        this.measureCd = measureCd;
    }

    public String getActivityCd() {
        return activityCd;
    }

    public void setActivityCd(String activityCd) {
        this.activityCd = activityCd;
    }

    public String getUnitCd() {
        return unitCd;
    }

    public void setUnitCd(String unitCd) {
        this.unitCd = unitCd;
    }

    public String getUwaga() {
        return uwaga;
    }

    public void setUwaga(String uwaga) {
        this.uwaga = uwaga;
    }

    public Float getIlosc() {
        return ilosc;
    }

    public void setIlosc(Float ilosc) {
        this.ilosc = ilosc;
    }
}
