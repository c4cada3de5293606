/*
 * Groups the inputs for a WMS layer: a layer name, the selected server layers keyed by string, and
 * the server. All three are set in the constructor and only read back afterwards. The getter
 * returns the same map instance that was passed in, so changes made through it are seen by every
 * holder of that map.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import java.util.HashMap;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;

public class WMSLayerParams {
    private String layerName;
    private HashMap<String, WmsServerLayer> selectedLayers;
    private WmsServer wmsServer;

    public WMSLayerParams(String layerName, HashMap<String, WmsServerLayer> selectedLayers, WmsServer wmsServer){
        this.layerName = layerName;
        this.selectedLayers = selectedLayers;
        this.wmsServer = wmsServer;
    }

    public String getLayerName() {
        return layerName;
    }

    public HashMap<String, WmsServerLayer> getSelectedLayers() {
        return selectedLayers;
    }

    public WmsServer getWmsServer() {
        return wmsServer;
    }
}
