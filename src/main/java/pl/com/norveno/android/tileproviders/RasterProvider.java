/*
 * Renders map tiles from raster layers kept in local raster databases. The constructor loads the
 * map's visible raster layers and their layer data and builds a MapLayerStyleHolder for them;
 * addWorkerTask then runs one RasterWorkerTask per tile URL not already pending. A task finds the
 * tile's extent and scale, and for each layer with rules, the map's CRS and an extent overlapping
 * the tile, reads a PNG for every raster symbolizer of each scale-fitting rule and draws it with
 * that symbolizer's opacity onto a pooled bitmap. The result is cached, a callback is sent and the
 * task is removed. A static lock makes raster reads run one at a time across all instances.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import dorvoza.RasterDatabase;
import dorvoza.TileImageType;

import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.RasterSymbolizer;
import pl.com.norveno.android.sld.Rule;

public class RasterProvider extends BaseTileProvider {

	private static final String TAG = RasterProvider.class.getSimpleName();
	/**
	 * Static, so it serializes database access and buffer use across every RasterProvider, not
	 * just within one.
	 */
	private static final Object RASTER_BUFFER_LOCK = new Object();
	static final boolean DEBUG = false;
	private final RasterDatabase db;

	private List<MapLayer> visibleRasterLayers;
	private final int tileSize;
	/**
	 * Receives the encoded image from get_raster; its size is tileSize*tileSize*4, e.g. 256*256*4
	 * = 262144 bytes for 256-pixel tiles.
	 */
	private byte[] rasterBuffer;
	private final int currentMapCrs;
	protected final float xdpi;

	protected RasterProvider(
			Context context, MetaDatabaseHelper helper, int corePoolSize,
			int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue,
			RejectedExecutionHandler handler, MapViewSettings mapViewSettings,
			TileProviderCallbackHandler callbackHandler,
			int mapId, int currentMapCrs, int maxTilesCacheSize) {
		
		super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				handler, mapViewSettings, callbackHandler, maxTilesCacheSize);

		this.tileSize = mapViewSettings.tileSize;
		this.currentMapCrs = currentMapCrs;
		this.rasterBuffer = new byte[tileSize*tileSize*4];
		this.db = new RasterDatabase();
		
		try {
			// The worker later reads getLayer().getData() on these same MapLayer objects and casts
			// it to LayerRaster; the getLayerData return value is discarded.
			this.visibleRasterLayers = QueryHelper.getVisibleMapLayersByType(helper, mapId, Layer.LayerType.RASTER);
			for (MapLayer mapLayer : visibleRasterLayers) {
				QueryHelper.getLayerData(helper, mapLayer.getLayer());
			}
		} catch (SQLException e) {
			// A query failure aborts construction, so an instance never exists without its layer
			// list.
			throw new IllegalStateException("Cannot instantiate WMSProvider due to layer list error: " + e.getMessage());
		}

		this.xdpi = mapViewSettings.xdpi;
		
		this.styleHolder = new MapLayerStyleHolder(context, helper, visibleRasterLayers, mapViewSettings.metrics);
	}


	@Override
	protected boolean addWorkerTask(TileUrl tileUrl) {
		// Only a tile accepted as new is executed, so a tile already pending is not rendered
		// twice; the result tells the caller whether it was queued.
		boolean ok = putTaskIfNotInQueue(tileUrl);
		if (ok) {
			execute(new RasterWorkerTask(tileUrl));
		}
		return ok;
	}

	class RasterWorkerTask implements Runnable {

		private TileUrl tileUrl;

		public RasterWorkerTask(TileUrl tileUrl) {
			this.tileUrl = tileUrl;
		}

		@Override
		public void run() {
			// A recycled provider drops the tile without caching or a callback.
			if (isRecycled()) {
				return;
			}

			MapExtent requestExtent = mapViewSettings.calculateExtentOfTile(tileUrl);

			Paint rasterPaint = new Paint();
			// The scale is truncated to an int; each rule's scale range is checked against this
			// value.
			int scaleOfTheTile = (int)AMLTileRenderer.countScale(tileSize, xdpi, requestExtent, mapRefSys);
			// Every path after this line reaches pushBitmap at the end, which hands the bitmap
			// back to the pool.
			Bitmap tileResultBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
			Bitmap decodedRasterBitmap;
			for (MapLayer data : visibleRasterLayers) {
				if (isRecycled()) {
					break;
				}
				
				List<Rule> styleRules = styleHolder.getStyleRulesForLayer(data.getId());
				// The style holder returns an empty list for layers without parsed rules, so those
				// layers are skipped here.
				if ((styleRules == null) || styleRules.isEmpty()) {
					continue;
				}

				LayerRaster layerRaster = (LayerRaster) data.getLayer().getData();
				MapExtent layerExtent = MapExtent.fromString(layerRaster.getDataExtent());
				// Only layers whose stored CRS equals the map's CRS are drawn; others are skipped.
				if (layerRaster.getCrs() == null || !layerRaster.getCrs().equals(currentMapCrs)) {
					continue;
				}

				if (MapExtent.intersects(requestExtent, layerExtent)) {
					// every rule matching the scale contributes its symbolizers
					for (Rule rule : styleRules) {
						if (!rule.checkIfScaleFits(scaleOfTheTile)) {
							continue;
						}
						for (RasterSymbolizer rd : rule.getRasterSymbolizers()) {
							decodedRasterBitmap = null;
							// The lock covers open, read, close and decode, because rasterBuffer
							// is shared and would be overwritten by another thread's read.
							synchronized (RASTER_BUFFER_LOCK) {
								// Stays -1 if the provider was recycled or the read threw, so
								// nothing is decoded.
								int size = -1;
								try {
									if (!isRecycled()) {
										try {
											db.open(AppProperties.getInstance().getRasterDbPath(layerRaster.getDbIndex()), 1);
											size = db.get_raster(
													layerRaster.getDataTableName(),
													requestExtent.getMinX(), requestExtent.getMinY(),
													requestExtent.getMaxX(), requestExtent.getMaxY(),
													TileImageType.PNG,
													tileSize, tileSize, rasterBuffer
													);
										} finally {
											// Closing in finally releases the database even when
											// get_raster throws.
											db.close();
										}
									}
								} catch (dorvoza.Exception e) {
									Log.e(tag, "Error while retrieving raster: " + e.getMessage());
								}
								if (size > 0) {
									// Only the first size bytes of the buffer hold the current
									// image; bytes beyond them may be from an earlier read.
									decodedRasterBitmap = BitmapFactory.decodeByteArray(rasterBuffer, 0, size);
								}
							}
							
							if (decodedRasterBitmap != null) {
								if (!isRecycled()) {
									// One Paint is reused, so each symbolizer's opacity is set
									// right before its draw.
									rasterPaint.setAlpha(rd.getOpacity());
									
									Canvas c = new Canvas(tileResultBitmap);
									c.drawBitmap(decodedRasterBitmap, 0, 0, rasterPaint);
								}
								// The decoded bitmap is recycled whether or not it was drawn.
								decodedRasterBitmap.recycle();
							}
						}
					}
				}
			}

			if (!isRecycled()) {
				if (tileResultBitmap != null) {
					putBitmapInCache(tileUrl, tileResultBitmap);
				} else {
					putEmptyTileInCache(tileUrl);
				}
				// The callback tells listeners this tile URL is now in the cache.
				sendCallbackUrlMessage(tileUrl);
			}
			TemporaryBitmapPool.getInstance().pushBitmap(tileResultBitmap);
			
			// Removing the task lets the same tile be requested again later.
			removeTask(tileUrl);
		}
	}

	@Override
	public String getProviderType() {
		return TAG;
	}

	@Override
	protected String getUrlMapType() {
		return "RASTER";
	}

	/**
	 * True only when the map has visible raster layers and the raster feature is not DISABLED; a
	 * query error yields false.
	 */
	protected static boolean shouldBeInstantiated(MetaDatabaseHelper helper, int mapId) {
		try {
			return !QueryHelper.getVisibleMapLayersByType(helper, mapId, Layer.LayerType.RASTER).isEmpty()
					&& !AppFeatures.getInstance().stateOfRasterLayers().equals(AppFeatureState.DISABLED);
		} catch (SQLException e) {
			Log.e(tag, "Cannot check if RasterProvider is needed: " + e.getMessage());
			return false;
		}
	}

}
