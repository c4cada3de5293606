/*
 * Renders the visible WMS layers of the selected map into square meta-tiles of WMS_META_TILE_SIZE
 * by WMS_META_TILE_SIZE tiles, then cuts each meta-tile into single tiles that are cached and
 * announced through callbacks. addWorkerTask maps a requested tile to its meta-tile and queues a
 * WMSWorkerTask for it. The task goes through the layers in list order and applies each style rule
 * that fits the current scale. For each raster symbolizer it draws the layer from the database
 * cache, or else downloads it with a GetMap URL built by prepareTileUrl, and blends it in with the
 * symbolizer's opacity. downloadSingleTile blocks on a semaphore until the response handler has
 * stored and decoded the image. The static layerCrses map is filled by the constructor and read by
 * prepareTileUrl, so every instance shares it.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.RasterSymbolizer;
import pl.com.norveno.android.sld.Rule;

/**Used to download tiles (containing WMS server content) after few preprocessing requirements.<p>
 * Can be instantiated, only if there is at least one WMS layer visible in given configuration*/
public class WMSProvider extends BaseTileProvider {
    
    
    private final static String WMS_VERSION="VERSION";
    
    /**
     * Fixed GetMap parameters added to every request URL; a HashMap has no defined iteration
     * order, so the position of these three in the query string is not fixed.
     */
    private static Map<String,String> GET_MAP_QUERY_PARAMS=new HashMap<String, String>();
    
    private static SyncHttpClient client=new SyncHttpClient();
    
    private static final String LAYERS_REQUEST_PARAM="LAYERS";
    private static final String STYLES_REQUEST_PARAM="STYLES";
    private static final String FORMAT_REQUEST_PARAM="FORMAT";
    private static final String TIME_REQUEST_PARAM="TIME";
    private static final String EXTENT_REQUEST_PARAM="BBOX";
    private static final String WIDTH_REQUEST_PARAM="WIDTH";
    private static final String HEIGHT_REQUEST_PARAM="HEIGHT";

    /**
     * Values of the crsAttempt argument of prepareTileUrl; performSingleServerRequest passes its
     * download attempt counter, so the first request sends the stored CRS text and the second
     * sends "EPSG:" plus the code.
     */
    private static final int ATTEMPT_WITH_CRS_TEXT_FROM_DB = 0;
    private static final int ATTEMPT_WITH_CRS_FROM_DB_WITH_EPSG = 1;

    /**
     * Stored CRS text keyed by the layer's CRS code; a code with no stored row gets no entry, and
     * then the first URL attempt carries no CRS parameter.
     */
    private static Map<Integer, WmsServerCrs> layerCrses=new HashMap<Integer, WmsServerCrs>();
    
    static{
        GET_MAP_QUERY_PARAMS.put("REQUEST", "GetMap");
        GET_MAP_QUERY_PARAMS.put("SERVICE", "WMS");
        GET_MAP_QUERY_PARAMS.put("TRANSPARENT", "true");
    }

    public static final int WMS_DOWNLOAD_ATTEMPTS = 2;
    public static final int IMAGE_DOWNLOAD_OK = 0;
    public static final int IMAGE_DOWNLOAD_TIMEOUT = 1;
    public static final int IMAGE_DOWNLOAD_ERROR = 2;
    /**
     * Side of a meta-tile counted in tiles: with a tileSize of 256 a meta-tile is 512 by 512
     * pixels and holds four tiles.
     */
    public static final int WMS_META_TILE_SIZE=2;
    
    /**
     * Two attempts, one for each CRS form that prepareTileUrl can send.
     */
    private static final int MAX_DOWNLOAD_TRIALS_COUNT = WMS_DOWNLOAD_ATTEMPTS;
    
    private final int tileSize;
    private final int epsg;
    private final int metaTileSize;
    private List<MapLayer> visibleWMSLayers;
    private OnTimeoutListener onTimeoutListener;
    /**
     * Handed to setMaxRetriesAndTimeout together with TIMEOUT_ATTEMPTS when each task builds its
     * client.
     */
    private static final int CONNECTION_TIMEOUT_DEFAULT = 12000;
    /**
     * Used twice: as the HTTP client's retry count, and as the number of extra timeouts tolerated
     * before performSingleServerRequest moves on to the next CRS attempt.
     */
    private static final int TIMEOUT_ATTEMPTS = 2;

    static final boolean DEBUG = false;
    private static final String TAG = WMSProvider.class.getSimpleName();

    public WMSProvider(Context context, MetaDatabaseHelper dbHelper, int corePoolSize,
            int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, MapViewSettings mapViewSettings,
            RejectedExecutionHandler handler, TileProviderCallbackHandler callbackHandler, int instantiator) {
        // Delegates with fake set to false, so the layers, CRS texts and styles are loaded.
        this(context, dbHelper, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
                mapViewSettings, handler, callbackHandler, instantiator, false);
    }

    /**@param dbHelper MetaDatabaseHelper containing database with all metadata
     * @throws IllegalStateException when cannot retrieve all necessary data*/
    public WMSProvider(Context context, MetaDatabaseHelper dbHelper, int corePoolSize, int maximumPoolSize,
            long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
            MapViewSettings mapViewSettings, RejectedExecutionHandler handler,
            TileProviderCallbackHandler callbackHandler, int instantiator, boolean fake) {
        super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler, mapViewSettings,
                callbackHandler, instantiator);
        
        this.tileSize = mapViewSettings.tileSize;
        this.metaTileSize = WMS_META_TILE_SIZE;
        // Captured once and used as the EPSG key for the database and temp-file cache;
        // prepareTileUrl reads the selected map CRS again on each call.
        this.epsg = AppProperties.getInstance().getSelectedMapCrs();

        // A fake provider keeps only the sizes and the CRS; visibleWMSLayers stays null and no
        // style holder is built here.
        if (fake) {
            return;
        }

        try {
            // For each visible WMS layer, loads its data and looks up the server's CRS text for
            // that layer's CRS.
            visibleWMSLayers=QueryHelper.getVisibleMapLayersByType(dbHelper, AppProperties.getInstance().getSelectedMapId(), Layer.LayerType.WMS);
            for (MapLayer layer : visibleWMSLayers) {
                // Runs before getData() is cast to LayerWms on the next line.
                QueryHelper.getLayerData(dbHelper, layer.getLayer());
                LayerWms layerData = (LayerWms) layer.getLayer().getData();
                WmsServerCrs mapCrsText = QueryHelper.getLayerCrsText(dbHelper, layerData.getWmsServer().getId(), layerData.getCrs());
                if (mapCrsText != null) {
                    layerCrses.put(layerData.getCrs(), mapCrsText);
                }
            }
        }
        catch (SQLException e) {
            // A database error turns into the IllegalStateException named in the constructor's
            // javadoc.
            throw new IllegalStateException("Cannot instantiate WMSProvider due to layer list error: "+e.getMessage());
        }
        
        // Built from the same layer list, so run() can ask for each layer's rules by its id.
        styleHolder=new MapLayerStyleHolder(context, dbHelper, visibleWMSLayers,mapViewSettings.metrics);
    }
    
    /**
     * True only when the map has at least one visible WMS layer and online layers are not
     * DISABLED; a database error is logged and yields false.
     */
    protected static boolean shouldBeInstantiated(MetaDatabaseHelper dbHelper, int mapId) {
        boolean should=false;
        try {
            should = !QueryHelper.getVisibleMapLayersByType(dbHelper, mapId, Layer.LayerType.WMS).isEmpty()
                    && !AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.DISABLED);
        }
        catch (SQLException e) {
            Log.e(tag, "Cannot check if WMSProvider is needed: "+e.getMessage());
        }
        
        return should;
    }

    public void setOnTimeoutListener(OnTimeoutListener onTimeoutListener) {
        this.onTimeoutListener = onTimeoutListener;
    }

    @Override
    protected boolean addWorkerTask(TileUrl tileUrl) {
        // A recycled provider accepts no more work.
        if (isRecycled()) return false;
              
        TileUrl metaTileUrl = mapViewSettings.calculateTileUrlOfMetaTile(tileUrl, metaTileSize);
        // A task is created only when putTaskIfNotInQueue returns true, so each queued meta-tile
        // gets one worker; otherwise false goes back to the caller.
        boolean addedNewTask = putTaskIfNotInQueue(metaTileUrl);
        if (addedNewTask) {
            WMSWorkerTask wmsWorkerTask = new WMSWorkerTask(metaTileUrl, onTimeoutListener);
            execute(wmsWorkerTask);
        }
        return addedNewTask;
    }
    
    /**
     * Square image: width and height are both size.
     */
    public static String prepareTileUrl(LayerWms layerData, MapExtent extent, int size, int crsAttempt){
        return prepareTileUrl(layerData, extent, size, size, crsAttempt);
    }
    
    public static String prepareTileUrl(LayerWms layerData, MapExtent extent, int width, int height, int crsAttempt){
        
        WmsServer wmsServer = layerData.getWmsServer();
        
        // Drops any query string in the stored server URL, so parameters kept there are lost and
        // only the ones added below are sent.
        Uri.Builder uriBuilder=Uri.parse(WMSProvider.urlWithStrippedQueryString(wmsServer.getUrlToQuery())).buildUpon();
        
        for (Map.Entry<String, String> entry : GET_MAP_QUERY_PARAMS.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        
        uriBuilder.appendQueryParameter(WMS_VERSION, wmsServer.getVersion());
        uriBuilder.appendQueryParameter(FORMAT_REQUEST_PARAM, wmsServer.getImageFormat());
        
        // The CRS parameter name comes from the server record; for attempt 0 it is added only when
        // a stored text exists, and any crsAttempt other than 0 or 1 sends no CRS.
        if (crsAttempt == ATTEMPT_WITH_CRS_TEXT_FROM_DB) {
            if (layerCrses != null && layerCrses.get(layerData.getCrs()) != null) {
                uriBuilder.appendQueryParameter(wmsServer.getCrsToQuery(), layerCrses.get(layerData.getCrs()).getCrsText());
            }
        }
        else if (crsAttempt == ATTEMPT_WITH_CRS_FROM_DB_WITH_EPSG) {
            // For example, a layer CRS of 4326 is sent as EPSG:4326.
            uriBuilder.appendQueryParameter(wmsServer.getCrsToQuery(), "EPSG:" + layerData.getCrs().toString());
        }
        
        // Servers flagged for axis reversal get BBOX with Y before X (minY,minX,maxY,maxX), except
        // when the selected map CRS is the OpenStreetMap SRID.
        if (wmsServer.isAxisRevert() && AppProperties.getInstance().getSelectedMapCrs()!=SpatialReferenceSystem.OpenStreetMap.getSRID()) {
            uriBuilder.appendQueryParameter(EXTENT_REQUEST_PARAM, extent.getMinY()+","+extent.getMinX()+","+extent.getMaxY()+","+extent.getMaxX());
        }
        else{
            uriBuilder.appendQueryParameter(EXTENT_REQUEST_PARAM, extent.getMinX()+","+extent.getMinY()+","+extent.getMaxX()+","+extent.getMaxY());
        }
        // TIME is sent only when the server has a non-empty value.
        if (!StringUtils.isNullOrEmpty(wmsServer.getTime())) {
            uriBuilder.appendQueryParameter(TIME_REQUEST_PARAM, wmsServer.getTime());
        }
        uriBuilder.appendQueryParameter(WIDTH_REQUEST_PARAM, String.valueOf(width));
        uriBuilder.appendQueryParameter(HEIGHT_REQUEST_PARAM, String.valueOf(height));
        uriBuilder.appendQueryParameter(LAYERS_REQUEST_PARAM, layerData.getLayerList());
        // STYLES is always present; its value is empty when the layer has no style list.
        if (!StringUtils.isNullOrEmpty(layerData.getStyleList())) {
            uriBuilder.appendQueryParameter(STYLES_REQUEST_PARAM, layerData.getStyleList());
        } else {
            uriBuilder.appendQueryParameter(STYLES_REQUEST_PARAM, "");
        }
        
        String requestUrl = uriBuilder.toString();
        
        return requestUrl;
    }
    
    /**
     * Cuts the URL at its first '?': "a/wms?x=1" becomes "a/wms", and a URL with no '?' is
     * returned as it is.
     */
    private static String urlWithStrippedQueryString(String url) {
        int queryStart = url.indexOf("?");
        if (queryStart > -1) {
            return url.substring(0, queryStart);
        }
        else{
            return url;
        }
    }
    
    /**
     * Renders one meta-tile. A layer that misses in the cache and is not downloaded, either in
     * offline mode or because it has no WMS server, leaves that part of the bitmap untouched.
     */
    class WMSWorkerTask implements Runnable{
        
        private final TileUrl metaTileUrl;
        private final OnTimeoutListener onTimeoutListener;

        public WMSWorkerTask(TileUrl metaTileUrl, OnTimeoutListener onTimeoutListener) {
            this.metaTileUrl = metaTileUrl;
            this.onTimeoutListener = onTimeoutListener;
        }

        /**
         * Reuses one tile-sized pooled bitmap for all metaTileSize² tiles and gives it back to the
         * pool on both exit paths. Drawing the meta-tile at -x*tileSize, -y*tileSize puts the
         * (x,y) part at the origin: with tileSize 256, x=1, y=0 draws at -256,0, so meta-tile
         * columns 256 to 511 fill the tile.
         */
        private void sliceMetaTile(TileUrl metaTileUrl, Bitmap metaTile){
            if (isRecycled()) return;
            Bitmap tempBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
            for (int x = 0; x < metaTileSize; x++) {
                for (int y = 0; y < metaTileSize; y++) {
                    if (isRecycled()) {
                        TemporaryBitmapPool.getInstance().pushBitmap(tempBitmap);
                        return;
                    }
                    tempBitmap.eraseColor(Color.TRANSPARENT); //clear Bitmap contents with transparent pixels
                    TileUrl tileUrl = mapViewSettings.calculateTileUrlFromMetaTile(metaTileUrl, x, y, metaTileSize);
                    Canvas bitmapCanvas = new Canvas(tempBitmap);
                    bitmapCanvas.drawBitmap(metaTile, -x * tileSize, -y * tileSize, null);
                    putBitmapInCache(tileUrl, tempBitmap);
                    sendCallbackUrlMessage(tileUrl);
                }
            }
            TemporaryBitmapPool.getInstance().pushBitmap(tempBitmap);
        }

        /**If stylesheet decided to display layer and bitmap was found in database, draw it at given destination upon given canvas
         * @return false if layer was supposed to be visible but there was no bitmap with such table name found in database*/
        private boolean loadedFromDatabase(TileUrl metaTileUrl, MapLayer mapLayer, RasterSymbolizer rasterSymbolizer, Bitmap targetBitmap, Bitmap tempBitmap) {
            // tempBitmap serves as the buffer for the cached image, which is drawn at 0,0 with the
            // symbolizer's opacity over what earlier layers left in targetBitmap; null means a
            // cache miss.
            Bitmap image=WMSDatabaseCache.getInstance().getTileFromDB(metaTileUrl, mapLayer.getLayer().getId(), epsg, tempBitmap, false);
            if (image != null) {
                Paint alphaPaint = new Paint();
                alphaPaint.setAlpha(rasterSymbolizer.getOpacity());
                Canvas bitmapCanvas = new Canvas(targetBitmap);
                bitmapCanvas.drawBitmap(image, 0, 0, alphaPaint);
                return true;
            }
            return false;
        }

        /**
         * Downloads one layer for the meta-tile extent into tempBitmap and blends it into
         * targetBitmap, or draws the error tile once every attempt has failed.
         */
        private void performSingleServerRequest(Context context, SyncHttpClient client, MapLayer mapLayer,
                RasterSymbolizer rasterSymbolizer, MapExtent metaTileExtent, Bitmap targetBitmap,
                Bitmap tempBitmap) {
            int imageStatus = IMAGE_DOWNLOAD_ERROR;
            
            LayerWms layerData = (LayerWms) mapLayer.getLayer().getData();
            WmsServer wmsServer = layerData.getWmsServer();
            
            // With no server nothing is drawn for this symbolizer, not even the error tile.
            if (wmsServer == null) {
                Log.e(BaseTileProvider.tag, "No WMS server specified, quitting");
                return;
            }
            
            // the download attempt number also selects the CRS attempt passed to prepareTileUrl
            int downloadAttempts = 0;
            int timeoutAttempts = 0;
            
            do {
                // Requests the whole meta-tile as one square image, e.g. 2*256 = 512 pixels wide
                // and high.
                String requestUrl = prepareTileUrl(layerData, metaTileExtent, metaTileSize*tileSize, downloadAttempts);

                // The client is shared by all layers in one run.
                applyBasicAuth(client, wmsServer);

                imageStatus = downloadSingleTile(appContext, client, requestUrl,
                        mapLayer.getLayer().getId(), false, epsg, metaTileUrl, tempBitmap);

                // A timeout notifies the listener and repeats the same CRS attempt until more than
                // TIMEOUT_ATTEMPTS timeouts have happened. With both limits at 2, that allows up
                // to three timeouts per CRS attempt and six requests in all. Any other failure
                // moves on at once.
                if (imageStatus == IMAGE_DOWNLOAD_TIMEOUT) {
                    onTimeoutListener.onServerTimeout(wmsServer.getName(), mapLayer.getName());
                    if (++timeoutAttempts > TIMEOUT_ATTEMPTS){
                        downloadAttempts++;
                        timeoutAttempts = 0;
                    }
                    Log.i(TAG, "Timeout on " + requestUrl);
                } else {
                    downloadAttempts++;
                }
            } while (imageStatus != IMAGE_DOWNLOAD_OK && downloadAttempts < MAX_DOWNLOAD_TRIALS_COUNT);

            // On success tempBitmap holds the decoded download from downloadSingleTile, and it is
            // blended in with the symbolizer's opacity.
            if (imageStatus == IMAGE_DOWNLOAD_OK) {
                Paint alphaPaint = new Paint();
                alphaPaint.setAlpha(rasterSymbolizer.getOpacity());
                Canvas bitmapCanvas = new Canvas(targetBitmap);
                bitmapCanvas.drawBitmap(tempBitmap, 0, 0, alphaPaint);
            } else {
                ErrorTileGenerator.drawErrorTile(context, targetBitmap);
            }
        }



        /**
         * Renders each layer in list order into metaTileBitmap, then slices it. The task is
         * removed from the queue even after an early break on recycle, in which case sliceMetaTile
         * returns at once.
         */
        @Override
        public void run() {
            if (isRecycled()) return;
            MapExtent metaTileExtent = mapViewSettings.calculateExtentOfMetaTile(metaTileUrl, metaTileSize);
            
            Bitmap metaTileBitmap=TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize * metaTileSize, tileSize * metaTileSize);
            // Scratch buffer for cache reads and downloads before they are blended into
            // metaTileBitmap.
            Bitmap tempMetaBitmap=TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize * metaTileSize, tileSize * metaTileSize);
            
            // A client for each task, so the credentials that applyBasicAuth sets stay within this
            // task's requests.
            SyncHttpClient client = new SyncHttpClient();
            client.setMaxRetriesAndTimeout(TIMEOUT_ATTEMPTS, CONNECTION_TIMEOUT_DEFAULT);

            // One scale for the whole meta-tile, based on its pixel width, is used to filter every
            // layer's rules.
            int currentScale = (int) AMLTileRenderer.countScale(tileSize * metaTileSize, xdpi, metaTileExtent, mapRefSys);

            for (MapLayer mapLayer : visibleWMSLayers) {
                List<Rule> layerStyles = styleHolder.getStyleRulesForLayer(mapLayer.getId());
                
                // A layer without style rules is not drawn at all.
                if (layerStyles==null || layerStyles.isEmpty()) continue;

                if (isRecycled()) break;

                for (Rule rule : layerStyles) {
                    if (!rule.checkIfScaleFits(currentScale)) continue;
                    for (RasterSymbolizer rasterSymbolizer : rule.getRasterSymbolizers()) {

                        // Each raster symbolizer draws the layer again with its own opacity, from
                        // the cache when possible.
                        if (!loadedFromDatabase(metaTileUrl, mapLayer, rasterSymbolizer, metaTileBitmap, tempMetaBitmap)) {
                            // In offline mode a layer missing from the cache is left blank instead
                            // of being downloaded.
                            if (isOfflineMode()) {
                                continue;
                            }

                            performSingleServerRequest(appContext, client, mapLayer, rasterSymbolizer, metaTileExtent, metaTileBitmap, tempMetaBitmap);
                        }
                    }
                }

            }
            
            // The scratch bitmap goes back to the pool first; metaTileBitmap is returned only
            // after slicing, because sliceMetaTile reads it.
            TemporaryBitmapPool.getInstance().pushBitmap(tempMetaBitmap);
            sliceMetaTile(metaTileUrl, metaTileBitmap);
            TemporaryBitmapPool.getInstance().pushBitmap(metaTileBitmap);
            removeTask(metaTileUrl);
        }


    }
    
    /**
     * Sets the server's credentials on a client shared across layers or attempts, and clears them
     * for a server without basic authorization, so credentials of an earlier server are not sent.
     */
    public static void applyBasicAuth(SyncHttpClient client, WmsServer wmsServer) {
        if (wmsServer.hasBasicAutorization()) {
            client.setBasicAuth(wmsServer.getUser(), wmsServer.getPassword());
        } else {
            client.clearCredentialsProvider();
        }
    }

    /**
     * Streams the response into a temp cache file. On success the file is made persistent and
     * decoded through getTileFromDB into bitmapToDraw, and the result is OK only if that decode
     * returns an image. On failure the partial file is deleted and the error is classed as a
     * timeout or an error.
     */
    public static int downloadSingleTile(Context context, SyncHttpClient client, final String requestUrl,
            final int layerId, final boolean tile, final int epsg, final TileUrl url,
            final Bitmap bitmapToDraw) {
        // No permits at start, so acquire waits until one of the two callbacks has released.
        final Semaphore semaphore = new Semaphore(0);

        // Starts at ERROR, which is what is returned if no callback sets a status or if the wait
        // is interrupted.
        final AtomicInteger downloadStatus = new AtomicInteger(IMAGE_DOWNLOAD_ERROR);

        final File tempFile = WMSDatabaseCache.getInstance().getTempCacheFile(layerId, epsg, url, tile);
        Log.d("SingleImageDownloader", tempFile.getAbsolutePath());

        final FileAsyncHttpResponseHandler handler = new FileAsyncHttpResponseHandler(tempFile, false) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {

                WMSDatabaseCache.getInstance().setTempCacheFilePersistent(layerId, epsg, url, tile, file);
                if (WMSDatabaseCache.getInstance().getTileFromDB(url, layerId, epsg, bitmapToDraw, tile) != null) {
                    downloadStatus.set(IMAGE_DOWNLOAD_OK);
                } else {
                    downloadStatus.set(IMAGE_DOWNLOAD_ERROR);
                }
                semaphore.release();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
                
                Log.e(TAG, requestUrl);
                error.printStackTrace();
                
                if (file.exists()){
                    file.delete();
                }
                
                // Only the cause of the error is checked, so a timeout exception passed without
                // one wrapping it counts as an error, not a timeout.
                if (error.getCause() instanceof ConnectTimeoutException
                    || error.getCause() instanceof SocketTimeoutException) {
                    downloadStatus.set(IMAGE_DOWNLOAD_TIMEOUT);
                } else {
                    downloadStatus.set(IMAGE_DOWNLOAD_ERROR);
                }
                semaphore.release();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
            }
        };
        // In synchronous mode the callbacks run on the thread calling get, so the status is set
        // before the semaphore wait.
        handler.setUseSynchronousMode(true);
        client.get(context, requestUrl, handler);

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            Log.w(TAG, "Interrupted, not waiting for download to finish");
        }
        return downloadStatus.get();
    }

    @Override
    public String getProviderType() {
        // The simple class name, "WMSProvider".
        return TAG;
    }

    @Override
    protected String getUrlMapType() {
        return "WMS";
    }
}
