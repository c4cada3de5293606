/*
 * Visitor that records the CRS of an online layer (TMS, WMTS or WMS) together with the metatile
 * pixel size used for it, and rejects other layer types with IllegalStateException. Each visit
 * overwrites both values, so the getters report the last online layer visited, and they throw
 * until the first one has been.
 */
package pl.com.jaldetra.pdfprint.downloaders;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerDataVisitor;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;

public class OnlineTileSizeResolver implements LayerDataVisitor {

    /**
     * TMS layers get 256-pixel metatiles, while WMTS and WMS layers get 512.
     */
    private int TMS_META_TILE_SIZE = 256;
    private int ONLINE_META_TILE_SIZE = 512;

    /**
     * Both stay null until an online visit, which is how the getters detect that nothing has been
     * visited yet.
     */
    private Integer tileSize = null;
    private Integer crs = null;

    public int getTileSize() {
        if (tileSize == null) {
            throw new IllegalStateException("You should visit something first");
        }
        return tileSize;
    }
    public int getCrs() {
        if (crs == null) {
            throw new IllegalStateException("You should visit something first");
        }
        return crs;
    }
    @Override
    public void visit(LayerTms tmsLayer) {
        crs = tmsLayer.getCrs();
        tileSize = TMS_META_TILE_SIZE;
    }

    @Override
    public void visit(LayerWmts wmtsLayer) {
        crs = wmtsLayer.getCrs();
        tileSize = ONLINE_META_TILE_SIZE;
    }

    @Override
    public void visit(LayerWms wmsLayer) {
        crs = wmsLayer.getCrs();
        tileSize = ONLINE_META_TILE_SIZE;
    }

    @Override
    public void visit(LayerVector layerVector) {
        // Vector, raster and GeoPackage raster layers fail here before any assignment, so values
        // from an earlier online visit stay as they were.
        throw new IllegalStateException(layerVector.getClass().getSimpleName()+" is not online layer data");
    }

    @Override
    public void visit(LayerRaster layerRaster) {
        throw new IllegalStateException(layerRaster.getClass().getSimpleName()+" is not online layer data");

    }

    @Override
    public void visit(LayerRasterGeoPackage crs) {
        throw new IllegalStateException(crs.getClass().getSimpleName()+" is not online layer data");
    }
}
