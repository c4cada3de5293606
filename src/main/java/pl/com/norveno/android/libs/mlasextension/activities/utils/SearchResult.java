/*
 * Immutable record of one matching feature row produced by SearchResultsLoader. It holds where the
 * row lives, the area to zoom to, which attributes matched with what values, and whether its layer
 * is shown on the current map.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import java.util.List;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

public class SearchResult {

    /**
     * PK_UID of the matched row within the table named by tableName.
     */
    private final long pkUid;
    private final String tableName;
    private final MapExtent extent;
    /**
     * Parallel to matchedAttributes: the value at index i is the original-case value of the
     * attribute named at index i.
     */
    private final List<String> values;
    private final String layerName;
    private final List<String> matchedAttributes;
    private final boolean visible;

    public SearchResult(long pkUid, String tableName, MapExtent extent, List<String> values, String layerName, List<String> matchedAttributes, boolean visible) {
        this.pkUid = pkUid;
        this.tableName = tableName;
        this.extent = extent;
        this.values = values;
        this.layerName = layerName;
        this.matchedAttributes = matchedAttributes;
        this.visible = visible;
    }

    public long getPkUid() {
        return pkUid;
    }

    public MapExtent getExtent() {
        return extent;
    }

    public String getTableName() {
        return tableName;
    }

    public List<String> getValues() {
        return values;
    }

    public String getLayerName() {
        return layerName;
    }

    public List<String> getMatchedAttributes() {
        return matchedAttributes;
    }

    public boolean isVisible() {
        return visible;
    }
}
