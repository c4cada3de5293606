/*
 * Runs the download of one TMS tile as a Runnable, using a progress counter, a success flag and a
 * latch that its caller shares among all tasks of one batch. Each run bumps the counter and
 * broadcasts progress. It skips tiles above the layer's maximum zoom or already in the cache, and
 * otherwise downloads into a pooled bitmap, clearing the shared flag on failure. Every path in run
 * ends by counting down the latch, so a thread waiting on it is released once all tasks have run
 * or been cancelled.
 */
package pl.com.norveno.android.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.SyncHttpClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.tileproviders.TMSProvider;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;

public class DownloadTMSWorker implements Runnable {

    /**
     * Class-wide run flag: each constructor call replaces it with the caller's flag, so all
     * workers of this class read the most recently supplied one; while it is false, run does no
     * download.
     */
    private static AtomicBoolean DOING_WORK = new AtomicBoolean();
    private final Context context;
    private final SyncHttpClient client;
    private final int layerId;
    private final LayerTms layerTms;
    private final TileUrl tileUrl;
    private final MapViewSettings mapViewSettings;
    private final CountDownLatch countDownLatch;
    private final long toDownload;
    private AtomicBoolean allTilesDownloadedOk;
    private AtomicLong currentTilePerScaleNo;

    public DownloadTMSWorker(Context context, SyncHttpClient client, AtomicBoolean doingWorkLink, AtomicBoolean allTilesDownloadedOk, AtomicLong currentTilePerScaleNo, int layerId, LayerTms layerTms, TileUrl tileUrl, MapViewSettings mapViewSettings, CountDownLatch gpkgCurrentTileLink) {
        this.context = context;
        this.client = client;
        DOING_WORK = doingWorkLink;
        this.allTilesDownloadedOk = allTilesDownloadedOk;
        this.currentTilePerScaleNo = currentTilePerScaleNo;
        this.layerId = layerId;
        this.layerTms = layerTms;
        this.tileUrl = tileUrl;
        this.mapViewSettings = mapViewSettings;
        this.countDownLatch = gpkgCurrentTileLink;
        // Read from the latch at construction, so it equals the batch total only when workers are
        // built before any of them counts down; e.g. a latch of 40 gives progress 1/40 through
        // 40/40.
        this.toDownload = gpkgCurrentTileLink.getCount();
    }

    /**
     * Builds the tile URL from the layer and view settings, then fetches into the given bitmap;
     * the provider's status 0 means success and maps to true.
     */
    private boolean downloadTMSTile(SyncHttpClient client, int layerId, LayerTms layerTms, TileUrl tileUrl, MapViewSettings mapViewSettings, Bitmap bitmap) {
        String tileUrlString = TMSProvider.prepareUrl(layerTms, tileUrl, mapViewSettings);
        return TMSProvider.downloadSingleTile(
                client,
                tileUrlString,
                tileUrl,
                layerId,
                layerTms,
                mapViewSettings.tileSize,
                bitmap) == 0;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process registered for the
     * tile action get it.
     */
    private void publishProgressTile(long currentTile, long totalTiles) {
        Intent intent = new Intent(DownloadEvents.PROGRESS_ACTION_TILE);
        intent.putExtra(DownloadEvents.PROGRESS_CURRENT_TILE_PARAM, currentTile);
        intent.putExtra(DownloadEvents.PROGRESS_TOTAL_TILES_PARAM, totalTiles);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void run() {
        // A stopped task still counts down, so a caller waiting on the latch is not blocked by
        // skipped work.
        if (!DOING_WORK.get()) {
            countDownLatch.countDown();
            return;
        }
        // The counter is incremented before the zoom and cache checks, so skipped tiles also
        // advance the progress.
        publishProgressTile(currentTilePerScaleNo.incrementAndGet(), toDownload);
        if (tileUrl.getZoom() <= layerTms.getZoomMax() && !TMSDatabaseCache.getInstance().isTileInDB(tileUrl, layerId)) {
            // The bitmap is borrowed from the shared pool and pushed back after the attempt,
            // whether it succeeded or not.
            Bitmap bitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(mapViewSettings.tileSize, mapViewSettings.tileSize);
            if (!downloadTMSTile(client, layerId, layerTms, tileUrl, mapViewSettings, bitmap)) {
                // Only failures touch the flag and nothing sets it back to true, so one failed
                // tile marks the whole batch.
                allTilesDownloadedOk.set(false);
            }
            TemporaryBitmapPool.getInstance().pushBitmap(bitmap);
        }
        countDownLatch.countDown();
    }
}
