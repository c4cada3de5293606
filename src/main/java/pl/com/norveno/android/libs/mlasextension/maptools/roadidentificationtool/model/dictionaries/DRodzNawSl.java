/*
 * Holds one row of the d_rodz_naw_sl table as final public fields set by the constructor, with the
 * table and column names kept as string constants.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.dictionaries;

public class DRodzNawSl {

    public static final String TABLE_NAME = "d_rodz_naw_sl";
    public static final String RODZ_NAW_K = "rodz_naw_k";
    public static final String RODZ_NAW_OP = "rodz_naw_op";
    public static final String RODZ_NAW_NR = "rodz_naw_nr";


    public final String rodzNawK;
    public final String rodzNawOp;
    /**
     * Boxed Integer, so null is accepted here.
     */
    public final Integer rodzNawNr;


    public DRodzNawSl(String rodzNawK, String rodzNawOp, Integer rodzNawNr) {
        this.rodzNawK = rodzNawK;
        this.rodzNawOp = rodzNawOp;
        this.rodzNawNr = rodzNawNr;
    }
}
