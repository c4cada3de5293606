/*
 * Mutable holder for the canvas size and three rectangles used when drawing the magnifier. The
 * fields are final and created once, so the setters overwrite them in place, and anyone holding a
 * field reference sees the new values.
 */
package pl.com.norveno.android.mapview.views;

import android.graphics.Point;
import android.graphics.Rect;

public class MagnifierDrawingData {
    public final Point canvasSize;
    public final Rect mapCanvasRect;
    public final Rect magnifierRect;
    public final Rect magnifierMapRect;

    /**
     * Allocating every object up front means repeated setter calls create no new objects.
     */
    public MagnifierDrawingData() {
        canvasSize = new Point();
        mapCanvasRect = new Rect();
        magnifierRect = new Rect();
        magnifierMapRect = new Rect();
    }

    public void setCanvasSize(int width, int height) {
        canvasSize.set(width, height);
    }

    public void setMapViewRect(int x, int y, int width, int height) {
        mapCanvasRect.set(x, y, width, height);
    }

    public void setMagnifierRect(int x, int y, int width, int height) {
        magnifierRect.set(x, y, width, height);
    }

    public void setMagnifierMapRect(int x, int y, int width, int height) {
        magnifierMapRect.set(x, y, width, height);
    }
}
