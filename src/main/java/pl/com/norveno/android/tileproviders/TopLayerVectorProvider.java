/*
 * Renders the top overlay of the map into meta tiles. It draws measurement layers, custom-styled
 * sketch records, the current selection and visible go-to objects. addWorkerTask maps a requested
 * tile to its meta tile and queues one TopLayerVectorWorker for that meta tile; the worker draws
 * every pass onto one pooled bitmap and passes it to sliceMetaTile. The constructor loads the
 * sketch and measurement layers, builds the style holder from both, and copies the selection rules
 * set through registerSelectionStyles, so rules registered later do not reach a provider that
 * already exists. Each render reads the shared SelectionLayerManager and the go-to service to
 * decide which optional passes run.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.CustomSelectionRecordInfo;
import pl.com.norveno.android.amldata.DrawableGeometryIterator;
import pl.com.norveno.android.amldata.EmptyDrawableGeometryIterator;
import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectsService;
import pl.com.norveno.android.drawing.AMLGeometriesWithLabels;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.commons.MapPerspective;
import pl.com.norveno.android.mapview.drawings.MapViewGotoPointDrawing;
import pl.com.norveno.android.sld.Rule;

public class TopLayerVectorProvider extends BaseVectorTileProvider {

    public final static String TAG = "TopLayerVectorProvider";
    static final boolean DEBUG = false;

    /**
     * Go-to drawing rules, loaded once in the constructor and used both for go-to geometries and
     * for their labels.
     */
    private List<Rule> gotoStyleRules;

    /**
     * Process-wide selection rules shared by all instances; read and written only while holding
     * STYLES_LOCK.
     */
    private static List<Rule> REGISTERED_SELECTION_STYLES = null;
    private final static Object STYLES_LOCK = new Object();
    /**
     * Per-instance selection rules. Each provider takes a copy of the registered rules at
     * construction, or, when none are registered, a single rule built from the manager's polygon
     * symbolizer.
     */
    private List<Rule> featuredStyleRules;
    private final SelectionLayerManager selectionLayerManager;

    /**
     * Sketch layers keyed by the referencedTable of custom selection records; lookups in the
     * custom passes expect every record's table to be present here.
     */
    private final HashMap<String, MapLayer> sketchesLayers;
    private final List<MapLayer> measurementLayers;
    /**
     * Layer id passed to drawVectorsOnBitmap for selection and go-to geometries, which are drawn
     * with their own rule lists instead of a MapLayer's style.
     */
    private final int FEATURED_VECTORS_MAP_LAYER_ID = -1;

    public TopLayerVectorProvider(Context context, MetaDatabaseHelper databaseHelper, SelectionLayerManager selectionLayerManager, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler, int unUsedColorInt, MapViewSettings mapViewSettings, TileProviderCallbackHandler callback, int metaTileSize) {
        super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler, mapViewSettings, callback, metaTileSize);

        gotoStyleRules = MapViewGotoPointDrawing.getGoToDrawingRules(context);
        this.selectionLayerManager = selectionLayerManager;
        try {
            sketchesLayers = QueryHelper.generateSketchMapLayers(databaseHelper);
            measurementLayers = QueryHelper.getMeasurementMapLayers(databaseHelper, true, false);
            // The style holder covers measurement and sketch layers together, because the custom
            // pass draws sketch layers through the same renderer.
            styleHolder = new MapLayerStyleHolder(context, databaseHelper, createTempList(measurementLayers, sketchesLayers.values()), mapViewSettings.metrics);

            synchronized (STYLES_LOCK) {
                if (REGISTERED_SELECTION_STYLES == null) {
                    Rule rule = new Rule();
                    rule.addPolygonSymbolizer(selectionLayerManager.createPolygonSymbolizer());
                    featuredStyleRules = Collections.singletonList(rule);
                } else {
                    featuredStyleRules = new ArrayList<Rule>(REGISTERED_SELECTION_STYLES);
                }
            }
        } catch (SQLException e) {
            // A SQL failure while loading layers makes construction fail, so no provider exists
            // with null layer collections.
            throw new IllegalStateException("Cannot instantiate MeasurementProvider due to layer list error: " + e.getMessage());
        }
    }

    /**
     * Returns a new list, so the measurement list kept for getMapLayers is not extended with
     * sketch layers.
     */
    private List<MapLayer> createTempList(List<MapLayer> measurementLayers, Collection<MapLayer> mapLayers) {
        List<MapLayer> result = new ArrayList<>(measurementLayers);
        result.addAll(mapLayers);
        return result;
    }

    /**
     * Affects only providers constructed after this call; existing ones keep the copy taken in
     * their constructor.
     */
    public static void registerSelectionStyles(List<Rule> rules) {
        synchronized (STYLES_LOCK) {
            REGISTERED_SELECTION_STYLES = rules;
        }
    }

    /**
     * Class implementing asynchronous tile renderer.
     */
    private class TopLayerVectorWorker extends VectorWorkerTask {

        public TopLayerVectorWorker(TileUrl metaTileUrl) {
            super(metaTileUrl);
        }

        @Override
        public void run() {
            int epsg = AppProperties.getInstance().getSelectedMapCrs();
            // Side of the square working bitmap in pixels; for example, tileSize 256 and
            // metaTileSize 4 give a 1024 by 1024 bitmap covering the whole meta tile.
            int realTileSize = tileSize * metaTileSize;
            MapExtent extent = mapViewSettings.calculateExtentOfMetaTile(metaTileUrl);
            Bitmap canvasBitmap = tempBitmapPool.pullOrCreateBitmap(realTileSize, realTileSize);
            int scaleIndex = mapViewSettings.getScaleIndex();
            ArrayList<AMLGeometriesWithLabels> geometriesWithLabels = new ArrayList<AMLGeometriesWithLabels>();
            // One crop context for the meta tile's extent is shared by every drawing pass below.
            GeometryCropContext geometryCropContext = new GeometryCropContext(extent, mapRefSys);

            Canvas canvas = new Canvas(canvasBitmap);
            MapPerspective perspective = new MapPerspective(extent, canvas.getWidth(), canvas.getHeight());
            boolean nonEmpty = false;
            // Cancellation is checked before drawing, before each layer and before slicing, so a
            // cancelled task stops without producing tiles.
            if (isCancelled()) {
                removeTask(metaTileUrl);
                return;
            }
            try {
                int scale = (int) AMLTileRenderer.countScale(canvasBitmap.getWidth(), xdpi, extent, mapRefSys);
                Iterator<MapLayer> metaLayersIterator = getMapLayers().iterator();
                while (metaLayersIterator.hasNext()) {
                    MapLayer layer = metaLayersIterator.next();
                    if (isCancelled())
                        throw new AMLTileRenderer.DoNotContinueException();
                    // The non-short-circuit |= means every layer is drawn even after one has
                    // already produced output.
                    nonEmpty |= drawGeometriesOnTile(scale, scaleIndex, layer, epsg, canvas, perspective, geometriesWithLabels, geometryCropContext);
                }

                if (!selectionLayerManager.isSelectedCustomLayerEmpty()) {
                    nonEmpty |= drawCustomLayerVectorsOnTile(scale, epsg, scaleIndex, perspective, canvas, geometriesWithLabels, geometryCropContext);
                }

                // Labels gathered from the layer and custom passes are drawn once, after those
                // geometries, so they sit above them; the selection and go-to passes that follow
                // draw above these labels.
                if (nonEmpty)
                    tileRenderer.drawLabelsOnCanvas(canvas, perspective, geometriesWithLabels, styleHolder);

                if (!selectionLayerManager.isSelectionEmpty()) {
                    nonEmpty |= drawFeaturedVectorsOnTile(epsg, perspective, canvas, geometriesWithLabels, geometryCropContext);
                }
                // Go-to objects run last, so they end up on top of everything else on the tile.
                nonEmpty |= drawGoToVectorsOnTile(epsg, perspective, canvas, geometryCropContext);
                if (isCancelled()) {
                    throw new AMLTileRenderer.DoNotContinueException();
                }
                // The nonEmpty flag is passed on so slicing knows whether anything was drawn.
                sliceMetaTile(metaTileUrl, canvasBitmap, nonEmpty);
            } catch (AMLTileRenderer.DoNotContinueException e) {
                android.util.Log.w(TAG, "Interrupted top level vector drawing");
            } catch (NumberFormatException e) {
                Log.e(TAG, "Could not calculate scale - invalid EPSG");
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Could not calculate scale");
            }
            tempBitmapPool.pushBitmap(canvasBitmap);
            removeTask(metaTileUrl);
        }

        /**
         * Returns true when the selection drew something; the code treats a true return from
         * drawVectorsOnBitmap as nothing drawn, hence the negation.
         */
        protected boolean drawFeaturedVectorsOnTile(int epsg, MapPerspective perspective, Canvas canvas, List<AMLGeometriesWithLabels> labels, GeometryCropContext geometryCropContext) throws AMLTileRenderer.DoNotContinueException {
            DrawableGeometryIterator iterator = null;
            try {
                iterator = getFeaturedGeometries(epsg, perspective.getMapExtent(), geometryCropContext);
                return !tileRenderer.drawVectorsOnBitmap(FEATURED_VECTORS_MAP_LAYER_ID, featuredStyleRules, labels, iterator, canvas, perspective, this);
            } finally {
                if (iterator != null) {
                    iterator.cleanup();
                }
            }
        }

        /**
         * Returns true when any record drew something. Each iterator is cleaned up, even when
         * drawing throws.
         */
        protected boolean drawCustomLayerVectorsOnTile(int wmsScale, int epsg, int scaleIndex, MapPerspective mapPerspective, Canvas canvas, List<AMLGeometriesWithLabels> geometriesWithLabels, GeometryCropContext geometryCropContext) throws AMLTileRenderer.DoNotContinueException {
            // Polygons are drawn first, then lines, then points, so points end up on top. The
            // non-short-circuit &= keeps all three groups drawing, and the result stays true only
            // if every group was empty.
            boolean isStyleEmpty = drawCustomRecordsOnTile(selectionLayerManager.getCustomSelectionRecordInfoPolys(), wmsScale, epsg, scaleIndex, mapPerspective, canvas, geometriesWithLabels, geometryCropContext);
            isStyleEmpty &= drawCustomRecordsOnTile(selectionLayerManager.getCustomSelectionRecordInfoLines(), wmsScale, epsg, scaleIndex, mapPerspective, canvas, geometriesWithLabels, geometryCropContext);
            isStyleEmpty &= drawCustomRecordsOnTile(selectionLayerManager.getCustomSelectionRecordInfoPoints(), wmsScale, epsg, scaleIndex, mapPerspective, canvas, geometriesWithLabels, geometryCropContext);
            return !isStyleEmpty;
        }

        /**
         * Returns true when none of the records drew anything. Each iterator is cleaned up, even
         * when drawing throws.
         */
        private boolean drawCustomRecordsOnTile(List<CustomSelectionRecordInfo> records, int wmsScale, int epsg, int scaleIndex, MapPerspective mapPerspective, Canvas canvas, List<AMLGeometriesWithLabels> geometriesWithLabels, GeometryCropContext geometryCropContext) throws AMLTileRenderer.DoNotContinueException {
            boolean isStyleEmpty = true;
            for (CustomSelectionRecordInfo record : records) {
                DrawableGeometryIterator iterator = getCustomStyleGeometries(wmsScale, epsg, mapPerspective, scaleIndex, record, geometryCropContext);
                try {
                    // An iterator with no geometries skips drawing and leaves isStyleEmpty
                    // unchanged. For example, with three records where only the third draws, the
                    // result is false.
                    if (iterator.hasNext()) {
                        // The layer id comes from the sketch layer that matches the record's
                        // table, so its labels resolve against that layer's styles.
                        isStyleEmpty &= tileRenderer.drawVectorsOnBitmap(sketchesLayers.get(record.referencedTable).getId(), record.styleRules, geometriesWithLabels, iterator, canvas, mapPerspective, this);
                    }
                } finally {
                    iterator.cleanup();
                }
            }
            return isStyleEmpty;
        }

        protected boolean drawGoToVectorsOnTile(int epsg, MapPerspective perspective, Canvas canvas, GeometryCropContext geometryCropContext) throws AMLTileRenderer.DoNotContinueException {
            List<DrawableGeometryIterator> iterators = getGoToGeometries(epsg, perspective.getMapExtent(), geometryCropContext);
            // Go-to labels go into their own list, drawn with gotoStyleRules below, instead of the
            // shared list used with the style holder.
            ArrayList<AMLGeometriesWithLabels> labels = new ArrayList<>();
            boolean isStyleEmpty = true;
            for (DrawableGeometryIterator one : iterators) {
                try {
                    boolean isEmpty = tileRenderer.drawVectorsOnBitmap(FEATURED_VECTORS_MAP_LAYER_ID, gotoStyleRules, labels, one, canvas, perspective, this);
                    // Once any iterator draws, isStyleEmpty stays false; later empty iterators
                    // cannot reset it.
                    if (isStyleEmpty) {
                        isStyleEmpty = isEmpty;
                    }
                } finally {
                    if (one != null) {
                        one.cleanup();
                    }
                }
            }
            if (!isStyleEmpty) {
                tileRenderer.drawLabelsOnCanvasWithSingleRulesSet(canvas, perspective, labels, gotoStyleRules);
            }
            return !isStyleEmpty;
        }

        /**
         * Without a current selection an empty iterator is returned, so the caller can clean it up
         * and draw it the same way.
         */
        private DrawableGeometryIterator getFeaturedGeometries(int epsg, MapExtent dataExtent, GeometryCropContext geometryCropContext) {
            RecordSelectionInfo info = selectionLayerManager.getSelectionInfo();
            if (info != null) {
                return AMLDatabase.getInstance().getGeometriesFromRecordSelection(info.referencedTable, info.referencedColumn, info.referencedCrs, info.selectionId, epsg, dataExtent, geometryCropContext);
            } else {
                return new EmptyDrawableGeometryIterator();
            }
        }

        /**
         * A null record yields an empty iterator; otherwise the record's table must be a key in
         * sketchesLayers and its layer data must be a LayerVector, and the record's own rules and
         * filter select the geometries.
         */
        private DrawableGeometryIterator getCustomStyleGeometries(int scale, int epsg, MapPerspective mapPerspective, int scaleIndex, CustomSelectionRecordInfo record, GeometryCropContext geometryCropContext) {
            DrawableGeometryIterator iterator = new EmptyDrawableGeometryIterator();

            if (record != null) {
                MapLayer layer = sketchesLayers.get(record.referencedTable);
                LayerVector vector = (LayerVector) layer.getLayer().getData();
                iterator = tileRenderer.getGeometriesToDraw(scaleIndex, epsg, mapPerspective, record.styleRules, record.referencedTable, vector, scale, geometryCropContext, record.customFilter);
            }
            return iterator;
        }

        private List<DrawableGeometryIterator> getGoToGeometries(int epsg, MapExtent dataExtent, GeometryCropContext geometryCropContext) {

            // Skips the database query when the service reports no visible go-to objects,
            // returning an empty list that the caller's loop passes over.
            if (MLasGotoObjectsService.getInstance().getVisibleObjectsCount() > 0) {
                return AMLDatabase.getInstance().getVisibleGoToGeometries(epsg, dataExtent, geometryCropContext);
            } else {
                return new ArrayList<>();
            }
        }
    }

    @Override
    protected List<MapLayer> getMapLayers() {
        return measurementLayers;
    }

    @Override
    public String getProviderType() {
        return TAG;
    }

    @Override
    protected boolean hasDBCache() {
        return false;
    }

    @Override
    public boolean addWorkerTask(TileUrl tileUrl) {

        if (isRecycled()) {
            return false;
        }
        TileUrl metaTileUrl = mapViewSettings.calculateTileUrlOfMetaTile(tileUrl);
        boolean isAdded = putTaskIfNotInQueue(metaTileUrl);
        if (isAdded) {
            this.execute(new TopLayerVectorWorker(metaTileUrl));
        }
        return isAdded;
    }

    @Override
    protected String getUrlMapType() {
        return UrlMapType.AML_MEASURE;
    }

    /**
     * Returns true only when at least one measurement layer exists; a SQL error is logged and
     * treated as not needed.
     */
    protected static boolean shouldBeInstantiated(MetaDatabaseHelper databaseHelper, int unusedColor) {
        try {
            return !QueryHelper.getMeasurementMapLayers(databaseHelper, true, false).isEmpty();
        } catch (SQLException e) {
            Log.e(tag, "Cannot check if MeasurementProvider is needed: " + e.getMessage());
            return false;
        }
    }

}
