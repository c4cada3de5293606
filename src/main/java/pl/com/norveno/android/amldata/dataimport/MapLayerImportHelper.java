/*
 * Registers an imported vector table in the meta database as a LayerVector with its attribute
 * rows, the corresponding Layer, and a MapLayer on the current map. A table already registered
 * under the same data_table_name is skipped. The map layer is stored only when a predefined style
 * definition from the import context names the table exactly. That definition supplies the display
 * name, which is also written back to the Layer, and the Style row looked up by name. The geometry
 * type is taken from the attribute named "Geometry", which must exist.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.dataimport.LayerAttributeExtractor;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;

public class MapLayerImportHelper {

    private static final String TAG = "MapLayerImportHelper";

    /**
     * Returns the first definition whose table name equals the given one exactly (case-sensitive),
     * or null when none does.
     */
    private static PredefinedMapLayerStyleDefinition getMatchingPredefinedStyle(String tableName, AMLDatabaseImportContext importContext) {
        List<PredefinedMapLayerStyleDefinition> predefined = importContext.getPredefinedStyleDefinitions();

        for (PredefinedMapLayerStyleDefinition style : predefined) {
            if(style.getTableName().equals(tableName)) {
                return style;
            }
        }
        return null;
    }

    private static boolean setMapLayerInfo(String tableName, MapLayer mapLayer, Layer layer, AMLDatabaseImportContext importContext, MetaDatabaseHelper metadb) throws SQLException {
        PredefinedMapLayerStyleDefinition styleDefinition = getMatchingPredefinedStyle(tableName, importContext);
        if (styleDefinition != null) {
            // the map layer name comes from the style definition and is applied to the layer as well
            mapLayer.setName(styleDefinition.getLayerName());
            // The Layer row is updated only when the name actually changes; a null name from the
            // definition leaves the layer unchanged.
            if (mapLayer.getName() != null && !mapLayer.getName().equals(layer.getName())) {
                layer.setName(mapLayer.getName());
                metadb.getDaoFor(Layer.class).update(layer);
            }

            Dao<Style, Integer> daoStyle = metadb.getDaoFor(Style.class);
            List<Style> listStyle = daoStyle.queryForEq("name", styleDefinition.getStyleName());
            // By the time this throws, the LayerVector, Layer and attribute rows have already been
            // created by addImportedVectorMapLayer.
            if (listStyle.isEmpty()) {
                throw new SQLException("Matching style does not exist in database");
            }

            mapLayer.setStyle(listStyle.get(0));
        } else {
            Log.w(TAG, "No defined style for layer " + tableName + ", not adding to meta database");
            // Returning false makes the caller skip creating the MapLayer, while the LayerVector,
            // Layer and attribute rows stay.
            return false;
        }
        return true;
    }

    public static void addImportedVectorMapLayer(String tableName, String tableAlias, int crs,
                                                  double avgGeometrySize, double avgGeometryPoints,
                                                  AMLDatabaseImportContext importContext,
                                                  VectorDatabase attachedAMLVectorDb, MetaDatabaseHelper metadb)
        throws SQLException
    {

        final Dao<LayerVector, Integer> layerVectorDao = metadb.getDaoFor(LayerVector.class);
        // Registration happens only when no LayerVector has this data table name yet, so a
        // repeated import of the same table adds nothing.
        if (layerVectorDao.queryForEq("data_table_name", tableName).isEmpty()) {
            final Map map = QueryHelper.getCurrentMap(metadb);

            final LayerVector layerVector = new LayerVector();
            layerVector.setDataTableName(tableName);
            layerVector.setCrs(crs);
            layerVector.setEditable(false);
            layerVector.setAvgGeometryPoints(avgGeometryPoints);
            layerVector.setAvgGeometrySize(avgGeometrySize);

            final List<LayerVectorAttribute> attributes =
                    (new LayerAttributeExtractor()).getVectorLayerAttributes(
                            tableName, attachedAMLVectorDb);
            final Dao<LayerVectorAttribute, Integer> layerVectorAttributeDao = metadb.getDaoFor(LayerVectorAttribute.class);

            // The geometry type is resolved before any row is written, so a table without a
            // Geometry column fails with IllegalArgumentException and leaves the meta database
            // untouched.
            layerVector.setType(getLayerGeometryType(tableName, attributes));
            layerVectorDao.create(layerVector);

            final Layer layer = layerVector.createCorespondingLayer(metadb, tableAlias);

            // disable altering table rows
            layer.setAlterable(0);
            metadb.getDaoFor(Layer.class).update(layer);

            for (final LayerVectorAttribute attribute : attributes) {
                // The Geometry column is hidden from the attribute list; the match is exact and
                // case-sensitive.
                if ("Geometry".equals(attribute.getColumnName())) {
                    attribute.setVisible(false);
                }
                attribute.setLayerVector(layerVector);
                layerVectorAttributeDao.create(attribute);
            }

            final MapLayer mapLayer = new MapLayer();
            mapLayer.setAlterable(false);
            mapLayer.setLayer(layer);
            mapLayer.setMap(map);
            // The order key is the next free one for vector layers on this map, so the new layer
            // is ordered after the existing vector layers.
            mapLayer.setOrderKey(
                    QueryHelper.getNextOrderKey(
                            metadb, map.getId(), Layer.LayerType.VECTOR.toString()));
            mapLayer.setVisible(true);

            boolean setMapLayer = setMapLayerInfo(tableName, mapLayer, layer, importContext, metadb);

            if (setMapLayer) {
                final Dao<MapLayer, Integer> mapLayerDao = metadb.getDaoFor(MapLayer.class);
                mapLayerDao.create(mapLayer);
            }
        } else {
            Log.w(TAG, "Layer for " + tableName + " already exists, skipping");
        }
    }

    /**
     * Uses the first attribute named exactly "Geometry"; its type becomes the layer's geometry
     * type.
     */
    private static String getLayerGeometryType(String tableName, List<LayerVectorAttribute> attributes) {
        for (LayerVectorAttribute attribute : attributes) {
            if ("Geometry".equals(attribute.getColumnName())) {
                return attribute.getType();
            }
        }
        throw new IllegalArgumentException("Layer " + tableName + " needs to have Geometry column");
    }
}
