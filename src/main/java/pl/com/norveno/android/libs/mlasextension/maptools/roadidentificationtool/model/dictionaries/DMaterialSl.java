/*
 * Holds one row of the d_material_sl table as final public fields set by the constructor, with the
 * table and column names as constants.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.dictionaries;

public class DMaterialSl {

    public static final String TABLE_NAME = "d_material_sl";
    public static final String MAT_K = "mat_k";
    public static final String MAT_OP = "mat_op";
    public static final String MAT_NR = "mat_nr";

    public final String matK;
    public final String matOp;
    /**
     * Boxed Integer, so null is accepted.
     */
    public final Integer matNr;

    public DMaterialSl(String matK, String matOp, Integer matNr) {
        this.matK = matK;
        this.matOp = matOp;
        this.matNr = matNr;
    }
}
