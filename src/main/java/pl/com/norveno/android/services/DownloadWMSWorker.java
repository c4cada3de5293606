/*
 * Downloads WMS imagery for one unit of an offline-map batch: either a meta tile twice the view
 * tile size per side, or one image of a given size over a given extent. The first constructor sets
 * up meta-tile mode, with an extent from the view tiling or, for geopackage output, from a given
 * resolution. The second sets up single-image mode, with a placeholder tile and a resolution of -1
 * that isInSingleImageMode checks. run reports progress through a shared counter and a local
 * broadcast, then picks the mode and fetches with up to two attempts. It records failure in a
 * shared flag and ends every path by counting down the shared latch.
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

import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;
import pl.com.norveno.android.tileproviders.WMSProvider;

public class DownloadWMSWorker implements Runnable {

    /**
     * Class-wide run flag, replaced by each constructor with the caller's flag; all workers of
     * this class read the last one passed.
     */
    private static AtomicBoolean DOING_WORK = new AtomicBoolean();
    private Context context;
    private final SyncHttpClient client;
    private final int layerId;
    private final boolean geopackage;
    private final LayerWms layerWms;
    private final TileUrl metaTileUrl;
    private final MapViewSettings mapViewSettings;
    private final CountDownLatch countDownLatch;
    private final long toDownload;
    /**
     * Resolution passed to the geopackage extent calculation; -1 marks single-image mode.
     */
    private final double scaleResolutions;
    private AtomicBoolean allTilesDownloadedOk;
    /**
     * Set only by the single-image constructor; stays null in meta-tile mode.
     */
    private MapExtent singleImageMapExtent;
    private AtomicLong currentTilePerScaleNo;
    /**
     * Pixel size of the single image; in meta-tile mode the size comes from the view tile size
     * instead.
     */
    private int width;
    private int height;

    public DownloadWMSWorker(Context context, SyncHttpClient client, AtomicBoolean doingWorkLink, AtomicBoolean allTilesDownloadedOk, AtomicLong currentTilePerScaleNo, int layerId, boolean geopackage, LayerWms layerWms, TileUrl metaTileUrl, MapViewSettings mapViewSettings, double scaleResolutions, CountDownLatch gpkgCurrentTileLink) {
        this.context = context;
        this.client = client;
        DOING_WORK = doingWorkLink;
        this.allTilesDownloadedOk = allTilesDownloadedOk;
        this.currentTilePerScaleNo = currentTilePerScaleNo;
        this.layerId = layerId;
        this.geopackage = geopackage;
        this.layerWms = layerWms;
        this.metaTileUrl = metaTileUrl;
        this.mapViewSettings = mapViewSettings;
        this.countDownLatch = gpkgCurrentTileLink;
        this.toDownload = gpkgCurrentTileLink.getCount();
        this.scaleResolutions = scaleResolutions;
    }

    /**
     * Single-image mode: geopackage is forced off, the tile is a placeholder at zoom -1 and
     * scaleResolutions is -1, so isInSingleImageMode holds whenever the given extent is non-null.
     */
    public DownloadWMSWorker(Context context, SyncHttpClient client, AtomicBoolean doingWorkLink, AtomicBoolean allTilesDownloadedOk, AtomicLong currentTilePerScaleNo, int layerId, LayerWms layerWms, MapViewSettings mapViewSettings, MapExtent singleImageMapExtent, int width, int height, CountDownLatch gpkgCurrentTileLink) {
        this.context = context;
        this.client = client;
        DOING_WORK = doingWorkLink;
        this.allTilesDownloadedOk = allTilesDownloadedOk;
        this.currentTilePerScaleNo = currentTilePerScaleNo;
        this.layerId = layerId;
        this.geopackage = false;
        this.layerWms = layerWms;
        this.metaTileUrl = new TileUrl(-1, 0, 0);
        this.mapViewSettings = mapViewSettings;
        this.countDownLatch = gpkgCurrentTileLink;
        this.toDownload = gpkgCurrentTileLink.getCount();
        this.scaleResolutions = -1;
        this.singleImageMapExtent = singleImageMapExtent;
        this.width = width;
        this.height = height;
    }

    /**
     * Square overload that passes the same size as width and height.
     */
    private boolean downloadWMSTile(SyncHttpClient client, int layerId, boolean geopackage, LayerWms layerWms, TileUrl tileUrl, MapExtent mapExtent, Bitmap bitmap, int dimensions) {
        return downloadWMSTile(client, layerId, geopackage, layerWms, tileUrl, mapExtent, bitmap, dimensions, dimensions);
    }

    private boolean downloadWMSTile(SyncHttpClient client, int layerId, boolean geopackage, LayerWms layerWms, TileUrl tileUrl, MapExtent mapExtent, Bitmap bitmap, int dimensionsX, int dimensionY) {
        int tryNumber = 0;
        int status;
        // At most two attempts; the attempt number is passed to the URL builder
        do {
            // tryNumber is 0 on the first request and 1 on the retry, so the retry URL is built
            // with a different attempt number.
            String tileUrlString = WMSProvider.prepareTileUrl(layerWms, mapExtent, dimensionsX, dimensionY, tryNumber);
            // Credentials are set on the shared client before each attempt.
            WMSProvider.applyBasicAuth(client, layerWms.getWmsServer());
            status = WMSProvider.downloadSingleTile(
                    context,
                    client,
                    tileUrlString,
                    layerId,
                    geopackage,
                    layerWms.getCrs(),
                    tileUrl,
                    bitmap);
            tryNumber ++;
        } while (status != 0 && tryNumber < 2);
        // True only when the last attempt returned 0; e.g. a nonzero status followed by 0 gives
        // true after two attempts.
        return status == 0;
    }

    /**
     * Broadcast only within this app process, carrying both counts as long extras.
     */
    private void publishProgressTile(long currentTile, long totalTiles) {
        Intent intent = new Intent(DownloadEvents.PROGRESS_ACTION_TILE);
        intent.putExtra(DownloadEvents.PROGRESS_CURRENT_TILE_PARAM, currentTile);
        intent.putExtra(DownloadEvents.PROGRESS_TOTAL_TILES_PARAM, totalTiles);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void run() {
        // A stopped task still counts down, so a caller waiting on the latch is not held up.
        if (!DOING_WORK.get()) {
            countDownLatch.countDown();
            return;
        }
        // Progress advances before any mode or cache check, so tiles that need no download are
        // counted too.
        publishProgressTile(currentTilePerScaleNo.incrementAndGet(), toDownload);
        // A meta tile is twice the view tile size per side; e.g. a 256 px tile size gives a
        // 512x512 bitmap.
        int metaTileSize = mapViewSettings.tileSize * 2;
        // The geopackage branch downloads without a cache lookup, and its extent comes from the
        // calculation that uses scaleResolutions.
        if (geopackage) {
            MapExtent metaMapExtentGeopackage = mapViewSettings.calculateGeopackageExtentOfMetaTile(metaTileUrl, 2, scaleResolutions);
            Bitmap bitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(metaTileSize, metaTileSize);
            if (!downloadWMSTile(client, layerId, geopackage, layerWms, metaTileUrl, metaMapExtentGeopackage, bitmap, metaTileSize)) {
                allTilesDownloadedOk.set(false);
            }
        }
         else {
             // Single-image mode also skips the cache lookup and uses the caller's width and
             // height instead of the meta-tile size.
             if (isInSingleImageMode()) {
                 Bitmap bitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(width, height);
                 if (!downloadWMSTile(client, layerId, geopackage, layerWms, metaTileUrl, singleImageMapExtent, bitmap, width, height)) {
                     allTilesDownloadedOk.set(false);
                 }
                 TemporaryBitmapPool.getInstance().pushBitmap(bitmap);
             } else if (!WMSDatabaseCache.getInstance().isTileInDB(metaTileUrl, layerWms.getCrs(), layerId)) {
                 // Extent is computed by the view settings for a meta tile of factor 2, matching
                 // the doubled pixel size above.
                 MapExtent metaMapExtent = mapViewSettings.calculateExtentOfMetaTile(metaTileUrl, 2);
                 Bitmap bitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(metaTileSize, metaTileSize);
                 if (!downloadWMSTile(client, layerId, geopackage, layerWms, metaTileUrl, metaMapExtent, bitmap, metaTileSize)) {
                     allTilesDownloadedOk.set(false);
                 }
                 TemporaryBitmapPool.getInstance().pushBitmap(bitmap);
             }
        }
        countDownLatch.countDown();
    }

    private boolean isInSingleImageMode() {
        // Both conditions are required, so a meta-tile worker created with a resolution of -1 but
        // no extent still takes the meta-tile path.
        return scaleResolutions == -1 && singleImageMapExtent != null;
    }
}
