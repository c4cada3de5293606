/*
 * Builds and caches one selection symbolizer per geometry family, all in the same colour, and
 * picks the right one for a given geometry type. Each getter creates its symbolizer on first call
 * and returns that same static instance afterwards, so every caller shares it and sees any change
 * made to it.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.commons;

import android.content.Context;

import java.util.Locale;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

public class SelectionStyleHolder {
    /**
     * Shared by the point marker, the line stroke and both the polygon fill and outline.
     */
    private static final String selectionColorDefault = "#FFA040";

    private final static float selectionCircleSizeDefault = 30;
    private final static int selectionStrokeWidthDefault = 2;
    private final static int selectionFillOpacityDefault = 128;

    /**
     * Lazily created caches; null until the matching getter first runs.
     */
    private static PointSymbolizer SELECTION_STYLE_POINT;
    private static LineSymbolizer SELECTION_STYLE_LINE;
    private static PolygonSymbolizer SELECTION_STYLE_POLYGON;

    public static PointSymbolizer getSelectionStylePoint(Context context) {
        if (SELECTION_STYLE_POINT == null) {

            SELECTION_STYLE_POINT = new PointSymbolizer(null, 0, Float.MAX_VALUE);
            SELECTION_STYLE_POINT.setPointColor(selectionColorDefault);
            SELECTION_STYLE_POINT
                    .setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
            SELECTION_STYLE_POINT.setPointOpacity(selectionFillOpacityDefault);
            // The size is converted with the display metrics of the first context passed in; later
            // calls return the cached symbolizer unchanged, whatever context they get.
            SELECTION_STYLE_POINT.setPointSize(selectionCircleSizeDefault, context.getResources().getDisplayMetrics());
        }

        return SELECTION_STYLE_POINT;
    }

    public static LineSymbolizer getSelectionStyleLine() {
        if (SELECTION_STYLE_LINE == null) {
            Stroke stroke = new Stroke();
            stroke.setStrokeColor(selectionColorDefault);
            stroke.setStrokeWidth(selectionStrokeWidthDefault);

            SELECTION_STYLE_LINE = new LineSymbolizer(null, 0, Float.MAX_VALUE);
            SELECTION_STYLE_LINE.setStroke(stroke);
        }

        return SELECTION_STYLE_LINE;
    }

    public static PolygonSymbolizer getSelectionStylePolygon() {
        if (SELECTION_STYLE_POLYGON == null) {
            SELECTION_STYLE_POLYGON = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);

            // Polygons get both a fill and an outline in the same colour, with the fill using the
            // same opacity value as the point marker.
            Fill fill = new Fill();
            fill.setFillColor(selectionColorDefault);
            fill.setFillOpacity(selectionFillOpacityDefault);

            SELECTION_STYLE_POLYGON.setFill(fill);

            Stroke stroke = new Stroke();
            stroke.setStrokeColor(selectionColorDefault);
            stroke.setStrokeWidth(selectionStrokeWidthDefault);

            SELECTION_STYLE_POLYGON.setStroke(stroke);
        }

        return SELECTION_STYLE_POLYGON;
    }

    /**
     * Maps single and multi variants onto one symbolizer each, so MULTIPOINT returns the point
     * style; the context is only used for points.
     */
    public static BaseSymbolizer getSelectionSymbolizerFor(Context context, GeometryType geometryType) {
        switch (geometryType) {
            case LINESTRING:
            case MULTILINESTRING:
                return getSelectionStyleLine();
            case POINT:
            case MULTIPOINT:
                return getSelectionStylePoint(context);
            case POLYGON:
            case MULTIPOLYGON:
                return getSelectionStylePolygon();
            // Any other type throws; a null type fails earlier with a NullPointerException from
            // the enum switch.
            default:
                throw new IllegalStateException(String.format(Locale.getDefault(), "Unsupported geometry type: %s.", geometryType));
        }
    }
}
