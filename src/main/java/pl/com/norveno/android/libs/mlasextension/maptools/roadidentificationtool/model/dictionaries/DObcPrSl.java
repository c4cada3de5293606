/*
 * Holds one row of the d_obc_pr_sl table as final public fields set by the constructor, with the
 * table and column names kept as constants.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.dictionaries;

public class DObcPrSl {
    public static final String TABLE_NAME = "d_obc_pr_sl";
    public static final String OBC_PR_K = "obc_pr_k";
    public static final String OBC_PR_OP = "obc_pr_op";
    public static final String OBC_PR_NR = "obc_pr_nr";

    public final String obcPrK;
    public final String obcPrOp;
    /**
     * Boxed Integer, so null is accepted.
     */
    public final Integer obcPrNr;

    public DObcPrSl(String obcPrK, String obcPrOp, Integer obcPrNr) {
        this.obcPrK = obcPrK;
        this.obcPrOp = obcPrOp;
        this.obcPrNr = obcPrNr;
    }
}
