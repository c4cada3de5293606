/*
 * Holds one row of the d_zalec_sl table as final public fields, with table and column names as
 * constants. Its zalec_k column name is the same string as DZalecenie.ZALEC_K.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.dictionaries;

public class DZalecSl {
    public static final String TABLE_NAME = "d_zalec_sl";
    public static final String ZALEC_K = "zalec_k";
    public static final String ZALEC_OP = "zalec_op";
    public static final String ZALEC_NR = "zalec_nr";

    public final String zalecK;
    public final String zalecOp;
    public final Integer zalecNr;

    /**
     * Stores all three arguments as given, without null checks.
     */
    public DZalecSl(String zalecK, String zalecOp, Integer zalecNr) {
        this.zalecK = zalecK;
        this.zalecOp = zalecOp;
        this.zalecNr = zalecNr;
    }
}
