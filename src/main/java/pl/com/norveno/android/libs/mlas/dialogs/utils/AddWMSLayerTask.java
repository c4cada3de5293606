/*
 * Saves a new WMS layer and adds it to the current map in the background. doInBackground shows
 * progress, builds a LayerWms from the WMSLayerParams and overlays connection settings from the
 * activity's temporary server onto the chosen WmsServer. It then copies the default WMS style and
 * writes the LayerWms, its Layer, the updated server and a MapLayer. onPostExecute hides progress
 * and either shows a save-failed toast for a null id or calls onLayerAdded.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddWMSActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * This asynchronous task add WMS layer to current map
 */
public class AddWMSLayerTask extends  AsyncTask<WMSLayerParams, Void, Integer> {

	private static final String TAG = AddWMSLayerTask.class.getSimpleName();
    private final AddWMSActivity activity;

    public AddWMSLayerTask(AddWMSActivity addWMSActivity) {
        this.activity = addWMSActivity;
    }

    @Override
    protected void onPostExecute(Integer layerId) {
        activity.hideProgress();
        if (layerId == null) {
            Toast.makeText(activity, R.string.wms_layer_save_failed, Toast.LENGTH_SHORT).show();
        } else {
            activity.onLayerAdded();
        }
    }

    @Override
    protected Integer doInBackground(WMSLayerParams... addWMSLayerParams) {
        // Exactly one parameter object is accepted; anything else returns null, which
        // onPostExecute turns into the save-failed toast.
        if (addWMSLayerParams == null || addWMSLayerParams.length != 1) {
            return null;
        } else {
            activity.showProgress(activity.getString(R.string.add_layer_progress));
            WMSLayerParams params = addWMSLayerParams[0];
            LayerWms layerWms = new LayerWms();
            WmsServer wmsServer = params.getWmsServer();
            // The temporary server's user, password, axis order, time and online-resource settings
            // replace those of the server from the params; the update further down persists them.
            if(activity.getTmpWmsServer() != null){
                wmsServer.setUser(activity.getTmpWmsServer().getUser());
                wmsServer.setPassword(activity.getTmpWmsServer().getPassword());
                wmsServer.setAxisRevert(activity.getTmpWmsServer().isAxisRevert());
                wmsServer.setTime(activity.getTmpWmsServer().getTime());
                wmsServer.setUseOnlineResource(activity.getTmpWmsServer().isUseOnlineResource());
            }
            layerWms.setWmsServer(wmsServer);
            layerWms.setLayerAndStyleList(params.getSelectedLayers());
            try {
                // The default style is fetched first, so a missing default_wms style aborts before
                // any LayerWms row is written.
                Style defaultStyle = getDefaultWMSStyle();
                // we set current map crs for wms layer
                layerWms.setCrs(AppProperties.getInstance().getSelectedMapCrs());
                // The LayerWms is stored before its corresponding Layer is built from it under the
                // requested layer name.
                activity.getHelper().getDaoFor(LayerWms.class).create(layerWms);
                Layer layer = layerWms.createCorespondingLayer(activity.getHelper(), params.getLayerName());
                Map map = QueryHelper.getCurrentMap(activity.getHelper());
                MapLayer mapLayer = new MapLayer();
                mapLayer.setMap(map);
                mapLayer.setLayer(layer);
                mapLayer.setName(layer.getName());
                // set default style
                mapLayer.setStyle(defaultStyle);
                // set MapLayer orderkey
                QueryHelper.prepareFirstOrderKey(activity.getHelper(), AppProperties.getInstance().getSelectedMapId(), Layer.LayerType.WMS.toString());
                // prepareFirstOrderKey runs for the selected map and the WMS type before the new
                // layer takes order key 1.
                mapLayer.setOrderKey(1);
                activity.getHelper().getDaoFor(WmsServer.class).update(wmsServer);
                activity.getHelper().getDaoFor(MapLayer.class).create(mapLayer);
                // The saved MapLayer's id is the task's result; onPostExecute treats any non-null
                // value as success.
                return mapLayer.getId();
            } catch (SQLException e) {
                // Rows written before the failure are not removed here; the null result only
                // triggers the toast.
                e.printStackTrace();
                Log.e(TAG, "Cannot save LayerWms: " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * We create default wms style stored in metadatabase
     */
    private Style getDefaultWMSStyle() throws SQLException {
        List<DefaultStyle> defaultStyles = activity.getHelper().getDaoFor(DefaultStyle.class).queryForEq("name", "default_wms");
        if (defaultStyles == null || defaultStyles.isEmpty()) {
            // This exception is caught above, so an outdated metadatabase shows the save-failed
            // toast.
            throw new SQLException("No default style for WMS. MetaDatabase is probably outdated");
        } else {
            // Each call creates a separate Style row that copies the default's name and SLD, so
            // the new map layer does not share the DefaultStyle record.
            Style style = new Style();
            style.setName(defaultStyles.get(0).getName());
            style.setSldXml(defaultStyles.get(0).getSldXml());
            activity.getHelper().getDaoFor(Style.class).create(style);
            return style;
        }
    }
}
