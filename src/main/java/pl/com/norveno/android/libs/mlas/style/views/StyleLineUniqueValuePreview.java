/*
 * Draws a short horizontal line sample, styled by a LineSymbolizer and, for the dashed-with-colour
 * style, an underlay under it. The view takes its height from the style frame dimension resource
 * and its width as twice that height. The path is rebuilt on each measure from two fixed width and
 * height fractions. onDraw needs the line symbolizer set before drawing, and the underlay as well
 * when the style is dashed with colour.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.sld.LineSymbolizer;

public class StyleLineUniqueValuePreview extends View {

    private static final float[] POINT_X_RATIOS = {0.2f, 0.8f};
    private static final float[] POINT_Y_RATIOS = {0.5f, 0.5f};

    private LineSymbolizer lineSymbolizer;
    private LineSymbolizer underlaySymbolizer;
    private LineStyle lineStyle;
    private final Path previewPath;


    public StyleLineUniqueValuePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        previewPath = new Path();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // getDimension gives pixels as a float and the cast truncates; a height of 100 gives a 200
        // by 100 view.
        int previewHeight = (int) getResources().getDimension(R.dimen.style_frame_size);
        int previewWidth = previewHeight * 2;

        setMeasuredDimension(previewWidth, previewHeight);


        if (POINT_X_RATIOS.length != POINT_Y_RATIOS.length || POINT_X_RATIOS.length == 0)
            throw new IllegalStateException("Invalid preview line params");

        // The path is rebuilt on every measure pass so it holds a single copy of the segment.
        previewPath.reset();
        // For that 200 by 100 size the segment runs from (40, 50) to (160, 50), centred vertically
        // with a 20% margin on each side.
        previewPath.moveTo(previewWidth * POINT_X_RATIOS[0], previewHeight * POINT_Y_RATIOS[0]);

        for (int i = 1; i < POINT_X_RATIOS.length; i++) {
            previewPath.lineTo(previewWidth * POINT_X_RATIOS[i], previewHeight * POINT_Y_RATIOS[i]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // A zero stroke width skips both the underlay and the line.
        if (lineSymbolizer.getLineStrokePaint().getStrokeWidth() != 0) {
            // The underlay is drawn first so the dashed stroke lies over it.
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
}
