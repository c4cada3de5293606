/*
 * Holds the bounding box and srsId of a tile matrix set, with every field required and checked in
 * the constructor. The box can be read back as a MapExtent.
 */
package pl.com.norveno.android.amldata.geopackage.model;

import android.text.TextUtils;

import pl.com.norveno.android.exceptions.gpkg.GpkgContentInvalidException;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

public class GpkgTileMatrixSet {

    public final String tableName;
    public final Double maxX;
    public final Double maxY;
    public final Double minX;
    public final Double minY;
    public final Integer srsId;

    public GpkgTileMatrixSet(String tableName, Double maxX, Double maxY, Double minX, Double minY, Integer srsId) throws GpkgContentInvalidException {
        this.tableName = tableName;
        this.maxX = maxX;
        this.maxY = maxY;
        this.minX = minX;
        this.minY = minY;
        this.srsId = srsId;
        validateMe();
    }

    /**
     * Reports the first missing field in the order tableName, maxX, maxY, minX, minY, srsId.
     */
    private void validateMe() throws GpkgContentInvalidException {
        if (TextUtils.isEmpty(tableName) || maxX == null || maxY == null || minX == null || minY == null || srsId == null) {
            throw new GpkgContentInvalidException("empty field " +
                    (!TextUtils.isEmpty(tableName) ? (maxX != null ? (maxY != null ? (minX != null ? (minY == null ? "minY" : "srsId") : "minX") : "maxY") : "maxX") : "tableName"));
        }
    }

    /**
     * Arguments go in min-x, min-y, max-x, max-y order. Unlike the contents extent, validation
     * guarantees all four values are non-null here.
     */
    public MapExtent getMatrixSetExtent() {
        return new MapExtent(minX, minY, maxX, maxY);
    }

}
