/*
 * Previews a polygon style on a closed four-vertex shape in a fixed 512 by 256 view. One
 * PolygonSymbolizer supplies the fill and stroke paints. A second one supplies the underlay stroke
 * used when the outline style is dashed with colour. The fill and stroke style values only decide
 * which of these layers onDraw paints. animatedSetFillPattern fades the view out, changes the main
 * symbolizer's fill pattern in place and fades it back in.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.ShapeSymbols;

public class StylePolygonPreview extends View {

    private static final long CROSSFADE_DURATION = 100L;

    /**
     * Width and height fractions paired by index; the vertices are (128, 25.6), (76.8, 204.8),
     * (409.6, 243.2) and (358.4, 76.8).
     */
    private static final float[] POINT_X_RATIOS = {0.25f, 0.15f, 0.8f, 0.7f};
    private static final float[] POINT_Y_RATIOS = {0.1f, 0.8f, 0.95f, 0.3f};

    private PolygonSymbolizer polygonSymbolizer;
    /**
     * Its stroke paint is drawn beneath the main outline only for the dashed-with-colour stroke
     * style.
     */
    private PolygonSymbolizer underlineSymbolizer;
    private FillStyle fillStyle;
    private LineStyle strokeStyle;
    private final Path previewPath;

    // Konstruktor
    public StylePolygonPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

        previewPath = new Path();
    }

    // Metoda onMeasure - stale wielkosci i polozenie
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The size is fixed regardless of the parent's measure specs.
        setMeasuredDimension(512, 256);

        if (POINT_X_RATIOS.length != POINT_Y_RATIOS.length || POINT_X_RATIOS.length == 0)
            throw new IllegalStateException("Invalid preview polygon params");

        int numVertices = POINT_X_RATIOS.length;

        // The path is rebuilt on every measure pass so it holds a single closed copy of the ring.
        previewPath.reset();
        previewPath.moveTo(512 * POINT_X_RATIOS[0], 256 * POINT_Y_RATIOS[0]);

        for (int i = 1; i < numVertices; i++) {
            previewPath.lineTo(512 * POINT_X_RATIOS[i], 256 * POINT_Y_RATIOS[i]);
        }
        previewPath.close();
    }

    // Metody USTAWIAJĄCE styl wypełnienia

    public void setPolygonSymbolizer(PolygonSymbolizer polygonSymbolizer) {
        this.polygonSymbolizer = polygonSymbolizer;
    }

    public void setUnderlineSymbolizer(PolygonSymbolizer underlineSymbolizer) {
        this.underlineSymbolizer = underlineSymbolizer;
    }

    public void setFillStyle(FillStyle fillStyle) {
        this.fillStyle = fillStyle;
        invalidate();
    }


    public void setStrokeStyle(LineStyle strokeStyle) {
        this.strokeStyle = strokeStyle;
        invalidate();
    }

    public void animatedSetFillPattern(final ShapeSymbols fillPattern) {
        animate()
                .alpha(0.2f)
                .setDuration(CROSSFADE_DURATION/2)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs after the fade-out ends; the symbolizer passed to
                                // setPolygonSymbolizer is changed in place, not copied.
                                polygonSymbolizer.setFillPattern(fillPattern);
                                invalidate();
                                // Clearing the listener stops the fade-in from repeating this
                                // change, as animate() returns the same animator.
                                animate().alpha(1).setDuration(CROSSFADE_DURATION/2).setListener(null);
                            }
                        });
                    }
                });
    }

    // Metoda onDraw - rysuje poligon
    @Override
    protected void onDraw(Canvas canvas) {

        // Rysuje cien

        if (LineStyle.DASHED_WITH_COLOR.equals(strokeStyle)) {
            // The underlay stroke goes first, then the fill, then the main stroke, so the outline
            // sits over both.
            canvas.drawPath(previewPath, underlineSymbolizer.getPolygonStrokePaint());
        }
        // A null fillStyle is not NONE, so the fill is drawn; the same holds for a null
        // strokeStyle and the main stroke.
        if (!FillStyle.NONE.equals(fillStyle)) {
            canvas.drawPath(previewPath, polygonSymbolizer.getPolygonFillPaint());
        }
        if (!LineStyle.NONE.equals(strokeStyle)) {
            canvas.drawPath(previewPath, polygonSymbolizer.getPolygonStrokePaint());
        }

        super.onDraw(canvas);
    }
}
