/*
 * Maps one row of f_plan_material through ORMLite: a planned material item tied to a plan position
 * by plan_pos, with its group code, unit, planned amount, flags, unit price and cost. It also
 * carries six fields with no @DatabaseField annotation (matAmntDone, costAmntDone, powInfo,
 * powInfoDone, swiadInfo and wiezbaInfo). ORMLite ignores these fields, and callers fill them
 * through setters. getPow and getPowDone combine a pow value with an amount into a display string,
 * one for the planned side and one for the done side.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FPlanMaterial.TABLE_NAME)
public class FPlanMaterial {

    public static final String TABLE_NAME = "f_plan_material"; // Materiały

    public static final String INT_NUM = "int_num";
    public static final String PLAN_POS = "plan_pos";
    public static final String CS_PLAN_GRP_CD = "cs_plan_grp_cd";
    public static final String UNIT_CD = "unit_cd";
    public static final String MAT_AMNT = "mat_amnt";
    public static final String ACTUAL_QTY_FL = "actual_qty_fl";
    public static final String UNIT_PRICE = "unit_price";
    public static final String COST_AMNT = "cost_amnt";
    public static final String MAT_KIND_FL = "mat_kind_fl";
    public static final String TAG_ACT_FL = "tag_act_fl";


    /**
     * Internal number. It is not marked id, so ORMLite sees no primary key in this class.
     */
    @DatabaseField(columnName = INT_NUM)
    private Long intNum;

    @DatabaseField(columnName = PLAN_POS)
    private Long planPos;

    @DatabaseField(columnName = CS_PLAN_GRP_CD)
    private String csPlanGrpCd;

    @DatabaseField(columnName = UNIT_CD)
    private String unitCd;      //     Jednostka miary

    @DatabaseField(columnName = MAT_AMNT)
    private Float matAmnt;      //Ilość przewidywana materiałów w wskazanej jednostce

    @DatabaseField(columnName = ACTUAL_QTY_FL)
    private String actualQtyFl;          //Pole wskazuje czy w ramach pozycji planu materiał ma być wykonany.

    /**
     * unitPrice and costAmnt are stored as given; this class does not compute one from the other.
     */
    @DatabaseField(columnName = UNIT_PRICE)
    private Float unitPrice;

    @DatabaseField(columnName = COST_AMNT)
    private Float costAmnt;

    @DatabaseField(columnName = MAT_KIND_FL)
    private String matKindFl; //Kategoria rodzajowa materiałów

    @DatabaseField(columnName = TAG_ACT_FL)
    private String tagActFl;

    // Fields below are not stored in the table
    private Float matAmntDone;

    private Float costAmntDone;

    private Float powInfo;

    private Float powInfoDone;

    // Area followed by the material amount per unit of area
    public String getPow(){
        // Returns null unless both values are set. With powInfo 2.5 and matAmnt 10, it gives "2.5
        // (4.00)". %s prints the Float as is, while %.2f rounds the ratio and follows the default
        // locale, so some locales show a comma. A powInfo of 0 puts Infinity in the parentheses,
        // or NaN when matAmnt is also 0.
        return powInfo != null && matAmnt != null ? String.format("%s (%.2f)", powInfo, matAmnt / powInfo ) : null;
    }

    /**
     * Uses the same format over the done fields, so it stays null until both setMatAmntDone and
     * setPowInfoDone have been called.
     */
    public String getPowDone(){
        return powInfoDone != null && matAmntDone != null ? String.format("%s (%.2f)", powInfoDone, matAmntDone / powInfoDone ) : null;
    }

    private Integer swiadInfo; //Ilość świadczeń

    private String wiezbaInfo;

    public Float getCostAmnt() {
        return costAmnt;
    }

    public void setCostAmnt(Float costAmnt) {
        this.costAmnt = costAmnt;
    }

    public Long getIntNum() {
        return intNum;
    }

    public void setIntNum(Long intNum) {
        this.intNum = intNum;
    }

    public Long getPlanPos() {
        return planPos;
    }

    public void setPlanPos(Long planPos) {
        this.planPos = planPos;
    }

    public String getCsPlanGrpCd() {
        return csPlanGrpCd;
    }

    public void setCsPlanGrpCd(String csPlanGrpCd) {
        this.csPlanGrpCd = csPlanGrpCd;
    }

    public String getUnitCd() {
        return unitCd;
    }

    public void setUnitCd(String unitCd) {
        this.unitCd = unitCd;
    }

    public Float getMatAmnt() {
        return matAmnt;
    }

    public void setMatAmnt(Float matAmnt) {
        this.matAmnt = matAmnt;
    }

    public String getActualQtyFl() {
        return actualQtyFl;
    }

    public void setActualQtyFl(String actualQtyFl) {
        this.actualQtyFl = actualQtyFl;
    }

    public Float getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Float unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getMatKindFl() {
        return matKindFl;
    }

    public void setMatKindFl(String matKindFl) {
        this.matKindFl = matKindFl;
    }

    public String getTagActFl() {
        return tagActFl;
    }

    public void setTagActFl(String tagActFl) {
        this.tagActFl = tagActFl;
    }

    public Float getPowInfo() {
        return powInfo;
    }

    public void setPowInfo(Float powInfo) {
        this.powInfo = powInfo;
    }

    public Integer getSwiadInfo() {
        return swiadInfo;
    }

    public void setSwiadInfo(Integer swiadInfo) {
        this.swiadInfo = swiadInfo;
    }

    public String getWiezbaInfo() {
        return wiezbaInfo;
    }

    public void setWiezbaInfo(String wiezbaInfo) {
        this.wiezbaInfo = wiezbaInfo;
    }

    public Float getMatAmntDone() {
        return matAmntDone;
    }

    public void setMatAmntDone(Float matAmntDone) {
        this.matAmntDone = matAmntDone;
    }

    public Float getCostAmntDone() {
        return costAmntDone;
    }

    public void setCostAmntDone(Float costAmntDone) {
        this.costAmntDone = costAmntDone;
    }

    public Float getPowInfoDone() {
        return powInfoDone;
    }

    public void setPowInfoDone(Float powInfoDone) {
        this.powInfoDone = powInfoDone;
    }
}
