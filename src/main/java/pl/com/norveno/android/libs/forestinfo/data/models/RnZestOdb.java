/*
 * Maps rows of the rn_zest_odb table through ORMLite, with a getter and setter for each column and
 * no other logic. The two Date fields are stored as text in the yyyy-MM-dd pattern, so only the
 * day part survives a save and reload. The nr_zst column has the same name and Long type as in
 * RnZestPozOdb, and no field is declared as id.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = RnZestOdb.TABLE_NAME)
public class RnZestOdb {

    public static final String TABLE_NAME = "rn_zest_odb";

    /**
     * Column names used directly by the annotations; NR_ZST has the same value as
     * RnZestPozOdb.NR_ZST.
     */
    public static final String NR_ZST = "nr_zst";
    public static final String FOREST_RANGE_CD = "forest_range_cd";
    public static final String LCZY_ADDR_NR = "lczy_addr_nr";
    public static final String NR_ZLC = "nr_zlc";
    public static final String NAZWA_1 = "nazwa_1";
    public static final String NAZWA_2 = "nazwa_2";
    public static final String WYDRUK = "wydruk";
    public static final String INS_DAT = "ins_dat";
    public static final String UPD_DAT = "upd_dat";
    public static final String REF_CD = "ref_cd";
    public static final String EXP_FL = "exp_fl";

    /**
     * A nullable Long with no id flag, so ORMLite treats it as an ordinary column.
     */
    @DatabaseField(columnName = NR_ZST )
    private Long nrZst;

    @DatabaseField(columnName = FOREST_RANGE_CD )
    private Integer forestRangeCd;

    @DatabaseField(columnName = LCZY_ADDR_NR )
    private Integer lczyAddrNr;

    /**
     * Another Long column, while forestRangeCd and lczyAddrNr above are Integer, so values taken
     * from these columns need matching boxed types when compared.
     */
    @DatabaseField(columnName = NR_ZLC )
    private Long nrZlc;

    @DatabaseField(columnName = NAZWA_1 )
    private String nazwa1;

    @DatabaseField(columnName = NAZWA_2 )
    private String nazwa2;

    @DatabaseField(columnName = WYDRUK )
    private Integer wydruk;

    /**
     * DATE_STRING writes the Date as text using this pattern, so any time of day is lost. For
     * example, a Date set at 14:30 is read back at 00:00 of the same day.
     */
    @DatabaseField(columnName = INS_DAT, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd" )
    private Date insDat;

    /**
     * Follows the same rule as insDat: only the yyyy-MM-dd part is stored.
     */
    @DatabaseField(columnName = UPD_DAT, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd" )
    private Date updDat;

    @DatabaseField(columnName = REF_CD )
    private String refCd;

    @DatabaseField(columnName = EXP_FL )
    private String expFl;

    public Long getNrZst() {
        return nrZst;
    }

    public void setNrZst(Long nrZst) {
        this.nrZst = nrZst;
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

    public Long getNrZlc() {
        return nrZlc;
    }

    public void setNrZlc(Long nrZlc) {
        this.nrZlc = nrZlc;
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

    /**
     * Returns the stored Date object itself, so changing it through the caller changes this
     * entity's field too.
     */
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
