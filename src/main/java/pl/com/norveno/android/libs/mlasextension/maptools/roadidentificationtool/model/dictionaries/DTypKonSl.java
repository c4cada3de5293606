/*
 * Holds one row of the d_typ_kon_sl table as final public fields set by the constructor, with the
 * table and column names kept as string constants.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.dictionaries;

public class DTypKonSl {
    public static final String TABLE_NAME = "d_typ_kon_sl";
    public static final String TYP_KON_K = "typ_kon_k";
    public static final String TYP_KON_OP = "typ_kon_op";
    public static final String TYP_KON_NR = "typ_kon_nr";

    public final String typKonK;
    public final String typKonOp;
    /**
     * Boxed Integer, so null is accepted.
     */
    public final Integer typKonNr;

    public DTypKonSl(String typKonK, String typKonOp, Integer typKonNr) {
        this.typKonK = typKonK;
        this.typKonOp = typKonOp;
        this.typKonNr = typKonNr;
    }
}
