/*
 * Holds one row of the d_podbud_sl table as final public fields set by the constructor, with the
 * table and column names kept as string constants.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.dictionaries;

public class DPodbudSl {
    public static final String TABLE_NAME = "d_podbud_sl";
    public static final String PODBUD_K = "podbud_k";
    public static final String PODBUD_OP = "podbud_op";
    public static final String PODBUD_NR = "podbud_nr";

    public final String podbudK;
    public final String podbudOp;
    /**
     * Boxed Integer, so null is accepted.
     */
    public final Integer podbudNr;

    public DPodbudSl(String podbudK, String podbudOp, Integer podbudNr) {
        this.podbudK = podbudK;
        this.podbudOp = podbudOp;
        this.podbudNr = podbudNr;
    }
}
