/*
 * Maps each row of the ac_opispow table to one object through ORMLite annotations, so a DAO built
 * for this class reads and writes rows without hand-written SQL. The string constants name the
 * columns, and the annotations reference them, so query code can reuse the same names instead of
 * repeating literals. Fields are private and are filled by ORMLite when rows are loaded. The
 * public getters and setters give the rest of the program plain access, with no checks or
 * conversions. Rows are identified by lok, which the caller must supply because nothing generates
 * it.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * ORMLite takes the table name from this annotation. No constructor is declared, so the implicit
 * no-argument constructor is the one ORMLite uses to create instances when it reads rows.
 */
@DatabaseTable(tableName = AcOpispow.TABLE_NAME)
public class AcOpispow {
    /**
     * Compile-time constant so it can appear in the annotation above; changing its value changes
     * the table that every DAO and query for this class addresses.
     */
    public static final String TABLE_NAME = "ac_opispow";

    public static final String LOK = "lok";
    public static final String ST_PIL = "st_pil";
    public static final String OCHRONA = "ochrona";
    public static final String M1WM = "m1wm";
    public static final String TER_PODM = "ter_podm";
    public static final String TER_JAR = "ter_jar";
    public static final String TER_FAL = "ter_fal";
    public static final String POW_MAN = "pow_man";
    public static final String POW_ZRED = "pow_zred";
    public static final String POW_PROB = "pow_prob";
    public static final String POW_ODN = "pow_odn";
    public static final String STOK = "stok";
    public static final String WSP_TRUD = "wsp_trud";
    public static final String WSP_TRUD_ST = "wsp_trud_st";
    public static final String NR_RAPT = "nr_rapt";
    public static final String ODL_ZR_W = "odl_zr_w";
    public static final String ODL_ZR_S = "odl_zr_s";
    public static final String PR_ZR_W = "pr_zr_w";
    public static final String PR_ZR_S = "pr_zr_s";
    public static final String ODL_POD_W = "odl_pod_w";
    public static final String ODL_POD_S = "odl_pod_s";
    public static final String PR_POD_W = "pr_pod_w";
    public static final String PR_POD_S = "pr_pod_s";
    public static final String ZR_KONNA = "zr_konna";
    public static final String ZR_ROL = "zr_rol";
    public static final String ZR_SPEC = "zr_spec";
    public static final String ST_ZRYW = "st_zryw";
    public static final String CZPOZYSKDREWNA = "czpozyskdrewna";
    public static final String ST_TRUD_POZ = "st_trud_poz";
    public static final String GRUB_IGL = "grub_igl";
    public static final String GRUB_LIS = "grub_lis";
    public static final String DROB_IGL = "drob_igl";
    public static final String DROB_LIS = "drob_lis";
    public static final String WARTOSC = "wartosc";
    public static final String KOD_UZ = "kod_uz";
    public static final String UWAGA = "uwaga";
    public static final String DAT_WPROW = "dat_wprow";
    public static final String DAT_KOR = "dat_kor";
    /**
     * The constant is spelled NEAGATYW but holds the column name negatyw and is bound to the
     * negatyw field; query code must refer to it by this spelling.
     */
    public static final String NEAGATYW = "negatyw";
    public static final String ZANIED = "zanied";
    public static final String P_POD_30 = "p_pod_30";
    public static final String PR_POD = "pr_pod";
    public static final String WYS_POD = "wys_pod";
    public static final String NAB_S3 = "nab_s3";
    public static final String NAB_S4 = "nab_s4";
    public static final String NAB_M = "nab_m";


    /**
     * Primary key given by the caller (id = true, not generatedId), so lok must be set before a
     * create. A create with a lok already in the table is rejected by the key constraint, while
     * createOrUpdate updates that row instead; queryForId, update and delete all locate the row by
     * this value. canBeNull = false puts NOT NULL on the column in any table ORMLite creates from
     * this class.
     */
    @DatabaseField(canBeNull = false, columnName = LOK, id = true)
    private Long lok;

    @DatabaseField(columnName = STOK)
    private String stok;

    @DatabaseField(columnName = P_POD_30)
    private String pPod30;

    /**
     * Numeric columns use wrapper types such as Integer and Float so a NULL column reads back as
     * null; unboxing such a value into int or float in calling code throws NullPointerException.
     */
    @DatabaseField(columnName = PR_POD)
    private Integer prPod;
    @DatabaseField(columnName = WYS_POD)
    private Integer wysPod;

    @DatabaseField(columnName = NAB_S3)
    private String nabS3;

    @DatabaseField(columnName = NAB_S4)
    private String nabS4;
    @DatabaseField(columnName = NAB_M)
    private String nabM;

    @DatabaseField(columnName = NEAGATYW)
    private String negatyw;

    @DatabaseField(columnName = ZANIED)
    private String zanied;

    @DatabaseField(columnName = ST_PIL)
    private String stPil;
    @DatabaseField(columnName = OCHRONA)
    private String ochrona;
    @DatabaseField(columnName = POW_MAN)
    private Integer powMan;
    @DatabaseField(columnName = POW_ZRED)
    private Integer powZred;
    @DatabaseField(columnName = POW_PROB)
    private Integer powProb;
    @DatabaseField(columnName = POW_ODN)
    private Integer powOdn;

    @DatabaseField(columnName = M1WM)
    private Integer m1wm;
    @DatabaseField(columnName = TER_PODM)
    private String terPodm;
    @DatabaseField(columnName = TER_JAR)
    private String terJar;
    @DatabaseField(columnName = TER_FAL)
    private String terFal;
    /**
     * Float keeps a 24-bit mantissa, so whole numbers above 16777216 are not held exactly:
     * 16777217 reads back as 16777216. The same limit applies to every Float field below.
     */
    @DatabaseField(columnName = WSP_TRUD)
    private Float wspTrud;
    @DatabaseField(columnName = WSP_TRUD_ST)
    private Float wspTrudSt;
    @DatabaseField(columnName = NR_RAPT)
    private Integer nrRapt;
    @DatabaseField(columnName = ODL_ZR_W)
    private Integer odlZrW;
    @DatabaseField(columnName = ODL_ZR_S)
    private Integer odlZrS;
    @DatabaseField(columnName = PR_ZR_W)
    private Integer prZrW;
    @DatabaseField(columnName = PR_ZR_S)
    private Integer prZrS;
    @DatabaseField(columnName = ODL_POD_W)
    private Integer odlPodW;
    @DatabaseField(columnName = ODL_POD_S)
    private Integer odlPodS;
    @DatabaseField(columnName = PR_POD_W)
    private Integer prPodW;
    @DatabaseField(columnName = PR_POD_S)
    private Integer prPodS;
    @DatabaseField(columnName = ST_ZRYW)
    private Integer stZryw;
    @DatabaseField(columnName = CZPOZYSKDREWNA)
    private String czpozyskdrewna;
    @DatabaseField(columnName = ST_TRUD_POZ)
    private Integer stTrudPoz;
    @DatabaseField(columnName = GRUB_IGL)
    private Float grubIgl;
    @DatabaseField(columnName = GRUB_LIS)
    private Float grubLis;
    @DatabaseField(columnName = DROB_IGL)
    private Float drobIgl;
    @DatabaseField(columnName = DROB_LIS)
    private Float drobLis;

    @DatabaseField(columnName = WARTOSC)
    private Float wartosc;

    /**
     * DATE_STRING stores the Date as text in the pattern yyyy-MM-dd and parses it back on read, so
     * the time of day is dropped: a value set at 14:30 reads back as midnight of the same day in
     * the default time zone.
     */
    @DatabaseField(columnName = DAT_WPROW, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date datWprow;
    /**
     * Same text storage and day-only precision as datWprow.
     */
    @DatabaseField(columnName = DAT_KOR, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date datKor;
    @DatabaseField(columnName = KOD_UZ)
    private String kodUz;
    @DatabaseField(columnName = UWAGA)
    private String uwaga;


    @DatabaseField(columnName = ZR_KONNA)
    private Integer zrKonna;
    @DatabaseField(columnName = ZR_ROL)
    private Integer zrRol;
    @DatabaseField(columnName = ZR_SPEC)
    private Integer zrSpec;


    /**
     * ORMLite reads and writes the private fields directly because useGetSet is not set, so these
     * accessors serve only calling code. A setter changes the object alone, and the row changes
     * only when the object is passed to a DAO create or update.
     */
    public Long getLok() {
        return lok;
    }

    /**
     * Changing lok on an object that was read from the table makes a later update target the row
     * with the new key, not the row the object came from.
     */
    public void setLok(Long lok) {
        this.lok = lok;
    }

    public String getStPil() {
        return stPil;
    }

    public void setStPil(String stPil) {
        this.stPil = stPil;
    }

    public String getOchrona() {
        return ochrona;
    }

    public void setOchrona(String ochrona) {
        this.ochrona = ochrona;
    }

    public Integer getPowMan() {
        return powMan;
    }

    public void setPowMan(Integer powMan) {
        this.powMan = powMan;
    }

    public Integer getPowZred() {
        return powZred;
    }

    public void setPowZred(Integer powZred) {
        this.powZred = powZred;
    }

    public Integer getPowProb() {
        return powProb;
    }

    public void setPowProb(Integer powProb) {
        this.powProb = powProb;
    }

    public Integer getPowOdn() {
        return powOdn;
    }

    public void setPowOdn(Integer powOdn) {
        this.powOdn = powOdn;
    }

    public Float getWspTrud() {
        return wspTrud;
    }

    public void setWspTrud(Float wspTrud) {
        this.wspTrud = wspTrud;
    }

    public Float getWspTrudSt() {
        return wspTrudSt;
    }

    public void setWspTrudSt(Float wspTrudSt) {
        this.wspTrudSt = wspTrudSt;
    }

    public Integer getNrRapt() {
        return nrRapt;
    }

    public void setNrRapt(Integer nrRapt) {
        this.nrRapt = nrRapt;
    }

    public Integer getOdlZrW() {
        return odlZrW;
    }

    public void setOdlZrW(Integer odlZrW) {
        this.odlZrW = odlZrW;
    }

    public Integer getOdlZrS() {
        return odlZrS;
    }

    public void setOdlZrS(Integer odlZrS) {
        this.odlZrS = odlZrS;
    }

    public Integer getPrZrW() {
        return prZrW;
    }

    public void setPrZrW(Integer prZrW) {
        this.prZrW = prZrW;
    }

    public Integer getPrZrS() {
        return prZrS;
    }

    public void setPrZrS(Integer prZrS) {
        this.prZrS = prZrS;
    }

    public Integer getOdlPodW() {
        return odlPodW;
    }

    public void setOdlPodW(Integer odlPodW) {
        this.odlPodW = odlPodW;
    }

    public Integer getOdlPodS() {
        return odlPodS;
    }

    public void setOdlPodS(Integer odlPodS) {
        this.odlPodS = odlPodS;
    }

    public Integer getPrPodW() {
        return prPodW;
    }

    public void setPrPodW(Integer prPodW) {
        this.prPodW = prPodW;
    }

    public Integer getPrPodS() {
        return prPodS;
    }

    public void setPrPodS(Integer prPodS) {
        this.prPodS = prPodS;
    }

    public Integer getStZryw() {
        return stZryw;
    }

    public void setStZryw(Integer stZryw) {
        this.stZryw = stZryw;
    }

    public String getCzpozyskdrewna() {
        return czpozyskdrewna;
    }

    public void setCzpozyskdrewna(String czpozyskdrewna) {
        this.czpozyskdrewna = czpozyskdrewna;
    }

    public Integer getStTrudPoz() {
        return stTrudPoz;
    }

    public void setStTrudPoz(Integer stTrudPoz) {
        this.stTrudPoz = stTrudPoz;
    }

    public Integer getZrKonna() {
        return zrKonna;
    }

    public void setZrKonna(Integer zrKonna) {
        this.zrKonna = zrKonna;
    }

    public Integer getZrRol() {
        return zrRol;
    }

    public void setZrRol(Integer zrRol) {
        this.zrRol = zrRol;
    }

    public Integer getZrSpec() {
        return zrSpec;
    }

    public void setZrSpec(Integer zrSpec) {
        this.zrSpec = zrSpec;
    }

    public String getZanied() {
        return zanied;
    }

    public void setZanied(String zanied) {
        this.zanied = zanied;
    }

    /**
     * The lowercase p after get follows the field name pPod30; ORMLite does not look at accessor
     * names here, so renaming this method affects only its callers.
     */
    public String getpPod30() {
        return pPod30;
    }

    public void setpPod30(String pPod30) {
        this.pPod30 = pPod30;
    }

    public Integer getPrPod() {
        return prPod;
    }

    public void setPrPod(Integer prPod) {
        this.prPod = prPod;
    }
    public Integer getWysPod() {
        return wysPod;
    }

    public void setWysPod(Integer wysPod) {
        this.wysPod = wysPod;
    }

    public String getNabS3() {
        return nabS3;
    }

    public void setNabS3(String nabS3) {
        this.nabS3 = nabS3;
    }

    public String getNabS4() {
        return nabS4;
    }

    public void setNabS4(String nabS4) {
        this.nabS4 = nabS4;
    }

    public String getNabM() {
        return nabM;
    }

    public void setNabM(String nabM) {
        this.nabM = nabM;
    }

    public Integer getM1wm() {
        return m1wm;
    }

    public void setM1wm(Integer m1wm) {
        this.m1wm = m1wm;
    }

    public String getTerPodm() {
        return terPodm;
    }

    public void setTerPodm(String terPodm) {
        this.terPodm = terPodm;
    }

    public String getTerJar() {
        return terJar;
    }

    public void setTerJar(String terJar) {
        this.terJar = terJar;
    }

    public String getTerFal() {
        return terFal;
    }

    public void setTerFal(String terFal) {
        this.terFal = terFal;
    }

    public String getNegatyw() {
        return negatyw;
    }

    public void setNegatyw(String negatyw) {
        this.negatyw = negatyw;
    }

    public String getStok() {
        return stok;
    }

    public void setStok(String stok) {
        this.stok = stok;
    }

    public Float getGrubIgl() {
        return grubIgl;
    }

    public void setGrubIgl(Float grubIgl) {
        this.grubIgl = grubIgl;
    }

    public Float getGrubLis() {
        return grubLis;
    }

    public void setGrubLis(Float grubLis) {
        this.grubLis = grubLis;
    }

    public Float getDrobIgl() {
        return drobIgl;
    }

    public void setDrobIgl(Float drobIgl) {
        this.drobIgl = drobIgl;
    }

    public Float getDrobLis() {
        return drobLis;
    }

    public void setDrobLis(Float drobLis) {
        this.drobLis = drobLis;
    }

    public Float getWartosc() {
        return wartosc;
    }

    public void setWartosc(Float wartosc) {
        this.wartosc = wartosc;
    }

    /**
     * Returns the stored Date object itself, so mutating it changes this entity's value; after a
     * save only the calendar day survives because of the DATE_STRING format.
     */
    public Date getDatWprow() {
        return datWprow;
    }

    public void setDatWprow(Date datWprow) {
        this.datWprow = datWprow;
    }

    public Date getDatKor() {
        return datKor;
    }

    /**
     * Accepts null, which ORMLite writes as NULL, since this column is not declared with canBeNull
     * = false.
     */
    public void setDatKor(Date datKor) {
        this.datKor = datKor;
    }

    public String getKodUz() {
        return kodUz;
    }

    public void setKodUz(String kodUz) {
        this.kodUz = kodUz;
    }

    public String getUwaga() {
        return uwaga;
    }

    public void setUwaga(String uwaga) {
        this.uwaga = uwaga;
    }
}
