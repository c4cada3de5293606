/*
 * Maps one row of f_plan_activity through ORMLite: a planned work item tied to a plan position by
 * plan_pos, with its activity code, planned amount, unit, unit price, cost, actual amount,
 * deviation code, percentage factor and text flags. Beside the mapped columns, it carries six
 * plain fields with no @DatabaseField annotation. ORMLite neither reads nor writes them, so they
 * stay null until a caller sets them. The class has only getters and setters, and ORMLite creates
 * rows through the implicit no-argument constructor.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FPlanActivity.TABLE_NAME)
public class FPlanActivity {

    public static final String TABLE_NAME = "f_plan_activity"; // Prace

    public static final String INT_NUM = "int_num";
    public static final String PLAN_POS = "plan_pos";
    public static final String ACTIVITY_CD = "activity_cd";
    public static final String WORK_AMNT = "work_amnt";
    public static final String UNIT_CD = "unit_cd";
    public static final String UNIT_PRICE = "unit_price";
    public static final String COST_AMNT = "cost_amnt";
    public static final String ACT_AMNT = "act_amnt";
    public static final String DIFF_CD = "diff_cd";
    public static final String EXP_FACTOR_PERC = "exp_factor_perc";
    public static final String RELEVANT_ACT_FL = "relevant_act_fl";
    public static final String WORK_KIND_FL = "work_kind_fl";
    public static final String TAG_ACT_FL = "tag_act_fl";


    /**
     * Internal number of the row. It is not marked id, so ORMLite sees no primary key in this
     * class.
     */
    @DatabaseField(columnName = INT_NUM)
    private Long intNum;

    /**
     * Same column name and Java type as FObjectMeasures.planPos, so values from the two classes
     * can be compared directly.
     */
    @DatabaseField(columnName = PLAN_POS)
    private Long planPos;

    @DatabaseField(columnName = ACTIVITY_CD)
    private String activityCd;  //kod   Szczegółowy rodzaj pracy

    /**
     * Planned amount in the unit named by unitCd. It is a Float object, so it is null when the
     * column is empty.
     */
    @DatabaseField(columnName = WORK_AMNT)
    private Float workAmnt;     //      Ilość przewidywana pracy w wskazanej jednostce

    @DatabaseField(columnName = UNIT_CD)
    private String unitCd;      //     Jednostka miary

    @DatabaseField(columnName = UNIT_PRICE)
    private Float unitPrice;   //Cena realizacji pracy za wskazaną jednostkę (w zł netto)

    @DatabaseField(columnName = COST_AMNT)
    private Float costAmnt;   //Koszt realizacji pracy (w zł netto)

    /**
     * The field name starts with a capital letter, but ORMLite maps it through columnName, and its
     * accessors are getActAmnt and setActAmnt. Renaming the field does not change the column.
     */
    @DatabaseField(columnName = ACT_AMNT)
    private Float ActAmnt;       //Ilość faktycznie wykonanej pracy w wskazanej jednostce

    @DatabaseField(columnName = DIFF_CD)
    private String diffCd;      //Wykaz odstępstw od planu


    /**
     * Stored as given; this class does no conversion or range check on the percentage.
     */
    @DatabaseField(columnName = EXP_FACTOR_PERC)
    private Float expFactorPerc;

    @DatabaseField(columnName = RELEVANT_ACT_FL)
    private String relevantActFl;

    @DatabaseField(columnName = WORK_KIND_FL)
    private String workKindFl; //Kategoria rodzajowa pracy

    @DatabaseField(columnName = TAG_ACT_FL)
    private String tagActFl;

    // Fields below are not stored in the table
    private Float planInfo;

    /**
     * Each Done field pairs with a plain one: actAmntDone with ActAmnt, costAmntDone with
     * costAmnt, diffCdDone with diffCd, expFactorPercDone with expFactorPerc, and planInfoDone
     * with planInfo. They are set only through their setters.
     */
    private Float actAmntDone;

    private Float costAmntDone;

    private String diffCdDone;

    private Float expFactorPercDone;

    private Float planInfoDone;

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


    public String getActivityCd() {
        return activityCd;
    }

    public void setActivityCd(String activityCd) {
        this.activityCd = activityCd;
    }

    public Float getWorkAmnt() {
        return workAmnt;
    }

    public void setWorkAmnt(Float workAmnt) {
        this.workAmnt = workAmnt;
    }

    public Float getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Float unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getUnitCd() {
        return unitCd;
    }

    public void setUnitCd(String unitCd) {
        this.unitCd = unitCd;
    }

    public Float getActAmnt() {
        return ActAmnt;
    }

    public void setActAmnt(Float actAmnt) {
        ActAmnt = actAmnt;
    }

    public String getDiffCd() {
        return diffCd;
    }

    public void setDiffCd(String diffCd) {
        this.diffCd = diffCd;
    }

    public Float getExpFactorPerc() {
        return expFactorPerc;
    }

    public void setExpFactorPerc(Float expFactorPerc) {
        this.expFactorPerc = expFactorPerc;
    }

    public String getRelevantActFl() {
        return relevantActFl;
    }

    public void setRelevantActFl(String relevantActFl) {
        this.relevantActFl = relevantActFl;
    }

    public String getWorkKindFl() {
        return workKindFl;
    }

    public void setWorkKindFl(String workKindFl) {
        this.workKindFl = workKindFl;
    }

    public String getTagActFl() {
        return tagActFl;
    }

    public void setTagActFl(String tagActFl) {
        this.tagActFl = tagActFl;
    }

    public Float getPlanInfo() {
        return planInfo;
    }

    public void setPlanInfo(Float planInfo) {
        this.planInfo = planInfo;
    }

    public Float getActAmntDone() {
        return actAmntDone;
    }

    public void setActAmntDone(Float actAmntDone) {
        this.actAmntDone = actAmntDone;
    }

    public Float getCostAmntDone() {
        return costAmntDone;
    }

    public void setCostAmntDone(Float costAmntDone) {
        this.costAmntDone = costAmntDone;
    }

    public String getDiffCdDone() {
        return diffCdDone;
    }

    public void setDiffCdDone(String diffCdDone) {
        this.diffCdDone = diffCdDone;
    }

    public Float getExpFactorPercDone() {
        return expFactorPercDone;
    }

    public void setExpFactorPercDone(Float expFactorPercDone) {
        this.expFactorPercDone = expFactorPercDone;
    }

    public Float getPlanInfoDone() {
        return planInfoDone;
    }

    public void setPlanInfoDone(Float planInfoDone) {
        this.planInfoDone = planInfoDone;
    }
}
