/*
 * Holds one row of the d_typ_naw_sl table as final public fields, with table and column names as
 * constants. Its rodz_naw_k column has the same name as the first column of DRodzNawSl, and its
 * own typ_naw_k column matches the one in DMatNawSl.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.dictionaries;

public class DTypNawSl {
    public static final String TABLE_NAME = "d_typ_naw_sl";
    public static final String TYP_NAW_K = "typ_naw_k";
    public static final String TYP_NAW_OP = "typ_naw_op";
    public static final String TYP_NAW_NR = "typ_naw_nr";
    public static final String RODZ_NAW_K = "rodz_naw_k";

    public final String typNawK;
    public final String typNawOp;
    public final Integer typNawNr;
    public final String rodzNawK;

    public DTypNawSl(String typNawK, String typNawOp, Integer typNawNr, String rodzNawK) {
        this.typNawK = typNawK;
        this.typNawOp = typNawOp;
        this.typNawNr = typNawNr;
        this.rodzNawK = rodzNawK;
    }
}
