/*
 * Composes the map's final tiles from a stack of child tile providers, chosen for the selected map
 * when the constructor runs. Each child's cached layer bitmap is drawn over a white tile in list
 * order, so later providers paint on top, and the top-layer vector provider is added last.
 * requestMissingTiles records each new tile in this provider's own task set and forwards only
 * those tiles to every child. Whenever a child calls back with a tile, a MainWorkerTask rebuilds
 * that tile's composite and stores it in the shared BitmapLruCache with a status, which
 * drawFromCache later paints from. The child list is guarded by providerLock and the composite
 * cache by bitmapCacheLock.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Main Bitmap Tile Provider
 * Collect data from child BaseTileProvider(s), and paint them on one canvas and send them to Map
 *
 */
public class MainTileProvider extends BaseTileProvider {
    static final String TAG = MainTileProvider.class.getSimpleName();
    static final boolean DEBUG = false;
    private static final int WORK_QUEUE_CAPACITY = 300;
    
    /**
     * Order matters: MainWorkerTask draws the children in this order, so each later entry covers
     * the earlier ones.
     */
    private ArrayList<BaseTileProvider> tileProviders;
    private final ReentrantReadWriteLock providerLock;
    private TopLayerVectorProvider topLayerVectorProvider;
    private final ReentrantReadWriteLock bitmapCacheLock;
    /**
     * Process-wide singleton; it is cleared in the constructor so no composite built before this
     * instance existed gets drawn.
     */
    private BitmapLruCache bitmapCacheInstance;
    /**
     * Held separately so that setOnTimeoutListener can reach the WMS child.
     */
    private WMSProvider wmsProvider;

    /**
     * Child providers report here; LAST_TASK_REMOVED is forwarded only once no task remains in any provider,
     * and MESSAGE_FROM_PROVIDER_TO_USER passes its payload through.
     */
    private TileProviderCallbackHandler tileFromProvidersHandle = new TileProviderCallbackHandler() {
        @Override
        public void handleMessage(String tag, int code, TileUrl targetTile, Object payload) {
            if (!isRecycled()) {
                switch (code) {
                    case TileProviderCallbackHandler.What.LAST_TASK_REMOVED:
                        // The count covers this provider's own pending composition tasks as well
                        // as every child's, so the signal waits for both to drain.
                        if (getAllTasksSize() == 0) {
                            sendCallbackEmptyMessage(TileProviderCallbackHandler.What.LAST_TASK_REMOVED);
                        }
                        break;
                    case TileProviderCallbackHandler.What.MESSAGE_FROM_PROVIDER_TO_USER:
                        sendCallbackMessageWithPayload(TileProviderCallbackHandler.What.MESSAGE_FROM_PROVIDER_TO_USER, payload);
                        break;
                    default:
                        break;
                }
                // Any callback that carries a tile, whatever its code, queues a rebuild of that
                // tile's composite; a tile that is already complete is detected inside the task.
                if (targetTile != null) {
                    MainTileProvider.this.execute(new MainWorkerTask(targetTile));
                }
            }
        }
    };

    /**
     * Read once at construction, so a later change of selected map is not seen by this instance.
     */
    protected final int currentMapId;
    protected final int currentMapCrs;

    public MainTileProvider(Context context, MetaDatabaseHelper metaDb, SelectionLayerManager selectionLayerManager,
        int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, MapViewSettings mapViewSettings,
        TileProviderCallbackHandler fromCallbackHandle) {
        // The main queue holds up to 300 tasks, and when it is full the discard-oldest policy
        // drops the longest-waiting task so newly requested tiles are kept.
        super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit,
            new ArrayBlockingQueue<Runnable>(WORK_QUEUE_CAPACITY), new DiscardOldestPolicy(), mapViewSettings,
            fromCallbackHandle, 0);
        currentMapId = AppProperties.getInstance().getSelectedMapId();
        currentMapCrs = AppProperties.getInstance().getSelectedMapCrs();
        providerLock = new ReentrantReadWriteLock();
        bitmapCacheLock = new ReentrantReadWriteLock();
        // calculate size
        int cachePercentage = context.getResources().getInteger(R.integer.aml_layer_bmp_cache_memory_class_percent);
        // Every child gets this same layer cache size, derived from a configured percentage of the
        // device memory class.
        int layerCacheSize = DeviceMemoryClass.getInstance().getPercentageCacheSize(cachePercentage);
        bitmapCacheInstance = BitmapLruCache.getInstance();
        bitmapCacheInstance.clear();//make sure that is cleared
        
        tileProviders = new ArrayList<>();
        // Child pools get 1 or 2 threads depending on device memory; the top-layer provider below
        // is built with a single thread.
        int cores = getThreadCountForDevice();
        //TMS provider
        final TMSProvider tmsProvider;
        if (TMSProvider.shouldBeInstantiated(metaDb, currentMapId)) {
            tmsProvider = new TMSProvider(appContext, metaDb, cores, cores, 1,
                TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(100), mapViewSettings,
                new DiscardOldestPolicy(), tileFromProvidersHandle, currentMapId, layerCacheSize);
            tileProviders.add(tmsProvider);
        } else {
            tmsProvider = null;
        }
        //WMTS provider
        if (WMTSProvider.shouldBeInstantiated(metaDb, currentMapId)) {
            // TMS and WMTS are mutually exclusive, and because TMS is checked first it wins while
            // WMTS is only logged as skipped.
            if (tmsProvider != null) {
                Log.e(tag, "WMTS and TMS providers cannot be running at the same time. WMTS provider not started"); 
            } else {
                final WMTSProvider wmtsProvider = new WMTSProvider(appContext, metaDb, cores, cores, 1,
                    TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(100), mapViewSettings,
                    new DiscardOldestPolicy(), tileFromProvidersHandle, currentMapId, layerCacheSize);
                tileProviders.add(wmtsProvider);
            }
        }
        //WMS Provider
        if (WMSProvider.shouldBeInstantiated(metaDb, currentMapId)) {
            wmsProvider = new WMSProvider(appContext, metaDb, cores, cores, 1, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue(50), mapViewSettings, new DiscardOldestPolicy(), tileFromProvidersHandle, layerCacheSize);
            tileProviders.add(wmsProvider);
        }
        //GeoPackage provider
        if (GeoPackageProvider.shouldBeInstantiated(metaDb, currentMapId)) {
            // A provider whose construction throws IllegalStateException is logged and left out,
            // and the remaining providers still start.
            try {
                GeoPackageProvider geoPackageProvider = new GeoPackageProvider(appContext, metaDb, cores, cores, 1,
                    TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(120), new DiscardOldestPolicy(),
                    mapViewSettings, tileFromProvidersHandle, layerCacheSize);
                tileProviders.add(geoPackageProvider);
            } catch (IllegalStateException e) {
                Log.e(tag, "Could not initialize RasterProvider, skipping");
            }
        }
        //Tiff providers
        if (RasterProvider.shouldBeInstantiated(metaDb, currentMapId)) {
            try {
                tileProviders.add(new RasterProvider(appContext, metaDb, cores, cores, 1, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(120), new DiscardOldestPolicy(), mapViewSettings,
                    tileFromProvidersHandle, currentMapId, currentMapCrs, layerCacheSize));
            } catch (IllegalStateException e) {
                Log.e(tag, "Could not initialize RasterProvider, skipping");
            }
        }
        //App layer provider
        if (AMLProvider.shouldBeInstantiated(metaDb, currentMapId)) {
            AMLProvider mobileLayerProvider = new AMLProvider(appContext, metaDb, cores, cores, 1,
                TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(45), new DiscardOldestPolicy(), mapViewSettings,
                tileFromProvidersHandle, currentMapId, layerCacheSize);
            tileProviders.add(mobileLayerProvider);
        }
        //top layer provider
        //This works differently than other providers do
        topLayerVectorProvider = new TopLayerVectorProvider(appContext, metaDb, selectionLayerManager, 1, 1, 1,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(45), new DiscardOldestPolicy(), currentMapId,
            mapViewSettings, tileFromProvidersHandle, layerCacheSize);
        tileProviders.add(topLayerVectorProvider);
    }

    public static int getThreadCountForDevice() {
        // A memory class above 100 gives 2 threads and anything else gives 1; for example, 128
        // yields 2 and 96 yields 1.
        if (DeviceMemoryClass.getInstance().getMemoryClass() > 100) { //big / medium
            return 2;
        }
        return 1;
    }

    private TopLayerVectorProvider prepareTopVectorProvider(MetaDatabaseHelper metaDb, SelectionLayerManager selectionLayerManager, int cacheSize) {
        // Unlike the constructor, this builds the top layer with a StackWorkingQueue, so its most
        // recently submitted tile is rendered first.
        return new TopLayerVectorProvider(appContext, metaDb, selectionLayerManager, 1, 1, 1, TimeUnit.MILLISECONDS,
            new StackWorkingQueue(45), new DiscardOldestPolicy(), currentMapId, mapViewSettings, tileFromProvidersHandle, cacheSize);
    }

    public void reloadTopVectorLayers(MetaDatabaseHelper metaDb, SelectionLayerManager selectionLayerManager) {
        int cachePercentage = appContext.getResources().getInteger(R.integer.aml_layer_bmp_cache_memory_class_percent);
        int layerCacheSize = DeviceMemoryClass.getInstance().getPercentageCacheSize(cachePercentage);
        providerLock.writeLock().lock();
        // The swap happens under the write lock, so a worker iterating the list never sees it
        // without a top layer; re-adding at the end keeps the new provider drawn last.
        try {
            tileProviders.remove(topLayerVectorProvider);
            topLayerVectorProvider.recycle();
            topLayerVectorProvider = prepareTopVectorProvider(metaDb, selectionLayerManager, layerCacheSize);
            tileProviders.add(topLayerVectorProvider);
        } finally {
            providerLock.writeLock().unlock();
        }
        // Every stored composite contains the old top layer, so all of them are dropped and will
        // be rebuilt.
        clearMainCache();
    }

    /**
     * Clear all providers data after layers update
     */
    public void layersUpdated() {
        // Queued work is cancelled first; the loop then polls every 100 ms until no thread of this
        // executor is running a task, and an interrupt is only logged while the wait continues.
        cancelTasks();
        // wait for providers to finish their tasks
        while (getActiveCount() != 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.e(tag, e.getMessage());
            }
        }
        providerLock.readLock().lock();
        for (BaseTileProvider provider : tileProviders) {
            provider.pause();
            provider.clearTasks();
            provider.clearWorkQueue();
            provider.resume();
        }
        providerLock.readLock().unlock();
        // Clearing runs under the same synchronization lock that requestMissingTiles holds while
        // adding tasks, so the two cannot interleave.
        synchronized (getSynchronizationLock()) {
            clearTasks();
            clearWorkQueue();
        }
    }

    public void setOnTimeoutListener(BaseTileProvider.OnTimeoutListener onTimeoutListener) {
        if (wmsProvider != null) {
            wmsProvider.setOnTimeoutListener(onTimeoutListener);
        }
    }

    public void clearMainCache() {
        bitmapCacheLock.writeLock().lock();
        bitmapCacheInstance.clear();
        bitmapCacheLock.writeLock().unlock();
    }

    @Override
    protected void recycleProvider() {
        super.recycleProvider();
        // The own queue is emptied under the synchronization lock before the children are recycled
        // and removed under the write lock, so no later fan-out reaches them.
        synchronized (getSynchronizationLock()) {
            clearWorkQueue();
            cancelTasks();
        }
        providerLock.writeLock().lock();
        for (BaseTileProvider provider : tileProviders) {
            provider.recycle();
        }
        tileProviders.clear();
        providerLock.writeLock().unlock();
        wmsProvider = null;
        topLayerVectorProvider = null;
    }

    public void printCacheSize() {
        StringBuilder sb = new StringBuilder();
        for (BaseTileProvider tileProvider : tileProviders) {
            sb.append(BaseTileProvider.tag + " : " + tileProvider.getLayerCacheSize() + "\n");
        }
        Toast.makeText(MapComponent.getInstance().getAppContext(), sb.toString(), Toast.LENGTH_LONG).show();
    }

    public void resumeQueue() {
        // This provider is toggled first and then each child whose state differs; pauseQueue
        // follows the same order.
        if (isPaused()) {
            resume();
        }
        providerLock.readLock().lock();
        for (BaseTileProvider provider : tileProviders) {
            if (provider.isPaused())
                provider.resume();
        }
        providerLock.readLock().unlock();
    }

    public void pauseQueue() {
        if (!isPaused()) {
            pause();
        }
        providerLock.readLock().lock();
        for (BaseTileProvider provider : tileProviders) {
            if (!provider.isPaused())
                provider.pause();
        }
        providerLock.readLock().unlock();
    }

    public void cancelTasks() {
        // Children are emptied before this provider's own queue, and purge removes cancelled
        // futures left behind in each executor's queue.
        providerLock.readLock().lock();
        for (BaseTileProvider provider : tileProviders) {
            provider.removeTasksFromWorkQueue();
            provider.purge();
        }
        providerLock.readLock().unlock();
        removeTasksFromWorkQueue();
        purge();
    }

    @Override
    public void requestMissingTiles(List<TileUrl> targetTiles) {
        if (isRecycled()) {
            return;
        }
        // An empty request returns before anything is sent, so it produces no redraw callback.
        if (targetTiles.isEmpty()) {
            return;
        }
        ArrayList<TileUrl> tilesToRequest = new ArrayList<>();
        //This blocks other tasks from being added.
        synchronized (getSynchronizationLock()) {
            for (TileUrl tileUrl : targetTiles) {
                // putTaskIfNotInQueue filters out tiles already pending here, so children receive
                // only newly added tiles; for example, requesting A and B while A is pending
                // forwards just B.
                if (addWorkerTask(tileUrl)) {
                    tilesToRequest.add(tileUrl);
                }
            }
        }
        if (tileProviders.isEmpty()) {
            // With no children nothing would ever call back, so the redraw signal is sent straight
            // away.
            sendCallbackEmptyMessage(TileProviderCallbackHandler.What.LAST_TASK_REMOVED);//no providers so force the redraw callback
        } else {
            providerLock.readLock().lock();//readLock() here to avoid differences between this.tileProviders and what child providers get in thread
            for (BaseTileProvider tileProvider : tileProviders) {
                tileProvider.requestMissingTiles(tilesToRequest);
            }
            providerLock.readLock().unlock();
        }
    }

    /**
     * Writes bitmaps from cache to canvas.
     *
     * @return false if bitmaps were not found or were required to be updated
     */
    public boolean drawFromCache(Canvas map, TileUrl targetTile, int x, int y) {

        if (isRecycled()) {
            return false;
        }

        boolean success = false;

        bitmapCacheLock.readLock().lock();
        // Every get is matched by a release on both branches below.
        BitmapLruCache.CachedBitmap image = bitmapCacheInstance.get(targetTile);

        // An incomplete composite is still painted, but only a complete one makes this return
        // true.
        if (image != null && !image.isRecycled() && image.isToDraw()) {
            map.drawBitmap(image.getBitmap(), x, y, null);
            image.release();
            // The read lock is held until drawing ends, so MainWorkerTask cannot swap this bitmap
            // and return it to the pool mid-draw, because it needs the write lock to do that.
            bitmapCacheLock.readLock().unlock();
            success = image.isComplete();
        } else {
            if (image != null) {
                image.release();
            }
            bitmapCacheLock.readLock().unlock();
        }

        return success;
    }

    @Override
    protected boolean addWorkerTask(TileUrl tile) {
        if (isRecycled()) {
            return false;
        }
        if (putTaskIfNotInQueue(tile)) {
            return true;
        } else {
            return false;
        }
    }

    public void clearProvidersCache() {
        if (!isRecycled()) {
            providerLock.readLock().lock();
            for (BaseTileProvider provider : tileProviders) {
                provider.clearLayerCache();
            }
            providerLock.readLock().unlock();
        }
    }

    public void clearMeasurementCache() {
        if (!isRecycled()) {
            // Only the top-layer provider's layer cache is cleared; the raster children keep
            // theirs.
            if (topLayerVectorProvider != null) {
                topLayerVectorProvider.clearLayerCache();
            }
        }
    }

    public void clearCacheInProviders() {
        if (!isRecycled()) {
            providerLock.readLock().lock();
            for (BaseTileProvider provider : tileProviders) {
                provider.clearLayerCache();
            }
            providerLock.readLock().unlock();
        }
    }

    @Override
    public void setOfflineMode(boolean offlineModeOn) {
        super.setOfflineMode(offlineModeOn);
        providerLock.readLock().lock();
        for (BaseTileProvider tileProvider : tileProviders) {
            tileProvider.setOfflineMode(offlineModeOn);
        }
        providerLock.readLock().unlock();
    }

    /**
     * Can be used for debug purposes
     *
     * @param c Canvas which will have grid drawn on it.
     */
    private static void drawGrid(Canvas c) {
        // Lines are spaced a quarter of the width apart in both directions; for a canvas 256 wide
        // they fall at 0, 64, 128 and 192.
        int cellSize = c.getWidth() / 4;
        c.drawColor(Color.GRAY);
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        for (int i = 0; i < 4; ++i) {
            c.drawLine(i * cellSize, 0, i * cellSize, c.getHeight(), p);
            c.drawLine(0, i * cellSize, c.getWidth(), i * cellSize, p);
        }
    }

    @Override
    public int getAllTasksSize() {
        int all = 0;
        providerLock.readLock().lock();
        for (BaseTileProvider provider : tileProviders) {
            all += provider.getTasksSize();
        }
        providerLock.readLock().unlock();
        all += getTasksSize();
        return all;
    }

    /**
     * For debug purposes
     *
     * @return String with a name a tasks size provider for debugging.
     */
    public String dumpAllProvidersTaskInfo() {
        // Produces text like "tagA: taskSize=3, { tagB: taskSize=1, tagC: taskSize=0 }", with this
        // provider first and then each child in draw order.
        StringBuilder sb = new StringBuilder();
        sb.append(getProviderTaskInfo(this));
        sb.append(", { ");
        providerLock.readLock().lock();
        boolean start = true;
        for (BaseTileProvider provider : tileProviders) {
            if (!start)
                sb.append(", ");
            sb.append(getProviderTaskInfo(provider));
            start = false;
        }
        providerLock.readLock().unlock();
        return sb.append(" }").toString();
    }

    private static String getProviderTaskInfo(BaseTileProvider provider) {
        return String.format(Locale.ENGLISH, "%s: taskSize=%d", provider.tag, provider.getTasksSize());
    }

    /**
     * Rebuilds one composite tile from the children's layer caches and stores it with a status of
     * 0, 1 or 2 in the shared cache.
     */
    private class MainWorkerTask implements Runnable {
        private final TileUrl url;

        public MainWorkerTask(TileUrl url) {
            this.url = url;
        }

        @Override
        public void run() {
            if (isRecycled()) {
                MainTileProvider.this.removeTask(url);
                return;
            }
            BitmapLruCache.CachedBitmap image = bitmapCacheInstance.get(url);
            // A complete composite is not rebuilt, but the update message is still sent so the map
            // redraws from the cache.
            if (image != null && image.isComplete()) {
                //image already complete, no update needed
                image.release();
                sendCallbackEmptyMessage(TileProviderCallbackHandler.What.TILE_UPDATED_IN_CACHE);
                MainTileProvider.this.removeTask(url);
                return;
            }
            // Both bitmaps come from a shared pool and are pushed back once they are no longer
            // needed; the white fill gives missing layers a plain background.
            Bitmap mainTile = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
            Canvas mainTileCanvas = new Canvas(mainTile);
            mainTileCanvas.drawColor(Color.WHITE);

            boolean isRePopulate = false;
            boolean tileProvided = false;
            final Bitmap tempTileBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
            final Canvas canvas = new Canvas(mainTile);

            providerLock.readLock().lock();
            //check cache for rasters
            final int tileProvidersSize = tileProviders.size();
            for (int i = 0; i < tileProvidersSize; ++i) {
                if (isRecycled()) {
                    break;
                }
                
                BaseTileProvider provider = tileProviders.get(i);
                // Children that report nothing to draw for this tile are skipped and count neither
                // as drawn nor as missing.
                if (provider.isTileToDraw(url)) {
                    Bitmap tile = provider.getTileFromLayerCacheToTarget(url, tempTileBitmap);
                    boolean drawn = putOverlayOnBitmap(canvas, tile);
                    // A null or recycled layer from a child marks the composite as still needing
                    // that layer.
                    if (!drawn) {
                        isRePopulate = true;
                    } else {
                        tileProvided = true;
                    }
                    if (tile != null) {
                        // The shared temporary bitmap is cleared to transparent so its pixels do
                        // not carry into the next child's layer.
                        tile.eraseColor(Color.TRANSPARENT);
                    }
                }
            }
            providerLock.readLock().unlock();

            TemporaryBitmapPool.getInstance().pushBitmap(tempTileBitmap);
            // 0 - nothing drawn, 1 - some layers missing, 2 - all layers drawn
            int statusNew = tileProvided ? 1 : 0;
            // Worked cases: with no layer missing the status is 2, whether layers were drawn or
            // every child was skipped. For example, with three children where one draws, one is
            // missing and one is skipped, both flags are true, so the status stays 1. When nothing
            // is drawn and one layer is missing, the status stays 0.
            if (tileProvided && !isRePopulate || !tileProvided && !isRePopulate) {
                statusNew = 2;
            }

            if (isRecycled()) {
                return;
            }
            
            bitmapCacheLock.writeLock().lock();
            if (image != null) {
                Bitmap bitmapToRecycle = null;
                // An existing composite with a higher status is kept and the new bitmap is pooled;
                // at equal or lower status the new bitmap replaces it, and the old one is pooled
                // once the lock is released.
                if (image.getStatus() > statusNew) {
                    //release new bitmap
                    bitmapToRecycle = mainTile;
                } else {
                    //release old bitmap to pool and put into cache new.
                    bitmapToRecycle = image.getBitmap();
                    image.setBitmap(mainTile);
                    image.setStatus(statusNew);
                }
                image.release();
                bitmapCacheLock.writeLock().unlock();
                TemporaryBitmapPool.getInstance().pushBitmap(bitmapToRecycle);
            } else {
                bitmapCacheInstance.put(url, mainTile, statusNew);
                bitmapCacheLock.writeLock().unlock();
            }
            
            // A status-0 composite is stored but sends no update, because no layer was drawn into
            // it.
            if (statusNew != 0) {
                sendCallbackEmptyMessage(TileProviderCallbackHandler.What.TILE_UPDATED_IN_CACHE);
            }
            
            // Dropping the task record lets the tile be queued again and removes it from
            // getAllTasksSize.
            MainTileProvider.this.removeTask(url);
            
        }

        private boolean putOverlayOnBitmap(Canvas target, Bitmap overlay) {
            if (isRecycled() || overlay == null || overlay.isRecycled()) {
                return false;
            }
            target.drawBitmap(overlay, 0, 0, null);
            return true;
        }

    }

    /**
     * Used by Top layer provider in purpose of drawing new point on top of layer
     */
    public static class StackWorkingQueue extends LinkedBlockingDeque<Runnable> {
        private static final long serialVersionUID = -1780289089807454839L;

        /**
         * Creates a <tt>LinkedBlockingDeque</tt> with the given (fixed) capacity.
         * 
         * @param capacity the capacity of this deque
         * @throws IllegalArgumentException if <tt>capacity</tt> is less than 1
         */
        public StackWorkingQueue(int capacity) {
            super(capacity);
        }

        @Override
        public Runnable remove() {
            return super.removeFirst();
        }

        @Override
        public boolean offer(Runnable e) {
            // offer inserts at the head, and the deque's take and poll also read from the head, so
            // a pool using this queue runs the newest task first; when full, offer returns false.
            return this.offerFirst(e);
        }

        @Override
        public boolean offer(Runnable e, long timeout, TimeUnit unit) throws InterruptedException {
            return this.offerFirst(e, timeout, unit);
        }

    }

    @Override
	public String getProviderType() {
		return TAG;
	}

    @Override
    protected String getUrlMapType() {
        return "MAP";
    }
}
