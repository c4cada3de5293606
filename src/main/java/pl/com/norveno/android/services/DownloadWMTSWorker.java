/*
 * Downloads one WMTS meta tile for an offline-map batch as a Runnable whose counter, success flag
 * and latch are shared with the other tasks of the batch. run broadcasts progress locally and logs
 * the tile. It then drops the tile if its zoom is above the layer's maximum or it is already
 * cached for this CRS and layer. Otherwise it fetches the tile into a pooled bitmap twice the view
 * tile size per side. A failed fetch clears the shared success flag, and every path counts down
 * the latch so the waiting caller can proceed.
 */
package pl.com.norveno.android.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.SyncHttpClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;
import pl.com.norveno.android.tileproviders.WMTSProvider;

public class DownloadWMTSWorker implements Runnable {

    /**
     * Class-wide run flag, replaced by each constructor with the caller's flag; while it is false,
     * run skips the download.
     */
    private static AtomicBoolean DOING_WORK = new AtomicBoolean();
    private final Context context;
    private final SyncHttpClient client;
    private final int layerId;
    private final LayerWmts layerWmts;
    private final TileUrl metaTileUrl;
    private final MapViewSettings mapViewSettings;
    private final CountDownLatch countDownLatch;
    private final long toDownload;
    /**
     * Fixed at construction as twice the view tile size, e.g. 256 gives 512.
     */
    private final int metaTileSizePx;
    private AtomicBoolean allTilesDownloadedOk;
    private AtomicLong currentTilePerScaleNo;

    public DownloadWMTSWorker(Context context, SyncHttpClient client, AtomicBoolean doingWorkLink, AtomicBoolean allTilesDownloadedOk, AtomicLong currentTilePerScaleNo, int layerId, LayerWmts layerWmts, TileUrl metaTileUrl, MapViewSettings mapViewSettings, CountDownLatch gpkgCurrentTileLink) {
        this.context = context;
        this.client = client;
        DOING_WORK = doingWorkLink;
        this.allTilesDownloadedOk = allTilesDownloadedOk;
        this.currentTilePerScaleNo = currentTilePerScaleNo;
        this.layerId = layerId;
        this.layerWmts = layerWmts;
        this.metaTileUrl = metaTileUrl;
        this.mapViewSettings = mapViewSettings;
        metaTileSizePx = mapViewSettings.tileSize * 2;
        this.countDownLatch = gpkgCurrentTileLink;
        // Snapshot of the latch count, which is the batch total only if no task has counted down
        // yet.
        this.toDownload = gpkgCurrentTileLink.getCount();
    }

    /**
     * Makes a single attempt, with no retry loop; the provider's status 0 means success.
     */
    private boolean downloadWMTSTile(SyncHttpClient client, int layerId, LayerWmts layerWmts, TileUrl metaTileUrl, MapViewSettings mapViewSettings, Bitmap bitmap) {
        String wmtsUrl = WMTSProvider.prepareWmtsUrl(layerWmts, metaTileUrl, mapViewSettings);
        return WMTSProvider.downloadSingleTile(
                context,
                client,
                wmtsUrl,
                layerId,
                layerWmts.getCrs(),
                metaTileUrl,
                bitmap) == 0;
    }

    private void publishProgressTile(long currentTile, long totalTiles) {
        Intent intent = new Intent(DownloadEvents.PROGRESS_ACTION_TILE);
        intent.putExtra(DownloadEvents.PROGRESS_CURRENT_TILE_PARAM, currentTile);
        intent.putExtra(DownloadEvents.PROGRESS_TOTAL_TILES_PARAM, totalTiles);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void run() {
        // A stopped task still counts down, so a caller waiting on the latch is released.
        if (!DOING_WORK.get()) {
            countDownLatch.countDown();
            return;
        }
        Log.d("downloadWMTSTask", "starting "+ metaTileUrl.toString());
        // Progress is published before the skip checks, so dropped tiles also advance the count.
        publishProgressTile(currentTilePerScaleNo.incrementAndGet(), toDownload);
        // The zoom test comes first, and since && short-circuits, the cache is not queried for
        // tiles beyond the layer's maximum zoom.
        if (metaTileUrl.getZoom() <= layerWmts.getZoomMax() && !WMTSDatabaseCache.getInstance().isTileInDB(metaTileUrl, layerWmts.getCrs(), layerId)) {
            Bitmap bitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(metaTileSizePx, metaTileSizePx);
            if (!downloadWMTSTile(client, layerId, layerWmts, metaTileUrl, mapViewSettings, bitmap)) {
                allTilesDownloadedOk.set(false);
            }
            // The borrowed bitmap goes back to the pool whether the fetch succeeded or not.
            TemporaryBitmapPool.getInstance().pushBitmap(bitmap);
        } else {
            Log.d("downloadWMTSTask", "dropped "+ metaTileUrl.toString());
        }
        countDownLatch.countDown();
    }
}
