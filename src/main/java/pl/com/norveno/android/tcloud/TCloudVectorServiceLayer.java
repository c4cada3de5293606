/*
 * Layer variant for vector data that adds the vector type and feature count; the layers parser
 * builds it only when a layer entry carries both values.
 */
package pl.com.norveno.android.tcloud;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

public class TCloudVectorServiceLayer extends TCloudServiceLayer {
    /**
     * Converted from the JSON type string by LayerVectorType.fromGeneralLayerType.
     */
    private final LayerVector.LayerVectorType vectorType;
    private final int featuresCount;

    public TCloudVectorServiceLayer(String tCloudName, String name, String description, Long size,
                                    LayerVector.LayerVectorType vectorType, int featuresCount) {
        super(tCloudName, name, description, size);
        this.vectorType = vectorType;
        this.featuresCount = featuresCount;
    }

    public LayerVector.LayerVectorType getVectorType() {
        return vectorType;
    }
}
