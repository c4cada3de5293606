/*
 * Chooses the WMTS service and layer for a map resolution from comma-separated lists in the layer
 * configuration, where the i-th resolution, service and layer entries belong together.
 */
package pl.com.norveno.android.tileproviders;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;

public class WMTSHelper {

    public static class WMTSServiceAndLayer {
        private String layer;
        private String service;

        public WMTSServiceAndLayer(String layer, String service) {
            this.service = service;
            this.layer = layer;
        }

        public String getService() {
            return service;
        }

        public String getLayer() {
            return layer;
        }

    }

    private static final String WMTS_SERVICE_SEPARATOR = ",";

    /**
     * A resolution that is not a number makes Double.valueOf throw, and a services list whose
     * length differs from the resolutions list throws IllegalStateException.
     */
    public static WMTSServiceAndLayer getMatchingServiceAndLayer(LayerWmts layer, double mapResolution) {
        String[] layersResolutions = layer.getLayerLimitResolutions().split(WMTS_SERVICE_SEPARATOR);
        if (layersResolutions.length == 0)
            throw new IllegalStateException("No WMTS resolution configuration");
        double[] resolutions = new double[layersResolutions.length];
        for (int i = 0; i < layersResolutions.length; i++) {
            resolutions[i] = Double.valueOf(layersResolutions[i]);
        }
        // Moves forward while the next resolution is not smaller than the map resolution. With
        // "100,50,10" and 40: index 1 is taken because 50 is not below 40, then the loop stops at
        // 10, so the second service and layer are used.
        int matchedResolutionListIndex = 0;
        for (int i = 0; i < resolutions.length - 1; i++) { /* search until second to last */
            if (resolutions[i + 1] < mapResolution) { /* is the next too precise? */
                break;
            }
            matchedResolutionListIndex = i + 1;
        }
        String[] services = layer.getServices().split(WMTS_SERVICE_SEPARATOR);
        String[] wmtsLayers = layer.getWmtsLayers().split(WMTS_SERVICE_SEPARATOR);
        if (services.length != layersResolutions.length) {
            throw new IllegalStateException(
                    "Invalid WMTS configuration, resolutions list length must match services list length and layers list length");
        }
        return new WMTSServiceAndLayer(wmtsLayers[matchedResolutionListIndex],
                services[matchedResolutionListIndex]);
    }

}
