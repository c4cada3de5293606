/*
 * Holds the inputs for one print: the map extent, the numeric code of its CRS, and a title that
 * may be null or empty.
 */
package pl.com.jaldetra.pdfprint.model;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

public class PrintRequestParams {
    public final MapExtent printExtent;
    public final int extentCrs;
    public final String title;

    public PrintRequestParams(MapExtent printExtent, int extentCrs, String title) {
        this.printExtent = printExtent;
        this.extentCrs = extentCrs;
        this.title = title;
    }
}
