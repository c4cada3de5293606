/*
 * Adds layers that already exist in the database to the current map in the background.
 * doInBackground locks screen orientation, shows progress through the handler and reads the
 * current map once. It then builds a MapLayer for each layer id through prepareCommonMapLayer:
 * raster and WMS ids go through createNonVectorMapLayer, and vector ids go through
 * createVectorMapLayer, which picks a style from a fixed chain of fallbacks. onPostExecute always
 * hides progress and unlocks orientation, and calls onLayerListUpdated only when the background
 * step returned a type name.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.DxfImporter;
import pl.com.norveno.android.sld.SldHelper;

/**
 * Asynchronously adding existing layers to current map.
 */
public class AddExistingMapLayersTask extends AsyncTask<ExistingLayersParam, Void, String>  {

    private static final String TAG = AddExistingMapLayersTask.class.getSimpleName();
    /**
     * Supplies the context, progress display, database helper and completion callback; it is used
     * both in the background step and in the post-execute step.
     */
    private final AddExistingMapLayersHandler handler;

    public AddExistingMapLayersTask(AddExistingMapLayersHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void onPostExecute(String layerType) {
        handler.hideProgress();
        ScreenOrientationHelper.unlockScreenOrientation(handler.getContext());
        if (layerType != null) {
            handler.onLayerListUpdated(layerType);
        }
    }

    @Override
    protected String doInBackground(ExistingLayersParam... params) {
        // Orientation is locked before the argument check, so the unlock in onPostExecute also
        // runs after the early null return.
        ScreenOrientationHelper.lockScreenOrientation(handler.getContext());
        // Exactly one parameter object is accepted; none or several yields null, so no layer-list
        // update is sent.
        if (params == null || params.length != 1) {
            return null;
        } else {
            ExistingLayersParam exLayerParam = params[0];
            handler.showProgress(handler.getContext().getString(R.string.add_existing_progress));

            // Data table names listed in this resource array mark vector layers that get a
            // forest-number default style instead of a copied or generated one.
            String[] arrayLayers = handler.getContext().getResources().getStringArray(R.array.forest_num_layers);
            String defaultStyle = handler.getContext().getString(R.string.forest_num_layer_default_style);
            List<String> forestNumLayers = Arrays.asList(arrayLayers);
            MetaDatabaseHelper helper = handler.getHelper();
            try {
                // The current map is read once and shared by every layer added in this run.
                Map currentMap = QueryHelper.getCurrentMap(helper);

                // A layer type other than WMS, RASTER or VECTOR adds nothing but still reaches the
                // final return, so the listener is still notified with its name.
                if (Layer.LayerType.WMS.equals(exLayerParam.getLayerType())) {
                    for (Integer layerId: exLayerParam.getLayerIds()) {
                        createNonVectorMapLayer(layerId, exLayerParam.getLayerType(), currentMap, helper);
                    }
                } else if (Layer.LayerType.RASTER.equals(exLayerParam.getLayerType())) {
                    for (Integer layerId: exLayerParam.getLayerIds()) {
                        createNonVectorMapLayer(layerId, exLayerParam.getLayerType(), currentMap, helper);
                    }
                } else if (Layer.LayerType.VECTOR.equals(exLayerParam.getLayerType())) {
                    for (Integer layerId: exLayerParam.getLayerIds()) {
                        createVectorMapLayer(layerId, exLayerParam.getLayerType(), forestNumLayers, defaultStyle, currentMap, helper);
                    }
                }
            } catch (SQLException e) {
                // Any SQLException stops the loop, including an IOException from style generation
                // that was wrapped in one; this method does not remove layers created before the
                // failure, and it returns null.
                Log.e(TAG, e.getMessage());
                return null;
            }
            return exLayerParam.getLayerType().toString();
        }
    }


    /**
     * Creates a non-vector MapLayer object (eg Raster, WMS Layer) and saves it in database.
     */
    private void createNonVectorMapLayer(Integer layerId, Layer.LayerType layerType, Map currentMap, MetaDatabaseHelper helper) throws SQLException {
        // For RASTER the common step has already attached a copied default raster style; WMS
        // layers get no style here.
        MapLayer mapLayer = prepareCommonMapLayer(layerId, layerType, currentMap, helper);
        // set MapLayer orderkey
        QueryHelper.prepareFirstOrderKey(helper, currentMap.getId(), Layer.LayerType.GP_RASTER.toString());
        // Order key 1 is set after a second prepareFirstOrderKey call, which uses the current
        // map's id and the GP_RASTER type rather than the selected map id and the layer's own
        // type.
        mapLayer.setOrderKey(1);
        //save mapLayer to db
        helper.getDaoFor(MapLayer.class).create(mapLayer);
    }

    /**
     * Prepares a vector MapLayer objects, applying a default style and then saves it to the database.
     * Some layers, like special forest number layers or DXF layers, have more complicated style rules.
     */
    private void createVectorMapLayer(Integer layerId, Layer.LayerType layerType, List<String> forestNumLayers, String defaultStyle, Map currentMap, MetaDatabaseHelper helper) throws SQLException {
        MapLayer mapLayer = prepareCommonMapLayer(layerId, layerType, currentMap, helper);
        // The layer's data is loaded before it is read and cast to LayerVector on the next line; a
        // vector id whose data is not a LayerVector fails that cast.
        QueryHelper.getLayerData(helper, mapLayer.getLayer());
        LayerVector layerData = (LayerVector) mapLayer.getLayer().getData();
        Style style = null;
        // Styles are tried in this order: the forest-number default if the table name is listed,
        // then the DXF text style, then the DXF style, and finally a copied or generated style
        // whenever an earlier choice left null.
        if (forestNumLayers.contains(layerData.getDataTableName())) {
            style = prepareForestNumLayerStyle(((LayerVector)mapLayer.getLayer().getData()).getDataTableName(), defaultStyle, helper);
        } else if (DxfImporter.isLayerDxfTextLayer(layerData)) {
            style = DxfImporter.getDxfTextLayerStyle(handler.getContext(), helper);
        } else if (DxfImporter.isLayerDxf(layerData)) {
            style = DxfImporter.getRandomLayerStyle(handler.getContext(), helper, layerData, mapLayer.getLayer().getName());
        }
        // Example: a listed forest table with no DefaultStyle whose name starts with the table
        // name gets null from prepareForestNumLayerStyle and ends up here.
        if (style == null)
            style = prepareRandomLayerStyle(layerId, layerData.getType(), helper);
        mapLayer.setStyle(style);
        helper.getDaoFor(MapLayer.class).create(mapLayer);
    }

    /**
     * Loads the Layer by id, names the MapLayer after it, gives raster types a copied default
     * raster style and attaches the map; the caller saves the result. prepareFirstOrderKey runs
     * for the selected map id and the layer's type before the new layer takes key 1.
     */
    private MapLayer prepareCommonMapLayer(Integer layerId, Layer.LayerType layerType, Map currentMap, MetaDatabaseHelper helper) throws SQLException {
        Layer layer = helper.getDaoFor(Layer.class).queryForId(layerId);
        MapLayer mapLayer = new MapLayer();
        mapLayer.setLayer(layer);
        mapLayer.setName(layer.getName());
        if (Layer.LayerType.GP_RASTER.equals(layerType) || Layer.LayerType.RASTER.equals(layerType))
            mapLayer.setStyle(getDefaultRasterStyle(helper));
        mapLayer.setMap(currentMap);
        //set MapLayer orderkey
        QueryHelper.prepareFirstOrderKey(helper, AppProperties.getInstance().getSelectedMapId(), layerType.toString());
        mapLayer.setOrderKey(1);
        return mapLayer;
    }

    /**
     * Copies the name and SLD of the first DefaultStyle named default_raster into a new Style row,
     * so each map layer owns its style record. With no match it throws IllegalStateException,
     * which the SQLException handler in doInBackground does not catch.
     */
    private Style getDefaultRasterStyle(MetaDatabaseHelper helper) throws SQLException {
        List<DefaultStyle> defaultStyles = helper.getDaoFor(DefaultStyle.class).queryForEq("name", "default_raster");
        if (defaultStyles == null || defaultStyles.isEmpty()) {
            throw new IllegalStateException("No default style for raster. MetaDatabase is probably outdated");
        } else {
            Style style = new Style();
            style.setName(defaultStyles.get(0).getName());
            style.setSldXml(defaultStyles.get(0).getSldXml());
            helper.getDaoFor(Style.class).create(style);
            return style;
        }
    }

    /**
     * LIKE with the table name plus % matches every default style whose name starts with it, and
     * ascending name order picks the first; for table "abc" with styles "abc" and "abc_2", "abc"
     * is copied. It returns null when nothing matches.
     */
    private Style prepareForestNumLayerStyle(String layerName, String defaultStyle, MetaDatabaseHelper helper) throws SQLException {
        DefaultStyle defStyle = helper.getDaoFor(DefaultStyle.class).queryBuilder()
                .orderBy("name", true)
                .where()
                .like("name", layerName + "%")
                .queryForFirst();

        if (defStyle != null) {
            Style style = new Style();
            style.setName(defStyle.getName());
            style.setSldXml(defStyle.getSldXml());
            helper.getDaoFor(Style.class).create(style);
            return style;
        } else {
            return null;
        }
    }

    /**
     * Looks for the saved MapLayer of the same layer with the highest id, on any map, and copies
     * its style into a new Style row. Because each MapLayer is saved before the next id is
     * handled, an id listed twice gets the first copy's style the second time.
     */
    private Style prepareRandomLayerStyle(Integer layerId, String layerType, MetaDatabaseHelper helper) throws SQLException {
        MapLayer similarLayer = helper.getDaoFor(MapLayer.class).queryBuilder()
                .orderBy("id", false)
                .where()
                .eq("layer_id", layerId)
                .queryForFirst();
        if (similarLayer != null) {
            //use style from the similar layer
            Log.d(TAG, "Copying style from existing layer");
            Style previousStyle = similarLayer.getStyle();
            Style newStyle = new Style();
            newStyle.setName(previousStyle.getName());
            newStyle.setSldXml(previousStyle.getSldXml());
            helper.getDaoFor(Style.class).create(newStyle);
            return newStyle;
        } else {
            Log.d(TAG, "No similar existing layer found, generating a new style");
            // Without an earlier map layer, a simple style is generated for the vector type
            // derived from the layer data's type string.
            LayerVector.LayerVectorType vectorLayerType = LayerVector.LayerVectorType.fromGeneralLayerType(layerType);
            try {
                return SldHelper.createSimpleStyleForLayer(vectorLayerType, helper);
            } catch (IOException e) {
                // The IOException is wrapped in an SQLException so that the single handler in
                // doInBackground covers it and returns null.
                Log.e(TAG, "Unable to generate style: "+e.getMessage());
                throw new SQLException(e);
            }
        }
    }

    /**
     * Host contract: a context for resources and orientation, progress display, the database
     * helper, and onLayerListUpdated, which receives the name of the added layer type.
     */
    public interface AddExistingMapLayersHandler {

        Activity getContext();

        void hideProgress();

        void showProgress(String s);

        void onLayerListUpdated(String layerType);

        MetaDatabaseHelper getHelper();
    }
}
