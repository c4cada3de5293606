/*
 * WMSProvider set up for a preview WMS service with a fixed-size thread pool, a bounded queue and
 * a cache sized from device memory. prepareVisibleLayers builds an in-memory preview MapLayer with
 * a fixed negative layer id, together with a WMS server description taken from a string resource.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.mapview.MapViewSettings;

public class TCloudWMSProvider extends WMSProvider {

	private static final int ID = -42;
	private MapLayer previewLayer;

	public TCloudWMSProvider (Context context, MetaDatabaseHelper helper,
			MapViewSettings mapViewSettings,
			TileProviderCallbackHandler callbackHandler) {
		// Core and maximum pool sizes are equal, so the pool keeps a fixed number of threads; the
		// 1 ms keep-alive matters only above the core size.
		super(context, helper, 
				MainTileProvider.getThreadCountForDevice(), MainTileProvider.getThreadCountForDevice(), 1, TimeUnit.MILLISECONDS, 
				new ArrayBlockingQueue<Runnable>(50), 
				mapViewSettings, 
				new ThreadPoolExecutor.DiscardOldestPolicy(), 
				callbackHandler, 
				DeviceMemoryClass.getInstance().getPercentageCacheSize(10),
				true);
	}

	private void prepareVisibleLayers() {
		MapLayer preview = new MapLayer();
		preview.setName("Podgląd tCloud");
		Layer layer =  new Layer();
		layer.setId(ID);
		LayerWms wms = new LayerWms();
		WmsServer wmsServer = new WmsServer();
		// The server URL comes from resources, while the WMS version and the CRS code to query are
		// fixed here.
		wmsServer.setUrl(appContext.getString(R.string.tcloud_preview_wms_url));
		wmsServer.setVersion("1.3.0");
		wmsServer.setCrsToQuery("2180");
		layer.setData(wms);
		preview.setLayer(layer);
	}

}
