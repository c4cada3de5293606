/*
 * Supplies map tiles for one map server type by fetching them on a thread pool, storing each
 * result in the memory cache and the ARSDatabaseCache, and then announcing the tile url through a
 * callback message. addWorkerTask queues an ARSWorkerTask only when its url is not already
 * pending, and the task removes that url again when it ends, even on failure. When a task carries
 * a virtual tile url, the downloaded or stored base bitmap is cut into higher-zoom tiles, each
 * stored and announced separately. The clearLatch, guarded by clearLatchLock, counts chops in
 * progress so that recycleProvider can wait for them before releasing the provider.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.commons.graphics.BitmapDownloader;
import pl.com.norveno.android.libs.mapdata.db.cache.ARSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

public class ARSProvider extends BaseTileProvider {

    /**
     * Milliseconds (15 seconds) handed to each BitmapDownloader.
     */
    private static final int CONNECTION_TIMEOUT_DEFAULT = 15 * 1000;
    /**
     * Total fetch attempts per tile, the first one included.
     */
    private static final int MAX_DOWNLOAD_TRIALS_COUNT = 2;
    private static final String TAG = "ARSProvider";
    static final boolean DEBUG = false;
    private final String mapServerType;
    private final MapReferenceSystem mapRefSystem;
    private final int serverId;

    /**
     * Its count is the number of chopBitmap runs in progress; it starts at zero, so waiting on it
     * returns at once.
     */
    private CountDownLatch clearLatch = new CountDownLatch(0);
    private final Object clearLatchLock = new Object();

    public ARSProvider(Context context, int corePoolSize, int maximumPoolSize,
            long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> taskQueue,
            RejectedExecutionHandler handler,
            MapReferenceSystem referenceSystem,
            TileProviderCallbackHandler callbackHandler, int serverId, String mapServerType,
            int discSize) {
        super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit, taskQueue, handler,
                null, callbackHandler, discSize);
        this.serverId = serverId;
        this.mapServerType = mapServerType;
        mapRefSystem = referenceSystem;
    }

    @Override
    protected void recycleProvider() {
        // wait until no bitmap is being chopped into virtual tiles
        try {
            // A chop swaps in a new latch and releases the old one, so a waiter can wake while
            // work remains; reading clearLatch again and looping until its count is zero covers
            // that.
            do {
                clearLatch.await();
            } while (clearLatch.getCount() > 0);
        } catch (InterruptedException e) {
        }

        super.recycleProvider();
    }

    @Override
    protected String getUrlMapType() {
        return mapServerType;
    }

    @Override
    public boolean addWorkerTask(TileUrl url) {
        if (isRecycled()) {
            return false;
        }
        // Returns false for a url already pending, so no second task is started and the caller
        // learns the request was merged.
        boolean putTaskIfNotInQueue = putTaskIfNotInQueue(url);
        if (putTaskIfNotInQueue) {
            execute(new ARSWorkerTask(url, null, url));
        }
        return putTaskIfNotInQueue;
    }

    /**
     * baseTileUrl is the tile actually fetched, virtualTileUrl (null when no chopping) gives the
     * zoom of the tiles to cut out of it, and taskUrl is the key released from the pending set
     * when the run ends.
     */
    private class ARSWorkerTask implements Runnable {
        private TileUrl baseTileUrl;
        private TileUrl virtualTileUrl;
        private TileUrl taskUrl;

        public ARSWorkerTask(TileUrl baseTileUrl, TileUrl virtualTileUrl, TileUrl taskUrl) {
            this.baseTileUrl = baseTileUrl;
            this.virtualTileUrl = virtualTileUrl;
            this.taskUrl = taskUrl;
        }

        @Override
        public void run() {
            try {
                if (isRecycled()) {
                    return;
                }
                List<TileUrl> virtualUrls = new ArrayList<TileUrl>();
                // Offline, nothing is fetched: the try counter is raised and the base url is still
                // announced so listeners are not left waiting.
                if (isOfflineMode()) {
                    if (!isRecycled()) {
                        incrementOfflineConnectionTries();
                        sendCallbackUrlMessage(baseTileUrl);
                    } else {
                        return;
                    }
                } else {
                    Bitmap bitmap = null;
                    try {
                        ARSDatabaseCache arsDatabaseCache = ARSDatabaseCache.getInstance();
                        // A stored base tile is read from the database first, so only missing ones
                        // go to the network.
                        if (virtualTileUrl != null) { // if we create
                                                      // virtual tile on the
                                                      // fly
                            if (arsDatabaseCache.isTileInDB(baseTileUrl, mapServerType)) {
                                bitmap = arsDatabaseCache.getTileFromDB(baseTileUrl, mapServerType);
                            } else {
                                bitmap = downloadTile(baseTileUrl);
                            }
                            if (bitmap != null) {
                                virtualUrls = getVirtualTilesOrChop(baseTileUrl, bitmap,
                                        arsDatabaseCache);
                            }
                        } else { // we create tile without children
                            // Always downloads here, even if the database already holds the tile;
                            // the stored copy is kept and not replaced.
                            bitmap = downloadTile(baseTileUrl);
                            if (bitmap != null && !isRecycled()) {
                                putBitmapInCache(baseTileUrl, bitmap);
                                // The check and the insert run under the cache lock together, so
                                // two tasks for the same tile cannot both insert it.
                                synchronized (arsDatabaseCache.getCacheDbLock()) {
                                    if (!arsDatabaseCache
                                            .isTileInDB(baseTileUrl, mapServerType)) {
                                        arsDatabaseCache.addTileToDB(baseTileUrl, bitmap,
                                                mapServerType);
                                    }
                                }
                            }
                        }

                    } finally {
                        // Runs after the bitmap has been stored or chopped and also when storing
                        // throws.
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }

                    // With chopping, one message per cut tile is sent; if the download failed the
                    // list is empty and nothing is announced. Without chopping the base url is
                    // announced even when no bitmap was obtained.
                    if (virtualTileUrl == null) {
                        sendCallbackUrlMessage(baseTileUrl);
                    } else {
                        for (TileUrl virtualTileURL : virtualUrls) {
                            sendCallbackUrlMessage(virtualTileURL);
                        }
                    }
                }
            } finally {
                // Releasing the url in finally lets it be requested again after a failure, an
                // early return or an exception such as an unsupported map type.
                removeTask(taskUrl);
            }
        }

        /**
         * Stores the base tile like the plain path, then registers itself on clearLatch for the
         * duration of the chop and deregisters in finally, so a failing chop still lowers the
         * count.
         */
        private ArrayList<TileUrl> getVirtualTilesOrChop(TileUrl baseTileUrl, Bitmap bitmap,
                ARSDatabaseCache arsDatabaseCache) {
            putBitmapInCache(baseTileUrl, bitmap);
            synchronized (arsDatabaseCache.getCacheDbLock()) {
                if (!arsDatabaseCache.isTileInDB(baseTileUrl, mapServerType)) {
                    arsDatabaseCache.addTileToDB(baseTileUrl, bitmap, mapServerType);
                }
            }
            // A latch with one more count replaces the current one, and the old latch is drained
            // to zero so anyone waiting on it wakes and rereads clearLatch. For example, count 0
            // becomes a new latch of 1; a second concurrent chop raises it to 2.
            CountDownLatch oldLatch = clearLatch;
            synchronized (clearLatchLock) {
                clearLatch = new CountDownLatch((int) clearLatch.getCount() + 1);
            }
            while (oldLatch.getCount() > 0) {
                oldLatch.countDown();
            }

            try {
                return chopBitmap(arsDatabaseCache, bitmap, baseTileUrl, virtualTileUrl);
            } finally {
                // Counts down whatever latch is current, which may have been replaced by a later
                // chop since this one registered.
                synchronized (clearLatchLock) {
                    clearLatch.countDown();
                }
            }
        }

        private ArrayList<TileUrl> chopBitmap(ARSDatabaseCache arsDatabaseCache, Bitmap bitmap,
                TileUrl baseTileUrl, TileUrl virtualTileUrl) {
            // Number of child tiles per side: a virtual zoom two above the base gives 2^2 = 4, so
            // 16 children; with a 256-pixel base each child covers 64 pixels.
            int dividerCoeff = (int) Math.pow(2, virtualTileUrl.getZoom() - baseTileUrl.getZoom());
            final int tileWidth = bitmap.getWidth() / dividerCoeff;
            final ArrayList<TileUrl> createdTiles = new ArrayList<TileUrl>();

            final Rect srcBounds = new Rect();
            // Every child is scaled from its sub-square up to the full size of the base bitmap.
            final Rect destBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // chopping base bitmap into children
            for (int i = 0; i < dividerCoeff; i++) { // columns
                int x = baseTileUrl.getTileX() * dividerCoeff + i;

                for (int j = 0; j < dividerCoeff; j++) { // lines
                    // fix row (y) position from upper left to bottom left
                    int y = baseTileUrl.getTileY() * dividerCoeff + (dividerCoeff - 1 - j);
                    TileUrl tileUrlToCreate = virtualTileUrl.changeTilePosition(x, y);

                    // For tileWidth 128 and i = 1, j = 0 the source square is (128, 0)-(256, 128),
                    // the upper right quarter, which gets y = baseY*2 + 1.
                    srcBounds.set(i * tileWidth, j * tileWidth, i * tileWidth + tileWidth, j
                            * tileWidth + tileWidth);

                    createVirtualTile(arsDatabaseCache, bitmap, tileUrlToCreate, virtualTileUrl,
                            srcBounds, destBounds);
                    // Added whether or not createVirtualTile made it, so tiles already in the
                    // database are announced too.
                    createdTiles.add(tileUrlToCreate);
                }
            }
            return createdTiles;
        }

        /**
         * Scales the srcBounds part of bitmap to a full size tile and stores it in the memory
         * cache and the database, unless the tile is already in the database.
         * 
         * @return true if tile was created
         */
        private boolean createVirtualTile(ARSDatabaseCache arsDatabaseCache, Bitmap bitmap,
                TileUrl tileUrlToCreate, TileUrl parentTileUrl, Rect srcBounds, Rect destBounds) {
            // Tiles already stored are skipped without drawing.
            synchronized (arsDatabaseCache.getCacheDbLock()) {
                if (arsDatabaseCache.isTileInDB(tileUrlToCreate, mapServerType)) {
                    return false;
                }
            }

            // A reused scratch bitmap of base size avoids allocating one per child.
            TemporaryBitmapPool bitmapPool = TemporaryBitmapPool.getInstance();
            Bitmap outBitmap = bitmapPool.pullOrCreateBitmap(bitmap.getWidth(), bitmap.getHeight());
            try {
                Canvas canvas = new Canvas(outBitmap);
                canvas.drawBitmap(bitmap, srcBounds, destBounds, null);
                putBitmapInCache(tileUrlToCreate, outBitmap);
                synchronized (arsDatabaseCache.getCacheDbLock()) {
                    arsDatabaseCache.addTileToDB(tileUrlToCreate, outBitmap, mapServerType);
                }
            } finally {
                // Returned to the pool in every case, so the pooled bitmap is reused by later
                // children.
                bitmapPool.pushBitmap(outBitmap);
            }
            return true;
        }

        private Bitmap downloadTile(TileUrl taskUrl) {
            Bitmap bitmap = null;
            // Counts attempts from 1: after the first failure it becomes 2 and the fetch is
            // retried; after the second it becomes 3, which exceeds the limit, so null is
            // returned.
            int downloadTriesCount = 1;
            BitmapDownloader bd = new BitmapDownloader(CONNECTION_TIMEOUT_DEFAULT);
            bd.setRecyclableParent(ARSProvider.this);
            if (isRecycled()) {
                return null;
            }
            String urlStr = prepareGeoUrl(taskUrl);

            // Stops early, returning whatever was fetched so far, once the provider is recycled.
            while (!isRecycled()) {
                try {
                    bitmap = bd.fromURL(urlStr);
                } catch (IOException ioe) {
                    Log.e(tag, "Cannot download bitmap from " + urlStr + ", because: "
                            + ioe.getMessage());
                }
                if (bitmap != null) {
                    break;
                }
                downloadTriesCount++;
                if (downloadTriesCount > MAX_DOWNLOAD_TRIALS_COUNT) {
                    break;
                }
            }
            return bitmap;
       }

        private String prepareGeoUrl(TileUrl url) {
            String urlString = null;

            // Each branch builds the request from the chosen layer, a level from calculateLevel,
            // the tile x and y and the layer's file format.
            if (ORTO.NAME.equals(mapServerType)) {
                int zoomLevel = -1;

                // maxRes is ordered from coarse to fine, so the count of entries at or above the
                // current resolution, minus one, is the finest layer that still covers it. For
                // example, resolution 100 with ORTO gives 1600 >= 100 but not 25, so index 0. If
                // no entry matches, the coarsest layer at index 0 is used.
                for (int i = 0; i < ORTO.maxRes.length; i++) {
                    if (ORTO.maxRes[i] >= (mapRefSystem.getScaleResolution(url.getZoom()))) {
                        ++zoomLevel;
                    }
                }
                if (zoomLevel < 0) {
                    zoomLevel = 0;
                }

                urlString = "null?" + "service=" + ORTO.layers[zoomLevel] + "&cs=EPSG-1&fileIDX="
                        + "L" + calculateLevel(url.getZoom(), ORTO.maxRes[zoomLevel]) + "X"
                        + String.valueOf(url.getTileX()) + "Y" + String.valueOf(url.getTileY())
                        + "." + ORTO.formats[zoomLevel];
            } else if (TOPO.NAME.equals(mapServerType)) {
                int zoomLevel = -1;

                // Same count as ORTO: resolution 10 gives 1600 and 25 but not 3.125, so index 1.
                // No clamp to 0 follows here.
                for (int i = 0; i < TOPO.maxRes.length; i++) {
                    if (TOPO.maxRes[i] >= (mapRefSystem.getScaleResolution(url.getZoom()))) {
                        ++zoomLevel;
                    }
                }

                urlString = "null?" + "service=" + TOPO.layers[zoomLevel] + "&cs=EPSG-1&fileIDX="
                        + "L" + calculateLevel(url.getZoom(), TOPO.maxRes[zoomLevel]) + "X"
                        + String.valueOf(url.getTileX()) + "Y" + String.valueOf(url.getTileY())
                        + "." + TOPO.formats[zoomLevel];
            } else if (SKAN.NAME.equals(mapServerType)) {
                int zoomLevel = -1;

                // With a single entry the index is 0 when the resolution is at most 1600.
                for (int i = 0; i < SKAN.maxRes.length; i++) {
                    if (SKAN.maxRes[i] >= (mapRefSystem.getScaleResolution(url.getZoom()))) {
                        ++zoomLevel;
                    }
                }

                urlString = "null?" + "service=" + SKAN.layers[zoomLevel] + "&cs=EPSG-1&fileIDX="
                        + "L" + calculateLevel(url.getZoom(), SKAN.maxRes[zoomLevel]) + "X"
                        + String.valueOf(url.getTileX()) + "Y" + String.valueOf(url.getTileY())
                        + "." + SKAN.formats[zoomLevel];
            } else {
                // Any other map type ends the task through this exception, which the finally block
                // in run still follows with removeTask.
                throw new IllegalStateException(String.format("Unsupported map type: %s ",
                        mapServerType));
            }
            return urlString;
        }

        /**
         * Counts zoom steps down from currentZoom until the scale resolution reaches
         * maxLocalResolution; it is 0 when the current zoom already meets it. For example, if
         * resolutions double per step down, 6.25 with a limit of 25 gives 12.5 after one step and
         * 25 after two, so 2.
         */
        private int calculateLevel(int currentZoom, double maxLocalResolution) {
            int i = 0;

            while (mapRefSystem.getScaleResolution(currentZoom) < maxLocalResolution) {
                ++i;
                --currentZoom;
            }
            return i;
        }
   }
    /**
     * diff is 2 to the power of zoom minus the maximum scale index: a zoom two above it gives 4,
     * so tile (13, 9) maps to base x 3 and y 2 before the alignment step.
     */
    private TileUrl getBaseTileUrl(TileUrl tileUrl) {
        int defaultScaleIndex = mapRefSystem.getMaxScaleIndex();
        int difference = defaultScaleIndex - tileUrl.getZoom();
        int diff = (int) Math.pow(2, -difference);

        int x = calcBaseX(tileUrl.getTileX(), diff);
        int y = calcBaseY(tileUrl.getTileY(), diff);
        return new TileUrl(defaultScaleIndex, x, y);
    }

    /**
     * Rounds the tile position down to the first child of its base tile: with scaleToBase 4, (13,
     * 9) becomes (12, 8).
     */
    private TileUrl getFirstVirtualTileUrl(TileUrl baseTileUrl, TileUrl tileUrl) {
        int scaleToBase = (int) Math.pow(2, tileUrl.getZoom() - baseTileUrl.getZoom());
        int x = tileUrl.getTileX() / scaleToBase;
        int y = tileUrl.getTileY() / scaleToBase;
        return tileUrl.changeTilePosition(x * scaleToBase, y * scaleToBase);
    }

    private int calcBaseX(int x, int diff) {
        return x / diff;
    }

    private int calcBaseY(int y, int diff) {
        int divideY = y / diff;

        // Without vertical alignment the base row is one higher than the plain division gives.
        if (!mapRefSystem.getVerticalTilesAlignment()) {
            divideY = divideY + 1;
        }

        return divideY;
    }

    @Override
    public String getProviderType() {
        return TAG;
    }

    /**
     * The arrays are parallel and indexed by layer, with maxRes ordered from coarse to fine; NAME
     * is compared with mapServerType.
     */
    private static class ORTO {
        private static final String[] layers = new String[] { "ORTO_SAT", "ORTOFOTO" };
        private static final String[] formats = new String[] { "jpg", "jpg" };
        private static final double[] maxRes = new double[] { 1600, 25 };
        private static final String NAME = "ARS_ORTO";
    }

    private static class TOPO {
        private static final String[] layers = new String[] { "BDO", "VMAP", "TBD" };
        private static final String[] formats = new String[] { "png", "png", "png" };
        private static final double[] maxRes = new double[] { 1600, 25, 3.125 };
        private static final String NAME = "ARS_VMAP";
    }

    private static class SKAN {
        private static final String[] layers = new String[] { "RASTER_TOPO" };
        private static final String[] formats = new String[] { "jpg" };
        private static final double[] maxRes = new double[] { 1600 };
        private static final String NAME = "ARS_TOPO";
    }

    /**
     * Returns null for any list, so this provider serves no batch of tiles from here.
     */
    @Override
    protected TreeMap<TileUrl, JniBitmapHolder> getTilesFromDbCache(List<TileUrl> tilesToFetch) {
        return null;
    }
}
