/*
 * Maps rows of f_arod_category through ORMLite annotations; each row pairs an arodes_int_num value
 * with a prot category code and its rank order. No field is an id, so rows are reached by querying
 * these columns rather than by id.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "f_arod_category")
public class FArodCategory {
	public static final String TABLE_NAME = "f_arod_category";

	public static final String PROT_CATEGORY_CD = "prot_category_cd";
	public static final String PROT_RANK_ORDER = "prot_rank_order";
	
	/**
	 * Declared NOT NULL. The setter takes a primitive int and so cannot set null, while the getter
	 * returns the boxed Integer, which is null until the field is set or loaded.
	 */
	@DatabaseField(columnName = "arodes_int_num", canBeNull = false)
	private Integer arodID;
	
	@DatabaseField(columnName = PROT_CATEGORY_CD)
	private String protCategoryCd;
	
	@DatabaseField(columnName = PROT_RANK_ORDER)
	private Integer protRankOrder;
	
	

	public Integer getArodID() {
		return arodID;
	}
	
	public void setArodID(int arodID) {
		this.arodID = arodID;
	}
	
	public String getProtCategoryCd() {
		return protCategoryCd;
	}
	
	public void setProtCategoryCd(String protCategoryCd) {
		this.protCategoryCd = protCategoryCd;
	}
	
	public Integer getProtRankOrder() {
		return protRankOrder;
	}
	
	public void setProtRankOrder(Integer protRankOrder) {
		this.protRankOrder = protRankOrder;
	}
}
