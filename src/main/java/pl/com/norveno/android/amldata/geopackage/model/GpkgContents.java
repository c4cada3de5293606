/*
 * Holds one GeoPackage contents row as immutable public fields and validates it in the
 * constructor, so a row missing a required field is never returned. Only tableName, dataType and
 * lastChange are required. The bounds and srsId may be null, and getLayerExtent passes the bounds
 * to a MapExtent as they are.
 */
package pl.com.norveno.android.amldata.geopackage.model;

import android.text.TextUtils;

import java.util.Date;

import pl.com.norveno.android.exceptions.gpkg.GpkgContentInvalidException;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

public class GpkgContents {

    public final String tableName;
    public final String dataType;
    public final String description;
    public final String identifier;
    public final Date lastChange;
    public final Double maxX;
    public final Double maxY;
    public final Double minX;
    public final Double minY;
    public final Integer srsId;

    public GpkgContents(String tableName, String dataType, String description, String identifier, Date lastChange, Double maxX, Double maxY, Double minX, Double minY, Integer srsId) throws GpkgContentInvalidException {
        this.tableName = tableName;
        this.dataType = dataType;
        this.description = description;
        this.identifier = identifier;
        this.lastChange = lastChange;
        this.maxX = maxX;
        this.maxY = maxY;
        this.minX = minX;
        this.minY = minY;
        this.srsId = srsId;
        validateMe();
    }

    private void validateMe() throws GpkgContentInvalidException {
        // The message names only the first missing field, checked in the order tableName,
        // dataType, lastChange. For example, an empty tableName together with a null lastChange
        // yields "empty field tableName". TextUtils.isEmpty treats null and "" alike.
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(dataType) || lastChange == null) {
            throw new GpkgContentInvalidException("empty field " +
                    (!TextUtils.isEmpty(tableName) ? (TextUtils.isEmpty(dataType) ? "dataType" : "lastChange") : "tableName"));
        }
    }

    /**
     * Arguments go in min-x, min-y, max-x, max-y order. None of the bounds is validated, so null
     * values reach MapExtent unchanged.
     */
    public MapExtent getLayerExtent() {
        return new MapExtent(minX, minY, maxX, maxY);
    }

}
