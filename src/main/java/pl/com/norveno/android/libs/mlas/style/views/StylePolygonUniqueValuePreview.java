/*
 * Shows a small preview of a polygon style inside a fixed 2:1 box. Each measure pass sizes the
 * view from the style_frame_size dimension and rebuilds a four-point outline from the ratio
 * tables. Drawing uses the symbolizers and the fill and stroke styles set by the caller. An
 * optional underline stroke is drawn first, then the fill, then the main stroke. Changing the fill
 * pattern fades the view out, swaps the pattern on the polygon symbolizer, then fades it back in.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.ShapeSymbols;

public class StylePolygonUniqueValuePreview extends View {

    private static final float[] POINT_X_RATIOS = {0.25f, 0.15f, 0.8f, 0.7f};
    private static final float[] POINT_Y_RATIOS = {0.1f, 0.8f, 0.95f, 0.3f};

    private final Path previewPath;
    private PolygonSymbolizer polygonSymbolizer;
    private PolygonSymbolizer underlineSymbolizer;
    private FillStyle fillStyle;
    private LineStyle strokeStyle;

    public StylePolygonUniqueValuePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        previewPath = new Path();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measure specs from the parent are ignored because setMeasuredDimension below replaces
        // what super computed. The view is always twice as wide as the frame dimension and exactly
        // that tall, so the ratio tables map onto a 2:1 box.
        int squarePreviewSize = (int) getResources().getDimension(R.dimen.style_frame_size);
        int width = 2 * squarePreviewSize;
        int height = squarePreviewSize;
        setMeasuredDimension(width, height);

        // preparePolygon
        if (POINT_X_RATIOS.length != POINT_Y_RATIOS.length || POINT_X_RATIOS.length == 0) {
            throw new IllegalStateException("Invalid preview polygon params");
        }
        final int pointsCount = POINT_X_RATIOS.length;

        // The path is rebuilt on every measure pass so it holds a single closed contour. With a
        // 40px frame, the first point is (0.25*80, 0.1*40) = (20, 4).
        previewPath.reset();
        previewPath.moveTo(POINT_X_RATIOS[0] * width, POINT_Y_RATIOS[0] * height);
        for (int i = 1; i < pointsCount; i++) {
            previewPath.lineTo(POINT_X_RATIOS[i] * width, POINT_Y_RATIOS[i] * height);
        }
        previewPath.close();
    }

    /**
     * Neither symbolizer setter calls invalidate, so the new paints only show after a style
     * setter, a fade or another redraw.
     */
    public void setPolygonSymbolizer(PolygonSymbolizer polygonSymbolizer) {
        this.polygonSymbolizer = polygonSymbolizer;
    }

    public void setPolygonUnderlineSymbolizer(PolygonSymbolizer underlineSymbolizer) {
        this.underlineSymbolizer = underlineSymbolizer;
    }

    public void setFillStyle(FillStyle style) {
        fillStyle = style;
        invalidate();
    }

    public void setStrokeStyle(LineStyle style) {
        strokeStyle = style;
        invalidate();
    }

    public void animatedSetFillPattern(final ShapeSymbols fillPattern) {
        animate().alpha(0.2f).setDuration(50).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        polygonSymbolizer.setFillPattern(fillPattern);
                        invalidate();
                        // Clearing the listener is needed because animate() keeps handing back the
                        // same animator. Without it, the end of this fade-in would run the swap
                        // and another fade again.
                        animate().alpha(1f).setDuration(50).setListener(null);
                    }
                });
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Painting order matters: the underline stroke goes beneath the fill and the main stroke.
        // A null style never equals NONE, so until the setters run, the fill and stroke are drawn
        // and the underline is not. This means polygonSymbolizer must be set before the first
        // draw.
        if (LineStyle.DASHED_WITH_COLOR.equals(strokeStyle)) {
            canvas.drawPath(previewPath, underlineSymbolizer.getPolygonStrokePaint());
        }

        if (!FillStyle.NONE.equals(fillStyle)) {
            canvas.drawPath(previewPath, polygonSymbolizer.getPolygonFillPaint());
        }
        if (!LineStyle.NONE.equals(strokeStyle)) {
            canvas.drawPath(previewPath, polygonSymbolizer.getPolygonStrokePaint());
        }
        super.onDraw(canvas);
    }

}
