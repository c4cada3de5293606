/*
 * Binds rows of the ac_swsp table to objects through ORMLite: each private field is mapped to the
 * column named by one of the string constants, and ORMLite fills those fields when rows are read.
 * Calling code uses getters and setters that store and return values unchanged. gat_int_num is the
 * row key, while lok is an ordinary required column, so many rows may carry the same lok.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * klasa obslugujaca tabele ac_swsp
 */
@DatabaseTable(tableName = AcSwsp.TABLE_NAME)
public class AcSwsp {
    public static final String TABLE_NAME = "ac_swsp";

    public static final String GAT_KOD = "gat_kod";
    public static final String WD = "wd";
    public static final String S2 = "s2";
    public static final String S2A_KR = "s2a_kr";
    public static final String S2B_KR = "s2b_kr";
    public static final String S2B = "s2b";
    public static final String S3A = "s3a";
    public static final String S4 = "s4";
    public static final String M = "m";
    public static final String SW = "sw";
    public static final String SP = "sp";
    public static final String LOK = "lok";
    public static final String GAT_INT_NUM = "gat_int_num";
    public static final String WARSTWA = "warstwa";
    public static final String PRZEL_Z_POW = "przel_z_pow";

    /**
     * Primary key supplied by the caller. A create with a gat_int_num already present is rejected
     * by the key constraint, whereas createOrUpdate updates that row.
     */
    @DatabaseField(columnName = GAT_INT_NUM, id = true, canBeNull = false)
    private Long gatIntNum;
    /**
     * Not a key and not marked unique, so nothing in this mapping stops several rows from sharing
     * one lok; queries that select by it should expect a list. canBeNull = false makes the column
     * NOT NULL in tables ORMLite creates.
     */
    @DatabaseField(columnName = LOK, canBeNull = false)
    private Long lok;
    /**
     * Also NOT NULL in tables ORMLite creates, so it needs a value together with the key before a
     * create.
     */
    @DatabaseField(columnName = GAT_KOD, canBeNull = false)
    private String gatKod;
    @DatabaseField(columnName = WD)
    private Integer wd;
    @DatabaseField(columnName = S2)
    private Integer s2;
    @DatabaseField(columnName = S2A_KR)
    private Integer s2aKr;
    @DatabaseField(columnName = S2B_KR)
    private Integer s2bKr;
    @DatabaseField(columnName = S2B)
    private Integer s2b;
    @DatabaseField(columnName = S3A)
    private Integer s3a;
    @DatabaseField(columnName = S4)
    private Integer s4;
    @DatabaseField(columnName = M)
    private Integer m;
    @DatabaseField(columnName = SP)
    private Integer sp;
    /**
     * sw is the only Double field in the file, giving a 53-bit mantissa where Float gives 24. As a
     * Float, whole values above 16777216 would no longer be held exactly.
     */
    @DatabaseField(columnName = SW)
    private Double sw;
    @DatabaseField(columnName = WARSTWA)
    private String warstwa;
    @DatabaseField(columnName = PRZEL_Z_POW)
    private String przelZPow;

    public Long getGatIntNum() {
        return gatIntNum;
    }

    public void setGatIntNum(Long gatIntNum) {
        this.gatIntNum = gatIntNum;
    }

    public Long getLok() {
        return lok;
    }

    public void setLok(Long lok) {
        this.lok = lok;
    }

    public String getGatKod() {
        return gatKod;
    }

    public void setGatKod(String gatKod) {
        this.gatKod = gatKod;
    }

    public Integer getWd() {
        return wd;
    }

    public void setWd(Integer wd) {
        this.wd = wd;
    }

    public Integer getS2() {
        return s2;
    }

    public void setS2(Integer s2) {
        this.s2 = s2;
    }

    public Integer getS2aKr() {
        return s2aKr;
    }

    public void setS2aKr(Integer s2aKr) {
        this.s2aKr = s2aKr;
    }

    public Integer getS2bKr() {
        return s2bKr;
    }

    public void setS2bKr(Integer s2bKr) {
        this.s2bKr = s2bKr;
    }

    public Integer getS2b() {
        return s2b;
    }

    public void setS2b(Integer s2b) {
        this.s2b = s2b;
    }

    public Integer getS3a() {
        return s3a;
    }

    public void setS3a(Integer s3a) {
        this.s3a = s3a;
    }

    public Integer getS4() {
        return s4;
    }

    public void setS4(Integer s4) {
        this.s4 = s4;
    }

    public Integer getM() {
        return m;
    }

    public void setM(Integer m) {
        this.m = m;
    }

    public Integer getSp() {
        return sp;
    }

    public void setSp(Integer sp) {
        this.sp = sp;
    }

    public Double getSw() {
        return sw;
    }

    public void setSw(Double sw) {
        this.sw = sw;
    }

    public String getWarstwa() {
        return warstwa;
    }

    public void setWarstwa(String warstwa) {
        this.warstwa = warstwa;
    }

    public String getPrzelZPow() {
        return przelZPow;
    }

    public void setPrzelZPow(String przelZPow) {
        this.przelZPow = przelZPow;
    }
}
