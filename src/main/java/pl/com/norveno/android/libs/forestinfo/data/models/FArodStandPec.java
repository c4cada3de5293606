/*
 * Maps rows of f_arod_stand_pec through ORMLite, pairing an arodes_int_num value with a forest pec
 * code and its rank order. Like FArodCategory it has no id field, so rows are read by querying
 * columns.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "f_arod_stand_pec")
public class FArodStandPec {
	public static final String TABLE_NAME = "f_arod_stand_pec";

	public static final String FOREST_PEC_CD = "forest_pec_cd";
	public static final String PEC_RANK_ORDER = "pec_rank_order";
	
	/**
	 * Declared NOT NULL. setArodID takes a primitive int and so can never clear the field, while
	 * getArodID returns null until the field is set or loaded.
	 */
	@DatabaseField(columnName = "arodes_int_num", canBeNull = false)
	private Integer arodID;
	
	@DatabaseField(columnName = FOREST_PEC_CD)
	private String forestPecCd;
	
	@DatabaseField(columnName = PEC_RANK_ORDER)
	private Integer pecRankOrder;
	
	

	public Integer getArodID() {
		return arodID;
	}

	public void setArodID(int arodID) {
		this.arodID = arodID;
	}

	public String getForestPecCd() {
		return forestPecCd;
	}

	public void setForestPecCd(String forestPecCd) {
		this.forestPecCd = forestPecCd;
	}
	
	public Integer getPecRankOrder() {
		return pecRankOrder;
	}
	
	public void setPecRankOrder(Integer pecRankOrder) {
		this.pecRankOrder = pecRankOrder;
	}
}
