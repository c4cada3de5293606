/*
 * Maps rows of the c_wood_head table through ORMLite annotations and also carries two values that
 * live only in memory. Seventeen column names are public constants used by the annotations, while
 * the arodes_int_num column is named by a literal. Three dates are stored as yyyy-MM-dd strings.
 * Plan positions get a shortened text form for display by the same rule COrdHead applies to order
 * numbers.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "c_wood_head")
public class CWoodHead {

	public static final String TABLE_NAME = "c_wood_head";
	
    public static final String INT_NUM = "int_num";
    public static final String STOCK_NR = "stock_nr";
    public static final String WOOD_STOCK_FL = "wood_stock_fl";
    public static final String WOD_CATEGORY_FL = "wod_category_fl";
    public static final String RELEASE_FL = "release_fl";
    public static final String ORIG_DOCUMENT_NR = "orig_document_nr";
    public static final String ORIG_DOCUMENT_DAT = "orig_document_dat";
    public static final String DIRECTION_CD = "direction_cd";
    public static final String SUPPLIER_ADDR_NR = "supplier_addr_nr";
    public static final String CS_PLAN_YEAR = "cs_plan_year";
    public static final String PLAN_POS = "plan_pos";
    public static final String SERIAL_IN_PLAN_POS = "serial_in_plan_pos";
    public static final String DIFF_CD = "diff_cd";
    public static final String EXP_FACTOR_PERC = "exp_factor_perc";
    public static final String ACCEPT_DAT = "accept_dat";
    public static final String ACCEPT_ADDR_NR = "accept_addr_nr";
    public static final String WOOD_DAT = "wood_dat";
    
    /**
     * The id column, which ORMLite's queryForId, update and delete key on.
     */
    @DatabaseField(id = true, columnName = INT_NUM)
    private Long intNum;
    
    @DatabaseField(columnName = STOCK_NR)
    private String stockNr;
    
    @DatabaseField(columnName = WOOD_STOCK_FL)
    private String woodStockFl;
    
    @DatabaseField(columnName = WOD_CATEGORY_FL)
    private String wodCategoryFl;
    
    @DatabaseField(columnName = RELEASE_FL)
    private String releaseFl;
    
    @DatabaseField(columnName = ORIG_DOCUMENT_NR)
    private String origDocumentNr;
    
    /**
     * This date, acceptDat and woodDat are all written as yyyy-MM-dd strings, so their time of day
     * is lost and reads return the start of the day.
     */
    @DatabaseField(columnName = ORIG_DOCUMENT_DAT, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date origDocumentDat;
    
    @DatabaseField(columnName = DIRECTION_CD)
    private Integer directionCd;
		    
    @DatabaseField(columnName = SUPPLIER_ADDR_NR)
    private Integer supplierAddrNr;
    
    @DatabaseField(columnName = CS_PLAN_YEAR)
    private Integer csPlanYear;
    
    /**
     * planPos is the only field here with canBeNull = false. ORMLite then declares the column NOT
     * NULL when it creates the table, so inserting a row whose planPos is null fails.
     */
    @DatabaseField(canBeNull = false, columnName = PLAN_POS)
    private Long planPos;
    
    @DatabaseField(columnName = SERIAL_IN_PLAN_POS)
    private Integer serialInPlanPos;
    
    @DatabaseField(columnName = DIFF_CD)
    private String diffCd;
    
    @DatabaseField(columnName = EXP_FACTOR_PERC)
    private Float expFactorPerc;
    
    @DatabaseField(columnName = ACCEPT_DAT, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date acceptDat;    
    
    @DatabaseField(columnName = ACCEPT_ADDR_NR)
    private Integer acceptAddrNr;
    
    @DatabaseField(columnName = WOOD_DAT, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date woodDat;
    
    /**
     * Named by a literal, not a constant. It is the same arodes_int_num column that FArodCategory,
     * FArodProtSite and FArodStandPec map, so those rows can be matched to this one by value.
     */
    @DatabaseField(columnName = "arodes_int_num")
    private Integer arodId;
    
    private Integer planYear;
    
    private String measureCd;

	public Long getIntNum() {
		return intNum;
	}

	public void setIntNum(Long intNum) {
		this.intNum = intNum;
	}

	public String getStockNr() {
		return stockNr;
	}

	public void setStockNr(String stockNr) {
		this.stockNr = stockNr;
	}

	public String getWoodStockFl() {
		return woodStockFl;
	}

	public void setWoodStockFl(String woodStockFl) {
		this.woodStockFl = woodStockFl;
	}

	public String getWodCategoryFl() {
		return wodCategoryFl;
	}

	public void setWodCategoryFl(String wodCategoryFl) {
		this.wodCategoryFl = wodCategoryFl;
	}

	public String getReleaseFl() {
		return releaseFl;
	}

	public void setReleaseFl(String releaseFl) {
		this.releaseFl = releaseFl;
	}

	public String getOrigDocumentNr() {
		return origDocumentNr;
	}

	public void setOrigDocumentNr(String origDocumentNr) {
		this.origDocumentNr = origDocumentNr;
	}

	public Date getOrigDocumentDat() {
		return origDocumentDat;
	}

	public void setOrigDocumentDat(Date origDocumentDat) {
		this.origDocumentDat = origDocumentDat;
	}

	public Integer getDirectionCd() {
		return directionCd;
	}

	public void setDirectionCd(Integer directionCd) {
		this.directionCd = directionCd;
	}

	public Integer getSupplierAddrNr() {
		return supplierAddrNr;
	}

	public void setSupplierAddrNr(Integer supplierAddrNr) {
		this.supplierAddrNr = supplierAddrNr;
	}

	public Integer getCsPlanYear() {
		return csPlanYear;
	}

	public void setCsPlanYear(Integer csPlanYear) {
		this.csPlanYear = csPlanYear;
	}

	public Long getPlanPos() {
		return planPos;
	}
	
	/**
	 * Applies the same rule as COrdHead.getOrdNrToDisplay: planPos % 10000000000L keeps the low
	 * ten decimal digits, so 98765432101234 becomes 5432101234. Leading zeros drop out, and null
	 * gives null.
	 */
	public String getPlanPosToDisplay() {
		if(planPos == null) {
			return null;
		} else {
			return Long.toString(planPos % 10000000000L);
		}
	}

	public void setPlanPos(Long planPos) {
		this.planPos = planPos;
	}

	public Integer getSerialInPlanPos() {
		return serialInPlanPos;
	}

	public void setSerialInPlanPos(Integer serialInPlanPos) {
		this.serialInPlanPos = serialInPlanPos;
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

	public Date getAcceptDat() {
		return acceptDat;
	}

	public void setAcceptDat(Date acceptDat) {
		this.acceptDat = acceptDat;
	}

	public Integer getAcceptAddrNr() {
		return acceptAddrNr;
	}

	public void setAcceptAddrNr(Integer acceptAddrNr) {
		this.acceptAddrNr = acceptAddrNr;
	}

	public Date getWoodDat() {
		return woodDat;
	}

	public void setWoodDat(Date woodDat) {
		this.woodDat = woodDat;
	}

	public Integer getArodId() {
		return arodId;
	}
	
	public void setArodId(Integer arodId) {
		this.arodId = arodId;
	}
	
	public Integer getPlanYear() {
		return planYear;
	}

	public void setPlanYear(Integer planYear) {
		this.planYear = planYear;
	}
	
	public String getMeasureCd() {
		return measureCd;
	}
	
	public void setMeasureCd(String measureCd) {
		this.measureCd = measureCd;
	}
}
