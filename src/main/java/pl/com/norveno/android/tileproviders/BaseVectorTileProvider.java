/*
 * Renders vector map layers into meta tiles on the pool's worker threads and slices them into
 * single tiles for the layer cache. addWorkerTask maps a tile to its meta tile, uses the base id
 * set to skip duplicates, and executes a VectorWorkerTask. That task first tries to load every
 * tile of the meta tile from the database cache. Otherwise it draws each layer from getMapLayers,
 * then the labels, onto a pooled bitmap and cuts it up. currentlyRunning tracks running tasks so
 * clearTasks can ask them to stop at their next check.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import dorvoza.VectorDatabase;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.DrawableGeometryIterator;
import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.drawing.AMLGeometriesWithLabels;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.commons.MapPerspective;
import pl.com.norveno.android.sld.Rule;

public abstract class BaseVectorTileProvider extends BaseTileProvider {

	private static final String TAG = "BaseVectorTileProvider";
	protected static final boolean DEBUG = false;

	protected final int metaTileSize;
	/**
	 * Same value as the base tileSize field.
	 */
	protected final int tileSize;
	/**
	 * Captured once at construction.
	 */
	protected final int currentMapId;

	/**
	 * Shared pool; each bitmap pulled in this class is pushed back when done.
	 */
	protected final TemporaryBitmapPool tempBitmapPool;

	protected final AMLTileRenderer tileRenderer;


	/**
	 * Iterating this synchronized set needs an explicit lock on it, as clearTasks does.
	 */
	protected final Set<Runnable> currentlyRunning = Collections.synchronizedSet(new HashSet<Runnable>());

	protected BaseVectorTileProvider(Context appContext, int corePoolSize,
                                     int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                     BlockingQueue<Runnable> workQueue,
                                     RejectedExecutionHandler handler,
                                     MapViewSettings mapViewSettings,
                                     TileProviderCallbackHandler callbackHandler,
                                     int layerCacheSize) {
		super(appContext, corePoolSize, maximumPoolSize, keepAliveTime, unit,
				workQueue, handler, mapViewSettings, callbackHandler, layerCacheSize);

		this.tileSize = mapViewSettings.tileSize;
		this.metaTileSize = mapViewSettings.metaTileSize;

		this.tempBitmapPool = TemporaryBitmapPool.getInstance();

		this.tileRenderer = new AMLTileRenderer();

		this.currentMapId = AppProperties.getInstance().getSelectedMapId();
	}

	protected abstract List<MapLayer> getMapLayers();

	protected abstract boolean hasDBCache();

	/**
	 * Calculates the resolution of the meta tile, measuring its width
	 * in the layer's CRS when it differs from the map CRS.
	 */
	protected static double getLayerScaleRatio(MapExtent metaTileExtent,
			int currentMapCrs, int layerCrs, VectorDatabase db) {
		double layerScale;
		// With matching CRSs the extent width is used directly; otherwise the database computes
		// the width in the layer CRS from minX, maxX and minY.
		if (currentMapCrs == layerCrs) {
			layerScale = MapViewSettings.calculateResolutionFromMetaTileWidth(metaTileExtent.getWidth());
		} else {
			double transformedWidth = db.get_meta_tile_width(
					metaTileExtent.getMinX(), metaTileExtent.getMaxX(),
					metaTileExtent.getMinY(), currentMapCrs, layerCrs);
			layerScale = MapViewSettings.calculateResolutionFromMetaTileWidth(transformedWidth);
		}
		return layerScale;
	}

	public class VectorWorkerTask implements Runnable {

		protected AtomicBoolean cancelled = new AtomicBoolean(false);
		protected TileUrl metaTileUrl;

		public VectorWorkerTask(TileUrl metaTileUrl) {
			this.metaTileUrl = metaTileUrl;
		}

		public void cancel() {
			cancelled.set(true);
		}

		protected boolean isCancelled() {
			return isRecycled() || cancelled.get();
		}

		/**
		 * Drops the task id when recycled or cancelled, but returns true only for recycling. A
		 * merely cancelled task continues and stops at a later isCancelled check.
		 */
		private boolean checkIfRecycled() {
			if (isRecycled() || cancelled.get()) {
				removeTask(metaTileUrl);
			}
			return isRecycled();
		}

		@Override
		public void run() {
			if (checkIfRecycled()) {
				return;
			}
			// With a database cache, drawing happens only when not all tiles could be loaded;
			// tiles loaded before a miss are already cached and announced.
			if (!hasDBCache() || !loadMetaTileFromDB(metaTileUrl)) {

				int currentMapCrs = AppProperties.getInstance().getSelectedMapCrs();

				// Example: tileSize 256 and metaTileSize 4 give a 1024×1024 meta bitmap.
				int bitmapSide = tileSize * metaTileSize;
				MapExtent metaTileExtent = mapViewSettings.calculateExtentOfMetaTile(metaTileUrl);

				Bitmap metaTileBitmap = tempBitmapPool.pullOrCreateBitmap(bitmapSide, bitmapSide);
				List<AMLGeometriesWithLabels> labels = new ArrayList<AMLGeometriesWithLabels>();
				GeometryCropContext cropContext = new GeometryCropContext(
						metaTileExtent, mapRefSys);
				Canvas canvas = new Canvas(metaTileBitmap);
				MapPerspective mapPerspective = new MapPerspective(
						metaTileExtent, canvas.getWidth(), canvas.getHeight());
				if (checkIfRecycled()) {
					return;
				}
				try {
					int scale = (int) AMLTileRenderer.countScale(metaTileBitmap.getWidth(), xdpi, metaTileExtent, mapRefSys);

					boolean drawn = false;
					for (MapLayer mapLayer : getMapLayers()) {
						if (isCancelled()) {
							throw new AMLTileRenderer.DoNotContinueException();
						}
						AMLDatabase db = AMLDatabase.getInstance();
						int layerCrs = ((LayerVector) mapLayer.getLayer().getData()).getCrs();
						double layerScale = getLayerScaleRatio(metaTileExtent,
								currentMapCrs, layerCrs, db);

						// OR-ing means one layer drawing anything marks the whole meta tile as
						// filled.
						drawn |= drawGeometriesOnTile(scale, layerScale, mapLayer, currentMapCrs, canvas,
								mapPerspective, labels, cropContext);
					}
					if (drawn) {
						tileRenderer.drawLabelsOnCanvas(canvas, mapPerspective,
								labels, styleHolder);
					}

                    // When nothing was drawn, every tile is cached as empty instead of being cut
                    // from a blank bitmap.
                    sliceMetaTile(metaTileUrl, metaTileBitmap, drawn);

				} catch (AMLTileRenderer.DoNotContinueException e) {
                    Log.w(TAG, "Thread interrupted, drawing skipped");
                } catch (NumberFormatException e) {
					Log.e(TAG, "Could not calculate scale - invalid EPSG");
				} catch(IllegalArgumentException e) {
					Log.e(TAG, "Could not calculate scale");
					e.printStackTrace();
				}

				tempBitmapPool.pushBitmap(metaTileBitmap);
			}
			// Runs on both the database path and the drawing path, so the id is freed for later
			// requests.
			removeTask(metaTileUrl);
		}

		/**
		 * cleanup runs in finally, so the iterator is released even when DoNotContinueException
		 * propagates. Returns true when drawVectorsOnBitmap reported the layer as not blank.
		 */
		protected boolean drawGeometriesOnTile(int scale, double layerScale, MapLayer mapLayer,
                                               int currentMapCrs,
                                               Canvas canvas, MapPerspective mapPerspective,
                                               List<AMLGeometriesWithLabels> labels,
                                               GeometryCropContext cropContext)
                                throws AMLTileRenderer.DoNotContinueException {
			LayerVector layerVector = (LayerVector) mapLayer.getLayer().getData();
			List<Rule> styleRulesForLayer = styleHolder
					.getStyleRulesForLayer(mapLayer.getId());

			DrawableGeometryIterator dgi = null;
			boolean blank;
			try {
				dgi = tileRenderer.getGeometriesToDraw(
						layerScale, currentMapCrs, mapPerspective,
						styleRulesForLayer, layerVector.getDataTableName(),
						layerVector, scale, cropContext);
				blank = tileRenderer.drawVectorsOnBitmap(
						mapLayer.getId(), styleRulesForLayer, labels,
						dgi, canvas, mapPerspective, this);
			}finally {
				if(dgi!=null)
					dgi.cleanup();
			}

			return !blank;
		}

		private boolean loadMetaTileFromDB(TileUrl tileUrl) {
			// Walks every tile of the meta tile (4 tiles when metaTileSize is 2) and stops at the
			// first database miss.
			for (int i = 0; i < metaTileSize; ++i) {
				for (int j = 0; j < metaTileSize; ++j) {
					if (isCancelled()) {
						return false;
					}
					TileUrl tmpTileUrl = mapViewSettings.calculateTileUrlFromMetaTile(
							tileUrl, i, j);

					if (isTileInDbCache(tmpTileUrl)) {
						JniBitmapHolder jniBitmapHolder = getTileDataFromDbCache(tmpTileUrl);
						if (jniBitmapHolder != null) {
							putHolderInCache(tmpTileUrl, jniBitmapHolder);
						} else {
							// A null holder for a tile present in the database means an empty
							// tile.
							putEmptyTileInCache(tmpTileUrl);
						}
						sendCallbackUrlMessage(tmpTileUrl);
					} else {
						return false;
					}
				}
			}
			return true;
		}

        /**
         * A single tile bitmap is reused for every cell and erased after each put. A cancellation
         * check before each cell returns it to the pool early.
         */
        protected void sliceMetaTile(TileUrl metaTileUrl, Bitmap bitmap, boolean isAnyTileFilled) {
			if (isCancelled()) {
				return;
			}
            Bitmap tileBitmap = tempBitmapPool.pullOrCreateBitmap(tileSize, tileSize);
            for (int x = 0; x < metaTileSize; ++x) {
                for (int y = 0; y < metaTileSize; ++y) {
					if (isCancelled()) {
						tempBitmapPool.pushBitmap(tileBitmap);
						return;
					}
                    TileUrl tmpTileUrl = mapViewSettings.calculateTileUrlFromMetaTile(
                            metaTileUrl, x, y);
                    if (isAnyTileFilled) {
                        Canvas c2 = new Canvas(tileBitmap);

                        // Example: x=1, y=2 with tileSize 256 draws the meta bitmap at (-256,
                        // -512), so that cell lands at the tile's origin.
                        int left = -x * tileSize;
                        int top = -y * tileSize;

                        c2.drawBitmap(bitmap, left, top, null);
                        putBitmapInCache(tmpTileUrl, tileBitmap);
                        tileBitmap.eraseColor(Color.TRANSPARENT);
                    } else {
                        putEmptyTileInCache(tmpTileUrl);
                    }
                    sendCallbackUrlMessage(tmpTileUrl);
                }
            }
            tempBitmapPool.pushBitmap(tileBitmap);
        }
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		// Added before super.beforeExecute, which may block while paused, so a waiting task can
		// already be cancelled.
		currentlyRunning.add(r);
		super.beforeExecute(t, r);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		currentlyRunning.remove(r);
	}

	/**
	 * Cancels running tasks cooperatively; queued tasks are not cancelled here, only their ids are
	 * dropped.
	 */
	@Override
	public void clearTasks() {
		super.clearTasks();
		synchronized (currentlyRunning) {
			Iterator<Runnable> iterator = currentlyRunning.iterator();
			while (iterator.hasNext()) {
				try {
					VectorWorkerTask task = (VectorWorkerTask) iterator.next();
					task.cancel();
				} catch (ClassCastException cce) {
					Log.e(TAG, "Invalid task on queue, unable to cancel");
				}
			}
		}
	}

	@Override
	public boolean addWorkerTask(TileUrl url) {
		if (isRecycled()) {
			return false;
		}
		// All tiles of one meta tile map to the same meta-tile URL, so one task renders the whole
		// group.
		TileUrl metaTileUrl = mapViewSettings.calculateTileUrlOfMetaTile(url);
		boolean result = putTaskIfNotInQueue(metaTileUrl);
		if (result) {
			Runnable vectorWorkerTask = new VectorWorkerTask(metaTileUrl);
			execute(vectorWorkerTask);
		}
		return result;
	}


	/**
	 * Returning false makes loadMetaTileFromDB fail on its first tile unless a subclass overrides
	 * this.
	 */
	protected boolean isTileInDbCache(TileUrl url) {

		return false;
	}

	protected JniBitmapHolder getTileDataFromDbCache(TileUrl url) { return null; }

}
