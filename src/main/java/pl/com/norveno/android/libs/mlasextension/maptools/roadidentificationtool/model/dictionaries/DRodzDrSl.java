/*
 * Holds one row of the d_rodz_dr_sl table as final public fields, with table and column names as
 * constants. Its wlasn_k column has the same name as the first column of DWlasnSl, so the two
 * tables can be matched on that string.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.dictionaries;

public class DRodzDrSl {
    public static final String TABLE_NAME = "d_rodz_dr_sl";
    public static final String RODZ_DR_K = "rodz_dr_k";
    public static final String RODZ_DR_OP = "rodz_dr_op";
    public static final String RODZ_DR_NR = "rodz_dr_nr";
    public static final String WLASN_K = "wlasn_k";

    public final String rodzDrK;
    public final String rodzDrOp;
    public final Integer rodzDrNr;
    public final String wlasnK;

    public DRodzDrSl(String rodzDrK, String rodzDrOp, Integer rodzDrNr, String wlasnK) {
        this.rodzDrK = rodzDrK;
        this.rodzDrOp = rodzDrOp;
        this.rodzDrNr = rodzDrNr;
        this.wlasnK = wlasnK;
    }
}
