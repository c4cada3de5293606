/*
 * Carries the single urzadz value of a g_urzadz row, with its table and column names as constants.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

public class GUrzadz {
    public static final String TABLE_NAME = "g_urzadz";
    public static final String URZADZ = "urzadz";

    public final String urzadz;

    public GUrzadz(String urzadz) {
        this.urzadz = urzadz;
    }
}
