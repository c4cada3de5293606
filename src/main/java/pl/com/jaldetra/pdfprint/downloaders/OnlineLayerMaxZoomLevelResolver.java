/*
 * Visitor that lowers a starting zoom cap to the smallest maximum zoom among the TMS and WMTS
 * layers it visits. WMS, raster, GeoPackage raster and vector layers leave the cap unchanged, so
 * one instance can visit several layers in turn.
 */
package pl.com.jaldetra.pdfprint.downloaders;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerDataVisitor;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;

public class OnlineLayerMaxZoomLevelResolver implements LayerDataVisitor {

    private int maxZoomLevel;

    public int getMaxZoomLevel() {
        return maxZoomLevel;
    }

    /**
     * The argument is the initial cap, returned unchanged if no TMS or WMTS layer is visited.
     */
    public OnlineLayerMaxZoomLevelResolver(int maxZoomLevel) {

        this.maxZoomLevel = maxZoomLevel;
    }

    @Override
    public void visit(LayerWmts wmtsLayer) {
        // This only ever lowers the cap: starting at 20, a WMTS layer with zoomMax 18 gives 18,
        // and a later TMS layer with 19 keeps 18.
        maxZoomLevel = Math.min(maxZoomLevel, wmtsLayer.getZoomMax());
    }

    @Override
    public void visit(LayerWms wmsLayer) {
    }

    @Override
    public void visit(LayerTms tmsLayer) {
        maxZoomLevel = Math.min(maxZoomLevel, tmsLayer.getZoomMax());
    }

    @Override
    public void visit(LayerRaster layerRaster) {
    }

    @Override
    public void visit(LayerRasterGeoPackage lrgp) {

    }

    @Override
    public void visit(LayerVector layerVector) {
    }
}
