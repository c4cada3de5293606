/*
 * Previews a point symbol centred in a view sized from the style frame dimension resource, using
 * that dimension as the height and twice it as the width. When enabled, a halo is drawn under the
 * point. setHalo here only toggles the halo and redraws, without changing either symbolizer.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.drawing.DrawGeometry;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.sld.PointSymbolizer;

public class StylePointUniqueValuePreview extends View {

    private PointF canvasCenter;

    private PointSymbolizer pointSymbolizer;
    private PointSymbolizer haloSymbolizer;

    private boolean withHalo;

    // Konstruktor
    public StylePointUniqueValuePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

        withHalo = false;
        canvasCenter = new PointF();
    }

    // Metoda onMeasure - stale wielkosci i polozenie
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The float dimension is truncated to whole pixels; a 100 px frame gives a 200 by 100 view
        // with its centre at (100, 50).
        int previewHeight = (int) getResources().getDimension(R.dimen.style_frame_size);
        int previewWidth = previewHeight * 2;

        canvasCenter.set((float)previewWidth / 2, (float)previewHeight / 2);

        setMeasuredDimension(previewWidth, previewHeight);
    }

    // Metoda onDraw - rysuje punkty
    @Override
    protected void onDraw(Canvas canvas) {
        // The halo is drawn first so the point covers it; both symbolizers must be set before a
        // draw that uses them.
        if (withHalo) {
            DrawGeometry.drawPointOnCanvas(canvas, canvasCenter, haloSymbolizer);
        }
        DrawGeometry.drawPointOnCanvas(canvas, canvasCenter, pointSymbolizer);
        super.onDraw(canvas);
    }

    // Metody USTAWIAJĄCE styl punktu

    public void setPointSymbolizer(PointSymbolizer pointSymbolizer) {
        this.pointSymbolizer = pointSymbolizer;
    }

    public void setHaloSymbolizer(PointSymbolizer haloSymbolizer) {
        this.haloSymbolizer = haloSymbolizer;
    }

    public void setHalo(boolean halo) {
        this.withHalo = halo;
        invalidate();
    }
}
