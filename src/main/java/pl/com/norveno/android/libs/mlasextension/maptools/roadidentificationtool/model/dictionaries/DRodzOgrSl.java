/*
 * Holds one row of the d_rodz_ogr_sl table as final public fields set by the constructor, with the
 * table and column names kept as string constants.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.dictionaries;

public class DRodzOgrSl {

    public static final String TABLE_NAME = "d_rodz_ogr_sl";
    public static final String RODZ_OGR_K = "rodz_ogr_k";
    public static final String RODZ_OGR_OP = "rodz_ogr_op";
    public static final String RODZ_OGR_NR = "rodz_ogr_nr";

    public final String rodzOgrK;
    public final String rodzOgrOp;
    /**
     * Boxed Integer, so null is accepted here.
     */
    public final Integer rodzOgrNr;

    public DRodzOgrSl(String rodzOgrK, String rodzOgrOp, Integer rodzOgrNr) {
        this.rodzOgrK = rodzOgrK;
        this.rodzOgrOp = rodzOgrOp;
        this.rodzOgrNr = rodzOgrNr;
    }
}
