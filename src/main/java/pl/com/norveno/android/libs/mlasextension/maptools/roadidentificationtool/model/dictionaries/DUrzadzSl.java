/*
 * Holds one row of the d_urzadz_sl table as final public fields set by the constructor, with the
 * table and column names kept as string constants.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.dictionaries;

public class DUrzadzSl {
    public static final String TABLE_NAME = "d_urzadz_sl";
    public static final String URZADZ_K = "urzadz_k";
    public static final String URZADZ_OP = "urzadz_op";
    public static final String URZADZ_NR = "urzadz_nr";

    public final String urzadzK;
    public final String urzadzOp;
    /**
     * Boxed Integer, so null is accepted.
     */
    public final Integer urzadzNr;

    public DUrzadzSl(String urzadzK, String urzadzOp, Integer urzadzNr) {
        this.urzadzK = urzadzK;
        this.urzadzOp = urzadzOp;
        this.urzadzNr = urzadzNr;
    }
}
