/*
 * Holds one row of the d_klasa_dr_sl table as final public fields set by the constructor, with the
 * table and column names kept as string constants beside them.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.dictionaries;

public class DKlasaDrSl {
    public static final String TABLE_NAME = "d_klasa_dr_sl";
    public static final String KLASA_DR_K = "klasa_dr_k";
    public static final String KLASA_DR_OP = "klasa_dr_op";
    public static final String KLASA_DR_NR = "klasa_dr_nr";

    public final String klasaDrK;
    public final String klasaDrOp;
    /**
     * Boxed Integer, so null is accepted here.
     */
    public final Integer klasaDrNr;

    public DKlasaDrSl(String klasaDrK, String klasaDrOp, Integer klasaDrNr){
        this.klasaDrK = klasaDrK;
        this.klasaDrOp = klasaDrOp;
        this.klasaDrNr = klasaDrNr;
    }
}
