/*
 * Serves map tiles from the one visible WMTS layer by fetching square meta tiles of 2×2 tiles and
 * slicing them into single tiles for the tile cache. addWorkerTask maps a requested tile to its
 * meta tile and queues one WMTSWorkerTask per meta tile. The task either reads the meta tile from
 * the WMTS database cache or downloads it with downloadSingleTile. It then slices the result and
 * sends a callback for each tile. For zooms beyond the layer's maximum, the task loads the parent
 * meta tile at getZoomMax and enlarges part of it, and the shared parentTileLock set keeps tasks
 * that need the same parent from loading it at the same time.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;

import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Provider of WMTS tiles based on Tile Provider.
 */
public class WMTSProvider extends BaseTileProvider {
    static final boolean DEBUG = false;

    /**
     * Result codes of downloadSingleTile; performSingleServerRequest treats any code other than
     * IMAGE_DOWNLOAD_OK as a failure and draws an error tile.
     */
    public static final int IMAGE_DOWNLOAD_OK = 0;
    public static final int IMAGE_DOWNLOAD_TIMEOUT = 1;
    public static final int IMAGE_DOWNLOAD_ERROR = 2;
    /**
     * Tiles per side of a meta tile; with a 256 px tile size the meta tile bitmap is 2 × 256 = 512
     * px square.
     */
    public static final int WMTS_META_TILE_SIZE = 2;

    private static final String TAG = "WMTSProvider";

    private static final String HTTP_PREFIX = "http://";
    private static final String LAYER_REQUEST_PARAM = "Layer";
    private static final String TILE_MATRIX_SET_PARAM = "TileMatrixSet";
    private static final String TILE_MATRIX_PARAM = "TileMatrix";
    private static final String TILE_COL_PARAM = "TileCol";
    private static final String TILE_ROW_PARAM = "TileRow";

    /**
     * Fixed GetTile query parameters added to every request URL before the layer, matrix, column
     * and row parameters; Style is sent with an empty value.
     */
    private static Map<String, String> GET_MAP_QUERY_PARAMS;

    static {
        GET_MAP_QUERY_PARAMS = new HashMap<String, String>();
        GET_MAP_QUERY_PARAMS.put("REQUEST", "GetTile");
        GET_MAP_QUERY_PARAMS.put("SERVICE", "WMTS");
        GET_MAP_QUERY_PARAMS.put("VERSION", "1.0.0");
        GET_MAP_QUERY_PARAMS.put("FORMAT", "image/png");
        GET_MAP_QUERY_PARAMS.put("Style", "");
    }

    /**
     * Ids of parent meta tiles currently being loaded for virtual zoom levels; it is guarded by
     * synchronizing on the set itself, which is also the monitor for wait and notifyAll.
     */
    private final Set<Long> parentTileLock = new HashSet<>();
    private BaseTileProvider.OnTimeoutListener onTimeoutListener;

    private final int tileSize;
    private final int metaTileSize;
    private final int bmpSize;
    private final MapLayer wmtsMapLayer;
    private final LayerWmts wmtsLayer;
    private final int epsg;

    /**
     * Requires exactly one visible WMTS layer in the selected map and throws IllegalStateException
     * for zero, several, or a database error, so shouldBeInstantiated should be checked first.
     */
    public WMTSProvider(final Context context, MetaDatabaseHelper metaDatabaseHelper, int corePoolSize,
                        int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                        BlockingQueue<Runnable> workQueue, MapViewSettings mapViewSettings,
                        RejectedExecutionHandler handler, TileProviderCallbackHandler callback, int metaTileSize,
                        int maxTileTasks) {
        super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler, mapViewSettings,
                callback, maxTileTasks);

        tileSize = mapViewSettings.tileSize;
        // the metaTileSize argument is ignored, a fixed meta tile size is used
        this.metaTileSize = WMTS_META_TILE_SIZE;
        bmpSize = tileSize * this.metaTileSize;

        try {
            epsg = AppProperties.getInstance().getSelectedMapCrs();

            List<MapLayer> visibleWmtsMapLayers = QueryHelper.getVisibleMapLayersByType(metaDatabaseHelper,
                    AppProperties.getInstance().getSelectedMapId(),
                    Layer.LayerType.WMTS);
            if (visibleWmtsMapLayers.size() > 1) {
                throw new IllegalStateException("Only one WMTS layer may be visible at a time");
            }
            if (visibleWmtsMapLayers.isEmpty()) {
                throw new IllegalStateException("Do not instantiate WMTSProvider if no WMTS layer is visible");
            }
            wmtsMapLayer = visibleWmtsMapLayers.get(0);
            // The layer data is loaded before getData is read, and the result is cast to
            // LayerWmts.
            QueryHelper.getLayerData(metaDatabaseHelper, wmtsMapLayer.getLayer());
            wmtsLayer = (LayerWmts) wmtsMapLayer.getLayer().getData();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot instantiate WMTSProvider due to layer list error: " + e.getMessage());
        }
    }

    /**
     * Returns true when the map has at least one visible WMTS layer and online layers are not
     * DISABLED; a database error is logged and yields false, while the constructor additionally
     * rejects more than one visible layer.
     */
    protected static boolean shouldBeInstantiated(MetaDatabaseHelper metaDatabaseHelper, int mapId) {
        try {
            List<MapLayer> visibleWmtsMapLayers = QueryHelper.getVisibleMapLayersByType(metaDatabaseHelper, mapId, Layer.LayerType.WMTS);
            final boolean visibleLayersExist = !visibleWmtsMapLayers.isEmpty();
            return visibleLayersExist
                    && !AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.DISABLED);
        } catch (SQLException e) {
            Log.e(tag, "Cannot check if WMTSProvider is needed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Blocks while another task holds the same parent id, then claims it. wait releases the
     * monitor and the loop re-checks after every wake-up. On interruption it returns without
     * claiming the id.
     */
    protected void aquireLock(long parentTileId) {
        try {
            synchronized (parentTileLock) {
                while (parentTileLock.contains(parentTileId)) {
                    parentTileLock.wait();
                }
                parentTileLock.add(parentTileId);
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "Interrupted, not finishing the wait");
        }
    }

    protected void releaseLock(long parentTileId) {
        synchronized (parentTileLock) {
            parentTileLock.remove(parentTileId);
            // The removed id lets waiting tasks proceed, and each task re-checks the set itself.
            parentTileLock.notifyAll();
        }
    }

    /**
     * The listener is copied into each task when it is created, so tasks queued before this call
     * keep the earlier listener.
     */
    public void setOnTimeoutListener(BaseTileProvider.OnTimeoutListener onTimeoutListener) {
        this.onTimeoutListener = onTimeoutListener;
    }

    /**
     * Converts the tile to its meta tile so that all four tiles of one meta tile share a single
     * task. Returns false when the provider is recycled or putTaskIfNotInQueue reports the meta
     * tile as already queued, and in both cases nothing is executed.
     */
    @Override
    protected boolean addWorkerTask(TileUrl tileUrl) {
        if (isRecycled()) {
            return false;
        }
        TileUrl metaTileUrl = mapViewSettings.calculateTileUrlOfMetaTile(tileUrl, metaTileSize);

        boolean result = putTaskIfNotInQueue(metaTileUrl);
        if (result) {
            execute(new WMTSWorkerTask(metaTileUrl, bmpSize, onTimeoutListener));
        }

        return result;
    }

    /**
     * Builds a GetTile URL. Type 1 layers pick the service and layer matching the current scale
     * resolution through WMTSHelper, and other layers use fixed services and layer names. The
     * service URL gets an http scheme only when neither http nor https is present, and TileCol and
     * TileRow take the tile's x and y.
     */
    public static String prepareWmtsUrl(LayerWmts wmts, TileUrl tileUrl, MapViewSettings mapViewSettings) {
        final String wmtsServiceUrl;
        final String wmtsLayerName;
        if (wmts.getType() == 1) {
            final int selectedScaleIndex = mapViewSettings.getScaleIndex();
            final double selectedScaleResolution = mapViewSettings.getMapReferenceSystem()
                    .getScaleResolution(selectedScaleIndex);
            WMTSHelper.WMTSServiceAndLayer wmtsServiceAndLayer =
                    WMTSHelper.getMatchingServiceAndLayer(wmts, selectedScaleResolution);
            wmtsServiceUrl = wmts.getBaseUrl() + wmtsServiceAndLayer.getService();
            wmtsLayerName = wmtsServiceAndLayer.getLayer();
        } else {
            wmtsServiceUrl = wmts.getBaseUrl() + wmts.getServices();
            wmtsLayerName = wmts.getWmtsLayers();
        }

        String modifiedServiceUrl = wmtsServiceUrl.startsWith(HTTP_PREFIX)
                || wmtsServiceUrl.startsWith("https://") ? wmtsServiceUrl :
                HTTP_PREFIX + wmtsServiceUrl;

        Uri.Builder uriBuilder = Uri.parse(modifiedServiceUrl).buildUpon();
        for (Map.Entry<String, String> queryParam : GET_MAP_QUERY_PARAMS.entrySet()) {
            uriBuilder.appendQueryParameter(queryParam.getKey(), queryParam.getValue());
        }
        uriBuilder.appendQueryParameter(LAYER_REQUEST_PARAM, wmtsLayerName);
        uriBuilder.appendQueryParameter(TILE_MATRIX_SET_PARAM, wmts.getTileMatrixSet());
        uriBuilder.appendQueryParameter(TILE_MATRIX_PARAM, prepareMatrixSet(wmts.getTileMatrixTemplate(),
                tileUrl, wmts.getTileMatrixIdOffset()));
        uriBuilder.appendQueryParameter(TILE_COL_PARAM, String.valueOf(tileUrl.getTileX()));
        uriBuilder.appendQueryParameter(TILE_ROW_PARAM, String.valueOf(tileUrl.getTileY()));
        return uriBuilder.build().toString();
    }

    /**
     * Substitutes the zoom plus offset for {z}; for example, template "L{z}" at zoom 7 with offset
     * 2 gives "L9".
     */
    private static String prepareMatrixSet(String matrixTemplate, TileUrl tileUrl, Integer offset) {
        return matrixTemplate.replace("{z}", String.valueOf(tileUrl.getZoom() + offset));
    }

    /**
     * Loads, adapts and slices one meta tile, then removes its entry from the task queue.
     */
    class WMTSWorkerTask implements Runnable {
        private final TileUrl requestedTileUrl;
        private final int bmpSize;
        private final BaseTileProvider.OnTimeoutListener onTimeoutListener;

        public WMTSWorkerTask(TileUrl tileUrl, int bmpSize, BaseTileProvider.OnTimeoutListener onTimeoutListener) {
            this.requestedTileUrl = tileUrl;
            this.bmpSize = bmpSize;
            this.onTimeoutListener = onTimeoutListener;        }

        /**
         * Stores an empty tile for each of the metaTileSize² tiles of the meta tile, stopping as
         * soon as the provider is recycled.
         */
        private void putEmptyMetaTileInCache(TileUrl metaTileUral) {
            for (int x = 0; x < metaTileSize; x++) {
                for (int y = 0; y < metaTileSize; y++) {
                    if (isRecycled()) {
                        // do nothing at this moment
                        return;
                    } else {
                        TileUrl tileUrl = mapViewSettings.calculateTileUrlFromMetaTile(metaTileUral, x, y, metaTileSize);
                        putEmptyTileInCache(tileUrl);
                    }
                }
            }
        }

        /**
         * Cuts the meta tile bitmap into metaTileSize² tiles using one pooled tile bitmap. The
         * bitmap is returned to the pool on both the early-exit path and the normal path.
         */
        private void sliceMetaTile(TileUrl metaTileUrl, Bitmap bitmap) {
            if (isRecycled()) {
                // do nothing at this moment
                return;
            }

            Bitmap tempTileBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
            for (int x = 0; x < metaTileSize; x++) {
                for (int y = 0; y < metaTileSize; y++) {
                    if (isRecycled()) {
                        // do nothing at this moment
                        TemporaryBitmapPool.getInstance().pushBitmap(tempTileBitmap);
                        return;
                    } else {
                        // Clears the previous quadrant, because transparent parts of the next one
                        // would otherwise show it.
                        tempTileBitmap.eraseColor(0);
                        TileUrl tileUrl = mapViewSettings.calculateTileUrlFromMetaTile(metaTileUrl, x, y, metaTileSize);
                        Canvas tileCanvas = new Canvas(tempTileBitmap);
                        // Negative offsets shift the wanted quadrant to the origin; x=1, y=0 with
                        // 256 px tiles draws at (-256, 0), leaving the top-right quadrant in the
                        // tile bitmap.
                        tileCanvas.drawBitmap(bitmap, -x * tileSize, -y * tileSize, null);
                        putBitmapInCache(tileUrl, tempTileBitmap);
                        sendCallbackUrlMessage(tileUrl);
                    }
                }
            }
            TemporaryBitmapPool.getInstance().pushBitmap(tempTileBitmap);
        }

        /**
         * Fills the bitmap from the database cache; a non-null result means the meta tile was
         * found there.
         */
        private boolean loadedFromDatabase(TileUrl tileUrl, MapLayer wmtsLayer, Bitmap bitmap) {
            return WMTSDatabaseCache.getInstance().getTileFromDB(tileUrl, wmtsLayer.getLayer().getId(), epsg, bitmap) != null;
        }

        /**
         * Downloads one meta tile into the bitmap. A timeout is reported to the listener with the
         * layer names. An IllegalStateException while building the URL counts as an error, and
         * every failure leaves an error tile in the bitmap so that slicing still produces tiles.
         */
        private void performSingleServerRequest(SyncHttpClient client, LayerWmts layerWmts,
                                                TileUrl requestedTileUrl, MapLayer layer, Bitmap bitmap) {

            int downloadResult;

            try {
                String wmtsFullUrl = prepareWmtsUrl(layerWmts, requestedTileUrl, mapViewSettings);
                downloadResult = downloadSingleTile(appContext, client, wmtsFullUrl, layer.getLayer().getId(), epsg,
                        requestedTileUrl, bitmap);

                if (downloadResult == IMAGE_DOWNLOAD_TIMEOUT) {
                    onTimeoutListener.onServerTimeout(layer.getName(), layerWmts.getWmtsLayers());
                    Log.i(TAG, "Timeout on " + wmtsFullUrl);
                }

            } catch (IllegalStateException e) {
                Log.e(TAG, "Invalid WMTS configuration");
                downloadResult = IMAGE_DOWNLOAD_ERROR;
            }

            if (downloadResult != IMAGE_DOWNLOAD_OK) {
                ErrorTileGenerator.drawErrorTile(appContext, bitmap);
            }
        }

        /**
         * The steps must stay in this order: the range check, parent resolution, locked load,
         * scaling, slicing, and finally removeTask. Because removeTask comes last, the meta tile
         * stays marked as queued until its tiles are cached.
         */
        @Override
        public void run() {
            // check if zoom is out of range of wmts map
            if (isRecycled()) {
                // do nothing at this moment
                return;
            }
            // Outside the layer's zoom range no request is made; empty tiles are cached instead
            // and the task ends.
            if (wmtsLayer.zoomLevelExeedsRange(requestedTileUrl.getZoom())) {
                putEmptyMetaTileInCache(requestedTileUrl);
                removeTask(requestedTileUrl);
                return;
            }

            boolean virtualLevel;
            TileUrl metaTileUrl;

            // check if virtual level
            if (wmtsLayer.isVirtualLevel(requestedTileUrl.getZoom())) {
                virtualLevel = true;
                metaTileUrl = mapViewSettings.calculateParentTileUrlFromTile(requestedTileUrl,
                        wmtsLayer.getZoomMax());
            } else {
                virtualLevel = false;
                metaTileUrl = requestedTileUrl;
            }

            // load wmts meta tile from cache or server
            Bitmap bitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(bmpSize, bmpSize);
            SyncHttpClient client = new SyncHttpClient();
            final long  parentTileId = metaTileUrl.getTileId();
            // Several virtual-level tasks can share one parent. Holding the lock across the
            // database check and the download lets one task fetch and store the parent while the
            // others wait and then find it in the database.
            if (virtualLevel) aquireLock(parentTileId);
            // In offline mode only the database is consulted and no request is sent.
            if (!loadedFromDatabase(metaTileUrl, wmtsMapLayer, bitmap) && !isOfflineMode()) {
                performSingleServerRequest(client, wmtsLayer, metaTileUrl, wmtsMapLayer, bitmap);
            }
            if (virtualLevel) {
                // The lock is released before scaling, since only loading the shared parent needs
                // exclusion.
                releaseLock(parentTileId);
                this.getScaledPartOfParentTile(metaTileUrl, bitmap, bmpSize);
            }

            // slice meta tile to tiles and put to cache
            sliceMetaTile(requestedTileUrl, bitmap);

            TemporaryBitmapPool.getInstance().pushBitmap(bitmap);
            removeTask(requestedTileUrl);
        }

        /**
         * Copies the parent into a temporary bitmap first, because the same bitmap cannot be both
         * source and target, then clears it. It then draws the child's source rectangle from the
         * copy stretched over the full bmpSize square.
         */
        private void getScaledPartOfParentTile(TileUrl metaTileUrl, Bitmap bmp, int bmpSize) {
            Bitmap tempBmp = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(bmpSize, bmpSize);

            Canvas tempCanvas = new Canvas(tempBmp);
            tempCanvas.drawBitmap(bmp, 0, 0, null);

            bmp.eraseColor(0);
            Canvas bmpCanvas = new Canvas(bmp);
            bmpCanvas.drawBitmap(tempBmp,
                    mapViewSettings.getScreenOffsetOfChildMetaTile(requestedTileUrl, metaTileUrl, metaTileSize),
                    new Rect(0, 0, bmpSize, bmpSize),
                    null);
            TemporaryBitmapPool.getInstance().pushBitmap(tempBmp);
        }
    }

    /**
     * Makes blocking download request to WMTS server
     * Caller has to declare runnable if it wants to run it in different thread.
     *
     * @param appContext context passed to the GET request
     * @param client     client to make GET request
     * @param url        GET request url
     * @param layerId    id of layer in database
     * @param epsgSrid   chosen epsg srid
     * @param tileUrl    url of requested tile
     * @param out        after call this param contains downloaded WMTS tile
     * @return download status as value of one of: IMAGE_DOWNLOAD_OK, IMAGE_DOWNLOAD_TIMEOUT or IMAGE_DOWNLOAD_ERROR
     */
    public static int downloadSingleTile(final Context appContext, SyncHttpClient client, final String url,
                                         int layerId, int epsgSrid, final TileUrl tileUrl, final Bitmap out) {

        // The semaphore starts with no permits, so acquire waits until onSuccess or onFailure
        // releases one.
        final Semaphore semaphore = new Semaphore(0);
        // Starts as an error, so an interrupted wait or a path that never sets it returns
        // IMAGE_DOWNLOAD_ERROR.
        final AtomicInteger downloadResult = new AtomicInteger(IMAGE_DOWNLOAD_ERROR);

        File cacheFile = WMTSDatabaseCache.getInstance().getTempCacheFile(layerId, epsgSrid, tileUrl);
        // The response is written to the temporary cache file with append set to false, replacing
        // any earlier content.
        AsyncHttpResponseHandler afh = new FileAsyncHttpResponseHandler(cacheFile, false) {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
            }

            @Override
            public void onSuccess(int status, Header[] headers, File file) {
                Log.d("WMTSProvider", "downloaded " + tileUrl.toString());
                // Makes the downloaded file persistent in the cache, then decodes it back from the
                // database into out; the result is OK only if that read returns a bitmap.
                WMTSDatabaseCache.getInstance().setTempCacheFilePersistent(layerId, epsgSrid, tileUrl, file);
                Bitmap bmp = WMTSDatabaseCache.getInstance().getTileFromDB(tileUrl, layerId, epsgSrid, out);
                if (bmp != null) {
                    downloadResult.set(IMAGE_DOWNLOAD_OK);
                } else {
                    downloadResult.set(IMAGE_DOWNLOAD_ERROR);
                }
                semaphore.release();
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                Log.e(TAG, url);
                Log.d("WMTSProvider", "download failed " + tileUrl.toString());
                throwable.printStackTrace();
                // Removes a partial download so that it is not left behind in the cache.
                if (file.exists()) {
                    file.delete();
                }
                // Only a connect or socket timeout found as the failure's cause counts as a
                // timeout, which triggers the listener call in performSingleServerRequest; all
                // other failures are errors.
                if (throwable.getCause() instanceof ConnectTimeoutException ||
                        throwable.getCause() instanceof SocketTimeoutException) {
                    downloadResult.set(IMAGE_DOWNLOAD_TIMEOUT);
                } else {
                    downloadResult.set(IMAGE_DOWNLOAD_ERROR);
                }
                semaphore.release();
            }
        };
        // Synchronous mode runs the handler callbacks on the requesting thread.
        afh.setUseSynchronousMode(true);
        client.get(appContext, url, afh);
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            Log.w(TAG, "Interrupted, not waiting for download to finish");
        }
        return downloadResult.get();
    }

    @Override
    public String getProviderType() {
        return TAG;
    }

    @Override
    protected String getUrlMapType() {
        return "WMTS";
    }
}
