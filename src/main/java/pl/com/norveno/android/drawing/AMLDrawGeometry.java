package pl.com.norveno.android.drawing;

import android.graphics.Canvas;

import com.vividsolutions.jts.geom.Geometry;

import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Implement this interface to change default geometry draw algorithm.
 */
public interface AMLDrawGeometry {

    /**
     * A method to draw geometry by specific algorithm.
     *
     * @param canvas canvas on which geometry should be drawn.
     * @param drawSettings parameters of geometry which should be drawn.
     * @param geometry geometry to be drawn.
     * @param geometryCaption text to be drawn near geometry.
     */
    void draw(Canvas canvas, MapViewSettings drawSettings, Geometry geometry, String geometryCaption);
}
