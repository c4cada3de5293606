/*
 * Holds one row of the d_wlasn_sl table as final public fields set by the constructor, with the
 * table and column names kept as constants.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.dictionaries;

public class DWlasnSl {
    public static final String TABLE_NAME = "d_wlasn_sl";
    public static final String WLASN_K = "wlasn_k";
    public static final String WLASN_OP = "wlasn_op";
    public static final String WLASN_NR = "wlasn_nr";

    public final String wlasnK;
    public final String wlasnOp;
    /**
     * Boxed Integer, so null is accepted.
     */
    public final Integer wlasnNr;

    public DWlasnSl(String wlasnK, String wlasnOP, Integer wlasnNR) {
        this.wlasnK = wlasnK;
        this.wlasnOp = wlasnOP;
        this.wlasnNr = wlasnNR;
    }
}
