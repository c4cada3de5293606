/*
 * Pairs a raster's name, source size and content Uri, fixed at construction, with a description
 * that may be set later.
 */
package pl.com.jaldetra.dronedata.datamodels;

import android.net.Uri;

public class RasterItem {
    public final String name;
    public final float sourceSize;
    public final Uri uri;
    public String desc;

    public RasterItem(String name, float sourceSize, Uri uri) {
        this.name = name;
        this.sourceSize = sourceSize;
        this.uri = uri;
    }

}
