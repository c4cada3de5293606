/*
 * Holds one row of the d_stan_sl table as final public fields set by the constructor, with the
 * table and column names as constants.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.dictionaries;

public class DStanSl {
    public static final String TABLE_NAME = "d_stan_sl";
    public static final String STAN_K = "stan_k";
    public static final String STAN_OP = "stan_op";
    public static final String STAN_NR = "stan_nr";

    public final String stanK;
    public final String stanOp;
    /**
     * Boxed Integer, so null is accepted.
     */
    public final Integer stanNr;

    public DStanSl(String stanK, String stanOp, Integer stanNr) {
        this.stanK = stanK;
        this.stanOp = stanOp;
        this.stanNr = stanNr;
    }
}
