/*
 * Downloads online map tiles for an area to be printed. For each visible layer, chosen by its type
 * string, it works out the tile grid covering the extent at the given zoom. It then submits one
 * worker per tile, or one worker for the whole frame for WMS, to a shared thread pool and blocks
 * on a CountDownLatch until it reaches zero. The pool is shut down at the end of
 * downloadOnlineTiles, so each instance serves a single call.
 */
package pl.com.jaldetra.pdfprint.downloaders;

import android.content.Context;

import com.loopj.android.http.SyncHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.model.Item_;
import pl.com.norveno.android.services.DownloadTMSWorker;
import pl.com.norveno.android.services.DownloadWMSWorker;
import pl.com.norveno.android.services.DownloadWMTSWorker;

public class OnlineTilesDownloader {

    private ExecutorService executorService;
    private SyncHttpClient httpClient;
    private Context context;

    public OnlineTilesDownloader(Context context) {

        this.context = context;

        final int NUMBER_OF_MAX_TASKS = Runtime.getRuntime().availableProcessors();
        // Core and maximum size are both the processor count and the queue is unbounded, so tasks
        // beyond that count wait in the queue rather than starting extra threads.
        executorService = new ThreadPoolExecutor(NUMBER_OF_MAX_TASKS, NUMBER_OF_MAX_TASKS, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        httpClient = new SyncHttpClient();
    }

    public HashMap<MapLayer, List<TileUrl>> downloadOnlineTiles(Item_ item, List<MapLayer> visibleLayers, MapExtent mapExt, MapViewSettings mapSettings, int zoomLevel, MapReferenceSystem mapReferenceSystem) throws InterruptedException {

        // Starts false and is handed to every worker of this call, so they all share one flag.
        final AtomicBoolean isActive = new AtomicBoolean();

        HashMap<MapLayer, List<TileUrl>> onlineDownloadedTiles = new HashMap<MapLayer, List<TileUrl>>();

        List<TileUrl> tilesToDownload;
        for (MapLayer currentLayer : visibleLayers) {
            // Layer types are compared by their string form; layers of any other type are skipped
            // and get no entry in the result.
            if (Layer.LayerType.TMS.toString().equals(currentLayer.getLayer().getType())) {
                // 256 matches the TMS metatile size in OnlineTileSizeResolver, and the 512 for
                // WMTS below matches its online size.
                tilesToDownload = calculateTilesToDownload(mapExt, zoomLevel, 256, mapReferenceSystem);
                // Each helper returns a map keyed by the layer, so a layer listed twice keeps only
                // the tiles of its last pass.
                onlineDownloadedTiles.putAll(downloadTMSTiles(executorService, currentLayer, mapSettings, tilesToDownload, isActive));
            } else if (Layer.LayerType.WMS.toString().equals(currentLayer.getLayer().getType())) {
                // TODO: write calculate method instead
                TileUrl tileUrl = new TileUrl(-1, 0, 0);
                onlineDownloadedTiles.putAll(downloadWMSImage(executorService, currentLayer, mapSettings, mapExt, item, tileUrl, isActive));
            } else if (Layer.LayerType.WMTS.toString().equals(currentLayer.getLayer().getType())) {
                tilesToDownload = calculateTilesToDownload(mapExt, zoomLevel, 512, mapReferenceSystem);
                onlineDownloadedTiles.putAll(downloadWMTSTiles(executorService, currentLayer, mapSettings, tilesToDownload, isActive));
            }
        }

        // This runs after every handled layer's latch has been awaited; afterwards the pool
        // rejects any new task.
        executorService.shutdownNow();

        return onlineDownloadedTiles;
    }

    private Map<MapLayer, List<TileUrl>> downloadWMSImage(ExecutorService executorService, MapLayer currentLayer, MapViewSettings mapSettings, MapExtent mapExt, Item_ item, TileUrl tileUrl, AtomicBoolean isActive) throws InterruptedException {
        Map<MapLayer, List<TileUrl>> returnedList = new HashMap<>();

        if (tileUrl == null) return returnedList;

        // One worker fetches the whole image, so the latch starts at one.
        CountDownLatch latch = new CountDownLatch(1);

        LayerWms layerWms = (LayerWms) currentLayer.getLayer().getData();

        // TODO: set AtomicLong, aka tilesDownloaded?
        DownloadWMSWorker downloadWMSWorker = new DownloadWMSWorker(context, httpClient, new AtomicBoolean(true), isActive, new AtomicLong(0), currentLayer.getLayer().getId(), layerWms, mapSettings, mapExt, item.getFrame().getWidth(), item.getFrame().getHeight(), latch);
        executorService.execute(downloadWMSWorker);

        // wait for tasks to finish
        latch.await();

        // The layer is recorded with the single TileUrl passed in, which has zoom -1, rather than
        // a computed grid.
        List<TileUrl> downloadedTiles = Collections.singletonList(tileUrl);

        returnedList.put(currentLayer, downloadedTiles);

        return returnedList;
    }

    private Map<MapLayer, List<TileUrl>> downloadWMTSTiles(ExecutorService executorService, MapLayer currentLayer, MapViewSettings mapSettings, List<TileUrl> tilesToDownload, AtomicBoolean isActive) throws InterruptedException {
        Map<MapLayer, List<TileUrl>> downloadedTiles = new HashMap<MapLayer, List<TileUrl>>();

        // With no tiles, no latch or worker is created and the layer gets no entry.
        if (tilesToDownload.isEmpty()) return downloadedTiles;

        // One count per tile, matching the one worker submitted for each tile below.
        CountDownLatch latch = new CountDownLatch(tilesToDownload.size());

        LayerWmts layerWmts = (LayerWmts) currentLayer.getLayer().getData();

        // Shared by all workers of this layer as their common download counter.
        AtomicLong tilesDownloaded = new AtomicLong(0);
        for(TileUrl tileUrl : tilesToDownload) {
            DownloadWMTSWorker downloadWMTSWorker = new DownloadWMTSWorker(context, httpClient, new AtomicBoolean(true), isActive, tilesDownloaded, currentLayer.getLayer().getId(), layerWmts, tileUrl, mapSettings, latch);
            executorService.execute(downloadWMTSWorker);
        }

        // wait for tasks to finish
        latch.await();

        // The requested tile list is returned as is, whatever each worker's outcome.
        downloadedTiles.put(currentLayer, tilesToDownload);

        return downloadedTiles;
    }

    private Map<MapLayer, List<TileUrl>> downloadTMSTiles(ExecutorService executorService, MapLayer currentLayer, MapViewSettings mapSettings, List<TileUrl> tilesToDownload, AtomicBoolean isActive) throws InterruptedException {
        Map<MapLayer, List<TileUrl>> downloadedTiles = new HashMap<MapLayer, List<TileUrl>>();

        if (tilesToDownload.isEmpty()) return downloadedTiles;

        // Same flow as the WMTS path, with TMS workers and TMS layer data.
        LayerTms layerTms = (LayerTms) currentLayer.getLayer().getData();

        CountDownLatch latch = new CountDownLatch(tilesToDownload.size());

        AtomicLong tilesDownloaded = new AtomicLong(0);
        for(TileUrl tileUrl : tilesToDownload) {
            DownloadTMSWorker downloadTMSWorker =  new DownloadTMSWorker(context, httpClient, new AtomicBoolean(true), isActive, tilesDownloaded, currentLayer.getLayer().getId(), layerTms, tileUrl, mapSettings, latch);
            executorService.execute(downloadTMSWorker);
        }

        // wait for tasks to finish
        latch.await();

        downloadedTiles.put(currentLayer, tilesToDownload);

        return downloadedTiles;
    }

    /**
     * Rows count downward from the top of the full extent, so the extent's lower edge gives the
     * larger row (tileRow) and its upper edge the smaller (endRow). For each column the loops walk
     * from endRow to tileRow. Example: resolution 10 and metaTileSize 256 give a 2560-unit tile.
     * With full extent minX 0 and maxY 10000, an extent from x 3000 to 8000 and y 4000 to 9000
     * gives columns 1 to 3 and rows 0 to 2, nine tiles.
     */
    private List<TileUrl> calculateTilesToDownload(MapExtent mapExt, int zoomLevel, int metaTileSize, MapReferenceSystem mapReferenceSystem) {

        List<TileUrl> tilesUrls = new ArrayList<TileUrl>();

        // first tileColumn = (left_side_render_area_point - left_side_map_screen_point) / 1 tile width for given zoom, truncated
        int tileColumn = (int) ((mapExt.getMinX() - mapReferenceSystem.getFullExtent().getMinX()) / (metaTileSize * mapReferenceSystem.getScaleResolution(zoomLevel)));
        // The int cast truncates toward zero, so a partly covered tile at either edge is still
        // included.
        int endColumn = (int) ((mapExt.getMaxX() - mapReferenceSystem.getFullExtent().getMinX()) / (metaTileSize * mapReferenceSystem.getScaleResolution(zoomLevel)));

        int tileRow = (int) ((mapReferenceSystem.getFullExtent().getMaxY() - mapExt.getMinY()) / (metaTileSize * mapReferenceSystem.getScaleResolution(zoomLevel)));
        int endRow = (int) ((mapReferenceSystem.getFullExtent().getMaxY() - mapExt.getMaxY()) / (metaTileSize * mapReferenceSystem.getScaleResolution(zoomLevel)));

        while (tileColumn <= endColumn) {
            int copyRow = endRow;

            while (copyRow <= tileRow) {
                tilesUrls.add(new TileUrl(zoomLevel, tileColumn, copyRow));
                copyRow++;
            }
            tileColumn++;
        }

        return tilesUrls;
    }
}
