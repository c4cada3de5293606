/*
 * Maps rows of the ac_skl table onto objects through ORMLite annotations: the string constants
 * name the columns, and each private field is bound to one of them. ORMLite fills the fields when
 * rows are read. Calling code goes through plain getters and setters, none of which validates or
 * converts values.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * klasa obslugujaca tabele ac_skl
 * klucz nieautonumerowany gat_int_num
 */
@DatabaseTable(tableName = AcSkl.TABLE_NAME)
public class AcSkl {
    /**
     * Compile-time constant so the annotation can use it; getTableName returns this same value.
     */
    public static final String TABLE_NAME = "ac_skl";

    public static final String PIERS = "piers";
    public static final String KL1 = "kl1";
    public static final String KL2 = "kl2";
    public static final String KL3 = "kl3";
    public static final String KLA = "kla";
    public static final String KLB = "klb";
    public static final String KLC = "klc";
    public static final String H1 = "h1";
    public static final String H2 = "h2";
    public static final String H3 = "h3";
    public static final String H4 = "h4";
    public static final String H5 = "h5";
    public static final String H = "h";
    public static final String GAT_INT_NUM = "gat_int_num";

    /**
     * Every field uses a wrapper type, so a NULL column reads back as null, and unboxing it in
     * calling code throws NullPointerException.
     */
    @DatabaseField(columnName = PIERS)
    private Integer piers;
    @DatabaseField(columnName = KL1)
    private Integer kl1;
    @DatabaseField(columnName = KL2)
    private Integer kl2;
    @DatabaseField(columnName = KL3)
    private Integer kl3;
    @DatabaseField(columnName = KLA)
    private Integer kla;
    @DatabaseField(columnName = KLB)
    private Integer klb;
    @DatabaseField(columnName = KLC)
    private Integer klc;
    @DatabaseField(columnName = H1)
    private Integer h1;
    @DatabaseField(columnName = H2)
    private Integer h2;
    @DatabaseField(columnName = H3)
    private Integer h3;
    @DatabaseField(columnName = H4)
    private Integer h4;
    @DatabaseField(columnName = H5)
    private Integer h5;
    /**
     * h is the only Float column here; the rest are Integer. A whole number above 16777216 stored
     * in h is not held exactly: 16777217 reads back as 16777216.
     */
    @DatabaseField(columnName = H)
    private Float h;
    /**
     * Primary key: queryForId, update and delete locate the row by this value, and it must be set
     * before a create because no value is generated. The same column name is also the primary key
     * of AcSwsp.
     */
    @DatabaseField(columnName = GAT_INT_NUM, id = true, canBeNull = true)
    private Long gatIntNum;

    public Long getGatIntNum() {
        return gatIntNum;
    }

    public void setGatIntNum(Long gatIntNum) {
        this.gatIntNum = gatIntNum;
    }

    public Integer getPiers() {
        return piers;
    }

    public void setPiers(Integer piers) {
        this.piers = piers;
    }

    public Integer getKl1() {
        return kl1;
    }

    public void setKl1(Integer kl1) {
        this.kl1 = kl1;
    }

    public Integer getKl2() {
        return kl2;
    }

    public void setKl2(Integer kl2) {
        this.kl2 = kl2;
    }

    public Integer getKl3() {
        return kl3;
    }

    public void setKl3(Integer kl3) {
        this.kl3 = kl3;
    }

    public Integer getKla() {
        return kla;
    }

    public void setKla(Integer kla) {
        this.kla = kla;
    }

    public Integer getKlb() {
        return klb;
    }

    public void setKlb(Integer klb) {
        this.klb = klb;
    }

    public Integer getKlc() {
        return klc;
    }

    public void setKlc(Integer klc) {
        this.klc = klc;
    }

    public Integer getH1() {
        return h1;
    }

    public void setH1(Integer h1) {
        this.h1 = h1;
    }

    public Integer getH2() {
        return h2;
    }

    public void setH2(Integer h2) {
        this.h2 = h2;
    }

    public Integer getH3() {
        return h3;
    }

    public void setH3(Integer h3) {
        this.h3 = h3;
    }

    public Integer getH4() {
        return h4;
    }

    public void setH4(Integer h4) {
        this.h4 = h4;
    }

    public Integer getH5() {
        return h5;
    }

    public void setH5(Integer h5) {
        this.h5 = h5;
    }

    public Float getH() {
        return h;
    }

    public void setH(Float h) {
        this.h = h;
    }

    /**
     * Returns the same constant for every instance, so AcSkl.TABLE_NAME yields the same string
     * without needing an object.
     */
    public String getTableName() {
        return TABLE_NAME;
    }
}
