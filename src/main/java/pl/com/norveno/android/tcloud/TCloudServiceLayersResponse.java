/*
 * Result of parsing a layers listing: the parsed layers in their JSON array order together with
 * the base package size, both stored by reference as passed in.
 */
package pl.com.norveno.android.tcloud;

import java.util.List;

public class TCloudServiceLayersResponse {
    private final List<TCloudServiceLayer> layerList;
    private final Long basePackageSize;

    public TCloudServiceLayersResponse(List<TCloudServiceLayer> layerList, Long basePackageSize) {
        this.layerList = layerList;
        this.basePackageSize = basePackageSize;
    }

    public List<TCloudServiceLayer> getLayerList() {
        return layerList;
    }

    public Long getBasePackageSize() {
        return basePackageSize;
    }
}
