/*
 * Bundles a canvas, its pixel size and a map extent with a matrix, built once in the constructor,
 * that maps map coordinates to canvas pixels.
 */
package pl.com.norveno.android.drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

//Contains all stuff that is nedded in many rendering classes/methods.
//Should be used as paramerter instead of each stuff separately.
public final class AMLDrawContext {

    public final Canvas canvas;
    public final int canvasWidth;
    public final int canvasHeight;
    public final MapExtent mapExtent;
    private final Matrix transformationMatrix;

    public AMLDrawContext(Canvas canvas, int canvasWidth, int canvasHeight, MapExtent mapExtent) {
        this.canvas = canvas;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.mapExtent = new MapExtent(mapExtent);
        // Must come last, because prepareTransformMatrix reads the extent and canvas size assigned
        // above.
        this.transformationMatrix = prepareTransformMatrix();
    }

    public Matrix getTransformMatrix(){
        return transformationMatrix;
    }

    /**
     * CENTER scales uniformly and centres the extent; the flip and shift then turn map Y, which
     * grows upward, into screen Y. For example, a 100x200 canvas with extent 0..10 gives y
     * 50..150, flipped to -150..-50, then shifted by 200 to 50..150, with minY at 150.
     */
    private Matrix prepareTransformMatrix() {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(
                getMapRect(),
                getScreenRect(),
                Matrix.ScaleToFit.CENTER);
        matrix.postScale(1F, -1F);
        matrix.postTranslate(0, canvasHeight);
        return matrix;
    }

    private RectF getMapRect() {
        return new RectF(
                (float) mapExtent.getMinX(),
                (float) mapExtent.getMinY(),
                (float) mapExtent.getMaxX(),
                (float) mapExtent.getMaxY());
    }

    private RectF getScreenRect() {
        return new RectF(0, 0, canvasWidth, canvasHeight);
    }

}
