/*
 * Routes each JTS geometry to a drawer chosen by its GeometryType; each drawer wraps one SLD
 * symbolizer and hands the painting to static AMLDrawOnCanvas methods. Styles must be registered
 * before drawing: registerDrawStyle builds the matching inner drawer and replaces any previous one
 * for that type, and unregisterDrawStyle drops it. The three-argument draw skips types with no
 * drawer. The four-argument draw always goes to the TEXT drawer and paints a caption at the
 * geometry's coordinate.
 */
package pl.com.norveno.android.drawing;

import android.graphics.Canvas;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.TextSymbolizer;

public class AMLDrawGeometryOnCanvas implements AMLDrawGeometry {

    /**
     * Drawers keyed by GeometryType; the map starts empty, so nothing is drawn until styles are
     * registered.
     */
    private final HashMap<GeometryType, AMLDrawGeometry> drawGeometryByType;

    public AMLDrawGeometryOnCanvas() {
        drawGeometryByType = new HashMap<GeometryType, AMLDrawGeometry>(6);
    }

    /**
     * Uses the style registered for the geometry's own type and passes a null caption, since only
     * the text drawer reads one. A type with no registered drawer is skipped without error.
     */
    public void draw(Canvas canvas, MapViewSettings drawSettings, Geometry geometry) {
        GeometryType geometryType = JtsGeometryHelper.getGeometryType(geometry);
        if (drawGeometryByType.containsKey(geometryType)) {
            drawGeometryByType.get(geometryType).draw(canvas, drawSettings, geometry, null);
        }
    }

    @Override
    public void draw(Canvas canvas, MapViewSettings drawSettings, Geometry geometry, String caption) {
        drawGeometryByType.get(GeometryType.TEXT).draw(canvas, drawSettings, geometry, caption);
    }

    public void registerDrawStyle(GeometryType geometryType, BaseSymbolizer drawStyle) {
        // Checked before the switch so that no drawer is ever built around a null style, even
        // though each inner constructor repeats the check.
        if (drawStyle == null) {
            throw new IllegalArgumentException("Style cannot be a null reference.");
        }
        // Each case casts to the symbolizer its drawer needs, so a style of the wrong kind fails
        // with ClassCastException before anything is stored. Point kinds take PointSymbolizer,
        // line kinds take LineSymbolizer and polygon kinds take PolygonSymbolizer. A null
        // geometryType makes the switch itself throw NullPointerException.
        switch (geometryType) {
            case POINT:
                drawGeometryByType.put(
                        geometryType,
                        new AMLDrawPoint((PointSymbolizer) drawStyle));
                break;
            case LINESTRING:
                drawGeometryByType.put(
                        geometryType,
                        new AMLDrawLineString((LineSymbolizer) drawStyle));
                break;
            case POLYGON:
                drawGeometryByType.put(
                        geometryType,
                        new AMLDrawPolygon((PolygonSymbolizer) drawStyle));
                break;
            case MULTIPOINT:
                drawGeometryByType.put(
                        geometryType,
                        new AMLDrawMultiPoint((PointSymbolizer) drawStyle));
                break;
            case MULTILINESTRING:
                drawGeometryByType.put(
                        geometryType,
                        new AMLDrawMultiLineString((LineSymbolizer) drawStyle));
                break;
            case MULTIPOLYGON:
                drawGeometryByType.put(
                        geometryType,
                        new AMLDrawMultiPolygon((PolygonSymbolizer) drawStyle));
                break;
            case TEXT:
                drawGeometryByType.put(
                        geometryType,
                        new AMLDrawText((TextSymbolizer) drawStyle));
                break;
            // Reached for any GeometryType value other than the seven handled above.
            default:
                throw new IllegalArgumentException(
                        String.format(
                                "Unexpected geo type: %s.",
                                geometryType.toString()));
        }
    }

    /**
     * Returns true only when a drawer for the type existed and was removed; false means the map
     * was left unchanged.
     */
    public boolean unregisterDrawStyle(GeometryType geometryType) {
        if (drawGeometryByType.containsKey(geometryType)) {
            drawGeometryByType.remove(geometryType);
            return true;
        }
        return false;
    }


    /*************************
     * The AMLDrawGeometry classes designed for Android map view.
     ************************/
    private class AMLDrawPoint implements AMLDrawGeometry {

        /**
         * Fixed at construction; every point this drawer paints uses this one style.
         */
        private PointSymbolizer pointStyle;

        public AMLDrawPoint(PointSymbolizer pointStyle) {
            if(pointStyle == null)
                throw new IllegalArgumentException("Point style cannot be a null value.");
            this.pointStyle = pointStyle;
        }

        /**
         * The caption is ignored. The geometry must be a JTS Point or the cast throws
         * ClassCastException; the other shape drawers below follow the same pattern with their own
         * geometry and symbolizer types.
         */
        @Override
        public void draw(Canvas canvas, MapViewSettings drawSettings, Geometry geometry, String caption) {
            AMLDrawOnCanvas.drawPoint(
                    canvas,
                    drawSettings,
                    pointStyle,
                    (Point) geometry);
        }
    }

    private class AMLDrawLineString implements AMLDrawGeometry {

        private LineSymbolizer lineStyle;

        public AMLDrawLineString(LineSymbolizer lineStyle) {
            if (lineStyle == null)
                throw new IllegalArgumentException("Line style cannot be a null value.");
            this.lineStyle = lineStyle;
        }

        @Override
        public void draw(Canvas canvas, MapViewSettings drawSettings, Geometry geometry, String caption) {
            AMLDrawOnCanvas.drawLineString(
                    canvas,
                    drawSettings,
                    lineStyle,
                    (LineString) geometry);
        }
    }

    private class AMLDrawPolygon implements AMLDrawGeometry {

        private PolygonSymbolizer polygonStyle;

        public AMLDrawPolygon(PolygonSymbolizer polygonStyle) {
            if (polygonStyle == null)
                throw new IllegalArgumentException("Polygon style cannot be a null value.");
            this.polygonStyle = polygonStyle;
        }

        @Override
        public void draw(Canvas canvas, MapViewSettings drawSettings, Geometry geometry, String caption) {
            AMLDrawOnCanvas.drawPolygon(
                    canvas,
                    drawSettings,
                    polygonStyle,
                    (Polygon) geometry);

        }
    }

    private class AMLDrawMultiPoint implements AMLDrawGeometry {

        private PointSymbolizer pointStyle;

        public AMLDrawMultiPoint(PointSymbolizer pointStyle) {
            if(pointStyle == null)
                throw new IllegalArgumentException("Point style cannot be a null value.");
            this.pointStyle = pointStyle;
        }

        @Override
        public void draw(Canvas canvas, MapViewSettings drawSettings, Geometry geometry, String caption) {
            // The whole collection goes to drawMultiPoint in one call, with the single point style
            // applied to every member.
            AMLDrawOnCanvas.drawMultiPoint(
                    canvas,
                    drawSettings,
                    pointStyle,
                    (MultiPoint) geometry);
        }
    }

    private class AMLDrawMultiLineString implements AMLDrawGeometry {

        private LineSymbolizer lineStyle;

        public AMLDrawMultiLineString(LineSymbolizer lineStyle) {
            if (lineStyle == null)
                throw new IllegalArgumentException("Line style cannot be a null value.");
            this.lineStyle = lineStyle;
        }

        @Override
        public void draw(Canvas canvas, MapViewSettings drawSettings, Geometry geometry, String caption) {
            AMLDrawOnCanvas.drawMultiLineString(
                    canvas,
                    drawSettings,
                    lineStyle,
                    (MultiLineString) geometry);
        }
    }

    private class AMLDrawMultiPolygon implements AMLDrawGeometry {

        private PolygonSymbolizer polygonStyle;

        public AMLDrawMultiPolygon(PolygonSymbolizer polygonStyle) {
            if (polygonStyle == null)
                throw new IllegalArgumentException("Polygon style cannot be a null value.");
            this.polygonStyle = polygonStyle;
        }

        @Override
        public void draw(Canvas canvas, MapViewSettings drawSettings, Geometry geometry, String caption) {
            AMLDrawOnCanvas.drawMultiPolygon(
                    canvas,
                    drawSettings,
                    polygonStyle,
                    (MultiPolygon) geometry);
        }
    }

    /**
     * Renders a caption rather than a shape; the geometry only supplies the anchor coordinate.
     */
    private class AMLDrawText implements  AMLDrawGeometry {

        private TextSymbolizer textSymbolizer;

        public AMLDrawText(TextSymbolizer textStyle) {
            if (textStyle == null)
                throw new IllegalArgumentException("Text style cannot be a null value.");
            this.textSymbolizer = textStyle;
        }

        @Override
        public void draw(Canvas canvas, MapViewSettings drawSettings, Geometry geometry, String caption) {
            // The label is anchored at geometry.getCoordinate(), which in JTS is one vertex of the
            // geometry (the first vertex for lines and polygons), not its centroid.
            AMLLabelData labelData = new AMLLabelData(
                    caption,
                    geometry.getCoordinate(),
                    0,
                    0,
                    -1);
            // drawText takes a list of styles, so the single symbolizer is wrapped in a new
            // one-element list on every call.
            List<TextSymbolizer> labelStyles = new ArrayList<>();
            labelStyles.add(textSymbolizer);
            AMLDrawOnCanvas.drawText(
                    canvas,
                    drawSettings,
                    labelStyles,
                    labelData,
                    null);
        }
    }
}
