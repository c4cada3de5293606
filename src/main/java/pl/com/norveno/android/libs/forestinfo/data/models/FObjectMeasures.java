/*
 * Maps one row of the f_object_measures table through ORMLite: a plan position with its year, plan
 * type, measure and urgency codes, a reference to the object it concerns, and several text flags.
 * The class holds data only, with a getter and setter per column and one derived display value.
 * ORMLite creates rows through the implicit no-argument constructor. plan_pos is the only column
 * declared non-null, and no field is marked as id, so ORMLite's id-based DAO calls such as
 * queryForId have no key to use here.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FObjectMeasures.TABLE_NAME)
public class FObjectMeasures {

    public static final String TABLE_NAME = "f_object_measures";

    public static final String PLAN_OBJ_NUM = "plan_obj_num";
    public static final String PLAN_POS = "plan_pos";
    public static final String PLAN_YEAR = "plan_year";
    public static final String PLAN_TYPE_CD = "plan_type_cd";
    public static final String MEASURE_CD = "measure_cd";
    public static final String URGENCY_CD = "urgency_cd";
    public static final String AREA_REF_FL = "area_ref_fl"; // czy pozycja planu ma zasięg przestrzenny (tak/nie)
    public static final String OBJECT_TYPE_FL = "object_type_fl";
    public static final String OBJECT_REF = "object_ref"; // pole identyfikujące oddział oraz pododdział, do którego odnosi się pozycja planu lub wstęp.
    public static final String MEASURE_DONE_FL = "measure_done_fl"; // Czy PT realizowany
    public static final String ACTUAL_DONE_FL = "actual_done_fl"; // Czy PT wykonywany
    public static final String ACTUAL_QTY_FL = "actual_qty_fl"; // Czy wykonywany zakres planu (tak/nie)



    /**
     * Declared non-null in the table. getPlanPosToDisplay shows only its low ten decimal digits,
     * so two positions that differ only above those digits display the same.
     */
    @DatabaseField(canBeNull = false, columnName = PLAN_POS)
    private Long planPos;

    @DatabaseField(columnName = PLAN_OBJ_NUM)
    private Integer planObjNum;

    @DatabaseField(columnName = PLAN_YEAR)
    private Integer planYear; //Rok rozpoczynający okres realizacji planu o kodzie PLAN_TYPE_CD.

    @DatabaseField(columnName = PLAN_TYPE_CD)
    private String planTypeCd;  //Rodzaj planu

    @DatabaseField(columnName = MEASURE_CD)
    private String measureCd; // kod Pozycja planu

    @DatabaseField(columnName = URGENCY_CD)
    private String urgencyCd; //kod pilności


    @DatabaseField(columnName = AREA_REF_FL)
    private String areaRefFl;// pozycja planu ma charakter przestrzenny


    @DatabaseField(columnName = OBJECT_TYPE_FL)
    private String objectTypeFl;// cechy obiektu: wydzielenie lub wstęp

    @DatabaseField(columnName = OBJECT_REF)
    private Integer objectRef; // pole identyfikujące oddział oraz pododdział, do którego odnosi się pozycja planu lub wstęp.

    /**
     * The completion flags are kept as raw strings; this class does not interpret or validate
     * their values.
     */
    @DatabaseField(columnName = MEASURE_DONE_FL)
    private String measureDoneFl;

    @DatabaseField(columnName = ACTUAL_DONE_FL)
    private String actualDoneFl;

    @DatabaseField(columnName = ACTUAL_QTY_FL)
    private String actualQtyFl;





    public Integer getPlanObjNum() {
        return planObjNum;
    }

    public void setPlanObjNum(Integer planObjNum) {
        this.planObjNum = planObjNum;
    }

    public Long getPlanPos() {
        return planPos;
    }

    /**
     * Keeps only the last ten decimal digits: 12345678901234 % 10000000000 gives "5678901234".
     * Leading zeros of the remainder are lost, so 30000000000123 shows as "123". A null planPos
     * returns null, and a negative one keeps its sign because Java's % follows the sign of the
     * dividend.
     */
    public String getPlanPosToDisplay() {
        if (planPos == null)
            return null;
        return Long.toString(planPos % 10000000000L);
    }

    public void setPlanPos(Long planPos) {
        this.planPos = planPos;
    }

    public Integer getPlanYear() {
        return planYear;
    }

    public void setPlanYear(Integer planYear) {
        this.planYear = planYear;
    }

    public String getPlanTypeCd() {
        return planTypeCd;
    }

    public void setPlanTypeCd(String planTypeCd) {
        this.planTypeCd = planTypeCd;
    }

    public String getMeasureCd() {
        return measureCd;
    }

    public void setMeasureCd(String measureCd) {
        this.measureCd = measureCd;
    }

    public String getUrgencyCd() {
        return urgencyCd;
    }

    public void setUrgencyCd(String urgencyCd) {
        this.urgencyCd = urgencyCd;
    }

    public String getAreaRefFl() {
        return areaRefFl;
    }

    public void setAreaRefFl(String areaRefFl) {
        this.areaRefFl = areaRefFl;
    }

    public String getObjectTypeFl() {
        return objectTypeFl;
    }

    public void setObjectTypeFl(String objectTypeFl) {
        this.objectTypeFl = objectTypeFl;
    }

    public Integer getObjectRef() {
        return objectRef;
    }

    public void setObjectRef(Integer objectRef) {
        this.objectRef = objectRef;
    }


    public static final int ALL = 0;
    public static final int STARTED = 1;
    public static final int FINISHED = 2;

    public String getMeasureDoneFl() {
        return measureDoneFl;
    }

    public void setMeasureDoneFl(String measureDoneFl) {
        this.measureDoneFl = measureDoneFl;
    }

    public String getActualDoneFl() {
        return actualDoneFl;
    }

    public void setActualDoneFl(String actualDoneFl) {
        this.actualDoneFl = actualDoneFl;
    }

    public String getActualQtyFl() {
        return actualQtyFl;
    }

    public void setActualQtyFl(String actualQtyFl) {
        this.actualQtyFl = actualQtyFl;
    }

}
