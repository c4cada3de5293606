/*
 * Renders a fixed 512 by 256 pixel sample of a vector layer style, choosing by layer type between
 * a single point, a four-vertex polyline and a closed four-vertex polygon. setPreview stores the
 * rule and the layer type. onMeasure builds the point or path for that type. onDraw then strokes
 * or fills that shape with each symbolizer of the matching kind in the rule. The shape drawn is
 * the one built for the layer type held at the last measure pass.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.vividsolutions.jts.geom.Geometry;

import pl.com.norveno.android.drawing.DrawGeometry;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;

public class StyleGeometryPreview extends View {

    private static final float POINT_X_RATIO = 0.5f;
    private static final float POINT_Y_RATIO = 0.5f;

    /**
     * Paired fractions of width and height for the polyline vertices, where index i of each array
     * makes one vertex; both arrays must have the same non-zero length, which onMeasure checks
     * before use.
     */
    private static final float[] LINE_POINT_X_RATIOS = {0.0f, 0.3f, 0.67f, 1f};
    private static final float[] LINE_POINT_Y_RATIOS = {0.8f, 0.2f, 0.7f, 0.3f};

    /**
     * Polygon vertices as width and height fractions, e.g. the first is 512*0.25, 256*0.1 = (128,
     * 25.6); the ring is closed back to it.
     */
    private static final float[] POLYGON_POINT_X_RATIOS = {0.25f, 0.15f, 0.8f, 0.7f};
    private static final float[] POLYGON_POINT_Y_RATIOS = {0.1f, 0.8f, 0.95f, 0.3f};

    private PointF canvasCenter;
    private Path previewPath;
    private Rule rule;
    private LayerVector.LayerVectorType layerType;
    private Geometry geometry;
    /**
     * Set by setPreview; onDraw draws nothing until then, and also while the rule is null.
     */
    private boolean isInitialized = false;


    public StyleGeometryPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setPreview(LayerVector.LayerVectorType layerType, Rule rule){
        this.rule = rule;
        this.layerType = layerType;
        isInitialized = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A null layer type falls through to the polygon branch, since equals on the constant
        // returns false for null.
        if (LayerVector.LayerVectorType.POINT.equals(layerType)) {
            canvasCenter = new PointF();
            // Centre of the fixed 512 by 256 area, (256, 128), where the point symbol is drawn.
            canvasCenter.set((float) 512 / 2, (float) 256 / 2);
        } else if (LayerVector.LayerVectorType.LINE.equals(layerType)) {
            // A new Path is made on each pass, so repeated measures never append to an old
            // outline.
            previewPath = new Path();

            if (LINE_POINT_X_RATIOS.length != LINE_POINT_Y_RATIOS.length || LINE_POINT_X_RATIOS.length == 0)
                throw new IllegalStateException("Invalid preview line params");

            // First vertex (0, 204.8) from 512*0.0 and 256*0.8; the loop then joins (153.6, 51.2),
            // (343.04, 179.2) and (512, 76.8).
            previewPath.moveTo(512 * LINE_POINT_X_RATIOS[0], 256 * LINE_POINT_Y_RATIOS[0]);

            for (int i = 1; i < LINE_POINT_X_RATIOS.length; i++) {
                previewPath.lineTo(512 * LINE_POINT_X_RATIOS[i], 256 * LINE_POINT_Y_RATIOS[i]);
            }
        } else {
            if (POLYGON_POINT_X_RATIOS.length != POLYGON_POINT_Y_RATIOS.length || POLYGON_POINT_X_RATIOS.length == 0)
                throw new IllegalStateException("Invalid preview polygon params");

            int numVertices = POLYGON_POINT_X_RATIOS.length;

            previewPath = new Path();
            previewPath.moveTo(512 * POLYGON_POINT_X_RATIOS[0], 256 * POLYGON_POINT_Y_RATIOS[0]);

            for (int i = 1; i < numVertices; i++) {
                previewPath.lineTo(512 * POLYGON_POINT_X_RATIOS[i], 256 * POLYGON_POINT_Y_RATIOS[i]);
            }
            // close joins the last vertex back to the first so fill and stroke cover a full ring.
            previewPath.close();
        }
        // The size is fixed whatever the parent's measure specs request, replacing the size set by
        // the superclass call.
        setMeasuredDimension(512, 256);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(isInitialized && rule != null) {
            if (LayerVector.LayerVectorType.POINT.equals(layerType)) {
                for (PointSymbolizer symbolizer : rule.getPointSymbolizers()) {
                    DrawGeometry.drawPointOnCanvas(canvas, canvasCenter, symbolizer);
                }
            } else if (LayerVector.LayerVectorType.LINE.equals(layerType)) {
                // Each line symbolizer strokes the same path in rule order, so later ones draw
                // over earlier ones.
                for (LineSymbolizer symbolizer : rule.getLineSymbolizers()) {
                    canvas.drawPath(previewPath, symbolizer.getLineStrokePaint());
                }
            } else {
                for (PolygonSymbolizer symbolizer : rule.getPolygonSymbolizers()) {
                    // Fill is drawn before stroke so the outline stays on top; either paint may be
                    // null and is then skipped.
                    if (symbolizer.getPolygonFillPaint() != null) {
                        canvas.drawPath(previewPath, symbolizer.getPolygonFillPaint());
                    }
                    if (symbolizer.getPolygonStrokePaint() != null) {
                        canvas.drawPath(previewPath, symbolizer.getPolygonStrokePaint());
                    }
                }
            }
        }

        super.onDraw(canvas);
    }
}
