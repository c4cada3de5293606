/*
 * Maps rows of the rn_zest_poz_odb table through ORMLite as plain nullable columns with a getter
 * and setter each. Its nr_zst column has the same name and Long type as in RnZestOdb, and plan_pos
 * is a separate Integer column. No field is declared as id, so ORMLite treats every column alike.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = RnZestPozOdb.TABLE_NAME)
public class RnZestPozOdb {

    public static final String TABLE_NAME = "rn_zest_poz_odb";

    /**
     * Column names used directly by the annotations; NR_ZST has the same value as in RnZestOdb.
     */
    public static final String NR_ZST = "nr_zst";
    public static final String PLAN_POS = "plan_pos";
    public static final String ACTIVITY_CD = "activity_cd";
    public static final String ILOSC_PLACE = "ilosc_place";
    public static final String ILOSC_PLAN = "ilosc_plan";
    public static final String PLACE_UNIT_CD = "place_unit_cd";
    public static final String PLAN_UNIT_CD = "plan_unit_cd";
    public static final String ST_TRUDNOSCI = "st_trudnosci";
    public static final String UWAGA = "uwaga";
    public static final String EXP_FACTOR_PERC = "exp_factor_perc";

    @DatabaseField(columnName = NR_ZST )
    private Long nrZst;

    /**
     * A nullable Integer with no uniqueness rule here, so several rows may share a nr_zst and
     * plan_pos pair as far as this mapping is concerned.
     */
    @DatabaseField(columnName = PLAN_POS )
    private Integer planPos;

    @DatabaseField(columnName = ACTIVITY_CD)
    private String activityCd;

    /**
     * The quantities are Float and their unit codes are separate String columns; nothing here
     * converts one unit to another.
     */
    @DatabaseField(columnName = ILOSC_PLACE)
    private Float iloscPlace;

    /**
     * This field is annotated with ILOSC_PLAN, so it maps to ilosc_plan, separate from iloscPlace.
     */
    @DatabaseField(columnName = ILOSC_PLAN)
    private Float iloscPlan;

    @DatabaseField(columnName = PLACE_UNIT_CD)
    private String placeUnitCd;

    @DatabaseField(columnName = PLAN_UNIT_CD)
    private String planUnitCd;

    /**
     * A nullable Integer column with no range check in this class.
     */
    @DatabaseField(columnName = ST_TRUDNOSCI)
    private Integer stTrudnosci;

    @DatabaseField(columnName = UWAGA)
    private String uwaga;

    /**
     * Stored as a Float just as written; nothing here scales or limits it.
     */
    @DatabaseField(columnName = EXP_FACTOR_PERC)
    private Float expFactorPerc;

    public Long getNrZst() {
        return nrZst;
    }

    public void setNrZst(Long nrZst) {
        this.nrZst = nrZst;
    }

    public Integer getPlanPos() {
        return planPos;
    }

    public void setPlanPos(Integer planPos) {
        this.planPos = planPos;
    }

    public String getActivityCd() {
        return activityCd;
    }

    public void setActivityCd(String activityCd) {
        this.activityCd = activityCd;
    }

    public Float getIloscPlace() {
        return iloscPlace;
    }

    public void setIloscPlace(Float iloscPlace) {
        this.iloscPlace = iloscPlace;
    }

    public Float getIloscPlan() {
        return iloscPlan;
    }

    public void setIloscPlan(Float iloscPlan) {
        this.iloscPlan = iloscPlan;
    }

    public String getPlaceUnitCd() {
        return placeUnitCd;
    }

    public void setPlaceUnitCd(String placeUnitCd) {
        this.placeUnitCd = placeUnitCd;
    }

    public String getPlanUnitCd() {
        return planUnitCd;
    }

    public void setPlanUnitCd(String planUnitCd) {
        this.planUnitCd = planUnitCd;
    }

    public Integer getStTrudnosci() {
        return stTrudnosci;
    }

    public void setStTrudnosci(Integer stTrudnosci) {
        this.stTrudnosci = stTrudnosci;
    }

    public String getUwaga() {
        return uwaga;
    }

    public void setUwaga(String uwaga) {
        this.uwaga = uwaga;
    }

    public Float getExpFactorPerc() {
        return expFactorPerc;
    }

    public void setExpFactorPerc(Float expFactorPerc) {
        this.expFactorPerc = expFactorPerc;
    }
}
