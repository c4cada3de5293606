/*
 * Holds one row of the d_zrodlo_sl table as final public fields set by the constructor, with the
 * table and column names kept as string constants.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.dictionaries;

public class DZrodloSl {
    public static final String TABLE_NAME = "d_zrodlo_sl";
    public static final String ZRODLO_K = "zrodlo_k";
    public static final String ZRODLO_OP = "zrodlo_op";
    public static final String ZRODLO_NR = "zrodlo_nr";

    public final String zrodloK;
    public final String zrodloOp;
    /**
     * Boxed Integer, so null is accepted.
     */
    public final Integer zrodloNr;

    public DZrodloSl(String zrodloK, String zrodloOp, Integer zrodloNr) {
        this.zrodloK = zrodloK;
        this.zrodloOp = zrodloOp;
        this.zrodloNr = zrodloNr;
    }
}
