/*
 * Previews a point symbol at the centre of a fixed 512 by 256 view, optionally with a halo drawn
 * behind it from a second PointSymbolizer. The caller sets both symbolizers, and this view changes
 * them in place. setHalo copies font settings from the point to the halo, and the animated setters
 * change the mark or font glyph of both together, so the halo keeps matching the point. Each
 * animated change fades the view to 20% opacity, applies the change and redraws in a posted
 * runnable, then fades back.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.drawing.DrawGeometry;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.sld.PointSymbolizer;

public class StylePointPreview extends View {

    private static final long CROSSFADE_DURATION = 100L;

    /**
     * Created once and reset on each measure to (256, 128), the centre of the fixed size.
     */
    private PointF canvasCenter;

    private PointSymbolizer pointSymbolizer;
    private PointSymbolizer haloSymbolizer;

    /**
     * Off by default; when on, onDraw draws the halo symbolizer before the point.
     */
    private boolean withHalo;

    // Konstruktor
    public StylePointPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

        withHalo = false;
        canvasCenter = new PointF();
    }

    // Metoda onMeasure - stale wielkosci i polozenie
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        canvasCenter.set((float) 512 / 2, (float) 256 / 2);
        setMeasuredDimension(512, 256);
    }

    // Metoda onDraw - rysuje punkty
    @Override
    protected void onDraw(Canvas canvas) {
        // The halo is drawn first so the point symbol covers it; haloSymbolizer must be set
        // whenever withHalo is true.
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
        // When the point uses a font glyph, meaning a font name or a glyph number above zero, the
        // halo takes the same font and glyph so it outlines the same shape; pointSymbolizer must
        // be set, and haloSymbolizer too when this branch runs.
        if(pointSymbolizer.getPointFontName() != null || pointSymbolizer.getPointFontNumber() > 0){
            haloSymbolizer.setPointFontName(pointSymbolizer.getPointFontName(),pointSymbolizer.getPointFontFilePath());
            haloSymbolizer.setPointFontNumber(pointSymbolizer.getPointFontNumber());
        }
        invalidate();
    }

    /**
     * Switches both symbolizers to style FONT, passes metaDbHelper and symbolFontPath to
     * setPointFontName and sets glyph number glyphId, all between the two 50 ms halves of the
     * fade.
     */
    public void animatedSetFontGlyph(final MetaDatabaseHelper metaDbHelper, final String symbolFontPath, final int glyphId) {
        animate()
                .alpha(0.2f)
                .setDuration(CROSSFADE_DURATION/2)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                pointSymbolizer.setPointStyle(PointSymbolizer.Marks.FONT);
                                haloSymbolizer.setPointStyle(PointSymbolizer.Marks.FONT);
                                pointSymbolizer.setPointFontName(metaDbHelper,symbolFontPath);
                                haloSymbolizer.setPointFontName(metaDbHelper,symbolFontPath);
                                pointSymbolizer.setPointFontNumber(glyphId);
                                haloSymbolizer.setPointFontNumber(glyphId);
                                invalidate();
                                // Clearing the listener keeps the fade-in from firing
                                // onAnimationEnd and rerunning the change, since animate() returns
                                // the same animator.
                                animate().alpha(1).setDuration(CROSSFADE_DURATION/2).setListener(null);
                            }
                        });
                    }
                });
    }

    /**
     * Switches both symbolizers to a plain mark and clears their font properties, so no glyph
     * settings from an earlier font choice remain.
     */
    public void animatedSetMark(final PointSymbolizer.Marks mark) {
        animate()
                .alpha(0.2f)
                .setDuration(CROSSFADE_DURATION/2)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                pointSymbolizer.setPointStyle(mark);
                                haloSymbolizer.setPointStyle(mark);
                                pointSymbolizer.clearFontProperties();
                                haloSymbolizer.clearFontProperties();
                                invalidate();
                                animate().alpha(1).setDuration(CROSSFADE_DURATION/2).setListener(null);
                            }
                        });
                    }
                });
    }
}
