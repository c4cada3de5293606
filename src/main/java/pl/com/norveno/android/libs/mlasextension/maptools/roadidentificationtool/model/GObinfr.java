/*
 * Carries the single kod_ob value of a g_obinfr row, with its table and column names as constants.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

public class GObinfr {
    public static final String TABLE_NAME = "g_obinfr";
    public static final String KOD_OB = "kod_ob";

    public final String kodOb;

    public GObinfr(String kodOb) {
        this.kodOb = kodOb;
    }
}
