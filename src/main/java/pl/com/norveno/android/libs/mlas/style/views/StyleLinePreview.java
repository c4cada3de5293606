/*
 * Shows a sample zigzag line of 768 by 256 pixels, styled by a LineSymbolizer and, for the
 * dashed-with-colour style, drawn over an underlay symbolizer. onDraw reads the line symbolizer
 * without a null check, so it must be set before the first draw; the style can be switched at once
 * or with a short fade. The preview size is kept in static fields shared by every instance. The
 * path is built only when it is missing or that size has been zeroed by a configuration change.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import pl.com.norveno.android.sld.LineSymbolizer;

public class StyleLinePreview extends View {

    /**
     * Total length of the crossfade; the fade-out and the fade-in each take half, 50 ms.
     */
    private static final long CROSSFADE_DURATION = 100L;

    private static final float[] POINT_X_RATIOS = {0.0f, 0.3f, 0.67f, 1f};
    private static final float[] POINT_Y_RATIOS = {0.8f, 0.2f, 0.7f, 0.3f};

    /**
     * Static, so zeroing them in any instance makes the next measured instance rebuild its path
     * and set them back to 768 by 256.
     */
    private static int previewWidth = 0;
    private static int previewHeight = 0;


    private LineSymbolizer lineSymbolizer;
    private LineSymbolizer underlaySymbolizer;
    private LineStyle lineStyle;
    private Path previewPath;

    //region Draws Count
    int drawCount = 0;
    int measure = 0;

    public StyleLinePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measure = 0;

        Log.w(this.getClass().getName(), "onMeasure called. Total draws:" + Integer.toString(measure));


        // Rebuilds when the path is missing or the shared size was zeroed; otherwise the existing
        // path is reused at the same size.
        if (previewPath == null || previewWidth == 0 || previewHeight == 0) {
            previewWidth = 768;
            previewHeight = 256;

            previewPath = new Path();

            if (POINT_X_RATIOS.length != POINT_Y_RATIOS.length || POINT_X_RATIOS.length == 0)
                throw new IllegalStateException("Invalid preview line params");

            // Vertices are the fractions scaled to 768 by 256: (0, 204.8), (230.4, 51.2), (514.56,
            // 179.2) and (768, 76.8).
            previewPath.moveTo(previewWidth * POINT_X_RATIOS[0], previewHeight * POINT_Y_RATIOS[0]);

            for (int i = 1; i < POINT_X_RATIOS.length; i++) {
                previewPath.lineTo(previewWidth * POINT_X_RATIOS[i], previewHeight * POINT_Y_RATIOS[i]);
            }
            setMeasuredDimension(previewWidth, previewHeight);
        } else setMeasuredDimension(previewWidth, previewHeight);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Zeroing the size forces the next onMeasure to build a fresh path.
        previewWidth = 0;
        previewHeight = 0;
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // A zero stroke width draws nothing at all, underlay included.
        if (lineSymbolizer.getStroke().getStrokeWidth() != 0) {
            // For the dashed-with-colour style the underlay is drawn first so the dashed line lies
            // on top of it.
            if (LineStyle.DASHED_WITH_COLOR.equals(lineStyle)) {
                canvas.drawPath(previewPath, underlaySymbolizer.getLineStrokePaint());
            }
            canvas.drawPath(previewPath, lineSymbolizer.getLineStrokePaint());
        }
        super.onDraw(canvas);
    }

    // Metody USTAWIAJĄCE styl linii

    public void setLineSymbolizer(LineSymbolizer lineSymbolizer) {
        this.lineSymbolizer = lineSymbolizer;
    }

    public void setUnderlaySymbolizer(LineSymbolizer underlaySymbolizer) {
        this.underlaySymbolizer = underlaySymbolizer;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
        invalidate();
    }

    /**
     * Fades to 20% opacity, then swaps the style in a posted runnable, redraws and fades back to
     * full opacity.
     */
    public void animatedSetLineStyle(final LineStyle lineStyle) {
        animate()
                .alpha(0.2f)
                .setDuration(CROSSFADE_DURATION/2)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                StyleLinePreview.this.lineStyle = lineStyle;
                                invalidate();
                                // The listener is cleared because animate() returns the same
                                // animator, which would otherwise call onAnimationEnd again after
                                // the fade-in and repeat the swap.
                                animate().alpha(1).setDuration(CROSSFADE_DURATION/2).setListener(null);
                            }
                        });
                    }
                });
    }
}
