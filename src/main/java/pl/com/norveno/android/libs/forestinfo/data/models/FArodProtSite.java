/*
 * Maps rows of f_arod_prot_site through ORMLite, linking a site number and an arodes_int_num value
 * with a prot site code and state. Both numbers are declared NOT NULL and neither is an id, so a
 * row cannot be fetched or updated by id and must be found by querying its columns.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "f_arod_prot_site")
public class FArodProtSite {

	public static final String TABLE_NAME = "f_arod_prot_site";
	
	public static final String SITE_INT_NUM = "site_int_num";
	public static final String PROT_SITE_CD = "prot_site_cd";
	public static final String PROT_SITE_STATE = "prot_site_state";
	
	@DatabaseField(columnName = SITE_INT_NUM, canBeNull = false)
	private Integer siteIntNum;
	
	/**
	 * Unlike the other three columns, this one is named by a literal instead of a constant, so
	 * code that queries it must spell arodes_int_num itself.
	 */
	@DatabaseField(columnName = "arodes_int_num", canBeNull = false)
	private Integer arodesIntNum;
	
	@DatabaseField(columnName = PROT_SITE_CD)
	private String protSiteCd;
	
	@DatabaseField(columnName = PROT_SITE_STATE)
	private String protSiteState;

	
	public Integer getSiteIntNum() {
		return siteIntNum;
	}

	public void setSiteIntNum(Integer siteIntNum) {
		this.siteIntNum = siteIntNum;
	}

	public Integer getArodesIntNum() {
		return arodesIntNum;
	}

	public void setArodesIntNum(Integer arodesIntNum) {
		this.arodesIntNum = arodesIntNum;
	}

	public String getProtSiteCd() {
		return protSiteCd;
	}

	public void setProtSiteCd(String protSiteCd) {
		this.protSiteCd = protSiteCd;
	}

	public String getProtSiteState() {
		return protSiteState;
	}

	public void setProtSiteState(String protSiteState) {
		this.protSiteState = protSiteState;
	}
}
