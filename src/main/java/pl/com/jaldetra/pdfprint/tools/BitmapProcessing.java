/*
 * Trims a tile bitmap to the part that lies inside a print extent, working out pixel margins from
 * map-unit overhangs and the resolution.
 */
package pl.com.jaldetra.pdfprint.tools;

import android.graphics.Bitmap;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

public class BitmapProcessing {

    /**
     * Method is used for cropping tiles which are out of printExtent
     */
    public static Bitmap cropTileImage(double res, Bitmap bitmap, MapExtent extent, MapExtent printExtent) {
        // A side stays at zero when the tile does not extend past the print extent on that side.
        int startX = 0, endX = 0, startY = 0, endY = 0;
        // The overhang in map units divided by res (map units per pixel) gives the pixels to trim,
        // and the given extent is set in place to the print bound; for example, min X 100, print
        // min X 130 and res 10 trim 3 pixels and set min X to 130.
        if (extent.getMinX() < printExtent.getMinX()) {
            startX = (int) ((printExtent.getMinX() - extent.getMinX()) / res);
            extent.setMinX(extent.getMinX() + (printExtent.getMinX() - extent.getMinX()));
        }

        if (extent.getMaxX() > printExtent.getMaxX()) {
            endX = (int) ((extent.getMaxX() - printExtent.getMaxX()) / res);
            extent.setMaxX(extent.getMaxX() - (extent.getMaxX() - printExtent.getMaxX()));
        }

        if (extent.getMinY() < printExtent.getMinY()) {
            startY = (int) ((printExtent.getMinY() - extent.getMinY()) / res);
            extent.setMinY(extent.getMinY() + (printExtent.getMinY() - extent.getMinY()));
        }

        if (extent.getMaxY() > printExtent.getMaxY()) {
            endY = (int) ((extent.getMaxY() - printExtent.getMaxY()) / res);
            extent.setMaxY(extent.getMaxY() - (extent.getMaxY() - printExtent.getMaxY()));
        }
        // Returns null when the trims leave no width or no height, so callers must handle a
        // missing tile.
        if ((bitmap.getWidth() - endX - startX) > 0 && (bitmap.getHeight() - startY - endY) > 0) {
            return Bitmap.createBitmap(bitmap, startX, endY, (bitmap.getWidth() - endX - startX), (bitmap.getHeight() - startY - endY));
        } else {
            return null;
        }
    }
}
