/*
 * Groups a monitoring vector layer with its attribute list and with dictionary entry lists keyed
 * by string. The getters create an empty list or map on first call when none is set, so callers
 * can add items without null checks. The public fields skip that lazy creation and can still be
 * null.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MonitoringTemplateStructure {

    public LayerVectorMonit layerVectorMonit;
    public List<LayerVectorAttributeMonit> attributes;
    public HashMap<String, List<LayerVectorAttributeDictMonit>> dictionaries;

    public LayerVectorMonit getLayerVectorMonit() {
        return layerVectorMonit;
    }

    public void setLayerVectorMonit(LayerVectorMonit layerVectorMonit) {
        this.layerVectorMonit = layerVectorMonit;
    }

    public List<LayerVectorAttributeMonit> getAttributes() {
        if (attributes == null) {
            attributes = new ArrayList<>();
        }

        return attributes;
    }

    public void setAttributes(List<LayerVectorAttributeMonit> attributes) {
        this.attributes = attributes;
    }

    public HashMap<String, List<LayerVectorAttributeDictMonit>> getDictionaries() {
        if (dictionaries == null) {
            dictionaries = new HashMap<>();
        }

        return dictionaries;
    }

    public void setDictionaries(HashMap<String, List<LayerVectorAttributeDictMonit>> dictionaries) {
        this.dictionaries = dictionaries;
    }
}
