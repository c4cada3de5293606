/*
 * Double-dispatch target for LayerData: each concrete data class's accept calls the visit overload
 * that matches its own type.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

public interface LayerDataVisitor {
    void visit(LayerVector layerVector);
    void visit(LayerWmts layerWmts);
    void visit(LayerWms layerWms);
    void visit(LayerTms layerTms);
    void visit(LayerRaster layerRaster);
    void visit(LayerRasterGeoPackage layerRasterGeoPackage);
}
