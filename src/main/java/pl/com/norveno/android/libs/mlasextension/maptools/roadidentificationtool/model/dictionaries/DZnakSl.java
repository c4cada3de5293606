/*
 * Holds one row of the d_znak_sl table as final public fields set by the constructor, with the
 * table and column names as constants.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.dictionaries;

public class DZnakSl {
    public static final String TABLE_NAME = "d_znak_sl";
    public static final String ZNAK_K = "znak_k";
    public static final String ZNAK_OP = "znak_op";
    public static final String ZNAK_NR = "znak_nr";

    public final String znakK;
    public final String znakOp;
    /**
     * Boxed Integer, so null is accepted.
     */
    public final Integer znakNr;

    public DZnakSl(String znakK, String znakOp, Integer znakNr) {
        this.znakK = znakK;
        this.znakOp = znakOp;
        this.znakNr = znakNr;
    }
}
