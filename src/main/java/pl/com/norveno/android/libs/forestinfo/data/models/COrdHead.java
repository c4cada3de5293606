/*
 * Maps rows of the c_ord_head table to objects through ORMLite annotations, with a public constant
 * for each column so the annotations and any query built from those constants share one spelling.
 * ORMLite fills the fields directly and creates instances through the implicit no-argument
 * constructor, so adding a constructor with parameters needs a no-argument one beside it. Apart
 * from plain accessors, it offers a shortened order number for display.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "c_ord_head")
public class COrdHead {
	public static final String TABLE_NAME = "c_ord_head";
	
    public static final String INT_NUM = "int_num";
    public static final String DEL_NR = "del_nr";
    public static final String ORD_NR = "ord_nr";
    public static final String ORD_DAT = "ord_dat";
    public static final String ORD_KIND_FL = "ord_kind_fl";
    public static final String ORD_STATE_FL = "ord_state_fl";
    public static final String DIRECTION_CD = "direction_cd";

    /**
     * intNum is the id column and may not be null, so ORMLite's id-based calls such as queryForId,
     * update and delete all key on it.
     */
    @DatabaseField(canBeNull = false, id = true, columnName = INT_NUM)
    private Long intNum;

    @DatabaseField(columnName = DEL_NR)
    private String delNr;

    @DatabaseField(columnName = ORD_NR)
    private Long ordNr;

    /**
     * Stored as a yyyy-MM-dd string, so any time of day is dropped on write and a value read back
     * holds the start of that date.
     */
    @DatabaseField(columnName = ORD_DAT, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date ordDat;

    @DatabaseField(columnName = ORD_KIND_FL)
    private String ordKindFl;

    @DatabaseField(columnName = ORD_STATE_FL)
    private String ordStateFl;

    @DatabaseField(columnName = DIRECTION_CD)
	private Integer directionCd;

    public Long getIntNum() {
        return intNum;
    }

    public void setIntNum(Long intNum) {
        this.intNum = intNum;
    }

    public String getDelNr() {
        return delNr;
    }

    public void setDelNr(String delNr) {
        this.delNr = delNr;
    }

    public Long getOrdNr() {
        return ordNr;
    }
    
    /**
     * Keeps only the last ten decimal digits of ordNr, and leading zeros vanish: 12345678901234 %
     * 10000000000 gives 5678901234, and 100000000042 gives 42. A negative number keeps its sign
     * under Java's %, and null yields null.
     */
    public String getOrdNrToDisplay() {
    	if(ordNr == null) {
    		return null;
    	} else {
    		return Long.toString(ordNr % 10000000000L);
    	}
    }

    public void setOrdNr(Long ordNr) {
        this.ordNr = ordNr;
    }

    public Date getOrdDat() {
        return ordDat;
    }

    public void setOrdDat(Date ordDat) {
        this.ordDat = ordDat;
    }

    public String getOrdKindFl() {
        return ordKindFl;
    }

    public void setOrdKindFl(String ordKindFl) {
        this.ordKindFl = ordKindFl;
    }

    public String getOrdStateFl() {
        return ordStateFl;
    }

    public void setOrdStateFl(String ordStateFl) {
        this.ordStateFl = ordStateFl;
    }

	public Integer getDirectionCd() {
		return directionCd;
	}

	public void setDirectionCd(Integer directionCd) {
		this.directionCd = directionCd;
	}
}
