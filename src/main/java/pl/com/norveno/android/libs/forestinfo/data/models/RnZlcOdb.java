/*
 * Maps one row of the rn_zlc_odb table to a plain ORMLite entity, with a getter and setter for
 * each column. The public string constants hold the table and column names. The annotations read
 * them, and hand-written queries can use the same constants, so a renamed column only has to
 * change here. No field is marked as the id, so ORMLite's by-id DAO calls such as queryForId,
 * update or deleteById have no id column to work with.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = RnZlcOdb.TABLE_NAME)
public class RnZlcOdb {

    public static final String TABLE_NAME = "rn_zlc_odb";
    public static final String NR_ZLC = "nr_zlc";
    public static final String INS_DAT = "ins_dat";
    public static final String UPD_DAT = "upd_dat";
    public static final String REF_CD = "ref_cd";
    public static final String LCZY_ADDR_NR = "lczy_addr_nr";
    public static final String FOREST_RANGE_CD = "forest_range_cd";
    public static final String EXP_FL = "exp_fl";
    public static final String NAZWA_1 = "nazwa_1";
    public static final String NAZWA_2 = "nazwa_2";
    public static final String WYDRUK = "wydruk";

    /**
     * Every field uses a wrapper type, so a NULL column reads back as null rather than zero.
     * Callers that unbox these values must check for null first.
     */
    @DatabaseField(columnName = NR_ZLC)
    private Long nrZlc;
    /**
     * Stored as text in yyyy-MM-dd form, so any time of day is dropped on write. The value reads
     * back as midnight of that date in the default time zone; for example, 14:30 on some day comes
     * back as 00:00 on that day.
     */
    @DatabaseField(columnName = INS_DAT, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date insDat;
    /**
     * Uses the same day-only text format as insDat, so comparing insDat with updDat can tell days
     * apart but not times within one day.
     */
    @DatabaseField(columnName = UPD_DAT, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date updDat;
    @DatabaseField(columnName = REF_CD)
    private String refCd;
    @DatabaseField(columnName = LCZY_ADDR_NR)
    private Integer lczyAddrNr;
    @DatabaseField(columnName = FOREST_RANGE_CD)
    private Integer forestRangeCd;
    @DatabaseField(columnName = EXP_FL)
    private String expFl;
    @DatabaseField(columnName = NAZWA_1)
    private String nazwa1;
    @DatabaseField(columnName = NAZWA_2)
    private String nazwa2;
    @DatabaseField(columnName = WYDRUK)
    private Integer wydruk;

    public Long getNrZlc() {
        return nrZlc;
    }

    public void setNrZlc(Long nrZlc) {
        this.nrZlc = nrZlc;
    }

    public Integer getForestRangeCd() {
        return forestRangeCd;
    }

    public void setForestRangeCd(Integer forestRangeCd) {
        this.forestRangeCd = forestRangeCd;
    }

    public Integer getLczyAddrNr() {
        return lczyAddrNr;
    }

    public void setLczyAddrNr(Integer lczyAddrNr) {
        this.lczyAddrNr = lczyAddrNr;
    }

    public String getNazwa1() {
        return nazwa1;
    }

    public void setNazwa1(String nazwa1) {
        this.nazwa1 = nazwa1;
    }

    public String getNazwa2() {
        return nazwa2;
    }

    public void setNazwa2(String nazwa2) {
        this.nazwa2 = nazwa2;
    }

    public Integer getWydruk() {
        return wydruk;
    }

    public void setWydruk(Integer wydruk) {
        this.wydruk = wydruk;
    }

    public Date getInsDat() {
        return insDat;
    }

    public void setInsDat(Date insDat) {
        this.insDat = insDat;
    }

    public Date getUpdDat() {
        return updDat;
    }

    public void setUpdDat(Date updDat) {
        this.updDat = updDat;
    }

    public String getRefCd() {
        return refCd;
    }

    public void setRefCd(String refCd) {
        this.refCd = refCd;
    }

    public String getExpFl() {
        return expFl;
    }

    public void setExpFl(String expFl) {
        this.expFl = expFl;
    }
}
