/*
 * Renders map tiles from the GeoPackage raster layers that are visible in the selected map. The
 * constructor collects those layers, hides and reports any whose database file is missing, and
 * builds the style holder from the layers that remain. addWorkerTask queues one
 * GeoPackageWorkerTask per tile that is not already queued. The task finds the GPKG matrix whose
 * resolution is closest, maps the requested tile's extent onto that matrix's tile grid, and draws
 * each stored tile scaled and offset onto a pooled bitmap. It then caches the result, sends a
 * callback and frees the tile for requeueing. visibleRasterLayers is shared by all workers, and
 * they prune it when files disappear.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.amldata.GeoPackageDatabase;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrix;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.RasterSymbolizer;
import pl.com.norveno.android.sld.Rule;

public class GeoPackageProvider extends BaseTileProvider {

    private final String TAG = GeoPackageProvider.class.getSimpleName();
    /**
     * Screen density, passed to countScale to work out the scale that decides which style rules
     * apply.
     */
    protected final float xdpi;

    protected GeoPackageProvider(Context context, MetaDatabaseHelper databaseHelper, int maxNetworkThreads,
                                 int maxDiskThreads, long threadTimeoutConnection, TimeUnit threadTimeoutConnectionUnit,
                                 BlockingQueue<Runnable> threadPoolQueue, RejectedExecutionHandler rejectedExecutionHandler,
                                 MapViewSettings mapViewSettings, TileProviderCallbackHandler callbackHandler, int tileSize) {

        super(context, maxNetworkThreads, maxDiskThreads, threadTimeoutConnection, threadTimeoutConnectionUnit,
                threadPoolQueue, rejectedExecutionHandler, mapViewSettings, callbackHandler, tileSize);

        // A synchronized list, because worker tasks on pool threads remove layers from it while
        // other tasks read copies of it.
        visibleRasterLayers = Collections.synchronizedList(new ArrayList<MapLayer>());
        try {
            int selectedMapId = AppProperties.getInstance().getSelectedMapId();
            List<MapLayer> queryHelperVisibleRasterLayers = QueryHelper.getVisibleMapLayersByType(databaseHelper, selectedMapId, Layer.LayerType.GP_RASTER);
            for (MapLayer mapLayer : queryHelperVisibleRasterLayers) {
                QueryHelper.getLayerData(databaseHelper, mapLayer.getLayer());
                final LayerRasterGeoPackage data = ((LayerRasterGeoPackage) mapLayer.getLayer().getData());
                if (!data.getDb().getDbFile().exists()) {

                    // Layers whose database file is gone are hidden and reported
                    mapLayer.setVisible(false);
                    // Storing the hidden flag means the layer is not listed as visible the next
                    // time layers are queried.
                    databaseHelper.getDaoFor(MapLayer.class).update(mapLayer);

                    sendCallbackMessageWithPayload(TileProviderCallbackHandler.What.MESSAGE_FROM_PROVIDER_TO_USER,
                            new TileProviderCallbackHandler.MessagePayload(R.string.raster_disappeared_gpkg,
                                    new Object[]{mapLayer.getName(), data.getDb().getDbFile().getAbsolutePath()}));
                } else {
                    // Only layers whose file exists at construction reach the list and therefore
                    // the style holder.
                    visibleRasterLayers.add(mapLayer);
                }
            }
        } catch (SQLException e) {
            // Any query failure aborts construction, so a provider never exists with a partly
            // built layer list.
            throw new IllegalStateException("Cannot instantiate WMSProvider due to layer list error: " + e.getMessage());
        }

        xdpi = mapViewSettings.xdpi;
        styleHolder = new MapLayerStyleHolder(context, databaseHelper, visibleRasterLayers, mapViewSettings.metrics);
    }

    /**
     * Returns true when the selected map has at least one visible GP_RASTER layer, without
     * checking whether the files exist. A query failure is logged and counts as false.
     */
    protected static boolean shouldBeInstantiated(MetaDatabaseHelper databaseHelper, int selectedMapId) {
        try {
            return !QueryHelper.getVisibleMapLayersByType(databaseHelper, selectedMapId, Layer.LayerType.GP_RASTER).isEmpty();
        } catch (SQLException e) {
            //TODO: Handle being unable to check if provider should be instantiated.
            Log.e(tag, "Cannot check if GeoPackageProvider is needed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns false when the provider is recycled or the tile is already queued. The task gets 256
     * as its reference size, which it divides by in the scale factors, separately from the
     * tileSize field.
     */
    @Override
    protected boolean addWorkerTask(TileUrl tileUrl) {
        if (isRecycled()) {
            return false;
        }
        boolean putTaskIfNotInQueue = putTaskIfNotInQueue(tileUrl);
        if (putTaskIfNotInQueue) {
            Runnable runnableWorker = new GeoPackageWorkerTask(tileUrl, 256);
            execute(runnableWorker);
        }
        return putTaskIfNotInQueue;
    }

    /**
     * Metoda zwracająca kafelki GPKG pokrywające ekstent kafelka mapy wyliczany z TileUrl
     */
    private TileUrl[] transformTileUrl(GeoPackageDatabase geoPackageDatabase,
                                       String tableName, TileUrl url) {
        //pobranie odpowiedniej macierzy pod względem ZOOM
        GpkgTileMatrix matrix = getGpkgTileMatrix(geoPackageDatabase, tableName, url);
        //Oryginalny ekstent mapy
        MapExtent sourceExtend = mapViewSettings.calculateExtentOfTile(url);

        // Tile column index is the distance from the tile matrix set's left edge divided by one
        // tile's ground width. Example: offset 1000, 256 px at 2 units/px gives column 1.
        int minx = (int) ((sourceExtend.getMinX() - geoPackageDatabase
                .getTileMatrixSets(tableName).minX)
                / (matrix.tileWidth * matrix.pixelXSize));
        // Uses the right edge of the map tile, so a tile that straddles a GPKG column boundary
        // spans two columns, both included.
        int maxx = (int) ((sourceExtend.getMaxX() - geoPackageDatabase
                .getTileMatrixSets(tableName).minX)
                / (matrix.tileWidth * matrix.pixelXSize));

        // GPKG rows are counted downward from the set's top edge maxY, so the map tile's lower
        // edge gives the larger row index and its upper edge the smaller one.
        int maxy = (int) ((geoPackageDatabase.getTileMatrixSets(tableName).maxY - sourceExtend
                .getMinY())
                / (matrix.tileWidth * matrix.pixelYSize));
        int miny = (int) ((geoPackageDatabase.getTileMatrixSets(tableName).maxY - sourceExtend
                .getMaxY())
                / (matrix.tileWidth * matrix.pixelYSize));

        List<TileUrl> resultUrl = new ArrayList<TileUrl>();
        // Builds the inclusive grid; for example, columns 1..2 and row 3..3 give two TileUrls, all
        // at the chosen matrix's zoom.
        for (int x = minx; x <= maxx; x++) {
            for (int y = miny; y <= maxy; y++) {
                TileUrl newels = new TileUrl(matrix.zoomLevel, x, y);
                resultUrl.add(newels);
            }
        }
        TileUrl[] urls = new TileUrl[resultUrl.size()];
        resultUrl.toArray(urls);

        return urls;
    }

    /**
     * Metoda zwraca macierz kafelków wybraną pod względem różnicy miedzy skalą GPKG a skalą mapy
     */
    private GpkgTileMatrix getGpkgTileMatrix(GeoPackageDatabase geoPackageDatabase, String tableName, TileUrl url) {

        //SCALE
        double scale = mapViewSettings.getMapReferenceSystem().getScaleResolution(url.getZoom());
        //wybieranie ZOOM
        double delta = Math.abs(scale -
                geoPackageDatabase.getTileMatrices(tableName).iterator().next().pixelXSize);

        // Stays at the first matrix's zoom when the first matrix is already closest, so the
        // search below always finds a matrix.
        int levelZoom = geoPackageDatabase.getTileMatrices(tableName).iterator().next().zoomLevel;

        // The comparison is strict, so on equal distances the matrix met first wins. Example: map
        // resolution 10 with matrices at 4, 12 and 20 gives distances 6, 2 and 10, so the zoom of
        // the 12 matrix is chosen.
        for (GpkgTileMatrix el : geoPackageDatabase.getTileMatrices(tableName)) {
            if (delta > Math.abs(scale - el.pixelXSize)) {
                delta = Math.abs(scale - el.pixelXSize);
                levelZoom = el.zoomLevel;
            }
        }

        GpkgTileMatrix matrix = null;
        // Returns the first matrix with the chosen zoom level, resolving the zoom back to its
        // matrix object.
        for (GpkgTileMatrix pom : geoPackageDatabase.getTileMatrices(tableName)) {
            if (pom.zoomLevel == levelZoom) {
                matrix = pom;
                break;
            }
        }

        return matrix;
    }

    /*
    Metoda zwraca ekstent aktualnego kafelka
     */
    public MapExtent calcTileMapExtent(GeoPackageDatabase geoPackageDatabase, String tableName, TileUrl url) {
        // The match is by the tile's own zoom, which is the GPKG matrix zoom set in
        // transformTileUrl. If no matrix has that zoom, an IllegalStateException is thrown.
        for (GpkgTileMatrix tileMatrix : geoPackageDatabase.getTileMatrices(tableName)) {
            if (tileMatrix.zoomLevel.equals(url.getZoom())) {
                double minx, maxx, miny, maxy;
                if (url.getTileX() == 0){
                    minx = geoPackageDatabase.getTileMatrixSets(tableName).minX;
                }
                else{
                    // Columns grow rightward from minX: with minX 0, pixel size 2 and width 256,
                    // tile x=1 spans 512 to 1024. For x=0 this formula gives the same result as
                    // the branch above.
                    minx = geoPackageDatabase.getTileMatrixSets(tableName).minX +
                            (url.getTileX()) * tileMatrix.pixelXSize * tileMatrix.tileWidth;
                }
                maxx = geoPackageDatabase.getTileMatrixSets(tableName).minX +
                        (url.getTileX() + 1) * tileMatrix.pixelXSize * tileMatrix.tileWidth;
                // Rows grow downward from maxY, so row y spans from maxY minus (y+1) tile heights
                // up to maxY minus y tile heights.
                miny = geoPackageDatabase.getTileMatrixSets(tableName).maxY -
                        (url.getTileY() + 1) * tileMatrix.pixelYSize * tileMatrix.tileWidth;
                maxy = geoPackageDatabase.getTileMatrixSets(tableName).maxY -
                        (url.getTileY()) * tileMatrix.pixelYSize * tileMatrix.tileWidth;
                return new MapExtent(minx, miny, maxx, maxy);
            }
        }
        throw new IllegalStateException();
    }

    private final List<MapLayer> visibleRasterLayers;

    class GeoPackageWorkerTask implements Runnable {

        private final TileUrl requestedTileUrl;
        private final int bmpSize;

        public GeoPackageWorkerTask(TileUrl tileUrl, int tileSize) {
            this.requestedTileUrl = tileUrl;
            this.bmpSize = tileSize;
        }

        /**
         * Resolves the stored table name through the contents entry before the tile is read; a
         * null result is skipped by the caller.
         */
        private Bitmap loadedFromDatabase(GeoPackageDatabase geoPackageDatabase, String tableName, TileUrl url) throws dorvoza.Exception {
            return geoPackageDatabase.getTile(geoPackageDatabase.getContents(tableName).tableName, url);
        }

        @Override
        public void run() {
            //Do not do anything if this provider was recycled
            if (isRecycled()) {
                return;
            }
            Paint paint = new Paint();

            MapExtent sourceExtend = mapViewSettings.calculateExtentOfTile(requestedTileUrl);

            // The scale is truncated to an int and then tested against each rule's scale range.
            final int scale = (int) AMLTileRenderer.countScale(tileSize, xdpi, sourceExtend, mapRefSys);

            int drawnTileLayersCount = 0;

            Bitmap tileBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
            Canvas canvas = new Canvas(tileBitmap);
            // One database object serves the whole task; it is opened for each layer in turn and
            // closed once that layer's rules are drawn.
            GeoPackageDatabase geoPackageDatabase = new GeoPackageDatabase();

            /* Gdy baza danych nie istnieje, warstwa zostaje pominięta podczas renderingu i usunięta z listy.
              */
            List<MapLayer> disappearedLayers = new ArrayList<>();
            // Loops over a copy, so changes made to the shared list by other threads do not
            // disturb the loop.
            for (MapLayer mapLayer : new ArrayList<>(visibleRasterLayers)) {
                final LayerRasterGeoPackage data = ((LayerRasterGeoPackage) mapLayer.getLayer().getData());
                if (!data.getDb().getDbFile().exists()) {
                    Log.e(tag, "Cannot draw raster layer " + mapLayer.getName() + " because file " +
                            data.getDb().getDbFile().getAbsolutePath() + " disappeared");
                    disappearedLayers.add(mapLayer);
                }
            }
            // Removing the layers from the shared list makes later tasks skip them. Unlike the
            // constructor, this does not store the hidden flag or send a message.
            visibleRasterLayers.removeAll(disappearedLayers);
            for (MapLayer mapLayer : new ArrayList<>(visibleRasterLayers)) {
                geoPackageDatabase.openDb(((LayerRasterGeoPackage) mapLayer.getLayer().getData()).getDb().getDbFile()
                        .getAbsolutePath());
                final List<Rule> rules = styleHolder.getStyleRulesForLayer(mapLayer.getId());
                if (rules == null || rules.isEmpty()) {
                    continue;
                } else {
                    for (Rule rule : rules) {
                        if (!rule.checkIfScaleFits(scale)) {
                            continue;
                        }
                        // Each raster symbolizer of a fitting rule draws the layer's tiles once
                        // more, using that symbolizer's opacity.
                        for (RasterSymbolizer opacityPercentage : rule.getRasterSymbolizers()) {
                            String gpkgTableName = ((LayerRasterGeoPackage) mapLayer.getLayer().getData()).getDataTableName();
                            try {
                                // TODO: Make sure this also handles geopackage layers that are reprojected on the fly if needed
                                if (!MapExtent.intersects(sourceExtend, geoPackageDatabase.getLayerExtent(gpkgTableName))) {
                                    continue;
                                }
                                // The count goes up before any tile is read, so a layer that
                                // intersects but has no stored tiles still leads to caching the
                                // bitmap.
                                drawnTileLayersCount++;
                                TileUrl[] newGpkgTileUrls = transformTileUrl(geoPackageDatabase, gpkgTableName,
                                        requestedTileUrl);
                                // All grid tiles share the chosen matrix zoom, so the first one
                                // stands for all of them.
                                final TileSize newBmpSize = calcNewTileSize(geoPackageDatabase, gpkgTableName,
                                        newGpkgTileUrls[0].getZoom(), requestedTileUrl.getZoom());
                                final int bmpSizeToRender = Math.max(tileSize, Math.max(newBmpSize.x, newBmpSize.y));
                                for (TileUrl url : newGpkgTileUrls) {
                                    // Map units per screen pixel at the requested zoom, used to
                                    // turn ground offsets into pixel offsets.
                                    double resolution = mapViewSettings.getMapReferenceSystem().getScaleResolution(requestedTileUrl.getZoom());
                                    MapExtent sourceMapExtent = calcTileMapExtent(geoPackageDatabase, gpkgTableName, url);
                                    final PointF drawnImageCoord = calcDrawnTileCoords(sourceExtend, sourceMapExtent,
                                            resolution);
                                    // Example: a resize factor of 2 with tileSize 256 gives
                                    // newBmpSize 512, and 512 / 256 = 2.0, so each GPKG pixel
                                    // covers two output pixels.
                                    float scaleX = (float) newBmpSize.x / bmpSize;
                                    float scaleY = (float) newBmpSize.y / bmpSize;
                                    Bitmap renderedTile = loadedFromDatabase(geoPackageDatabase, gpkgTableName, url);
                                    if (renderedTile != null) {
                                        Matrix bitmapTransformMatrix = new Matrix();
                                        bitmapTransformMatrix.setScale(scaleX, scaleY);
                                        bitmapTransformMatrix.postTranslate(drawnImageCoord.x, drawnImageCoord.y);
                                        // The symbolizer's opacity becomes the paint alpha, which
                                        // Paint reads on a 0 to 255 scale.
                                        paint.setAlpha(opacityPercentage.getOpacity());
                                        canvas.drawBitmap(renderedTile, bitmapTransformMatrix, paint);

                                    } else {
                                        continue;
                                    }

                                }
                            } catch (dorvoza.Exception e) {
                                // A database error for one symbolizer is printed, and drawing
                                // continues with the next symbolizer.
                                e.printStackTrace();
                            }
                        }
                    }
                    // The database is closed once all rules and symbolizers of the layer are drawn.
                    geoPackageDatabase.closeDb();
                }
            }
            if (drawnTileLayersCount == 0) {
                //TODO: handle when raster tiltes are empty
                putEmptyTileInCache(requestedTileUrl);
            } else {
                putBitmapInCache(requestedTileUrl, tileBitmap);
                TemporaryBitmapPool.getInstance().pushBitmap(tileBitmap);
            }
            // The callback goes out before the task is removed; the tile URL can be queued again
            // only after removeTask.
            sendCallbackUrlMessage(requestedTileUrl);

            removeTask(requestedTileUrl);
        }

        public PointF calcDrawnTileCoords(MapExtent mapExtent, MapExtent extentMaxGpkg, double resolution) {
            // Gives the GPKG tile's top-left corner in output pixels. Example: map tile minX 1000,
            // GPKG tile minX 1512 and resolution 2 give x = 256. y is measured downward from the
            // map tile's top edge.
            float minx =(float) ((extentMaxGpkg.getMinX() - mapExtent.getMinX()) / resolution);
            float miny = (float) ((mapExtent.getMaxY()-extentMaxGpkg.getMaxY()) / resolution);

            return new PointF(minx, miny);
        }

        private TileSize calcNewTileSize(GeoPackageDatabase geoPackageDatabase, String tableName, int zoomLevel,
                                         int requestedZoom) {
            RasterResizeFactor resizeFactor = calcResizeFactor(geoPackageDatabase, tableName, zoomLevel,
                    requestedZoom);
            // Rounded up so that scaled tiles leave no gaps; for example, 256 × 1.5 gives 384.
            return new TileSize((int) Math.ceil((tileSize * resizeFactor.x)), (int) Math.ceil(tileSize * resizeFactor.y));
        }

        /**
         * The factor is the GPKG pixel size divided by the map resolution, since the ×100 and /100
         * cancel: GPKG 4 and map 2 give 2.0. If no matrix has zoomLevel, both factors stay 0.
         */
        private RasterResizeFactor calcResizeFactor(GeoPackageDatabase geoPackageDatabase, String tableName, int zoomLevel, int requestedZoom) {
            double resolution = mapViewSettings.getMapReferenceSystem().getScaleResolution(requestedZoom);
            Iterator<GpkgTileMatrix> tileMatrixIterator = geoPackageDatabase.getTileMatrices(tableName).iterator();
            double resolution_dla_mojego_begina = 0;
            double resolution_dla_mojego_konwersysa = 0;
            while (tileMatrixIterator.hasNext()) {
                GpkgTileMatrix tileMatrix = tileMatrixIterator.next();
                if (tileMatrix.zoomLevel.equals(zoomLevel)) {
                    resolution_dla_mojego_begina = tileMatrix.pixelXSize;
                    resolution_dla_mojego_konwersysa = tileMatrix.pixelYSize;
                    break;
                }
            }
            return new RasterResizeFactor(resolution_dla_mojego_begina * 100. / resolution / 100.,
                    resolution_dla_mojego_konwersysa * 100. / resolution / 100.);
        }
    }

    /**
     * The ratio of GPKG pixel size to map pixel size, per axis.
     */
    private class RasterResizeFactor {
        public final double x;
        public final double y;

        public RasterResizeFactor(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Pixel width and height that one GPKG tile takes up on the output tile.
     */
    private class TileSize {
        public final int x;
        public final int y;

        public TileSize(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    @Override
    public String getProviderType() {
        // The type is the class's simple name.
        return TAG;
    }

    @Override
    protected String getUrlMapType() {
        return "RASTER";
    }
}
