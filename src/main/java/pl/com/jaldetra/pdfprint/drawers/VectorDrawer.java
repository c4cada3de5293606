/*
 * Renders the selected map's visible vector layers and the measurement layers into an enlarged
 * offscreen bitmap, then scales that bitmap into a frame on a print canvas; static helpers draw a
 * frame border and a boxed title. putVectorsOnCanvas gathers the layers from the metadata database
 * and builds one style holder and one map perspective sized to the bitmap. For each layer it asks
 * the tile renderer for geometries and draws them, collecting labels in a list shared by all
 * layers that is painted once at the end. Progress is reported per layer, and the bitmap is
 * recycled once it has been copied onto the canvas.
 */
package pl.com.jaldetra.pdfprint.drawers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import dorvoza.VectorDatabase;

import pl.com.jaldetra.pdfprint.PdfPrintAction;
import pl.com.jaldetra.pdfprint.model.PrintRequestParams;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.DrawableGeometryIterator;
import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.drawing.AMLGeometriesWithLabels;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.commons.MapPerspective;
import pl.com.norveno.android.mapview.maptools.model.Item_;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.tileproviders.AMLTileRenderer;
import pl.com.norveno.android.tileproviders.MapLayerStyleHolder;

public class VectorDrawer extends CommonDrawer {

    public VectorDrawer(MetaDatabaseHelper metaDatabaseHelper) {
        // Passes the DRAWING_VECTORS action to the common drawer along with the metadata helper,
        // which later layer queries use.
        super(metaDatabaseHelper, PdfPrintAction.ACTION.DRAWING_VECTORS);
    }

    /**
     * Draw vector layers on an offscreen bitmap and put it on the canvas inside the frame
     * @param vectorFrame vector layers frame
     * @param canvas canvas to draw on
     * @param mv map view settings
     * @param purchaseParams print extent, its CRS and title
     * @throws SQLException
     */
    public void putVectorsOnCanvas(Item_ vectorFrame, Canvas canvas,
                                   MapViewSettings mv,
                                   PrintRequestParams purchaseParams) throws SQLException {
        // Resolves the print CRS once, because both the scale calculation and the geometry crop
        // context need it.
        MapReferenceSystem mapReferenceSystem = MapViewSettings.getMapReferenceSystem(purchaseParams.extentCrs);
        // The bitmap is the canvas minus a frame offset on each side, multiplied by four; for
        // example, a 600x800 canvas with the frame at (20, 30) gives (600-40)*4 by (800-60)*4,
        // which is 2240x2960.
        Bitmap bitmap = Bitmap.createBitmap((canvas.getWidth() - (2 * vectorFrame.getFrame().getPositionx().intValue())) * 4, (canvas.getHeight() - (2 * vectorFrame.getFrame().getPositiony().intValue())) * 4, Bitmap.Config.ARGB_8888);//TODO set bitmap size depending of Document size
        Canvas bitmapCanvas = new Canvas(bitmap);
        AMLTileRenderer aamlTileRenderer = new AMLTileRenderer();
        List<MapLayer> layersTodraw = new ArrayList<>();

        // Measurement layers are appended after the visible vector layers, so they are drawn later
        // and paint over them.
        List<MapLayer> mapLayers = QueryHelper.getVisibleMapLayersByType(metaDatabaseHelper, AppProperties.getInstance().getSelectedMapId(), Layer.LayerType.VECTOR);
        mapLayers.addAll(QueryHelper.getMeasurementMapLayers(metaDatabaseHelper, true, false));

        for (MapLayer mapLayer : mapLayers) {
            QueryHelper.getLayerData(metaDatabaseHelper, mapLayer.getLayer());
            layersTodraw.add(mapLayer);
        }

        MapLayerStyleHolder styleHolder;
        // Works on a copy of the map view metrics so that overriding density and xdpi does not
        // change the live map view.
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setTo(mv.metrics);
        metrics.density = 2f;//TODO find correct metrics settings and density
        metrics.xdpi = 270f; //TODO change - 4x than in MapVIew 270f
        styleHolder = new MapLayerStyleHolder(metaDatabaseHelper.getContext(), metaDatabaseHelper, layersTodraw, metrics);

        // The perspective maps the print extent onto the full bitmap, so every geometry is placed
        // in bitmap pixels rather than canvas pixels.
        MapPerspective mapExtent = new MapPerspective(purchaseParams.printExtent, bitmapCanvas.getWidth(), bitmapCanvas.getHeight());

        // The scale is taken from the bitmap width and the overridden xdpi, so it follows the
        // enlarged bitmap, not the frame.
        int scale = (int) AMLTileRenderer.countScale(bitmapCanvas.getWidth(),
                metrics.xdpi, purchaseParams.printExtent,
                mapReferenceSystem);

        GeometryCropContext geometryCropContext = new GeometryCropContext(purchaseParams.printExtent, mapReferenceSystem);
        DrawableGeometryIterator drawableGeometryIterator = null;
        ArrayList<AMLGeometriesWithLabels> geometriesWithLabels = new ArrayList<>();
        boolean anyVectorsDrawn = false;
        // The counter is 1-based, so the last layer reports size of size.
        int i = 1;
        for (MapLayer layer : layersTodraw) {
            publishProgress(i, layersTodraw.size());
            i++;
            QueryHelper.getLayerData(metaDatabaseHelper, layer.getLayer());
            // The resolution comes from the layer's own CRS, so layers stored in different CRSs
            // are each queried at a matching detail level.
            double res = getLayerScaleRatio(purchaseParams.printExtent, purchaseParams.extentCrs, ((LayerVector) layer.getLayer().getData()).getCrs(), AMLDatabase.getInstance());
            List<Rule> rules = styleHolder.getStyleRulesForLayer(layer.getId());

            try {
                drawableGeometryIterator = aamlTileRenderer.getGeometriesToDraw(res, purchaseParams.extentCrs, mapExtent, rules, ((LayerVector) layer.getLayer().getData()).getDataTableName(), ((LayerVector) layer.getLayer().getData()), scale, geometryCropContext);
                // The draw call is placed before the OR so it still runs for every layer after an
                // earlier layer has already drawn something.
                anyVectorsDrawn = aamlTileRenderer.drawVectorsOnBitmap(layer.getId(), rules, geometriesWithLabels, drawableGeometryIterator, bitmapCanvas, mapExtent, null) || anyVectorsDrawn;
            } catch (AMLTileRenderer.DoNotContinueException e) {
                e.printStackTrace();
            } finally {
                // The iterator is cleaned up in finally so its resources are released even when
                // drawing throws.
                if (drawableGeometryIterator != null) {
                    drawableGeometryIterator.cleanup();
                }
            }
        }

        // Labels from every layer are drawn in a single pass after all the geometries, so they sit
        // on top; the pass is skipped when nothing was drawn.
        if (anyVectorsDrawn) {
            aamlTileRenderer.drawLabelsOnCanvas(bitmapCanvas, mapExtent, geometriesWithLabels, styleHolder);
        }

        // The bitmap is scaled down into the frame.
        int x = vectorFrame.getFrame().getPositionx().intValue(), y = vectorFrame.getFrame().getPositiony().intValue();
        // A null source rect takes the whole bitmap, which is scaled down to the frame's width and
        // height at its position.
        canvas.drawBitmap(bitmap, null, new Rect(x, y, x + vectorFrame.getFrame().getWidth().intValue(), y + vectorFrame.getFrame().getHeight().intValue()), new Paint());

        bitmap.recycle();
    }

    /**
     * Converts the print extent into a resolution for a layer: when the extent and layer CRSs
     * differ, the width comes from the vector database's meta tile width computed from minX, maxX
     * and minY across the two CRSs; otherwise it is the extent width. Either width is then turned
     * into a resolution by MapViewSettings.
     */
    private double getLayerScaleRatio(MapExtent extent, int extentCRS, int layerCRS, VectorDatabase vectorDatabase) {
        double ratioWidth;
        if (extentCRS != layerCRS) {
            ratioWidth = vectorDatabase.get_meta_tile_width(extent.getMinX(), extent.getMaxX(), extent.getMinY(), extentCRS, layerCRS);
        }else{
            ratioWidth = extent.getWidth();
        }
        return MapViewSettings.calculateResolutionFromMetaTileWidth(ratioWidth);
    }


    /**
     * create border of frame
     * @param vectorFrame
     * @param canvas
     * @param margin left and top edge of the border
     * @param right right edge of the border
     * @param bottom bottom edge of the border
     */
    public static void putBorder(Item_ vectorFrame, Canvas canvas, int margin, int right, int bottom) {

        // The stroke width is the frame's border pixel count, and the stroke is centred on the
        // rectangle edges.
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(vectorFrame.getFrame().getBorderpx().intValue());
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawRect(margin, margin, right, bottom, paint);
    }

    /**
     * add title
     * @param canvas
     * @param purchaseParams
     * @param vectorFrame
     */
    public static void putDocumentTitle(Canvas canvas, PrintRequestParams purchaseParams, Item_ vectorFrame) {

        // A null or empty title draws nothing at all, not even the background box.
        if (StringUtils.isNullOrEmpty(purchaseParams.title)) {
            return;
        }

        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(12F);

        Rect bounds = new Rect();
        Rect boundsBackground = new Rect();

        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.getTextBounds(purchaseParams.title, 0, purchaseParams.title.length(), bounds);

        // The box runs from twice the frame position minus 5 to the text width plus 10; for
        // example, x 20 and a text width of 60 give left 35 and right 105.
        boundsBackground.left = vectorFrame.getFrame().getPositionx().intValue() * 2 - 5;
        boundsBackground.right = bounds.width() + boundsBackground.left + 10;
        boundsBackground.bottom = vectorFrame.getFrame().getPositiony().intValue() * 2 - 5;
        boundsBackground.top = vectorFrame.getFrame().getPositiony().intValue() * 2 + bounds.height() + 10;

        Paint backgroundPaint = new Paint();
        backgroundPaint.setStrokeWidth(1);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.WHITE);
        // Paints a white fill first so the map underneath is hidden, then draws a black outline on
        // the same rectangle.
        canvas.drawRect(boundsBackground, backgroundPaint);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(Color.BLACK);
        canvas.drawRect(boundsBackground, backgroundPaint);

        // drawText places the baseline at its y, so adding the text height moves the first line
        // below twice the frame y position.
        canvas.drawText(purchaseParams.title, vectorFrame.getFrame().getPositionx().intValue() * 2, vectorFrame.getFrame().getPositiony().intValue() * 2 + bounds.height(), textPaint);
    }


}
