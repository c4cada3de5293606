/*
 * Holds the layer ids and the single layer type passed to AddExistingMapLayersTask; the
 * constructor copies the id list, so later changes to the caller's list do not reach the task.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;

public class ExistingLayersParam {
    private List<Integer> layerIds;

    private Layer.LayerType layerType;

    public ExistingLayersParam(List<Integer> layerIds, Layer.LayerType layerType) {
        this.layerIds = new ArrayList<>(layerIds);
        this.layerType = layerType;
    }

    public List<Integer> getLayerIds() {
        return layerIds;
    }

    public Layer.LayerType getLayerType() {
        return layerType;
    }

}
