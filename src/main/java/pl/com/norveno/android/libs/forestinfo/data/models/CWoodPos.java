/*
 * Maps rows of the c_wood_pos table through ORMLite and doubles as a holder that pairs one such
 * row with related objects. ORMLite fills the annotated fields from columns named by public
 * constants. The head, order and quitt objects, count, type and the two text dates are left for
 * the caller to attach after loading. No field is declared as an id, and toString returns only
 * artNr, which decides how these objects print.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "c_wood_pos")
public class CWoodPos {
	public static final String TABLE_NAME = "c_wood_pos";
	
	public static final String STOCK_NR = "stock_nr";
    public static final String STOCK_QTY = "stock_qty";
    public static final String STOCK_LOG_QTY = "stock_log_qty";
    public static final String SUB_STOCK_NR = "sub_stock_nr";
    public static final String ART_NR = "art_nr";
    public static final String SPECIES_CD = "species_cd";
    public static final String TREE_LENGTH = "tree_length";
    public static final String DM = "dm";
    public static final String BEGIN_QTY = "begin_qty";
    public static final String BEGIN_LOG_QTY = "begin_log_qty";
    public static final String L_STOCK_TAKE_DAT = "l_stock_take_dat";
    public static final String STOCK_TAKE_NR = "stock_take_nr";
    public static final String FOREST_FL = "forest_fl";
    public static final String WR_FL = "wr_fl";
    public static final String INFRA_FL = "infra_fl";
    public static final String RELEASE_FL = "release_fl";
    public static final String ASSORT_CD = "assort_cd";
    public static final String UNIT_CONV_FACTOR = "unit_conv_factor";
    public static final String QUITT_DAT = "quitt_dat";
    public static final String DAMAGE_NR = "damage_nr";
    public static final String STAT_METHOD_FL = "stat_method_fl";
    public static final String WORK_KIND_CD = "work_kind_fl";
    public static final String ADDR_NR = "addr_nr";
    public static final String WOOD_PAY_NR = "wood_pay_nr";
    
    /**
     * No field here is marked id = true, so ORMLite's id-based DAO calls (queryForId, and update
     * or delete by object) cannot be used for this class. Rows have to be found and changed with
     * query and update builders.
     */
    @DatabaseField(columnName = STOCK_NR)
    private String stockNr;
    
    @DatabaseField(columnName = SUB_STOCK_NR)
    private String subStockNr;
    
    @DatabaseField(columnName = ART_NR)
    private String artNr;
    
    @DatabaseField(columnName = SPECIES_CD)
    private String speciesCd;
    
    /**
     * Lengths, quantities and the conversion factor are Float. They hold single precision, so sums
     * over many rows pick up rounding error unless they are widened to double first.
     */
    @DatabaseField(columnName = TREE_LENGTH)
    private Float treeLength;
    
    @DatabaseField(columnName = DM)
    private Integer dm;
    
    @DatabaseField(columnName = BEGIN_QTY)
    private Float beginQty;
    
    @DatabaseField(columnName = BEGIN_LOG_QTY)
    private Float beginLogQty;
    
    /**
     * stockQty and stockLogQty form a second pair beside beginQty and beginLogQty. The class keeps
     * no rule linking the two pairs, so each value is stored exactly as set.
     */
    @DatabaseField(columnName = STOCK_QTY)
    private Float stockQty;
    
    @DatabaseField(columnName = STOCK_LOG_QTY)
    private Float stockLogQty;
    
    @DatabaseField(columnName = DAMAGE_NR)
    private Integer damageNr;
    
    @DatabaseField(columnName = STAT_METHOD_FL)
    private String statMethodFl;
    
    @DatabaseField(columnName = WORK_KIND_CD)
    private String workKindCd;
    
    @DatabaseField(columnName = ADDR_NR)
    private Integer addrNr;
    
    @DatabaseField(columnName = WOOD_PAY_NR)
    private Integer woodPayNr;
    
    /**
     * This date and quittDat are written as yyyy-MM-dd strings, so the time of day is dropped and
     * a read returns the start of that day.
     */
    @DatabaseField(columnName = L_STOCK_TAKE_DAT, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date lStockTakeDat;
    
    @DatabaseField(columnName = STOCK_TAKE_NR)
    private String stockTakeNr;
    
    @DatabaseField(columnName = FOREST_FL)
    private String forestFl;
    
    @DatabaseField(columnName = WR_FL)
    private String wrFl;
    
    @DatabaseField(columnName = INFRA_FL)
    private String infraFl;
    
    @DatabaseField(columnName = RELEASE_FL)
    private String releaseFl;
    
    @DatabaseField(columnName = ASSORT_CD)
    private String assortCd;
    
    @DatabaseField(columnName = UNIT_CONV_FACTOR)
    private Float unitConvFactor;
    
    @DatabaseField(columnName = QUITT_DAT, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date quittDat;
    
    private CWoodHead woodHead;
    
    private Integer count;
    
    private String type;
    
    private COrdHead ordHead;
    
    private COrdPos ordPos;
    
    private CQuittHead quittHead;
    
    private CQuittPos quittPos;
    
    /**
     * Held as text, unlike the mapped quittDat Date, so whatever format the caller puts in comes
     * back unchanged.
     */
    private String quittDatZrywka;
    
    private String quittDatPodwoz;


	public String getQuittDatZrywka() {
		return quittDatZrywka;
	}

	public void setQuittDatZrywka(String quittDatZrywka) {
		this.quittDatZrywka = quittDatZrywka;
	}

	public String getQuittDatPodwoz() {
		return quittDatPodwoz;
	}

	public void setQuittDatPodwoz(String quittDatPodwoz) {
		this.quittDatPodwoz = quittDatPodwoz;
	}

	public String getStockNr() {
		return stockNr;
	}

	public void setStockNr(String stockNr) {
		this.stockNr = stockNr;
	}

	public String getSubStockNr() {
		return subStockNr;
	}

	public void setSubStockNr(String subStockNr) {
		this.subStockNr = subStockNr;
	}

	public String getArtNr() {
		return artNr;
	}

	public void setArtNr(String artNr) {
		this.artNr = artNr;
	}

	public String getSpeciesCd() {
		return speciesCd;
	}
	
	/**
	 * Returns artNr alone, so anything that renders this object through toString, such as string
	 * concatenation or an Android ArrayAdapter, shows the art number. If artNr is null the method
	 * returns null, and concatenation then shows "null".
	 */
	@Override
	public String toString() {
		return artNr;
	}

	public void setSpeciesCd(String speciesCd) {
		this.speciesCd = speciesCd;
	}

	public Float getTreeLength() {
		return treeLength;
	}

	public void setTreeLength(Float treeLength) {
		this.treeLength = treeLength;
	}

	public Integer getDm() {
		return dm;
	}

	public void setDm(Integer dm) {
		this.dm = dm;
	}

	public Float getBeginQty() {
		return beginQty;
	}

	public void setBeginQty(Float beginQty) {
		this.beginQty = beginQty;
	}
	
	public Float getStockQty() {
		return stockQty;
	}

	public void setStockQty(Float stockQty) {
		this.stockQty = stockQty;
	}

	public Integer getDamageNr() {
		return damageNr;
	}

	public void setDamageNr(Integer damageNr) {
		this.damageNr = damageNr;
	}

	public String getStatMethodFl() {
		return statMethodFl;
	}

	public void setStatMethodFl(String statMethodFl) {
		this.statMethodFl = statMethodFl;
	}

	public String getWorkKindCd() {
		return workKindCd;
	}

	public void setWorkKindCd(String workKindCd) {
		this.workKindCd = workKindCd;
	}

	public Integer getAddrNr() {
		return addrNr;
	}

	public void setAddrNr(Integer addrNr) {
		this.addrNr = addrNr;
	}

	public Integer getWoodPayNr() {
		return woodPayNr;
	}

	public void setWoodPayNr(Integer woodPayNr) {
		this.woodPayNr = woodPayNr;
	}

	/**
	 * The getter and setter names keep the lowercase l of the field lStockTakeDat. ORMLite reads
	 * and writes the field directly, so these method names do not affect the mapping.
	 */
	public Date getlStockTakeDat() {
		return lStockTakeDat;
	}

	public void setlStockTakeDat(Date lStockTakeDat) {
		this.lStockTakeDat = lStockTakeDat;
	}

	public String getStockTakeNr() {
		return stockTakeNr;
	}

	public void setStockTakeNr(String stockTakeNr) {
		this.stockTakeNr = stockTakeNr;
	}

	public String getForestFl() {
		return forestFl;
	}

	public void setForestFl(String forestFl) {
		this.forestFl = forestFl;
	}

	public String getWrFl() {
		return wrFl;
	}

	public void setWrFl(String wrFl) {
		this.wrFl = wrFl;
	}

	public String getInfraFl() {
		return infraFl;
	}

	public void setInfraFl(String infraFl) {
		this.infraFl = infraFl;
	}

	public String getReleaseFl() {
		return releaseFl;
	}

	public void setReleaseFl(String releaseFl) {
		this.releaseFl = releaseFl;
	}

	public String getAssortCd() {
		return assortCd;
	}

	public void setAssortCd(String assortCd) {
		this.assortCd = assortCd;
	}

	public Float getUnitConvFactor() {
		return unitConvFactor;
	}

	public void setUnitConvFactor(Float unitConvFactor) {
		this.unitConvFactor = unitConvFactor;
	}

	public Date getQuittDat() {
		return quittDat;
	}

	public void setQuittDat(Date quittDat) {
		this.quittDat = quittDat;
	}

	/**
	 * woodHead links this position to a CWoodHead only in memory. Nothing in this class ties it to
	 * a column, so which head is attached is up to the caller.
	 */
	public CWoodHead getWoodHead() {
		return woodHead;
	}

	public void setWoodHead(CWoodHead woodHead) {
		this.woodHead = woodHead;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	public COrdHead getOrdHead() {
		return ordHead;
	}

	public void setOrdHead(COrdHead ordHead) {
		this.ordHead = ordHead;
	}

	public COrdPos getOrdPos() {
		return ordPos;
	}

	public void setOrdPos(COrdPos ordPos) {
		this.ordPos = ordPos;
	}

	public CQuittHead getQuittHead() {
		return quittHead;
	}

	public void setQuittHead(CQuittHead quittHead) {
		this.quittHead = quittHead;
	}

	public CQuittPos getQuittPos() {
		return quittPos;
	}

	public void setQuittPos(CQuittPos quittPos) {
		this.quittPos = quittPos;
	}

	public Float getBeginLogQty() {
		return beginLogQty;
	}

	public void setBeginLogQty(Float beginLogQty) {
		this.beginLogQty = beginLogQty;
	}

	public Float getStockLogQty() {
		return stockLogQty;
	}

	public void setStockLogQty(Float stockLogQty) {
		this.stockLogQty = stockLogQty;
	}	
}
