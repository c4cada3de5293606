/*
 * Renders the current selection and the visible go-to objects as a vector overlay on a print page.
 * putTopLayerVectorOnCanvas loads the go-to style rules and builds a polygon rule from the
 * selection layer manager. It then draws into an off-screen bitmap four times the page area inside
 * the frame margins, and finally scales that bitmap into the item's frame on the page canvas.
 * Selected features are drawn first, and only when the selection is not empty; go-to geometries
 * and their labels follow, so they lie above the selection. Each geometry iterator is cleaned up
 * in a finally block after it has been drawn.
 */
package pl.com.jaldetra.pdfprint.drawers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.com.jaldetra.pdfprint.PdfPrintAction;
import pl.com.jaldetra.pdfprint.model.PrintRequestParams;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.DrawableGeometryIterator;
import pl.com.norveno.android.amldata.EmptyDrawableGeometryIterator;
import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectsService;
import pl.com.norveno.android.drawing.AMLGeometriesWithLabels;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.commons.MapPerspective;
import pl.com.norveno.android.mapview.drawings.MapViewGotoPointDrawing;
import pl.com.norveno.android.mapview.maptools.model.Item_;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.tileproviders.AMLTileRenderer;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;

public class TopLayerVectorDrawer extends CommonDrawer {

    protected AMLTileRenderer tileRenderer;
    protected TemporaryBitmapPool tempBitmapPool;
    private List<Rule> gotoStyleRules;
    private List<Rule> featuredStyleRules;
    private SelectionLayerManager selectionLayerManager;
    private final int FEATURED_VECTORS_MAP_LAYER_ID = -1;

    public static final String TAG = TopLayerVectorDrawer.class.getSimpleName();

    public TopLayerVectorDrawer(MetaDatabaseHelper metaDatabaseHelper) {
        super(metaDatabaseHelper, PdfPrintAction.ACTION.DRAWING_ONLINE);
    }

    public void putTopLayerVectorOnCanvas(Item_ item, Canvas canvas, PrintRequestParams printRequestParams, MapViewSettings mapViewSettings, SelectionLayerManager selectionLayerManager) {

        // The go-to rules are reloaded on every call and kept in a field for
        // drawGoToVectorsOnTile.
        this.gotoStyleRules = MapViewGotoPointDrawing.getGoToDrawingRules(this.metaDatabaseHelper.getContext());
        this.selectionLayerManager = selectionLayerManager;

        tileRenderer = new AMLTileRenderer();
        Rule mainPolygonRule = new Rule();
        mainPolygonRule.addPolygonSymbolizer(this.selectionLayerManager.createPolygonSymbolizer());
        featuredStyleRules = Collections.singletonList(mainPolygonRule);

        // Page size minus the frame offset on both sides, times four: a 600 px page with a 50 px
        // offset gives (600 - 100) * 4 = 2000 px; a zero or negative result makes createBitmap
        // throw outside the try below.
        Bitmap bitmap = Bitmap.createBitmap((canvas.getWidth() - item.getFrame().getPositionx() * 2 ) * 4, (canvas.getHeight() - item.getFrame().getPositiony() * 2) * 4, Bitmap.Config.ARGB_8888);
        Canvas mainCanvas = new Canvas(bitmap);

        final int mapCrsEpsg = AppProperties.getInstance().getSelectedMapCrs();
        tempBitmapPool =  TemporaryBitmapPool.getInstance();
        int tileSize = item.getItem().size();
        MapExtent extent = printRequestParams.printExtent;

        final Bitmap drawingBitmap = tempBitmapPool.pullOrCreateBitmap(tileSize, tileSize);
        // One crop context, built from the print extent and the map's reference system, is shared
        // by the selection query and the go-to query.
        GeometryCropContext geometryCropContext = new GeometryCropContext(extent, mapViewSettings.getMapReferenceSystem());
        // The perspective maps the print extent onto the full off-screen bitmap, so all geometry
        // is drawn in its enlarged pixels.
        MapPerspective mapPerspective = new MapPerspective(extent, mainCanvas.getWidth(), mainCanvas.getHeight());
        // This list is passed only to the selection pass; the go-to pass collects its own list for
        // its labels.
        ArrayList<AMLGeometriesWithLabels> executorList = new ArrayList<>();
        try {
            // Selection is drawn before go-to objects so the go-to objects cover it where they
            // overlap.
            if (!selectionLayerManager.isSelectionEmpty()) {
                drawFeaturedVectorsOnTile(mapCrsEpsg, mapPerspective, mainCanvas, executorList, geometryCropContext);
            }
            drawGoToVectorsOnTile(mapCrsEpsg, mapPerspective, mainCanvas, geometryCropContext);
        } catch (AMLTileRenderer.DoNotContinueException e) {
            Log.w(TAG, "Interrupted top level vector drawing");
        } catch (NumberFormatException e) {
            Log.e(TAG, "Could not calculate scale - invalid EPSG");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Could not calculate scale");
        }
        tempBitmapPool.pushBitmap(drawingBitmap);
        // The bitmap is scaled down into the frame.
        int x = item.getFrame().getPositionx(), y = item.getFrame().getPositiony();
        // A null source rectangle takes the whole bitmap, which is scaled down into the frame's
        // position and size.
        canvas.drawBitmap(bitmap, null, new Rect(x, y, x + item.getFrame().getWidth(), y + item.getFrame().getHeight()), new Paint());
    }

    /**
     * Returns true when the renderer reports that nothing was drawn, since its result is negated;
     * the iterator is cleaned up even if drawing throws.
     */
    protected boolean drawFeaturedVectorsOnTile(int mapCrsEpsg, MapPerspective mapPerspective, Canvas tileCanvas, List<AMLGeometriesWithLabels> executorList, GeometryCropContext geometryCropContext) throws AMLTileRenderer.DoNotContinueException {
        DrawableGeometryIterator geometryIterator = null;
        boolean geometriesDrawn = false;

        try {
            geometryIterator = getFeaturedGeometries(mapCrsEpsg, mapPerspective.getMapExtent(), geometryCropContext);
            geometriesDrawn = tileRenderer.drawVectorsOnBitmap(FEATURED_VECTORS_MAP_LAYER_ID, featuredStyleRules, executorList, geometryIterator, tileCanvas, mapPerspective, null);
        } finally {
            if (geometryIterator != null) {
                geometryIterator.cleanup();
            }
        }

        return !geometriesDrawn;
    }

    private DrawableGeometryIterator getFeaturedGeometries(int mapCrsEpsg, MapExtent extent, GeometryCropContext geometryCropContext) {
        DrawableGeometryIterator geometryIterator;
        RecordSelectionInfo selectionInfo = selectionLayerManager.getSelectionInfo();

        // With selection info, geometries are read from the referenced table and column of the
        // selection, transformed into the map CRS; without it, an empty iterator makes the
        // renderer draw nothing.
        if (selectionInfo != null) {
            geometryIterator = AMLDatabase.getInstance().getGeometriesFromRecordSelection(
                    selectionInfo.referencedTable, selectionInfo.referencedColumn,
                    selectionInfo.referencedCrs, selectionInfo.selectionId, mapCrsEpsg, extent,
                    geometryCropContext);
        } else {
            geometryIterator = new EmptyDrawableGeometryIterator();
        }

        return geometryIterator;
    }

    /**
     * Each iterator is drawn with the same rules and fills the shared executorList, and then one
     * final call draws the labels over all go-to vectors at once.
     */
    private void drawGoToVectorsOnTile(int mapCrsEpsg, final MapPerspective mapPerspective, final Canvas mainCanvas, final GeometryCropContext geometryCropContext) throws AMLTileRenderer.DoNotContinueException {
        final List<DrawableGeometryIterator> goToGeometries = getGoToGeometries(mapCrsEpsg, mapPerspective.getMapExtent(), geometryCropContext);

        ArrayList<AMLGeometriesWithLabels> executorList = new ArrayList<>();
        for (DrawableGeometryIterator goToGeometry : goToGeometries) {
            try {
                tileRenderer.drawVectorsOnBitmap(FEATURED_VECTORS_MAP_LAYER_ID, gotoStyleRules, executorList, goToGeometry, mainCanvas, mapPerspective, null);
            } finally {
                if (goToGeometry != null) {
                    goToGeometry.cleanup();
                }
            }
        }
        tileRenderer.drawLabelsOnCanvasWithSingleRulesSet(mainCanvas, mapPerspective, executorList, gotoStyleRules);
    }

    /**
     * Queries the database only when the go-to service reports visible objects; otherwise it
     * returns an empty list, so drawGoToVectorsOnTile draws no vectors.
     */
    private List<DrawableGeometryIterator> getGoToGeometries(int mapCrsEpsg, MapExtent extent, GeometryCropContext geometryCropContext) {
        int visibleGoTo = MLasGotoObjectsService.getInstance().getVisibleObjectsCount();
        List<DrawableGeometryIterator> geometryIterators;


        if (visibleGoTo > 0) {
            geometryIterators = AMLDatabase.getInstance().getVisibleGoToGeometries(mapCrsEpsg, extent, geometryCropContext);
        } else {
            geometryIterators = new ArrayList<>();
        }

        return  geometryIterators;
    }
}
