/*
 * Holds the tile grid parameters of one zoom level of a tile table, with every field required and
 * checked in the constructor. equals and hashCode use zoomLevel alone. As a result, matrices from
 * different tables with the same level count as equal, and a set keeps at most one matrix per zoom
 * level.
 */
package pl.com.norveno.android.amldata.geopackage.model;

import android.text.TextUtils;

import pl.com.norveno.android.exceptions.gpkg.GpkgContentInvalidException;

public class GpkgTileMatrix {

    public final String tableName;
    public final Integer zoomLevel;
    public final Integer matrixHeight;
    public final Integer matrixWidth;
    public final Double pixelXSize;
    public final Double pixelYSize;
    public final Integer tileHeight;
    public final Integer tileWidth;

    public GpkgTileMatrix(String tableName, Integer zoomLevel, Integer matrixHeight, Integer matrixWidth,
                          Double pixelXSize, Double pixelYSize, Integer tileHeight, Integer tileWidth) throws GpkgContentInvalidException {
        this.tableName = tableName;
        this.zoomLevel = zoomLevel;
        this.matrixHeight = matrixHeight;
        this.matrixWidth = matrixWidth;
        this.pixelXSize = pixelXSize;
        this.pixelYSize = pixelYSize;
        this.tileHeight = tileHeight;
        this.tileWidth = tileWidth;
        validateMe();
    }

    /**
     * All eight fields must be present. The message names the first gap in the order tableName,
     * zoomLevel, matrixHeight, matrixWidth, pixelXSize, pixelYSize, tileHeight, tileWidth.
     */
    private void validateMe() throws GpkgContentInvalidException {
        if (TextUtils.isEmpty(tableName) || zoomLevel == null || matrixHeight == null || matrixWidth == null ||
                pixelXSize == null || pixelYSize == null || tileHeight == null || tileWidth == null) {
            throw new GpkgContentInvalidException("empty field " +
                    (!TextUtils.isEmpty(tableName) ? (zoomLevel != null ? (matrixHeight != null ? (matrixWidth != null ? (pixelXSize != null ? (pixelYSize != null ? (tileHeight == null ? "tileHeight" : "tileWidth") : "pixelYSize") : "pixelXSize") : "matrixWidth") : "matrixHeight") : "zoomLevel") : "tableName"));
        }
    }

    /**
     * Compares only zoomLevel and ignores tableName and sizes. Validation guarantees zoomLevel is
     * non-null, so the equals call on it cannot throw.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GpkgTileMatrix that = (GpkgTileMatrix) o;

        return zoomLevel.equals(that.zoomLevel);
    }

    /**
     * Returns the unboxed zoom level, so level 5 hashes to 5. This stays consistent with equals
     * because equal levels always give equal hashes.
     */
    @Override
    public int hashCode() {
        return zoomLevel;
    }
}
