/*
 * Turns a JSON layers listing into a TCloudServiceLayersResponse: the top-level base package size
 * is read once, then each entry of the layers array becomes a plain layer or, when it carries both
 * a feature count and a type, a vector layer. A missing required key or a wrong value type makes
 * the org.json getters throw JSONException, which aborts the whole parse rather than skipping that
 * entry.
 */
package pl.com.norveno.android.tcloud;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

public class TCloudServiceLayersParser {
    private static final String LAYERS_TAG = "layers";
    private static final String BASE_SIZE_TAG = "basePackageSize";
    private static final String LAYER_TYPE_TAG = "type";
    private static final String LAYER_TCLOUD_NAME_TAG = "layer";
    private static final String LAYER_NAME_TAG = "name";
    private static final String LAYER_DESCRIPTION_TAG = "description";
    private static final String LAYER_SIZE_TAG = "size";
    private static final String LAYER_FEATURES_COUNT_TAG = "features_count";

    public TCloudServiceLayersResponse parseServiceResponse(JSONObject jsonResponse) throws JSONException {
        long basePackageSize = jsonResponse.getLong(BASE_SIZE_TAG);
        JSONArray jLayers = jsonResponse.getJSONArray(LAYERS_TAG);
        // Sized to the array length because every entry yields exactly one layer, in array order.
        List<TCloudServiceLayer> layerList = new ArrayList<>(jLayers.length());
        for (int i = 0; i < jLayers.length(); i++) {
            JSONObject jLayer = jLayers.getJSONObject(i);
            String tCloudLayerName = jLayer.getString(LAYER_TCLOUD_NAME_TAG);
            String layerName = jLayer.getString(LAYER_NAME_TAG);
            String layerDescription = jLayer.getString(LAYER_DESCRIPTION_TAG);
            Long layerSize = jLayer.getLong(LAYER_SIZE_TAG);

            // Both keys must be present; an entry with only one of them falls back to a plain
            // layer and that extra key is ignored.
            if (jLayer.has(LAYER_FEATURES_COUNT_TAG) && jLayer.has(LAYER_TYPE_TAG)) {
                int featuresCount = jLayer.getInt(LAYER_FEATURES_COUNT_TAG);
                LayerVector.LayerVectorType type = LayerVector.LayerVectorType.fromGeneralLayerType(jLayer.getString(LAYER_TYPE_TAG));
                layerList.add(new TCloudVectorServiceLayer(tCloudLayerName, layerName, layerDescription, layerSize, type, featuresCount));
            } else {
                layerList.add(new TCloudServiceLayer(tCloudLayerName, layerName, layerDescription, layerSize));
            }
        }
        return new TCloudServiceLayersResponse(layerList, basePackageSize);
    }
}
