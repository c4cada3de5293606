/*
 * Draws a route onto a print page: a polyline read from a WKT multi-line string, with start,
 * finish and optional middle marker icons on top. putTopLayerVectorOnCanvas builds a blue line
 * style whose width grows with the frame-to-extent scale, then translates, scales and clips the
 * page canvas so drawing happens in enlarged pixels inside the item's frame. It parses the WKT and
 * passes the geometries to drawGoToVectorsOnTile, which renders the line through the tile renderer
 * and then the markers. The canvas is saved before the transform and restored at the end, both on
 * the normal path and after any of the caught exceptions.
 */
package pl.com.jaldetra.pdfprint.drawers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.com.jaldetra.pdfprint.PdfPrintAction;
import pl.com.jaldetra.pdfprint.model.PrintRequestParams;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.DrawableGeometryIterator;
import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectsService;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.commons.MapPerspective;
import pl.com.norveno.android.mapview.maptools.model.Item_;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.Stroke;
import pl.com.norveno.android.tileproviders.AMLTileRenderer;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;

public class PathDrawer extends CommonDrawer {

    protected AMLTileRenderer tileRenderer;
    protected TemporaryBitmapPool tempBitmapPool;
    private List<Rule> featuredStyleRules;
    private SelectionLayerManager selectionLayerManager;
    private final int FEATURED_VECTORS_MAP_LAYER_ID = -1;
    private Rule gotoStyleRules;

    public static final String TAG = TopLayerVectorDrawer.class.getSimpleName();

    public PathDrawer(MetaDatabaseHelper metaDatabaseHelper) {
        super(metaDatabaseHelper, PdfPrintAction.ACTION.DRAWING_ONLINE);
    }

    public void putTopLayerVectorOnCanvas(Item_ item, Canvas canvas, PrintRequestParams printRequestParams, MapViewSettings mapViewSettings, SelectionLayerManager selectionLayerManager, String wktLineTobeDrawn, String wktStartingPoint, String wktFinishPoint, String wktMiddlePoint) {

        // Frame width in pixels per unit of print extent width; the stroke width below adds ten
        // times this to the base dimension, so if this is 0.5 the line gets 5 px wider.
        double tempScale = item.getFrame().getWidth().intValue() / printRequestParams.printExtent.getWidth();

        Rule rule = new Rule();
        Stroke stroke = new Stroke();
        stroke.setStrokeColor("#4285F4");
        stroke.setStrokeWidth((float) (MapComponent.getInstance().getAppContext().getResources().getDimension(R.dimen.pdf_path_width) + tempScale * 10));
        stroke.setStrokeOpacity(200);
        LineSymbolizer lineSymbolizer = new LineSymbolizer(null, 0, Float.MAX_VALUE);
        lineSymbolizer.setStroke(stroke);

        rule.addLineSymbolizer(lineSymbolizer);

        // drawGoToVectorsOnTile reads this field, so it must be set before that call.
        gotoStyleRules = rule;
        this.selectionLayerManager = selectionLayerManager;

        tileRenderer = new AMLTileRenderer();
        Rule mainPolygonRule = new Rule();
        // selectionLayerManager must be non-null here, since createPolygonSymbolizer is called on
        // it.
        mainPolygonRule.addPolygonSymbolizer(this.selectionLayerManager.createPolygonSymbolizer());
        featuredStyleRules = Collections.singletonList(mainPolygonRule);

        // The route is drawn in the pixels of the page minus a margin on both sides, at four times
        // that size, scaled down into the frame and clipped to it. A 600 px page with a 50 px left
        // offset gives (600 - 100) * 4 = 2000 px. The frame offset is doubled on the assumption
        // that the margins are equal.
        int width = (canvas.getWidth() - item.getFrame().getPositionx() * 2) * 4;
        int height = (canvas.getHeight() - item.getFrame().getPositiony() * 2) * 4;
        // The save here pairs with the restore at the end, so the frame transform and clip do not
        // leak into later drawing on the page.
        canvas.save();
        canvas.translate(item.getFrame().getPositionx(), item.getFrame().getPositiony());
        // The factor maps the enlarged area back into the frame: a 500 px wide frame over a 2000
        // px width gives 0.25.
        canvas.scale(item.getFrame().getWidth() / (float) width, item.getFrame().getHeight() / (float) height);
        canvas.clipRect(0, 0, width, height);

        AppProperties.getInstance().getSelectedMapCrs();
        tempBitmapPool =  TemporaryBitmapPool.getInstance();
        int tileSize = item.getItem().size();
        MapExtent extent = printRequestParams.printExtent;

        // The bitmap is taken from the shared pool and pushed back after drawing, also after the
        // caught exceptions.
        final Bitmap drawingBitmap = tempBitmapPool.pullOrCreateBitmap(tileSize, tileSize);
        // The perspective maps the print extent onto the enlarged size, so all canvas positions
        // below are in its pixels.
        MapPerspective mapPerspective = new MapPerspective(extent, width, height);
        try {
            // The casts require a MULTILINESTRING for the route and POINTs for the markers; any
            // other geometry type throws ClassCastException, which is not caught here.
            MultiLineString multiLineString = (MultiLineString) new WKTReader().read(wktLineTobeDrawn);
            Point startPoint = (Point) new WKTReader().read(wktStartingPoint);
            Point finishPoint = (Point) new WKTReader().read(wktFinishPoint);
            // Only the middle point may be null, and then no middle marker is drawn.
            Point middlePoint = wktMiddlePoint != null ? (Point) new WKTReader().read(wktMiddlePoint) : null;

            // A parse or drawing failure is logged and skipped; what was drawn stays on the page.
            drawGoToVectorsOnTile(mapPerspective, canvas, multiLineString, startPoint, finishPoint, middlePoint);
        } catch (AMLTileRenderer.DoNotContinueException e) {
            Log.w(TAG, "Interrupted top level vector drawing");
        } catch (NumberFormatException e) {
            Log.e(TAG, "Could not calculate scale - invalid EPSG");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Could not calculate scale");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        tempBitmapPool.pushBitmap(drawingBitmap);
        canvas.restore();
    }

    /**
     * The line is drawn first so the marker icons land on top of it; every position is in the
     * perspective's enlarged pixels.
     */
    private void drawGoToVectorsOnTile(final MapPerspective mapPerspective, final Canvas mainCanvas, MultiLineString multiLineString, Point startGeometry, Point endGeometry, Point midGeometry) throws AMLTileRenderer.DoNotContinueException {
        tileRenderer.drawGeometryByType(multiLineString, GeometryType.MULTILINESTRING, gotoStyleRules, gotoStyleRules.getLineSymbolizers(), mapPerspective, mainCanvas);
        // The icon's top-left corner sits 25 px left of and 49 px above the projected point; the
        // same offsets are used for all three markers.
        mainCanvas.drawBitmap(getBitmap(pl.com.jaldetra.pdfprint.R.drawable.ic_pathfinder_start_point), mapPerspective.toCanvasPosition(startGeometry.getCoordinate()).x - 25, mapPerspective.toCanvasPosition(startGeometry.getCoordinate()).y - 49, new Paint());
        mainCanvas.drawBitmap(getBitmap(pl.com.jaldetra.pdfprint.R.drawable.ic_pathfinder_finish_point), mapPerspective.toCanvasPosition(endGeometry.getCoordinate()).x - 25, mapPerspective.toCanvasPosition(endGeometry.getCoordinate()).y  - 49, new Paint());
        if(midGeometry != null) {
            mainCanvas.drawBitmap(getBitmap(pl.com.jaldetra.pdfprint.R.drawable.ic_pathfinder_middle_point), mapPerspective.toCanvasPosition(midGeometry.getCoordinate()).x - 25, mapPerspective.toCanvasPosition(midGeometry.getCoordinate()).y - 49, new Paint());
        }
    }


    /**
     * Rasterizes the drawable at its intrinsic size into a new ARGB_8888 bitmap; each call
     * allocates a fresh bitmap rather than using the pool.
     */
    private Bitmap getBitmap(final int drawableId) {

        Drawable drawable = MapComponent.getInstance().getAppContext().getResources().getDrawable(drawableId);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Queries the database only when the go-to service reports visible objects; otherwise it
     * returns an empty list, so a loop over the result runs zero times.
     */
    private List<DrawableGeometryIterator> getGoToGeometries(int mapCrsEpsg, MapExtent extent, GeometryCropContext context) {
        int visibleGoTo = MLasGotoObjectsService.getInstance().getVisibleObjectsCount();
        List<DrawableGeometryIterator> geometryIterators;


        if (visibleGoTo > 0) {
            geometryIterators = AMLDatabase.getInstance().getVisibleGoToGeometries(mapCrsEpsg, extent, context);
        } else {
            geometryIterators = new ArrayList<>();
        }

        return  geometryIterators;
    }
}
