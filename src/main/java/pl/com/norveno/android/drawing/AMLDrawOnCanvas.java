package pl.com.norveno.android.drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.index.SpatialIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import pl.com.norveno.android.libs.commons.graphics.TextOnCanvasHelper;
import pl.com.norveno.android.mapview.commons.MapPerspective;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.TextSymbolizer;

/**
 * Utility class encapsulating methods for drawing a geometries on a raster.
 */
public final class AMLDrawOnCanvas {
    static final String TAG = "AMLDrawOnCanvas";
    static final boolean DEBUG = false;
    /**
     * Class-wide lock, so at most one thread at a time draws a pattern-filled polygon; plain fills
     * and strokes do not take it.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();

    /**
     * Holds only static helpers, so instances are never needed.
     */
    private AMLDrawOnCanvas() {
    }


    /**
     * Draws all line strings on given raster drawable. Style information and perspective is provided separately.
     *
     * @param canvas A raster drawable to draw on.
     * @param mapPerspective Context used to reference geometry position in regard to information stored in symbolizer.
     * @param style root symbolizer used to describe LineString and MultiLineString geometry
     * @param geometries geographic geometries to be drawn on raster.
     */
    public static void drawLineStrings(Canvas canvas, MapPerspective mapPerspective, LineSymbolizer style, List<Geometry> geometries) {
        // Every element must be a LineString, or the cast throws ClassCastException; the same
        // holds for the matching casts in the other list methods.
        for (int i = 0; i < geometries.size(); i++) {
            drawLineString(canvas, mapPerspective, style, (LineString) geometries.get(i));
        }
    }

    public static void drawMultiLineStrings(Canvas canvas, MapPerspective mapPerspective, LineSymbolizer style, List<Geometry> geometries) {
        for (int i = 0; i < geometries.size(); i++) {
            drawMultiLineString(canvas, mapPerspective, style, (MultiLineString) geometries.get(i));
        }
    }

    public static void drawMultiLineString(Canvas canvas, MapPerspective mapPerspective, LineSymbolizer style, MultiLineString multiLineString) {
        for (int i = 0; i < multiLineString.getNumGeometries(); i++) {
            drawLineString(canvas, mapPerspective, style, (LineString) multiLineString.getGeometryN(i));
        }
    }

    public static void drawMultiPolygons(Canvas canvas, MapPerspective mapPerspective, PolygonSymbolizer style, List<Geometry> geometries) {
        for (int i = 0; i < geometries.size(); i++) {
            drawMultiPolygon(canvas, mapPerspective, style, (MultiPolygon) geometries.get(i));
        }
    }

    public static void drawMultiPolygon(Canvas canvas, MapPerspective mapPerspective, PolygonSymbolizer style, MultiPolygon multiPolygon) {
        for (int i = 0; i < multiPolygon.getNumGeometries(); i++) {
            drawPolygon(canvas, mapPerspective, style, (Polygon) multiPolygon.getGeometryN(i));
        }
    }

    public static void drawPolygons(Canvas canvas, MapPerspective mapPerspective, PolygonSymbolizer style, List<Geometry> geometries) {
        for (int i = 0; i < geometries.size(); i++) {
            drawPolygon(canvas, mapPerspective, style, (Polygon) geometries.get(i));
        }
    }

   /**
     * Draws the tip of the line string using the given point symbolizer.
     *
     * @param canvas A raster drawable to draw on.
     * @param mapPerspective Context used to reference geometry position in regard to information stored in symbolizer.
     * @param style point symbolizer used to draw the tip of the line
     * @param lineString geographic line string to be drawn on raster.
     */
    public static void drawTipOfLine(Canvas canvas, MapPerspective mapPerspective, PointSymbolizer style, LineString lineString) {
        DrawGeometry.drawTipOfLine(canvas, mapPerspective, style, lineString);
    }

    public static void drawTipOfLine(Canvas canvas, MapPerspective mapPerspective, PointSymbolizer style, MultiLineString multiLineString) {
        for (int i = 0; i < multiLineString.getNumGeometries(); i++) {
            drawTipOfLine(canvas, mapPerspective, style, (LineString) multiLineString.getGeometryN(i));
        }
    }

    /**
     * Draws all point on given raster drawable. Styles information and perspective is provided separately.
     *
     * @param canvas A raster drawable to draw on.
     * @param mapPerspective Context used to reference geometry position in regard to information stored in symbolizer.
     * @param style root symbolizer used to describe Point and MultiPoint geometry
     * @param styleText text symbolizer, must be null as it is not supported
     * @param geometries geographic geometries to be drawn on raster.
     */
    public static void drawPoints(Canvas canvas, MapPerspective mapPerspective, PointSymbolizer style, TextSymbolizer styleText, List<Geometry> geometries) {
        // A non-null text symbolizer is rejected with IllegalStateException before any point is
        // drawn.
        if (styleText != null) {
            throw new IllegalStateException("styleText!=null is temporary not supported.");
        } else {
            for (int i = 0; i < geometries.size(); i++) {
                drawPoint(canvas, mapPerspective, style, (Point) geometries.get(i));
            }
        }
    }

    /**
     * Draws a LineString on a raster drawable.
     *
     * @param canvas A raster drawable to draw on.
     * @param mapPerspective Context used to reference geometry position in regard to information stored in symbolizer.
     * @param style root symbolizer used to describe LineString and MultiLineString geometry
     * @param lineString geographic line string object to be drawn on raster.
     */
    public static void drawLineString(Canvas canvas, MapPerspective mapPerspective, LineSymbolizer style, LineString lineString) {
        // A zero stroke width would make Android draw a one-pixel hairline, so it is treated here
        // as "draw no line" instead.
        if (style.getLineStrokePaint() == null || style.getLineStrokePaint().getStrokeWidth() == 0 ) {
            return;
        }
        Coordinate[] coords = lineString.getCoordinates();
        // A path needs at least two vertices to form a segment; empty and single-point lines are
        // skipped.
        if (coords.length <= 1) {
            return;
        }

        PointF tmp = new PointF(0, 0);
        Path path = new Path();
        // Reserving one slot per vertex avoids growing the path while it is built.
        path.incReserve(coords.length);

        mapPerspective.updateCanvasPosition(coords[0], tmp);
        path.moveTo(tmp.x, tmp.y);
        for (int i = 1; i < coords.length; i++) {
            mapPerspective.updateCanvasPosition(coords[i], tmp);
            path.lineTo(tmp.x, tmp.y);
        }
        canvas.drawPath(path, style.getLineStrokePaint());
    }

    /**
     * Draws all point on given raster drawable. Styles information and perspective is provided separately.
     *
     * @param canvas A raster drawable to draw on.
     * @param mapPerspective Context used to reference geometry position in regard to information stored in symbolizer.
     * @param style root symbolizer used to describe Point and MultiPoint geometry
     * @param multiPoint geographic MultiPoint to be drawn on raster.
     */
    public static void drawMultiPoint(Canvas canvas, MapPerspective mapPerspective, PointSymbolizer style, MultiPoint multiPoint) {
        for (int i = 0; i < multiPoint.getNumGeometries(); i++) {
            drawPoint(canvas, mapPerspective, style, (Point) multiPoint.getGeometryN(i));
        }
    }

    /**
     * Draws all geographic Point on given raster drawable. Style information and perspective is provided separately.
     *
     * @param canvas A raster drawable to draw on.
     * @param mapPerspective Context used to reference geometry position in regard to information stored in symbolizer.
     * @param style root symbolizer used to describe Point and MultiPoint geometry
     * @param point geographic point object to be drawn on raster.
     */
    public static void drawPoint(Canvas canvas, MapPerspective mapPerspective, PointSymbolizer style, Point point) {
        DrawGeometry.drawPointOnCanvas(canvas, mapPerspective.toCanvasPosition(point.getCoordinate()), style);
    }

    /**
     * Draws a geographic polygon on a raster drawable.
     *
     * @param canvas A raster drawable to draw on.
     * @param mapPerspective Context used to reference geometry position in regard to information stored in symbolizer.
     * @param style root symbolizer used to describe Polygon and MultiPolygon geometry
     * @param polygon geographic polygon to be drawn on raster.
     */
    public static void drawPolygon(Canvas canvas, MapPerspective mapPerspective, PolygonSymbolizer style, Polygon polygon) {
        // For a JTS Polygon this runs once, with getGeometryN(0) returning the polygon itself.
        for (int i = 0; i < polygon.getNumGeometries(); i++) {
            drawSubPolygon(canvas, mapPerspective, style, (Polygon) polygon.getGeometryN(i));
        }
    }

    /**
     * Draws a geographic polygon on a raster drawable.
     *
     * @param canvas A raster drawable to draw on.
     * @param mapPerspective Context used to reference geometry position in regard to information stored in symbolizer.
     * @param style root symbolizer used to describe Polygon and MultiPolygon geometry
     * @param polygon geographic polygon to be drawn on raster.
     */
    private static void drawSubPolygon(Canvas canvas, MapPerspective mapPerspective, PolygonSymbolizer style, Polygon polygon) {

        // With neither a fill nor a stroke paint there is nothing to draw, so no path is built.
        if (style.getPolygonFillPaint() == null && style.getPolygonStrokePaint() == null) {
            return;
        }

        // The exterior ring comes first and is followed by every interior ring, all as contours of
        // a single path.
        List<Coordinate[]> coords = new ArrayList<Coordinate[]>();
        coords.add(polygon.getExteriorRing().getCoordinates());
        for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
            coords.add(polygon.getInteriorRingN(i).getCoordinates());
        }

        Path path = new Path();
        for(int pathIdx=0;pathIdx<coords.size();pathIdx++){
            Coordinate[] currCoords = coords.get(pathIdx);
            // An empty ring adds no contour, but the loop still goes on to the remaining rings.
            if (currCoords.length > 0) {
                PointF tmp = new PointF();
                Path pathCurr = new Path();
                pathCurr.incReserve(currCoords.length);
                mapPerspective.updateCanvasPosition(currCoords[0], tmp);
                pathCurr.moveTo(tmp.x, tmp.y);
                for (int i = 1; i < currCoords.length; i++) {
                    mapPerspective.updateCanvasPosition(currCoords[i], tmp);
                    pathCurr.lineTo(tmp.x, tmp.y);
                }
                path.addPath(pathCurr);
            }
            path.close();
        }
        // EVEN_ODD makes interior rings render as holes whatever their winding direction.
        path.setFillType(Path.FillType.EVEN_ODD);

        if (style.getPolygonFillPaint() != null) {
            boolean hasPatternFill = style.hasPatternFill();
            if (hasPatternFill) {
                LOCK.lock();
            }

            // The fill is drawn before the stroke, so the outline stays on top of the fill.
            canvas.drawPath(path, style.getPolygonFillPaint());

            if (hasPatternFill) {
                LOCK.unlock();
            }
        }

        if (style.getPolygonStrokePaint() != null) {
            canvas.drawPath(path, style.getPolygonStrokePaint());
        }
    }

    /**
     * Draw labels onto canvas, checking if they will fit onto canvas considering overlapping and such
     *
     * @param styles text symbolizers used to draw the label
     * @param labelData label to be drawn on the canvas
     * @param labelsSpatialIndex spatial index with already drawn boxes, this method will add its own boxes into it to be checked
     */
    public static void drawText(Canvas canvas, MapPerspective mapPerspective, List<TextSymbolizer> styles, AMLLabelData labelData, SpatialIndex labelsSpatialIndex) {
        PointF labelAnchorPoint = new PointF();
        for (TextSymbolizer style : styles) {

            // Prefix and suffix are joined around the text, then trimmed, so empty parts leave no
            // stray spaces.
            String textToDisplay = (style.getLabelContent().getPrefix() + labelData.text + style.getLabelContent().getSuffix()).trim();
            // The halo paint, when present, is the one used to measure the label; otherwise the
            // label paint is used.
            Paint sizePaint;
            if (style.getLabelHaloPaint() != null) {
                sizePaint = style.getLabelHaloPaint();
            } else {
                sizePaint = style.getLabelPaint();
            }
            Rect textBoundsRect = TextOnCanvasHelper.calculateBoundsOfLabel(textToDisplay, sizePaint);
            // The box is shifted by the displacement before the fit check; the Y shift is taken
            // back out when the baseline offset is computed below.
            textBoundsRect.offset(style.getDisplacementX().intValue(), style.getDisplacementY().intValue());

            // -------------------------- fitting section --------------------------

            if (!TextOnCanvasHelper.sizeFitsOnScreen(textBoundsRect, canvas.getWidth(), canvas.getHeight())) {
                try {
                    // The wrapped text is kept only if its new bounds fit; otherwise only this
                    // symbolizer is skipped and the next one is tried.
                    String wrappedTextToDisplay = TextOnCanvasHelper.wrapTextIfNecessary(textToDisplay, sizePaint, canvas.getWidth());
                    textBoundsRect = TextOnCanvasHelper.calculateBoundsOfLabel(wrappedTextToDisplay, sizePaint);
                    // because we changed width of the label, we have to check it again
                    if (!TextOnCanvasHelper.sizeFitsOnScreen(textBoundsRect, canvas.getWidth(), canvas.getHeight())) {
                        continue;
                    }
                    textToDisplay = wrappedTextToDisplay;   // save only if it fits
                } catch (TextOnCanvasHelper.TextWillNeverFitException e) {
                    continue;
                }
            }

            mapPerspective.updateCanvasPosition(labelData.coordinate, labelAnchorPoint);
            float anchorOffsetX, anchorOffsetY;
            // Line labels are centred horizontally with their bottom on the anchor, e.g. width 80
            // and height 20 put the box left 40 and up 20 from the anchor.
            if (labelData.labelType == AMLLabelData.LABEL_TYPE_LINE) {
                anchorOffsetX = textBoundsRect.width() / 2;  // calculate offset for center top
                anchorOffsetY = textBoundsRect.height();    // calculate offset for center top
            } else {
                // Anchor fractions scale the size, e.g. anchor (0.5, 1) on an 80x20 box shifts it
                // left 40 and up 20.
                anchorOffsetX = textBoundsRect.width() * style.getLabelAnchorPointX();  // offset from the symbolizer's anchor point
                anchorOffsetY = textBoundsRect.height() * style.getLabelAnchorPointY();    // offset from the symbolizer's anchor point
            }
            RectF displacedTextBounds = new RectF(textBoundsRect);
            // y is the box bottom before the Y displacement, i.e. the distance from the baseline
            // down to the box bottom; drawing at bottom - y puts the baseline there.
            float y = displacedTextBounds.bottom - style.getDisplacementY().intValue(); //  getting baseline position
            displacedTextBounds.offsetTo(labelAnchorPoint.x, labelAnchorPoint.y);
            displacedTextBounds.offset(-anchorOffsetX, -anchorOffsetY); // move label rect to the anchor point and apply anchor offset
            PointF rotationCenterPoint = new PointF(displacedTextBounds.centerX(), displacedTextBounds.centerY());
            // For rotated labels the fit and overlap checks use the axis-aligned bounds of the
            // rotated box, which is larger than the unrotated one.
            RectF displacedRotatedSubject = new RectF(displacedTextBounds);
            // Rotation is kept in 0..360 by AMLLabelData, so 0 means no rotation.
            if (labelData.rotation > 0) {
                Matrix rotationMatrix = new Matrix();
                rotationMatrix.setRotate(labelData.rotation, rotationCenterPoint.x, rotationCenterPoint.y);
                rotationMatrix.mapRect(displacedRotatedSubject);
            }

            if (!TextOnCanvasHelper.positionFitsOnScreen(displacedRotatedSubject, canvas.getWidth(), canvas.getHeight())) { // check whether label is completely fit on canvas ...
                // Line labels are never moved onto the canvas; other labels may be moved only if
                // the distance needed is within the symbolizer's maximum displacement.
                if (labelData.labelType == AMLLabelData.LABEL_TYPE_LINE // if it's a label for a line, don't fit anything
                        || TextOnCanvasHelper.shortestDistanceToContain(displacedRotatedSubject, canvas.getWidth(), canvas.getHeight()) > style.getMaxDisplacement()) {  // if it doesn't fit on canvas, then check if no further than the maximum displacement
                    continue;
                }
                TextOnCanvasHelper.fitLabelOnCanvas(displacedRotatedSubject, displacedTextBounds, labelData.rotation, canvas.getWidth(), canvas.getHeight());
            }

            // check if there's another label in it's place
            if (isOverlapping(displacedRotatedSubject, style, labelsSpatialIndex)) {
                continue;
            }

            if (labelData.rotation > 0) {
                // The canvas is rotated about the same centre used for the bounds, and every save
                // here is matched by the restore below.
                canvas.save();
                canvas.rotate(labelData.rotation, rotationCenterPoint.x, rotationCenterPoint.y);
            }

            // Screen y grows downward, so a positive Y displacement moves the label up.
            displacedTextBounds.offset(style.getDisplacementX().intValue(), -style.getDisplacementY().intValue()); // apply displacement

            // finally, draw the label!
            if (textToDisplay.contains("\n")) { // multiline label needs special treatment... sorry for the code duplicity :-/
                // The halo is four copies of the text shifted by the halo radius left, right, up
                // and down, drawn before the main text so that the text covers them.
                if (style.getLabelHaloPaint() != null) {
                    TextOnCanvasHelper.drawMultilineText(canvas, textToDisplay, displacedTextBounds.left - style.getLabelHaloRadius(), displacedTextBounds.bottom, true, style.getLabelHaloPaint());
                    TextOnCanvasHelper.drawMultilineText(canvas, textToDisplay, displacedTextBounds.left + style.getLabelHaloRadius(), displacedTextBounds.bottom, true, style.getLabelHaloPaint());
                    TextOnCanvasHelper.drawMultilineText(canvas, textToDisplay, displacedTextBounds.left, displacedTextBounds.bottom - style.getLabelHaloRadius(), true, style.getLabelHaloPaint());
                    TextOnCanvasHelper.drawMultilineText(canvas, textToDisplay, displacedTextBounds.left, displacedTextBounds.bottom + style.getLabelHaloRadius(), true, style.getLabelHaloPaint());
                }
                TextOnCanvasHelper.drawMultilineText(canvas, textToDisplay, displacedTextBounds.left, displacedTextBounds.bottom,
                        true, style.getLabelPaint());
            } else { // single line text
                if (style.getLabelHaloPaint() != null) {
                    canvas.drawText(textToDisplay, displacedTextBounds.left - style.getLabelHaloRadius(), displacedTextBounds.bottom - y, style.getLabelHaloPaint());
                    canvas.drawText(textToDisplay, displacedTextBounds.left + style.getLabelHaloRadius(), displacedTextBounds.bottom - y, style.getLabelHaloPaint());
                    canvas.drawText(textToDisplay, displacedTextBounds.left, displacedTextBounds.bottom - y - style.getLabelHaloRadius(), style.getLabelHaloPaint());
                    canvas.drawText(textToDisplay, displacedTextBounds.left, displacedTextBounds.bottom - y + style.getLabelHaloRadius(), style.getLabelHaloPaint());
                }
                canvas.drawText(textToDisplay, displacedTextBounds.left, displacedTextBounds.bottom - y, style.getLabelPaint());
            }

            if (labelData.rotation > 0) { // return from the rotation
                canvas.restore(); // return rotation and reset all settings to standard
            }
        }
    }

    /**
     * Test whether feature label is overlapping with another labels, that were already drawn
     *
     * @param labelRect label rect to test
     * @return true if labelSpace is overlapping with another label, in all other cases False
     */
    private static boolean isOverlapping(RectF labelRect, TextSymbolizer style, SpatialIndex labelsSpatialIndex) {
        // A null index or a negative space-around setting turns collision checks off, and such
        // labels are never added to the index.
        if (labelsSpatialIndex == null || style.getLabelSpaceAround() < 0) { // if no collision detection is required
            return false;
        }

        // Create envelope from labelSpace
        Envelope labelEnvelope = new Envelope(labelRect.left, labelRect.right, labelRect.top, labelRect.bottom);

        // Query list of overlapping regions
        List queryResult = labelsSpatialIndex.query(labelEnvelope);

        // Test if there is any labels overlapping
        if (queryResult != null && !queryResult.isEmpty()) {
            // query() may return candidates that only share index nodes, so each one is checked
            // with a real envelope intersection test.
            for (Object obj : queryResult) {
                Envelope env = (Envelope) obj;
                if (env.intersects(labelEnvelope)) {
                    return true;
                }
            }
        }
        // Add current label space into spatial index
        labelsSpatialIndex.insert(labelEnvelope, labelEnvelope);
        return false;
    }
}
