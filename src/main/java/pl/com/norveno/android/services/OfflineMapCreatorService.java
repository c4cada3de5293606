/*
 * Downloads map tiles for the layers returned by QueryHelper over a WKT geometry and a range of
 * scale indices, and can also write them into a new GeoPackage file that is then registered as
 * raster map layers. onHandleIntent walks the scales from initScale up to the reference system's
 * maximum. For each WMS, WMTS or TMS layer it queues download workers on a thread pool and blocks
 * on a CountDownLatch until they finish, then copies the cached tiles into the GeoPackage. The
 * static DOING_WORK and TASK_INTERRUPTED flags are shared with the workers and with
 * stopCreatingMap, which is how a caller cancels a run. Progress and the final result go out as
 * local broadcasts.
 */
package pl.com.norveno.android.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.loopj.android.http.SyncHttpClient;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pl.com.norveno.android.amldata.GeoPackageDatabase;
import pl.com.norveno.android.amldata.geopackage.GeoPackageType;
import pl.com.norveno.android.amldata.geopackage.creator.GeoPackageCreator;
import pl.com.norveno.android.amldata.geopackage.model.GpkgContents;
import pl.com.norveno.android.exceptions.gpkg.GpkgContentInvalidException;
import pl.com.norveno.android.exceptions.gpkg.GpkgCreatorException;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.commons.util.NotificationChannels;
import pl.com.norveno.android.libs.commons.util.NotificationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;

public class OfflineMapCreatorService extends IntentService {

    /**
     * Only intents with this action are processed; any other action is logged and ignored.
     */
    public static final String CREATE_OFFLINE_MAP_ACTION = "map:createOfflineMap";
    /**
     * Key of the WKT geometry string. onHandleIntent also requires a parcelable extra under the
     * literal key "mapExtent".
     */
    public static final String GEOMETRY_PARAM = "geometyParameter";
    public static final String INIT_SCALE_PARAM = "initScale";
    public static final String END_SCALE_PARAM = "endScale";
    public static final String PROGRESS_CURRENT_SCALE_PARAM = "currentScale";
    /**
     * Holds the same string as END_SCALE_PARAM, so progress broadcasts use the same key as the
     * request.
     */
    public static final String PROGRESS_END_SCALE_PARAM = "endScale";
    public static final String CREATED_SUCCESSFULLY_PARAM = "createdSuccessfully";
    public static final String GEOPACKAGE_PARAM = "geopackage";
    public static final String GEOMETRY_EPSG_PARAM = "geometryEPSG";
    public static final String GEOPACKAGE_MAP_ID = "geopackageMapId";
    public static final String TEMPORARY_MAP_TO_REMOVE = "temporary_map_TO_REMOVE";

    /**
     * Resolution is one second, so two runs started in the same second produce the same file name,
     * and the older file is deleted first.
     */
    private static final String GEOPACKAGE_DATE_TIME_FORMAT = "yyyy-MM-dd HH-mm-ss";
    /**
     * File names take the form Offline_Map_<timestamp>.gpkg; registerLayer's map name is that name
     * with the five characters of ".gpkg" cut off.
     */
    private static final String GEOPACKAGE_NAME = "Offline_Map_";
    private static final String GEOPACKAGE_NAME_EXTENTION = ".gpkg";
    /**
     * Sets both the core and maximum size of each run's thread pool.
     */
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    private static final String TAG = OfflineMapCreatorService.class.getSimpleName();
    /**
     * Static and shared with every download worker. It is true from the start of a request until
     * the end of onHandleIntent or a call to stopCreatingMap, and the layer loop stops as soon as
     * it reads false.
     */
    private static AtomicBoolean DOING_WORK = new AtomicBoolean();
    /**
     * Set true only by stopCreatingMap and cleared at the start of each request. When set, the
     * GeoPackage is deleted instead of registered.
     */
    private static AtomicBoolean TASK_INTERRUPTED = new AtomicBoolean();
    private MetaDatabaseHelper metaDatabaseHelper;

    /**
     * Starts true and is passed to every worker; the InterruptedException path also clears it. Its
     * value is what publishFinish reports.
     */
    private AtomicBoolean allTilesDownloadedOk = new AtomicBoolean(true);
    /**
     * Reset to zero at the start of each request.
     */
    private AtomicLong currentTileNo = new AtomicLong(0);
    /**
     * Passed to the workers as a shared counter and reset to zero at every scale step, so it
     * counts tiles within one scale only.
     */
    private AtomicLong currentTilePerScaleNo = new AtomicLong(0);

    /**
     * A single static client shared by all workers across all runs; SyncHttpClient performs each
     * request on the calling thread, here a pool thread.
     */
    private static SyncHttpClient client = new SyncHttpClient();

    public OfflineMapCreatorService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    /**
     * Lazily acquires the reference-counted ORMLite helper, so each service instance acquires it
     * at most once; onDestroy releases it. registerLayer reads the field directly for the map
     * lookup, so getHelper must already have run, which onHandleIntent does when it fetches the
     * layers.
     */
    private MetaDatabaseHelper getHelper() {
        if (metaDatabaseHelper == null) {
            metaDatabaseHelper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
        }
        return metaDatabaseHelper;
    }


    @Override
    public void onDestroy() {
        // Release and notification removal happen only if the helper was acquired; a service that
        // never touched the database leaves the notification in place.
        if (metaDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            metaDatabaseHelper = null;
            NotificationHelper.deleteNotification(this, NotificationChannels.OFFLINE_MAP_DOWNLOAD_CHANNEL);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // From Android O on, the service must enter the foreground promptly after being
            // started as a foreground service, with a notification of a channel that exists. The
            // channel id doubles as the notification id.
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    NotificationChannels.OFFLINE_MAP_DOWNLOAD_CHANNEL.toString(), getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
            startForeground(NotificationChannels.OFFLINE_MAP_DOWNLOAD_CHANNEL.getChannelID(),
                    new NotificationCompat.Builder(this, NotificationChannels.OFFLINE_MAP_DOWNLOAD_CHANNEL.toString()).build());
            NotificationHelper.createNotification(this, NotificationChannels.OFFLINE_MAP_DOWNLOAD_CHANNEL, R.string.offline_map_downloading,  R.string.offline_map_downloading,  null, R.drawable.ic_launcher);
        }
    }

    private int getMaxWmsZoomLevel(MapReferenceSystem mapReferenceSystem) {
        // The WMS cap equals the loop's upper bound, so inside the scale loop the WMS branch is
        // limited only by endScale.
        return mapReferenceSystem.getMaxScaleIndex();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CREATE_OFFLINE_MAP_ACTION.equals(intent.getAction())) {
            // Without both required extras nothing runs, nothing is broadcast and DOING_WORK is
            // left untouched.
            if (intent.hasExtra(GEOMETRY_PARAM) && intent.hasExtra("mapExtent")) {
                DOING_WORK.set(true);
                // Clearing a cancel left over from an earlier run keeps it from deleting this
                // run's GeoPackage.
                TASK_INTERRUPTED.set(false);
                currentTileNo.set(0);

                MapViewSettings mapViewSettings = MapComponent.getInstance().getMapViewSettings();
                MapReferenceSystem mapReferenceSystem = mapViewSettings.getMapReferenceSystem();
                final int initScale = intent.getIntExtra(INIT_SCALE_PARAM, 0);
                final int endScale = intent.getIntExtra(END_SCALE_PARAM, 0);
                publishTileCountingProgress(initScale, endScale);
                final boolean toGeopackage = intent.getBooleanExtra(GEOPACKAGE_PARAM, false);
                final MapExtent mapExtent = intent.getParcelableExtra("mapExtent");
                // Tiles are requested at twice the view's tile size, for example 256 becomes 512,
                // which matches the meta-tile factor of 2 and the fixed 512-pixel bitmaps in
                // prepareTile.
                final int tileSize = mapViewSettings.tileSize * 2;
                // This outline, computed once at initScale, is passed to every putTile call as the
                // package extent for all scales.
                final MapExtent extent = mapViewSettings.calculateTilesOutlineExtent(mapExtent, initScale, tileSize);
                // Without an explicit EPSG code, the geometry is assumed to be in the currently
                // selected map CRS.
                final int geometryEpsg = intent.getIntExtra(GEOMETRY_EPSG_PARAM, AppProperties.getInstance().getSelectedMapCrs());
                File geopackageFile = null;
                GeoPackageCreator geoPackageCreator = null;
                try {
                    // A malformed WKT string ends up in the ParseException handler: it is logged,
                    // no finish broadcast is sent and DOING_WORK is reset.
                    Geometry geometry = new WKTReader().read(intent.getStringExtra(GEOMETRY_PARAM));
                    List<MapLayer> mapLayers = QueryHelper.getVisibleNonVectorNonRasterLayers(getHelper());
                    // The queue is unbounded, so all tiles of a layer can be queued at once and
                    // execute never rejects a task. With core size equal to max size, the
                    // keep-alive time has no effect.
                    ExecutorService executor = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                    // Indexed by scale - initScale; for example, initScale 10 and scale 12 read
                    // entry 2.
                    double[] linearScaleResolutions = mapViewSettings.getMapSystem().getLinearScaleResolutions(initScale);

                    if (toGeopackage) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat(GEOPACKAGE_DATE_TIME_FORMAT, Locale.ENGLISH);
                        String date = dateFormat.format(new Date());
                        // The package goes into the current project's folder under the projects
                        // path.
                        geopackageFile = new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance().getCurrentProjectName());
                        geopackageFile = new File(geopackageFile, GEOPACKAGE_NAME + date + GEOPACKAGE_NAME_EXTENTION);
                        if (geopackageFile.exists()) {
                            geopackageFile.delete();
                        }
                        // An existing file of the same name is deleted so the creator starts from
                        // an empty file.
                        geopackageFile.createNewFile();
                        geoPackageCreator = new GeoPackageCreator(OfflineMapCreatorService.this, geopackageFile, GeoPackageType.RASTER, 2);
                        geoPackageCreator.createEmptyGeoPackage();

                    }

                    // The loop runs to the reference system's last scale rather than to endScale.
                    // Every branch checks endScale itself, so scales above it still send progress
                    // broadcasts but download nothing.
                    for (int scale = initScale; scale <= mapReferenceSystem.getMaxScaleIndex(); scale++) {
                        publishScaleProgress(scale, endScale);
                        currentTilePerScaleNo.set(0);
                        for (MapLayer layer : mapLayers) {

                            // Cancellation is checked before each layer. The early return skips
                            // publishFinish and the later DOING_WORK reset, but the finally block
                            // still closes, and for a cancel deletes, the GeoPackage.
                            if (!DOING_WORK.get()) {
                                Log.d(TAG, "Dropping work!");
                                executor.shutdownNow();
                                return;
                            }

                            try {
                                Layer.LayerType layerType = Layer.LayerType.WMS;

                                // Layer kinds are matched by comparing the layer's type string
                                // with the enum names; layers of any other type are skipped.
                                if (layerType.toString().equals(layer.getLayer().getType())) {
                                    QueryHelper.getLayerData(getHelper(), layer.getLayer());
                                    LayerWms layerData = (LayerWms) layer.getLayer().getData();
                                    int maxWmsScaleLevel = getMaxWmsZoomLevel(mapReferenceSystem);
                                    if (scale <= maxWmsScaleLevel && scale <= endScale) {
                                        List<TileUrl> tileUrlList = mapViewSettings.calculateMetaTileUrlsForExtentAndScale(geometry, geometryEpsg, layer.getMap().getCrs(), mapExtent, scale, tileSize, toGeopackage, initScale);
                                        if (!tileUrlList.isEmpty()) {
                                            // One count per URL. The await below ends only after
                                            // every worker for this layer has counted down.
                                            CountDownLatch countDownLatch = new CountDownLatch(tileUrlList.size());
                                            for (TileUrl tileUrl : tileUrlList) {
                                                executor.execute(new DownloadWMSWorker(this, client, DOING_WORK, allTilesDownloadedOk, currentTilePerScaleNo, layer.getLayer().getId(),
                                                        toGeopackage, layerData, tileUrl, mapViewSettings, linearScaleResolutions[scale - initScale], countDownLatch));
                                            }
                                            countDownLatch.await();
                                            // Tiles are written only after the whole layer has
                                            // downloaded: each blob is read back from the WMS
                                            // cache in list order. Progress counts from 1 up to
                                            // the list size, for example 3 of 40.
                                            if (toGeopackage) {
                                                int cnt = 0;
                                                for (final TileUrl tileUrl : tileUrlList) {
                                                    geoPackageCreator.putTile(layer.getName(), tileUrl, tileSize, WMSDatabaseCache.getBlobFileFromDB(tileUrl, layer.getLayer().getId(), layerData.getCrs(), toGeopackage), extent, scale, initScale, layerData.getCrs());
                                                    publishProcesOfAddingTileToGeopackage(++cnt, tileUrlList.size());
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (Layer.LayerType.WMTS.toString().equals(layer.getLayer().getType())) {
                                        QueryHelper.getLayerData(getHelper(), layer.getLayer());
                                        LayerWmts layerData = (LayerWmts) layer.getLayer().getData();
                                        if (scale <= layerData.getZoomMax()) {
                                            if (scale <= endScale) {
                                                // The resolution comes from the reference system of
                                                // the WMTS layer's own CRS, not the view's, and is
                                                // indexed the same way as linearScaleResolutions.
                                                MapReferenceSystem mapReferenceSystemWmts = MapViewSettings.getMapReferenceSystem(layerData.getCrs());
                                                double res = mapReferenceSystemWmts.getLinearScaleResolutions(initScale)[scale - initScale];

                                                // Downloads the layer's own tiles at its closest
                                                // scale. The second list below is the target grid at
                                                // the exact linear resolution, and prepareTile
                                                // builds each of its tiles from the downloaded ones.
                                                List<TileUrl> tileUrlList = mapViewSettings.calculateTileUrlsForExtentAtClosestScale(geometry, geometryEpsg, layer.getMap().getCrs(),
                                                        mapExtent, scale, tileSize, false, initScale);
                                                if (!tileUrlList.isEmpty()) {
                                                    CountDownLatch countDownLatch = new CountDownLatch(tileUrlList.size());
                                                    for (TileUrl tileUrl : tileUrlList) {
                                                        executor.execute(new DownloadWMTSWorker(this, client, DOING_WORK, allTilesDownloadedOk, currentTilePerScaleNo,
                                                                layer.getLayer().getId(), layerData, tileUrl, mapViewSettings, countDownLatch));
                                                    }
                                                    countDownLatch.await();

                                                    List<TileUrl> geopackageTileUrlList = mapViewSettings.calculateTileUrlsForExtentAtLinearResolution(geometry, geometryEpsg, layer.getMap().getCrs(),
                                                            mapExtent, scale, tileSize, false, initScale);

                                                    int cnt = 0;
                                                    for (TileUrl tileUrl : geopackageTileUrlList) {
                                                        // prepareTile runs for every target tile, but its
                                                        // bytes are stored only when a GeoPackage is being
                                                        // built.
                                                        byte[] tileBytes = prepareTile(mapViewSettings, tileUrl, tileUrlList, res, layer.getLayer().getId(), layerData.getCrs());
                                                        if (toGeopackage) {
                                                            geoPackageCreator.putTile(layer.getName(), tileUrl, tileSize, tileBytes, extent, scale, initScale, layerData.getCrs());
                                                            publishProcesOfAddingTileToGeopackage(++cnt, geopackageTileUrlList.size());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        if (Layer.LayerType.TMS.toString().equals(layer.getLayer().getType())) {
                                            QueryHelper.getLayerData(getHelper(), layer.getLayer());
                                            LayerTms layerData = (LayerTms) layer.getLayer().getData();
                                            if (scale <= layerData.getZoomMax() && scale <= endScale) {
                                                // TMS tiles are selected from the extent and scale
                                                // alone; the geometry and CRS are not passed.
                                                List<TileUrl> tileUrlList = mapViewSettings.calculateTileUrlsForExtentAndScale(mapExtent, scale);
                                                if (!tileUrlList.isEmpty()) {
                                                    CountDownLatch countDownLatch = new CountDownLatch(tileUrlList.size());
                                                    int cnt = 0;
                                                    for (TileUrl tileUrl : tileUrlList) {
                                                        executor.execute(new DownloadTMSWorker(this, client, DOING_WORK, allTilesDownloadedOk, currentTilePerScaleNo,
                                                                layer.getLayer().getId(), layerData, tileUrl, mapViewSettings, countDownLatch));
                                                    }
                                                    countDownLatch.await();
                                                    if (toGeopackage) {
                                                        for (TileUrl tileUrl : tileUrlList) {
                                                            // Blobs are read with false as the last argument,
                                                            // unlike the WMS path, which passes toGeopackage.
                                                            geoPackageCreator.putTile(layer.getName(), tileUrl, tileSize, WMSDatabaseCache.getBlobFileFromDB(tileUrl, layer.getLayer().getId(), layerData.getCrs(), false), extent, scale, initScale, layerData.getCrs());
                                                            publishProcesOfAddingTileToGeopackage(++cnt, tileUrlList.size());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (InterruptedException e) {
                                Log.e(TAG, "Error while waiting for " + layer.getName() + " to download");
                                allTilesDownloadedOk.set(false);
                            } catch (GpkgContentInvalidException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Stops the pool's idle threads; by now every latch has been awaited, so no
                    // queued work remains.
                    executor.shutdownNow();

                    // A cancelled run sends no finish broadcast.
                    if (DOING_WORK.get()) {
                        publishFinish(allTilesDownloadedOk.get());
                    }
                } catch (SQLException e) {
                    Log.e(TAG, "Error retrieving layers to download");
                } catch (ParseException e) {
                    Log.e(TAG, "Error while reading geometry");
                } catch (GpkgCreatorException | IOException e) {
                    e.printStackTrace();
                } finally {
                    // Creator is missing when the work failed before the geopackage was set up
                    if (toGeopackage && geoPackageCreator != null) {
                        geoPackageCreator.closeDb();
                        // A cancel deletes the package file and its SQLite rollback journal, which
                        // is kept next to the database with a "-journal" suffix.
                        if (TASK_INTERRUPTED.get()) {
                            File geopkg = new File(geopackageFile.getAbsolutePath());
                            if (geopkg.exists()) geopkg.delete();
                            File geopkgJournal = new File(geopackageFile.getAbsolutePath() + "-journal");
                            if (geopkgJournal.exists()) geopkgJournal.delete();
                        } else {
                            // Any run that ends without a cancel is registered, including one
                            // where tiles failed. A missing map id extra becomes -100, which
                            // registerLayer treats as the current map.
                            registerLayer(geopackageFile.getAbsolutePath(), geopackageFile.getName().substring(0, geopackageFile.getName().length() - 5), intent.getIntExtra(GEOPACKAGE_MAP_ID, -100));
                        }
                        // The temporary GeoPackage cache directory is removed whether the package
                        // was kept or deleted.
                        deleteGeopackageDirectory();
                    }
                }
                // Reached on normal completion and after a caught error, but not after the
                // cancellation return.
                DOING_WORK.set(false);
            } else {
                Log.w(TAG, "Requred params missing, ignoring");
            }
        } else {
            Log.w(TAG, "Invalid intent action, ignoring");
        }
    }

    /**
     * Sent once per tile written to the GeoPackage, with a 1-based position and the layer's total.
     */
    private void publishProcesOfAddingTileToGeopackage(long currentTile, long totalTiles) {
        Intent broadcastIntent = new Intent("map:offlineMapProgressTileGpkg");
        broadcastIntent.putExtra("currentTile", currentTile);
        broadcastIntent.putExtra("totalTiles", totalTiles);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Builds one target-grid tile at resolution res from the downloaded tiles whose meta-tile
     * extents intersect it. At least one downloaded tile must intersect, because the first match's
     * zoom is read unconditionally.
     */
    private byte[] prepareTile(MapViewSettings mapViewSettings, TileUrl tileUrl, List<TileUrl> tileUrlList, double res, int layerId, int mapIdCrs) throws IOException {
        byte[] tileBytes;
        ByteArrayOutputStream stream = null;
        MapExtent extent = mapViewSettings.calculateExtentOfMetaTileAtResolution(tileUrl, 2, res);
        List<TileUrl> overlappingTileUrls = new ArrayList<>();
        MapExtent overlappingExtent = null;
        for (TileUrl downloadedTileUrl : tileUrlList) {
            MapExtent downloadedTileExtent = mapViewSettings.calculateExtentOfMetaTile(downloadedTileUrl, 2);
            if (MapExtent.intersects(extent, downloadedTileExtent)) {
                overlappingTileUrls.add(downloadedTileUrl);
                if(overlappingExtent == null) {
                    overlappingExtent = new MapExtent(downloadedTileExtent);
                } else {
                    overlappingExtent = new MapExtent().union(downloadedTileExtent, overlappingExtent);
                }
            }
        }

        double ultimateResolution = mapViewSettings.getMapReferenceSystem().getScaleResolution(overlappingTileUrls.get(0).getZoom());
        // Within 1e-5 the downloaded grid already matches the target, so the cached bytes are
        // returned unchanged.
        if (Math.abs(ultimateResolution - res) <= 0.00001) {
            tileBytes = WMTSDatabaseCache.getBlobFileFromDB(layerId, mapIdCrs, tileUrl);
        } else {
            // Reduces to ultimateResolution / res. For example, 2.0 over 1.0 gives 2.0, so each
            // 512-pixel source tile is drawn at ceil(512 × 2) = 1024 pixels.
            double resFactor = ultimateResolution * 100 / res / 100;
            int tileSize = (int) Math.ceil(512 * resFactor);

            // Both bitmaps come from the shared pool and are returned to it in the finally block,
            // after the PNG has been encoded.
            Bitmap bigBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(512, 512);
            Bitmap tmpBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(512, 512);

            Canvas canvas = new Canvas(bigBitmap);
            for (TileUrl overlappingTileUrl : overlappingTileUrls) {
                // Pixel offset of the source tile inside the target tile, computed from the two
                // extents at the target resolution.
                PointF topLeft = calcDrawnTileCoords(extent, mapViewSettings.calculateExtentOfMetaTile(overlappingTileUrl, 2), res);
                float scale = (float) tileSize / 512;

                // Decodes the cached tile into the reused bitmap, which is then scaled about the
                // origin and shifted to its offset.
                WMTSDatabaseCache.getInstance().getTileFromDB(overlappingTileUrl, layerId, mapIdCrs, tmpBitmap);
                if (tmpBitmap != null) {
                    Matrix matrix = new Matrix();
                    matrix.setScale(scale, scale);
                    matrix.postTranslate(topLeft.x, topLeft.y);
                    canvas.drawBitmap(tmpBitmap, matrix, null);
                }
            }
            try {
                stream = new ByteArrayOutputStream();

                // PNG is lossless, so the quality argument of 100 has no effect.
                bigBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                tileBytes = stream.toByteArray();
            } finally {
                if (stream != null) {
                    stream.close();
                }
                if(bigBitmap != null) {
                    TemporaryBitmapPool.getInstance().pushBitmap(bigBitmap);
                }
                if (tmpBitmap!= null){
                    TemporaryBitmapPool.getInstance().pushBitmap(tmpBitmap);
                }
            }
        }
        return tileBytes;
    }

    /**
     * Converts map units to pixels. x grows with map x, while y is flipped because map y grows
     * upward and pixel rows grow downward. For example, extent minX 1000 and maxY 2000, tile minX
     * 1256 and maxY 1872, at res 0.5 give (512, 256).
     */
    public PointF calcDrawnTileCoords(MapExtent extent, MapExtent tileExtent, double res) {
        float x = (float) ((tileExtent.getMinX() - extent.getMinX()) / res);
        float y = (float) ((extent.getMaxY() - tileExtent.getMaxY()) / res);
        return new PointF(x, y);
    }

    /**
     * Removes the entire cache directory, including the directory itself.
     */
    private void deleteGeopackageDirectory() {
        File dir = new File(WMSDatabaseCache.getGeoPackageCacheDirPath());
        deleteRecursive(dir);
    }

    /**
     * Depth-first: children are deleted first, because File.delete only removes empty directories.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Opens the finished package and, for each of its contents tables, creates a raster GeoPackage
     * layer record, a Layer, a Style copied from the "default_raster" default style, and a
     * MapLayer on the chosen map. That default style must exist, since its first match is read
     * unconditionally.
     */
    public void registerLayer(String geoPackageName, String mapName, Integer mapIdCrs) {
        GeoPackageDatabase db = new GeoPackageDatabase();
        db.openDb(geoPackageName);
        try {
            Map map;
            // -100 or null selects the current map; any other value is looked up as a map id.
            if (null != mapIdCrs && mapIdCrs != -100) {
                map = QueryHelper.getMap(metaDatabaseHelper, mapIdCrs);
            } else {
                map = QueryHelper.getCurrentMap(metaDatabaseHelper);
            }
            // A package inside the current project folder is stored by file name only, for example
            // Offline_Map_<timestamp>.gpkg; anywhere else its full path is kept. The folder
            // comparison ignores case.
            geoPackageName = new File(geoPackageName).getParentFile().getAbsolutePath()
                    .equalsIgnoreCase(new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance().getCurrentProjectName()).getAbsolutePath())
                    ? new File(geoPackageName).getName()
                    : geoPackageName;
            // An existing record with the same db_name is reused, so registering the same package
            // twice does not create a second GeoPackage row.
            GeoPackage geoPackage = getHelper().getDaoFor(GeoPackage.class).queryBuilder().selectColumns("id").where().eq("db_name", geoPackageName).queryForFirst();
            if (geoPackage == null) {
                geoPackage = new GeoPackage();
                geoPackage.setDbName(geoPackageName);
                getHelper().getDaoFor(GeoPackage.class).create(geoPackage);
            }
            List<GpkgContents> contents = db.getAllContents();
            for (GpkgContents content : contents) {
                LayerRasterGeoPackage layerGp = new LayerRasterGeoPackage();
                layerGp.setCrs(map.getCrs());
                layerGp.setDataTableName(content.tableName);
                layerGp.setDb(geoPackage);
                // Each layer's data extent is read from its own table in the package.
                layerGp.setDataExtent(db.getLayerExtent(content.tableName).serialize());
                getHelper().getDaoFor(LayerRasterGeoPackage.class).create(layerGp);
                Layer layerGpkg = layerGp.createCorespondingLayer(getHelper(), content.tableName);
                MapLayer mapLayer = new MapLayer();
                mapLayer.setMap(map);
                mapLayer.setName(mapName);
                List<?> defaultStyles = getHelper().getDaoFor(DefaultStyle.class).queryForEq("name", "default_raster");
                Style style = new Style();
                style.setName(((DefaultStyle) defaultStyles.get(0)).getName());
                style.setSldXml(((DefaultStyle) defaultStyles.get(0)).getSldXml());
                getHelper().getDaoFor(Style.class).create(style);
                mapLayer.setStyle(style);
                // Runs for the map on every iteration, just before the new layer is given order
                // key 1.
                QueryHelper.prepareFirstOrderKey(getHelper(), map.getId(), Layer.LayerType.GP_RASTER.toString());
                mapLayer.setOrderKey(1);
                mapLayer.setLayer(layerGpkg);
                getHelper().getDaoFor(MapLayer.class).create(mapLayer);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(TAG, "Error while creating raster layer: " + e.getMessage());
        } finally {
            // The package is closed even when a database error stops registration partway; layers
            // created before the error stay in place.
            db.closeDb();
        }
    }

    private void publishFinish(boolean createdSucessfully) {
        // Sent only when the scale loop completed without a cancel.
        Intent broadcastIntent = new Intent("map:offlineMapCreated");
        broadcastIntent.putExtra(CREATED_SUCCESSFULLY_PARAM, createdSucessfully);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Sent at the start of every scale step. It uses the same keys as the counting broadcast but a
     * different action, and the current scale travels as a long.
     */
    private void publishScaleProgress(long currentScale, int endScale) {
        Intent broadcastIntent = new Intent("map:offlineMapProgressScale");
        broadcastIntent.putExtra(PROGRESS_CURRENT_SCALE_PARAM, currentScale);
        broadcastIntent.putExtra(PROGRESS_END_SCALE_PARAM, endScale);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Sent once per request, before any layer work starts.
     */
    private void publishTileCountingProgress(long currentScale, int endScale) {
        Intent broadcastIntent = new Intent("map:offlineMapProgressCounting");
        broadcastIntent.putExtra(PROGRESS_CURRENT_SCALE_PARAM, currentScale);
        broadcastIntent.putExtra(PROGRESS_END_SCALE_PARAM, endScale);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Static, so a caller can cancel without a service reference. It only sets the flags; the loop
     * notices before its next layer, and the workers share the same DOING_WORK flag.
     */
    public static void stopCreatingMap() {
        DOING_WORK.set(false);
        TASK_INTERRUPTED.set(true);
    }

    /**
     * True from the start of a valid request until it ends or stopCreatingMap is called.
     */
    public static boolean isCurrentlyRunning() {
        return DOING_WORK.get();
    }

}
