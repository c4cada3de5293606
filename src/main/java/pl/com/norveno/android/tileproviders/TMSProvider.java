/*
 * Serves map tiles for the one visible TMS layer of a map; each requested tile is queued once and
 * handled by a WorkerTask on the provider's thread pool. A task first looks in the TMS database
 * cache, keyed by the layer id, and otherwise, unless offline, builds a URL from the layer's
 * pattern and downloads it synchronously with downloadSingleTile. Zoom levels the layer marks as
 * virtual are served from the parent tile at the layer's maximum zoom, with the matching part
 * cropped and stretched to full size. Results, empty tiles or error tiles go into the memory cache
 * before a callback is sent and the task removed, and scratch bitmaps come from and return to
 * TemporaryBitmapPool.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.List;
import java.util.TreeMap;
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
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;

public class TMSProvider extends BaseTileProvider {

    private static final boolean DEBUG = false;

    /**
     * Status codes returned by downloadSingleTile; ERROR is also what it reports when no callback
     * stored a result.
     */
    public static final int IMAGE_DOWNLOAD_OK = 0;
    public static final int IMAGE_DOWNLOAD_TIMEOUT = 1;
    public static final int IMAGE_DOWNLOAD_ERROR = 2;

    private static final String TAG = "TMSProvider";
    /**
     * Timeout in ms for TMS connections
     */
    private static final int CONNECTION_TIMEOUT_DEFAULT = 12000;
    /**
     * Maximum number of download retries for a tile
     */
    private static final int MAX_DOWNLOAD_TRIALS_COUNT = 2;

    /**
     * The single visible TMS layer found at construction; its layer id keys every database cache
     * read and write, and its data supplies the URL pattern, zoom range and extra headers.
     */
    private MapLayer tmsLayer;

    /**
     * Creates provider for the single visible TMS layer of the map
     * @param context Application context
     */
    protected TMSProvider(Context context, MetaDatabaseHelper metadbHelper, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, MapViewSettings mapViewSettings, RejectedExecutionHandler rejectedExecutionHandler, TileProviderCallbackHandler tileProviderCallbackHandler, int mapId, int tileSize) {
        super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, rejectedExecutionHandler, mapViewSettings, tileProviderCallbackHandler, tileSize);
        // Construction fails with IllegalStateException unless exactly one TMS layer of the map is
        // visible, and a SQLException is rethrown as IllegalStateException carrying its message;
        // shouldBeInstantiated can be checked first.
        try {
            List<MapLayer> visibleMapLayersByType = QueryHelper.getVisibleMapLayersByType(metadbHelper, mapId, Layer.LayerType.TMS);
            if (visibleMapLayersByType.size() > 1) {
                throw new IllegalStateException("Only one TMS layer may be visible at a time");
            }
            else if (visibleMapLayersByType.isEmpty()) {
                throw new IllegalStateException("Do not instantiate TMSProvider if no TMS layer is visible");
            }
            tmsLayer = visibleMapLayersByType.get(0);
            QueryHelper.getLayerData(metadbHelper, tmsLayer.getLayer());
        }
        catch (SQLException e) {
            throw new IllegalStateException("Cannot instantiate TMSProvider due to layer list error: "+e.getMessage());
        }
    }

    /**
     * @return true if there is a visible TMS layer and online layers are not disabled
     */
    protected static boolean shouldBeInstantiated(MetaDatabaseHelper metaDbHelper, int mapId) {
        try {
            // Needs both a visible TMS layer and an online-layers feature state other than
            // DISABLED; a database error is logged and answered with false.
            return !QueryHelper.getVisibleMapLayersByType(metaDbHelper, mapId, Layer.LayerType.TMS).isEmpty() &&
                    !AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.DISABLED);
        }
        catch (SQLException e) {
            Log.e(tag, "Cannot check if TMSProvider is needed: "+e.getMessage());
            return false;
        }
    }

    @Override
    protected TreeMap<TileUrl, JniBitmapHolder> getTilesFromDbCache(List<TileUrl> tilesForRequest) {
        // Batch lookup of the requested tiles in the TMS database cache under this layer's id.
        return TMSDatabaseCache.getInstance().getTilesArray(tilesForRequest, tmsLayer.getLayer().getId());
    }

    @Override
    protected boolean addWorkerTask(TileUrl requestedTileUrl) {
        // A recycled provider accepts no new work.
        if (super.isRecycled()) {
            return false;
        }
        // A WorkerTask is submitted only when putTaskIfNotInQueue reports the tile as newly added,
        // so a tile already pending does not start a second worker; the returned flag tells the
        // caller which case happened.
        boolean taskAdded = this.putTaskIfNotInQueue(requestedTileUrl);
        if (taskAdded) {
            this.execute(new WorkerTask(requestedTileUrl));
        }
        return taskAdded;
    }

    @Override
    protected void recycleProvider() {
        super.recycleProvider();
    }

    /**
     * Create url from pattern. It replace {@code {x}, {y}, {z}} by real value,
     * when map type is 2 it reverses tile's Y coordinate.
     * @param tmsData TMS layer data with URL pattern
     * @param tileUrl Tile request url with coordinates to replace
     * @param mapViewSettings settings of Map to determine Y tiles count
     * @return URL for server
     */
    public static String prepareUrl(LayerTms tmsData, TileUrl tileUrl, MapViewSettings mapViewSettings) {
        // Placeholders are plain text replacements, so every occurrence of {z}, {x} or {y} is
        // substituted and a pattern lacking one keeps its text unchanged.
        String url = tmsData.getUrl();
        int tileY = tileUrl.getTileY();
        // For type 2 the Y index is flipped: with 8 tiles in Y, tile 2 becomes 8 - 2 - 1 = 5 and
        // tile 0 becomes 7.
        if (tmsData.getType().intValue() == 2) {
            tileY = mapViewSettings.getYTilesCount() - tileY - 1;
        }
        url = url.replace("{z}", String.valueOf(tileUrl.getZoom()));
        url = url.replace("{x}", String.valueOf(tileUrl.getTileX()));
        url = url.replace("{y}", String.valueOf(tileY));
        return url;
    }

    /**
     * Performs synchronous download of single tile, blocking until finished
     * @param client to download with
     * @param url to download from
     * @param tileUrl TileURL of tile
     * @param layerId Layer id
     * @param tms TMS layer data
     * @param tileSize size of tiles
     * @return download status value - IMAGE_DOWNLOAD_*
     */
    public static int downloadSingleTile(SyncHttpClient client, final String url, final TileUrl tileUrl, final int layerId, LayerTms tms, final int tileSize, final Bitmap target) {
        // Zero permits, so acquire blocks until a handler callback releases. The result starts as
        // ERROR, so an interrupted wait returns ERROR unless a callback already stored another
        // value.
        final Semaphore waitForDownload = new Semaphore(0);
        final AtomicInteger downloadResult = new AtomicInteger(IMAGE_DOWNLOAD_ERROR);
        //add headers from LayerTms object
        for (LayerTms.TmsExtraHeader aHeader: tms.getExtraHeadersAsSet()) {
            if (aHeader.getHeaderName().equals("User-Agent")) {
                client.addHeader("User-Agent",
                        "pl.com.norveno.android.libs.mlas");
                continue;
            }
            client.addHeader(aHeader.getHeaderName(), aHeader.getHeaderValue());

            }
        AsyncHttpResponseHandler responseHandler = new BinaryHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] binaryData) {
                // Bytes are decoded straight into target through inBitmap with target's config, so
                // no new bitmap is allocated; the raw bytes are written to the database cache only
                // when decoding succeeds, and empty or undecodable bodies count as ERROR.
                if (binaryData != null && binaryData.length > 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = true;
                    options.inBitmap = target;
                    options.inSampleSize = 1;
                    options.inPreferredConfig = target.getConfig();
                    Bitmap downloadedBitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length, options);
                    if (downloadedBitmap == null) {
                        downloadResult.set(TMSProvider.IMAGE_DOWNLOAD_ERROR);
                    }
                    else {
                        TMSDatabaseCache.getInstance().addTileDataToDB(tileUrl, layerId, binaryData);
                        downloadResult.set(TMSProvider.IMAGE_DOWNLOAD_OK);
                    }
                } else {
                    downloadResult.set(TMSProvider.IMAGE_DOWNLOAD_ERROR);
                }
                waitForDownload.release();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    byte[] binaryData, Throwable error) {
                Log.e(TAG, url);
                error.printStackTrace();
                // Only a connect or socket timeout as the error's cause maps to TIMEOUT; every
                // other failure is ERROR.
                if (error.getCause() instanceof ConnectTimeoutException || error.getCause() instanceof SocketTimeoutException) {
                    downloadResult.set(TMSProvider.IMAGE_DOWNLOAD_TIMEOUT);
                }
                else {
                    downloadResult.set(TMSProvider.IMAGE_DOWNLOAD_ERROR);
                }
                waitForDownload.release();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
            }

        };
        // Synchronous mode makes the handler deliver its callbacks on the calling thread instead
        // of posting them to a Looper.
        responseHandler.setUseSynchronousMode(true);
        client.get(url, responseHandler);
        try {
            waitForDownload.acquire();
        } catch (InterruptedException e) {
            Log.w(TAG, "Interrupted, not waiting for download to finish");
        }
        return downloadResult.get();
    }

    /**
     * One task per requested tile, run on the provider's executor; it ends by removing its tile
     * from the task queue on every path except the early returns taken when the provider is
     * recycled.
     */
    class WorkerTask implements Runnable {

        private TileUrl requestedTileUrl;

        public WorkerTask(TileUrl tileUrl) {
            requestedTileUrl = tileUrl;
        }

        /**
         * Put empty tile in cache, send callback and remove task
         * @param tileUrl Tile to handle
         */
        private void handleWithEmptyTile(TileUrl tileUrl) {
            // The empty tile is cached before the callback so a listener reacting to it finds the
            // tile, and the task is removed last.
            putEmptyTileInCache(tileUrl);
            sendCallbackUrlMessage(tileUrl);
            removeTask(tileUrl);
            return;
        }

        @Override
        public void run() {
            if (isRecycled()) {
                return;
            }
            TileUrl baseTile;
            boolean usedParentTile;
            Bitmap tileBitmap = null;
            JniBitmapHolder jniBitmapHolder = null;
            LayerTms tmsData = (LayerTms)tmsLayer.getLayer().getData();
            //Zoom critically exceeds layer range
            if (tmsData.zoomLevelExeedsRange(requestedTileUrl.getZoom())) {
                handleWithEmptyTile(requestedTileUrl);
                return;
            }
            else if (tmsData.isVirtualLevel(requestedTileUrl.getZoom())) {
                baseTile = mapViewSettings.calculateParentTileUrlFromTile(requestedTileUrl, tmsData.getZoomMax());
                usedParentTile = true;
            }
            else {
                baseTile = requestedTileUrl;
                usedParentTile = false;
            }
            // The database lookup uses baseTile, so a virtual-level request is served from the
            // stored parent tile, while the memory cache and callbacks use requestedTileUrl.
            if (TMSDatabaseCache.getInstance().isTileInDB(baseTile, tmsLayer.getLayer().getId())) {
                jniBitmapHolder = TMSDatabaseCache.getInstance().getHolderFromDB(baseTile, tmsLayer.getLayer().getId());
                // A stored entry that yields no holder is handled as an empty tile.
                if (jniBitmapHolder == null) {
                    handleWithEmptyTile(requestedTileUrl);
                }
                else if (usedParentTile) {
                    tileBitmap = jniBitmapHolder.getBitmapAndFree();
                    getScaledPartOfParentTile(baseTile, tileBitmap, tileSize);
                    putBitmapInCache(requestedTileUrl, tileBitmap);
                }
                else {
                    putHolderInCache(requestedTileUrl, jniBitmapHolder);
                }
                sendCallbackUrlMessage(requestedTileUrl);
                removeTask(requestedTileUrl);
            }
            else {
                // Offline mode never touches the network: tiles missing from the database become
                // empty tiles.
                if (isOfflineMode()) {
                    handleWithEmptyTile(requestedTileUrl);
                    return;
                }
                String url = prepareUrl(tmsData, baseTile, mapViewSettings);
                // Re-checked just before the network call, which blocks until the server answers
                // or fails.
                if (isRecycled()) {
                   return;
                }

                SyncHttpClient client = new SyncHttpClient();
                client.setMaxRetriesAndTimeout(MAX_DOWNLOAD_TRIALS_COUNT, CONNECTION_TIMEOUT_DEFAULT);
                // The target comes from the pool already cleared to transparent; it serves as
                // decode buffer, crop source and cached bitmap, and is pushed back to the pool
                // once this task is done with it.
                Bitmap target = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
                int downloadResult = downloadSingleTile(client, url, baseTile, tmsLayer.getLayer().getId(), tmsData, tileSize, target);
                // A timeout caches nothing and sends no callback, so the tile can be requested
                // again once the task is removed. An OK result is used only while the provider is
                // not recycled; any other outcome draws an error tile into target and caches that.
                if (downloadResult == IMAGE_DOWNLOAD_TIMEOUT) {
                    Log.i(TAG, "Timeout on " + url);
                } else if (downloadResult == IMAGE_DOWNLOAD_OK && !isRecycled()){
                    if (usedParentTile) {
                        getScaledPartOfParentTile(baseTile, target, tileSize);
                        putBitmapInCache(requestedTileUrl, target);
                    }
                    else {
                        putBitmapInCache(requestedTileUrl, target);
                    }
                    sendCallbackUrlMessage(requestedTileUrl);
                } else {
                    ErrorTileGenerator.drawErrorTile(appContext, target);
                    putBitmapInCache(requestedTileUrl, target);
                    sendCallbackUrlMessage(requestedTileUrl);
                }
                TemporaryBitmapPool.getInstance().pushBitmap(target);
                removeTask(requestedTileUrl);
            }
        }

        /**
         * Helper for above - takes part of parent bitmap and overwrites original bitmap with it stretched to fit
         * @param baseTile parent tile
         * @param originalTileBitmap part of this bitmap will be used
         * @param tileSize original tile size
         */
        private void getScaledPartOfParentTile(TileUrl baseTile,
                Bitmap originalTileBitmap, int tileSize) {
            // The tile is first copied into a pooled scratch bitmap because the original is then
            // erased and used as the drawing target. The offset rect picks the child's area inside
            // the parent and is stretched to tileSize by tileSize; with tileSize 256 and a 128x128
            // offset, each source pixel covers 2x2 pixels.
            Bitmap originalTileBitmapCopy = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
            Canvas canvas = new Canvas(originalTileBitmapCopy);
            canvas.drawBitmap(originalTileBitmap, 0, 0, null);
            int sourceWidthHeight = tileSize;
            originalTileBitmap.eraseColor(0);
            Rect offset = mapViewSettings.getScreenOffsetOfChildTile(requestedTileUrl, baseTile);
            Canvas canvas2 = new Canvas(originalTileBitmap);
            canvas2.drawBitmap(originalTileBitmapCopy, offset, new Rect(0,0,sourceWidthHeight, sourceWidthHeight), null);
            TemporaryBitmapPool.getInstance().pushBitmap(originalTileBitmapCopy);
        }
    }

    /**
     * @return provider tag
     */
    @Override
    public String getProviderType() {
        return TAG;
    }

    @Override
    protected String getUrlMapType() {
        return "TMS";
    }
}
