/*
 * Maps rows of the ac_udz_prj table to objects through ORMLite, binding each private field to the
 * column named by one of the string constants. ORMLite fills the fields when rows are read.
 * Calling code reads and changes them through getters and setters that do no checking. Each row is
 * found by its lok value.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The table name is given by TABLE_NAME, which this annotation uses.
 * Queries built from TABLE_NAME address the same table as the one this class reads and
 * writes.
 */
@DatabaseTable(tableName = AcUdzPrj.TABLE_NAME)
public class AcUdzPrj {
    public static final String TABLE_NAME = "ac_udz_prj";

    public static final String LOK = "lok";
    public static final String GAT_KOD = "gat_kod";
    public static final String GAT_KOD_O = "gat_kod_o";
    public static final String GAT_KOD_P = "gat_kod_p";
    public static final String S2A_KR_OBL = "s2a_kr_obl";
    public static final String S2B_KR_OBL = "s2b_kr_obl";
    public static final String S2A_KR_PRJ = "s2a_kr_prj";
    public static final String S2B_KR_PRJ = "s2b_kr_prj";

    /**
     * Primary key set by the caller; nothing generates it, so it must be assigned before a create.
     * queryForId, update and delete find the row by this value.
     */
    @DatabaseField(columnName = LOK, id = true)
    private Long lok;
    /**
     * Three separate String columns, each bound by its own constant; none is declared NOT NULL, so
     * any of them may read back as null.
     */
    @DatabaseField(columnName = GAT_KOD)
    private String gatKod;
    @DatabaseField(columnName = GAT_KOD_O)
    private String gatKodO;
    @DatabaseField(columnName = GAT_KOD_P)
    private String gatKodP;


    /**
     * Integer wrappers keep NULL columns as null, so callers that unbox these values must check
     * for null first or get a NullPointerException.
     */
    @DatabaseField(columnName = S2A_KR_OBL)
    private Integer s2aKrObl;
    @DatabaseField(columnName = S2B_KR_OBL)
    private Integer s2bKrObl;

    @DatabaseField(columnName = S2A_KR_PRJ)
    private Integer s2aKrPrj;
    @DatabaseField(columnName = S2B_KR_PRJ)
    private Integer s2bKrPrj;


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

    public String getGatKodO() {
        return gatKodO;
    }

    public void setGatKodO(String gatKodO) {
        this.gatKodO = gatKodO;
    }

    public String getGatKodP() {
        return gatKodP;
    }

    public void setGatKodP(String gatKodP) {
        this.gatKodP = gatKodP;
    }

    public Integer getS2aKrObl() {
        return s2aKrObl;
    }

    public void setS2aKrObl(Integer s2aKrObl) {
        this.s2aKrObl = s2aKrObl;
    }

    public Integer getS2bKrObl() {
        return s2bKrObl;
    }

    public void setS2bKrObl(Integer s2bKrObl) {
        this.s2bKrObl = s2bKrObl;
    }

    public Integer getS2aKrPrj() {
        return s2aKrPrj;
    }

    public void setS2aKrPrj(Integer s2aKrPrj) {
        this.s2aKrPrj = s2aKrPrj;
    }

    public Integer getS2bKrPrj() {
        return s2bKrPrj;
    }

    public void setS2bKrPrj(Integer s2bKrPrj) {
        this.s2bKrPrj = s2bKrPrj;
    }
}
