/*
 * Draws a distance scale bar near the bottom of the map canvas, with a rounded length as its
 * label, such as 500 m or 2 mi. Each drawOnCanvas call measures how much ground desiredBarWidth
 * pixels cover at the bottom center of the view. It rounds that up to 1, 2 or 5 times a power of
 * ten, also tries the next smaller and larger such value, and keeps whichever gives a pixel width
 * closest to desiredBarWidth. Transformations between the map system and WGS84 are cached and
 * rebuilt only when the map reference system object changes. The steps share fields in a fixed
 * order: calculateScale sets actualBarWidth, drawOnCanvas uses it for initX and initY,
 * recalculateScaleBar builds textToDraw and scaleBar, and drawScaleBar paints them.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.geo.UnitsConverter;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

public class MapViewScaleDrawing implements MapViewDrawing {

    private static final String TAG = "MapViewScaleDrawing";

    /**
     * Target bar length in pixels, converted from 125 dp; the bar actually drawn for the rounded
     * length may be shorter or longer.
     */
    private int desiredBarWidth;
    /**
     * Pixel length of the bar for the chosen rounded length; written by calculateScale and read
     * when centering the bar and building its path.
     */
    private double actualBarWidth;
    private float scaleStrokeWidth;
    private float scaleStrokeHaloWidth;
    private float scaleStrokeTextWidth;
    private float scaleTextSize;
    /**
     * Height in pixels of the ticks that rise from each end of the bar.
     */
    private float decorHeight;
    /**
     * Negative, so the label baseline sits above the bar line.
     */
    private float vOffsetOfText;
    /**
     * Distance of the eight halo copies of the label from the main text.
     */
    private float haloOffset;

    private Paint scaleMainPaint, scaleHaloPaint, scaleMainTextPaint, scaleHaloTextPaint;

    /**
     * Left end and baseline of the bar in canvas pixels; initY is also the height at which
     * getScaleCenter samples the map.
     */
    private float initX, initY;

    private String textToDraw;
    private Path scaleBar;

    private Context context;
    private boolean enabled;

    private static final int mainColor = Color.BLACK;
    private static final int haloColor = Color.WHITE;

    /**
     * Reference system seen on the last draw, compared by identity in updateMapCrs to detect a map
     * change.
     */
    private MapReferenceSystem mapRefSys;
    /**
     * Both transformations stay null when the map is already WGS84, which makes shouldTransform
     * false so all measuring works on the raw coordinates.
     */
    private SRSTransformation transformationToWgs84;
    private SRSTransformation transformationToMapUnits;
    private float scaleEdgeOffset;

    public MapViewScaleDrawing(Context context) {

        scaleBar = null;
        textToDraw = "";
        transformationToWgs84 = null;
        transformationToMapUnits = null;

        this.context = context;
        this.enabled = true;
        // Must run before the Paint setup below, which reads the converted widths and text size.
        setDipSizes(context.getResources().getDisplayMetrics());

        scaleMainPaint = new Paint();
        scaleMainPaint.setColor(mainColor);
        scaleMainPaint.setStyle(Paint.Style.STROKE);
        scaleMainPaint.setStrokeWidth(scaleStrokeWidth);
        scaleMainPaint.setAntiAlias(true);
        scaleMainPaint.setStrokeCap(Cap.ROUND);

        // The copy keeps the stroke style, anti-aliasing and round cap; only the colour and the
        // wider stroke change, so when drawn beneath the main stroke it shows as a white outline.
        scaleHaloPaint = new Paint(scaleMainPaint);
        scaleHaloPaint.setColor(haloColor);
        scaleHaloPaint.setStrokeWidth(scaleStrokeHaloWidth);
        scaleMainPaint.setStrokeCap(Cap.ROUND);

        scaleMainTextPaint = new Paint();
        scaleMainTextPaint.setColor(mainColor);
        scaleMainTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        scaleMainTextPaint.setStrokeWidth(scaleStrokeTextWidth);
        scaleMainTextPaint.setTextSize(scaleTextSize);
        scaleMainTextPaint.setAntiAlias(true);

        // Same size and stroke as the main text but white; drawScaleBar draws it at offsets to
        // form an outline.
        scaleHaloTextPaint = new Paint(scaleMainTextPaint);
        scaleHaloTextPaint.setColor(haloColor);
    }
	
	/*
	 * 1 2 5 10 20 50 100 200 500 1 000 2 000 5 000 10 000 20 000 50 000 100 000
	 * 200 000 500 000 
	 * 1 000 000 	2 000 000 	5 000 000 	10 000 000
	 */

    private void initToWgsTransform() {
        // The source system is looked up by the CRS id from AppProperties, not from the
        // MapComponent passed to updateMapCrs.
        AppProperties props = AppProperties.getInstance();
        SpatialReferenceSystem mapSrs = SpatialReferenceSystem.findBySRID(props.getSelectedMapCrs());
        transformationToWgs84 = new SRSTransformation(mapSrs, SpatialReferenceSystem.WGS84);
    }

    private void initToMapUnitsTransform() {
        AppProperties props = AppProperties.getInstance();
        transformationToMapUnits = new SRSTransformation(SpatialReferenceSystem.WGS84, SpatialReferenceSystem.findBySRID(props.getSelectedMapCrs()));
    }

    private void clearTransformations() {
        transformationToMapUnits = null;
        transformationToWgs84 = null;
    }

    /**
     * All sizes are given in dp and scale with screen density; at density 2.0 the 125 dp bar
     * target becomes 250 px and the 20 dp text 40 px.
     */
    private void setDipSizes(DisplayMetrics metrics) {
        desiredBarWidth = (int) pxToDip(metrics, 125);
        scaleStrokeWidth = pxToDip(metrics, 1.5f);
        scaleStrokeHaloWidth = pxToDip(metrics, 5.0f);
        scaleStrokeTextWidth = pxToDip(metrics, 0.75f);
        scaleTextSize = pxToDip(metrics, 20.0f);
        decorHeight = pxToDip(metrics, 5.0f);
        vOffsetOfText = pxToDip(metrics, -4.0f);
        haloOffset = pxToDip(metrics, 1.5f);
        scaleEdgeOffset = pxToDip(metrics, 10);
    }

    /**
     * Converts a value in dp to pixels with applyDimension; with null metrics the value is
     * returned unchanged, as at density 1.
     */
    private float pxToDip(DisplayMetrics metrics, float value) {
        if (metrics != null) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
        } else {
            return value;
        }
    }

    @Override
    public void drawOnCanvas(Canvas canvas, MapComponent mapComponent) {
        MapViewSettings mvs = mapComponent.getMapViewSettings();

        // Without a reference system there is no resolution to measure with, so nothing is drawn.
        if (!enabled || mvs.getMapReferenceSystem() == null) {
            return;
        }

        // Map units per screen pixel at the current zoom; multiplying a pixel width by it gives a
        // length in map space.
        double scaleResolution = mvs.getMapReferenceSystem().getScaleResolution(mapComponent.getScaleIndex());
        // At or below the component's minimum level the bar is skipped entirely.
        if (mapComponent.getScaleIndex() <= mapComponent.getMinLevelToDrawScaleBar()) {
            return;
        }

        // Must come before any measuring, since calculateBarScale and realUnitsToMapUnits choose
        // their path from the cached transformations.
        updateMapCrs(mapComponent);

        LengthUnits preferredUnits = LengthUnits.METER;
        // The unit setting picks the family, and a first measurement in the base unit switches to
        // the larger unit when the target bar spans at least one of it: 1200 m becomes kilometres,
        // and 1760 yd or more becomes miles.
        if (LengthUnits.valueOf(AppProperties.getInstance().getMeasurementLengthUnit()).isMetric) {
            preferredUnits = LengthUnits.METER;
            // getScaleCenter reads initY, which at this point still holds the previous draw's
            // value, or 0 before the first draw.
            double valueInMeter = calculateBarScale(getScaleCenter(mapComponent), desiredBarWidth,
                    scaleResolution, preferredUnits);
            if (valueInMeter >= 1000) {
                preferredUnits = LengthUnits.KILOMETER;
            }
        } else {
            preferredUnits = LengthUnits.YARD;
            double valueInYard = calculateBarScale(getScaleCenter(mapComponent), desiredBarWidth,
                    scaleResolution, preferredUnits);
            if (valueInYard >= 1760) {
                preferredUnits = LengthUnits.MILE;
            }
        }
        // Returns 0 when the center is not a valid point, measuring gives 0 or a transformation
        // throws; the bar is then not drawn.
        int scale = calculateScale(scaleResolution,
                getScaleCenter(mapComponent), desiredBarWidth, preferredUnits);
        if (scale == 0) {
            return;
        }

        // Centers the bar using the width calculateScale just stored and places it scaleEdgeOffset
        // above the bottom edge.
        initX = (float) (mvs.canvasWidth / 2 - actualBarWidth / 2);
        initY = mvs.canvasHeight - scaleEdgeOffset;

        recalculateScaleBar(scale, preferredUnits);
        if (scaleBar != null) {
            drawScaleBar(canvas);
        }
    }

    /**
     * Map point under the horizontal center of the canvas at height initY, where all lengths are
     * measured.
     */
    private MapPoint getScaleCenter(MapComponent mapComponent) {
        MapViewSettings mvs = mapComponent.getMapViewSettings();
        return mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(mvs.canvasWidth / 2, initY);
    }

    private void updateMapCrs(MapComponent mapComponent) {
        MapReferenceSystem newMap = mapComponent.getMapViewSettings().getMapReferenceSystem();
        // Any new reference system object drops both transformations so they are rebuilt for its
        // SRID.
        if (newMap != mapRefSys) {
            clearTransformations();
        }
        // Transformations are built only for non-WGS84 maps and only once per system, since they
        // stay non-null until the next change.
        if (newMap.getSRID() != SpatialReferenceSystem.WGS84.srid && transformationToMapUnits == null) {
            initToMapUnitsTransform();
            initToWgsTransform();
        }
        mapRefSys = newMap;
    }

    private void drawScaleBar(Canvas canvas) {
        Rect textRect = new Rect();
        scaleHaloTextPaint.getTextBounds(textToDraw, 0, textToDraw.length(), textRect);

        // The label is centered on the canvas width on its own, independently of the bar, which is
        // centered the same way.
        float textX = (float) (canvas.getWidth() / 2 - scaleMainTextPaint.measureText(textToDraw) / 2);
        float textY = initY + vOffsetOfText;
        // Eight white copies offset by haloOffset in every direction form an outline that keeps
        // the black label readable on any map background.
        canvas.drawText(textToDraw, textX - haloOffset, textY - haloOffset, scaleHaloTextPaint);
        canvas.drawText(textToDraw, textX - haloOffset, textY + haloOffset, scaleHaloTextPaint);
        canvas.drawText(textToDraw, textX + haloOffset, textY - haloOffset, scaleHaloTextPaint);
        canvas.drawText(textToDraw, textX + haloOffset, textY + haloOffset, scaleHaloTextPaint);
        canvas.drawText(textToDraw, textX - haloOffset, textY, scaleHaloTextPaint);
        canvas.drawText(textToDraw, textX + haloOffset, textY, scaleHaloTextPaint);
        canvas.drawText(textToDraw, textX, textY - haloOffset, scaleHaloTextPaint);
        canvas.drawText(textToDraw, textX, textY + haloOffset, scaleHaloTextPaint);

        // The main text and main stroke are drawn after their halos so they sit on top.
        canvas.drawText(textToDraw, textX, textY, scaleMainTextPaint);
        canvas.drawPath(scaleBar, scaleHaloPaint);
        canvas.drawPath(scaleBar, scaleMainPaint);
    }

    /**
     * The path runs as a tick from decorHeight above the baseline down to the left end, then the
     * bar across actualBarWidth, then a tick back up at the right end, like a flattened U.
     */
    private void recalculateScaleBar(int scale, LengthUnits units) {
        textToDraw = getScaleText(scale, units);

        scaleBar = new Path();
        scaleBar.moveTo(initX, initY - decorHeight);
        scaleBar.lineTo(initX, initY);
        scaleBar.lineTo(initX + (float) actualBarWidth, initY);
        scaleBar.lineTo(initX + (float) actualBarWidth, initY - decorHeight);
    }

    private int calculateScale(double scaleResolution, MapPoint scaleCenter, int desiredBarWidth, LengthUnits units) {
        // Double.equals compares bit patterns, so it matches NaN, which == never does; a center
        // that maps to NaN yields no bar.
        if (Double.valueOf(scaleCenter.x).equals(Double.NaN) || (new Double(scaleCenter.y)).equals(Double.NaN)) {
            return 0;
        }

        double currentScale;

        currentScale = calculateBarScale(scaleCenter, desiredBarWidth, scaleResolution, units);
        if (0.0 == currentScale) {
            return 0;
        }

        // At density 1 with a desired width of 125 px, a measured 370 m rounds up to 500, with
        // neighbours 200 and 1000. If map length scales linearly these span about 169, 67 and 337
        // px. Their differences from 125 are 44, 58 and 212, so 500 is kept with a width of 169.
        int lastKnownSimpleScale = getSimpleScale(currentScale);
        double rWidth;

        try {
            // Converts the rounded ground length back to map units at the same point and then to
            // pixels, so the bar width matches the label.
            double s = realUnitsToMapUnits(scaleCenter, lastKnownSimpleScale, units);
            rWidth = s / scaleResolution;
            actualBarWidth = rWidth;

            if (rWidth == this.desiredBarWidth) {
                return lastKnownSimpleScale;
            }

            int dSimpleScale = scaleDown(lastKnownSimpleScale);
            int uSimpleScale = scaleUp(lastKnownSimpleScale);
            double dRealScale = realUnitsToMapUnits(scaleCenter, dSimpleScale, units);
            double uRealScale = realUnitsToMapUnits(scaleCenter, uSimpleScale, units);

            // The neighbour widths are truncated to whole pixels, unlike the width of the rounded
            // value.
            double dRealWidth = (int) (dRealScale / scaleResolution);
            double uRealWidth = (int) (uRealScale / scaleResolution);

            // The up difference assumes the larger value is wider than desired, and the down
            // difference assumes the smaller value is narrower. The branches then pick the
            // smallest of the three, with ties going to the smaller value first and to the rounded
            // value over the larger one.
            double diffLastKnown = Math.abs(this.desiredBarWidth - actualBarWidth);
            double diffDScale = this.desiredBarWidth - dRealWidth;
            double diffUScale = uRealWidth - this.desiredBarWidth;

            if (diffUScale < diffLastKnown) {
                if (diffUScale < diffDScale) {
                    actualBarWidth = uRealWidth;
                    return uSimpleScale;
                } else {
                    actualBarWidth = dRealWidth;
                    return dSimpleScale;
                }
            } else if (diffLastKnown < diffDScale) {
                return lastKnownSimpleScale;
            } else {
                actualBarWidth = dRealWidth;
                return dSimpleScale;
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "Error while converting coordinates: " + e.getMessage());
            return 0;
        }
    }

    /**
     * True only after updateMapCrs has built both directions, that is, for a non-WGS84 map.
     */
    private boolean shouldTransform() {
        return transformationToMapUnits != null && transformationToWgs84 != null;
    }

    /**
     * Measures the ground distance, in the requested unit, covered by desiredBarWidth pixels
     * running in the +x direction from scaleCenter; both ends are moved to WGS84 first when
     * transformations exist, and a failed transform returns 0.
     */
    private double calculateBarScale(MapPoint scaleCenter, int desiredBarWidth, double scaleResolution, LengthUnits units) {
        double currentScale;
        Coordinate p1;
        Coordinate p2;

        if (shouldTransform()) {
            try {
                p1 = transformationToWgs84.getTransformation().transform(new Coordinate(scaleCenter.x, scaleCenter.y));
                p2 = transformationToWgs84.getTransformation().transform(new Coordinate(scaleCenter.x + desiredBarWidth * scaleResolution, scaleCenter.y));
            } catch (IllegalStateException e) {
                Log.e(TAG, "Error transforming coordinates: " + scaleCenter.x + "x" + scaleCenter.y);
                return 0;
            }
        } else {
            p1 = new Coordinate(scaleCenter.x, scaleCenter.y);
            p2 = new Coordinate(scaleCenter.x + desiredBarWidth * scaleResolution, scaleCenter.y);
        }

        // The length is always measured as WGS84, so without transformations the map coordinates
        // are taken to be WGS84 already.
        currentScale = MeasureHelper.measureLineLength(new Coordinate[]{p1, p2}, SpatialReferenceSystem.WGS84.srid);
        currentScale = UnitsConverter.convertLength(currentScale, LengthUnits.METER, units);

        return currentScale;
    }

    /**
     * Turns a ground length in the given unit into a length in map units at scaleCenter: it finds
     * the point that distance away on a bearing of 90 degrees, builds a line from the center to it
     * and returns that line's length in map units.
     */
    private double realUnitsToMapUnits(MapPoint scaleCenter, double length, LengthUnits units) {
        double realWidth;
        MapPoint p1;

        GeometryFactory gf = new GeometryFactory();

        Coordinate coord1;
        LineString geom1;
        boolean shouldTransform = shouldTransform();
        if (shouldTransform) {
            // getVerticalTilesAlignment decides the axis order. When false, the center is
            // transformed as (x, y) and the computed point's components are swapped into the line.
            // When true, or without transformations, x and y are swapped before use and the point
            // is taken as returned.
            if (!mapRefSys.getVerticalTilesAlignment()) {
                coord1 = transformationToWgs84.getTransformation().transform(new Coordinate(scaleCenter.x, scaleCenter.y));
                p1 = MeasureHelper.calcCoordsAtDistance(Math.toRadians(coord1.y), Math.toRadians(coord1.x),
                        UnitsConverter.convertLength(length, units, LengthUnits.METER), Math.toRadians(90));
                geom1 = gf.createLineString(new Coordinate[]{coord1, new Coordinate(p1.y, p1.x)});
            } else {
                coord1 = transformationToWgs84.getTransformation().transform(new Coordinate(scaleCenter.y, scaleCenter.x));
                geom1 = null;
                p1 = null;
            }
        } else {
            coord1 = new Coordinate(scaleCenter.y, scaleCenter.x);
            geom1 = null;
            p1 = null;
        }

        if (p1 == null) {
            p1 = MeasureHelper.calcCoordsAtDistance(Math.toRadians(coord1.x), Math.toRadians(coord1.y),
                    UnitsConverter.convertLength(length, units, LengthUnits.METER), Math.toRadians(90));
        }
        if (geom1 == null) {
            geom1 = gf.createLineString(new Coordinate[]{coord1, new Coordinate(p1.x, p1.y)});
        }

        // Transforms the whole line back to map units before taking its length; without
        // transformations the length is in raw coordinate units.
        if (shouldTransform()) {
            realWidth = transformationToMapUnits.getTransformation().transform(geom1).getLength();
        } else {
            realWidth = geom1.getLength();
        }

        return realWidth;
    }

    private String getScaleText(int scale, LengthUnits units) {
        return UnitsConverter.prepareSimplifiedLengthString(context, scale, units);
    }

    /**
     * Rounds a length up to the next 1, 2 or 5 times a power of ten: 370 becomes 3.7 after two
     * divisions and then 500, and 7 becomes 10. Values of 1 or less give 1. NaN skips the loop and
     * fails every comparison, so it returns 0.
     */
    private int getSimpleScale(double scale) {
        int dec = 0;
        double result;

        // Stops once the mantissa is 9 or less, so a value such as 9.5 is divided to 0.95 and
        // rounds to the next power of ten.
        while (scale > 9) {
            dec++;
            scale /= 10;
        }

        if (scale <= 1.0) {
            result = Math.pow(10, dec) * 1.0;
        } else if (scale <= 2.0) {
            result = Math.pow(10, dec) * 2.0;
        } else if (scale <= 5.0) {
            result = Math.pow(10, dec) * 5.0;
        } else if (scale > 5.0) {
            result = Math.pow(10, dec) * 1.0;
            result *= 10;
        } else {
            return 0;
        }
        return (int) result;
    }

    /**
     * Next value up in the 1-2-5 series: 1000 becomes 2000 and 500 becomes 1000; a mantissa other
     * than 1, 2 or 5 gives back roughly the input.
     */
    private int scaleUp(double scale) {
        double mantissa;
        int dec = 0;
        double result;

        while (scale > 9) {
            dec++;
            scale /= 10;
        }

        // Exact equality holds here because the inputs come from getSimpleScale, whose values
        // divide down exactly to 1, 2 or 5.
        if (scale == 1) {
            mantissa = 2;
        } else if (scale == 2) {
            mantissa = 5;
        } else if (scale == 5) {
            mantissa = 1;
            dec++;
        } else {
            mantissa = scale;
        }

        result = mantissa * Math.pow(10, dec);

        return (int) result;
    }

    /**
     * Next value down in the series: 500 becomes 200 and 1000 becomes 500; an input of 1 gives
     * 0.5, which the int cast turns into 0.
     */
    private int scaleDown(double scale) {
        double mantissa;
        int dec = 0;
        double result;

        while (scale > 9) {
            dec++;
            scale /= 10;
        }

        if (scale == 1) {
            mantissa = 5;
            dec--;
        } else if (scale == 2) {
            mantissa = 1;
        } else if (scale == 5) {
            mantissa = 2;
        } else {
            mantissa = scale;
        }

        result = mantissa * Math.pow(10, dec);

        return (int) result;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled(MapComponent mapComponent) {
        return this.enabled;
    }

    @Override
    public String getTag() {
        return TAG;
    }

}
