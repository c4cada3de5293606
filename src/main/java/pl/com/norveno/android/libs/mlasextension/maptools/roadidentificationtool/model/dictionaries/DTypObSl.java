/*
 * Holds one row of the d_typ_ob_sl table as final public fields set by the constructor, with the
 * table and column names kept as constants.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.dictionaries;

public class DTypObSl {
    public static final String TABLE_NAME = "d_typ_ob_sl";
    public static final String TYP_OB_K = "typ_ob_k";
    public static final String TYP_OB_OP = "typ_ob_op";
    public static final String TYP_OB_NR = "typ_ob_nr";

    public final String typObK;
    public final String typObOp;
    /**
     * Boxed Integer, so null is accepted.
     */
    public final Integer typObNr;

    public DTypObSl(String typObK, String typObOp, Integer typObNr) {
        this.typObK = typObK;
        this.typObOp = typObOp;
        this.typObNr = typObNr;
    }
}
