/*
 * Immutable holder of one searchable attribute offered as a search criterion: its database id, the
 * name of the layer it belongs to and its own name, as built by SearchCriteriaLoader.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

public class SearchCriteria {
    private final int attributeId;
    private final String layer;
    private final String attribute;

    public SearchCriteria(int attributeId, String layer, String attribute) {
        this.attributeId = attributeId;
        this.layer = layer;
        this.attribute = attribute;
    }

    public int getAttributeId() {
        return attributeId;
    }

    public String getLayer() {
        return layer;
    }

    public String getAttribute() {
        return attribute;
    }
}
