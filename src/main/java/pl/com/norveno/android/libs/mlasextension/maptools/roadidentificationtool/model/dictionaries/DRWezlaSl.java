/*
 * Holds one row of the d_r_wezla_sl table as final public fields set by the constructor, with the
 * table and column names kept as string constants.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.dictionaries;

public class DRWezlaSl {
    public static final String TABLE_NAME = "d_r_wezla_sl";
    public static final String R_WEZLA_K = "r_wezla_k";
    public static final String R_WEZLA_OP = "r_wezla_op";
    public static final String R_WEZLA_NR = "r_wezla_nr";

    public final String rWezlaK;
    public final String rWezlaOp;

    /**
     * Boxed Integer, so null is accepted.
     */
    public final Integer rWezlaNr;

    public DRWezlaSl(String rWezlaK, String rWezlaOp, Integer rWezlaNr) {
        this.rWezlaK = rWezlaK;
        this.rWezlaOp = rWezlaOp;
        this.rWezlaNr = rWezlaNr;
    }
}
