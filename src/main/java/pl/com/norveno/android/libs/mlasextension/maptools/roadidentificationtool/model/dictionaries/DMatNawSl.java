/*
 * Holds one row of the d_mat_naw_sl table as final public fields, with table and column names as
 * constants. Its typ_naw_k column has the same name as the first column of DTypNawSl, so the two
 * tables can be matched on that string.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.dictionaries;

public class DMatNawSl {
    public static final String TABLE_NAME = "d_mat_naw_sl";
    public static final String MAT_NAW_K = "mat_naw_k";
    public static final String MAT_NAW_OP = "mat_naw_op";
    public static final String MAT_NAW_NR = "mat_naw_nr";
    public static final String TYP_NAW_K = "typ_naw_k";

    public final String matNawK;
    public final String matNawOp;
    public final Integer matNawNr;
    public final String typNawK;

    public DMatNawSl(String matNawK, String matNawOp, Integer matNawNr, String typNawK) {
        this.matNawK = matNawK;
        this.matNawOp = matNawOp;
        this.matNawNr = matNawNr;
        this.typNawK = typNawK;
    }
}
