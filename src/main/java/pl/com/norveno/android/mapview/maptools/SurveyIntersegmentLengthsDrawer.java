/*
 * Draws the length of each segment of a measured line or polygon as a haloed text label on the
 * canvas. It reads the first row of the polygon layer, or of the line layer when the polygon layer
 * has no rows. Each pair of consecutive coordinates is clipped to the map extent and measured. Its
 * label goes at the screen position of the visible part's centroid and is stored in a fresh
 * quadtree, keyed by the text envelope. Overlapping labels are then thinned so the longer
 * segment's label survives, and the labels left within the canvas are drawn.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Pair;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.index.SpatialIndex;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Draws the length of each survey segment on the map canvas.
 */
public class SurveyIntersegmentLengthsDrawer {
    private final MemoryMapLayer<LineString, Object> measureLineLayer;
    private final MemoryMapLayer<Polygon, Object> measurePolygonLayer;
    private final GeometryFactory geometryFactory;

    private final Paint textPaint;
    private final Paint textHaloPaint;

    public SurveyIntersegmentLengthsDrawer(Resources resources,
            MemoryMapLayer<LineString, Object> measureLineLayer,
            MemoryMapLayer<Polygon, Object> measurePolygonLayer,
            GeometryFactory geometryFactory) {
        this.measureLineLayer = measureLineLayer;
        this.measurePolygonLayer = measurePolygonLayer;
        this.geometryFactory = geometryFactory;
        // Both paints share the label text size, so bounds measured with the halo paint match the
        // drawn text.
        textPaint = prepareTextPaint(resources);
        textHaloPaint = prepareTextHaloPaint(resources);
    }

    private Paint prepareTextPaint(Resources resources) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(resources.getColor(R.color.survey_intersegment_label_color));
        paint.setTextSize(resources.getDimension(R.dimen.survey_intersegment_label_size));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        return paint;
    }

    private Paint prepareTextHaloPaint(Resources resources) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(resources.getColor(R.color.survey_intersegment_label_halo_color));
        paint.setTextSize(resources.getDimension(R.dimen.survey_intersegment_label_size));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The halo is the same text drawn underneath with a wide stroke at alpha 192 of 255,
        // giving a partly transparent outline.
        paint.setStrokeWidth(resources.getDimension(R.dimen.survey_intersegment_label_halo_size));
        paint.setAlpha(192);
        return paint;
    }

    public void drawIntersegmentsLengths(Context context, MapViewSettings mapViewSettings, Canvas canvas) {
        MapExtent mapExtent = mapViewSettings.getMapExtentOfCanvas();
        // A new index is built on each call, so labels never carry over between draws.
        SpatialIndex spatialIndex = new Quadtree();
        createSpatialIndexWithAllLabels(context, mapViewSettings, mapExtent, spatialIndex);

        // Label envelopes are in screen pixels, so the search uses the canvas size, not the map
        // extent.
        Envelope canvasEnvelope = new Envelope(0, canvas.getWidth(), 0, canvas.getHeight());
        removeOverlappedLabels(spatialIndex, canvasEnvelope);
        List<LabelToDraw> visibleItems = spatialIndex.query(canvasEnvelope);
        if (visibleItems == null || visibleItems.isEmpty())
            return;

        for (LabelToDraw item : visibleItems) {
            drawLengthLabel(canvas, item);
        }
    }

    /**
     * Calculate lengths for all intersegments and put them into spatial index. Only segments
     * which intersect the map extent get a label.
     *
     * @param appContext           - context
     * @param mapViewSettings      - map view settings
     * @param mapExtent            - map extent
     * @param quadtreeSpatialIndex - spatial index, which result of this method will be stored in
     */
    private void createSpatialIndexWithAllLabels(Context appContext, MapViewSettings mapViewSettings, MapExtent mapExtent, SpatialIndex quadtreeSpatialIndex) {
        Coordinate[] surveyCoordinates = getSurveyCoordinates();
        // n coordinates give n - 1 segments; a polygon ring repeats its first coordinate at the
        // end, so its closing edge is included. An empty coordinate array makes the bound -1 and
        // nothing is labelled.
        for (int i = 0; i < surveyCoordinates.length - 1; i++) {
            LineString segment = geometryFactory.createLineString(new Coordinate[]{surveyCoordinates[i], surveyCoordinates[i + 1]});
            Polygon mapsExtentjtsPolygon = JtsGeometryHelper.createPolygonFromExtent(mapExtent);
            // Intersecting with the extent polygon clips the segment to the visible map; a segment
            // fully outside yields an empty geometry and is skipped.
            Geometry segmentPart = mapsExtentjtsPolygon.intersection(segment);
            if (visibleIntersectionExists(segmentPart)) {
                if (isLineString(segmentPart)) {
                    // The length is of the whole segment, while the label is placed on the clipped
                    // part, so a partly visible segment still shows its full length.
                    double length = MeasureHelper.measureLineLength(segment.getCoordinates(), mapViewSettings.getMapReferenceSystem().getSRID());
                    addLabelToSpatialIndex(i, appContext, mapViewSettings, segmentPart, quadtreeSpatialIndex, length);
                } else if (isMultiLineString(segmentPart)) {
                    // For a multi-part result only the first component is measured, but the label
                    // position uses the centroid of all parts.
                    Geometry geometry = segmentPart.getGeometryN(0);
                    double length = MeasureHelper.measureLineLength(geometry.getCoordinates(), mapViewSettings.getMapReferenceSystem().getSRID());
                    addLabelToSpatialIndex(i, appContext, mapViewSettings, segmentPart, quadtreeSpatialIndex, length);
                }
            }
        }
    }

    /**
     * Remove overlapped labels. Of two overlapping labels the one with the bigger length value is kept.
     *
     * @param spatialIndex  - spatial index with all labels (including overlapped)
     * @param screenExtents - screen env, labels outside the screen are no-visible
     */
    private void removeOverlappedLabels(SpatialIndex spatialIndex, Envelope screenExtents) {
        // force stays true only after a pass in which no examined label had to remove itself; at
        // most 100 passes bound the work.
        boolean force = false;
        int tries = 0;
        int maxTries = 100;
        while (!force && maxTries > tries) {
            tries++;
            // Quadtree queries may return items whose envelopes do not actually intersect the
            // search envelope, which is why getLabelsToRemove tests intersection again.
            List<LabelToDraw> allItems = spatialIndex.query(screenExtents);
            force = true;
            List<LabelToDraw> toRemove = new ArrayList<>();
            for (LabelToDraw labelToDraw : allItems) {
                List<LabelToDraw> names = spatialIndex.query(labelToDraw.envelope);
                // The label finds itself in its own query; equals compares segment index,
                // coordinate and envelope.
                names.remove(labelToDraw);
                if (names.isEmpty()) {
                    continue;
                }
                Pair<Boolean, List<LabelToDraw>> overlapped = getLabelsToRemove(labelToDraw, names);
                // Labels beaten by the examined one are gathered and removed only after the loop,
                // so the index is not changed while its query results are iterated.
                toRemove.addAll(overlapped.second);
                if (overlapped.first) {
                    force = false;
                    // The examined label lost to a longer one, so the pass stops, removes what was
                    // collected and rescans the updated index.
                    break;
                }
            }
            //clean out of spatial index
            for (LabelToDraw item : toRemove) {
                removeLabelByEnvelope(spatialIndex, item.envelope, item);
            }
        }
    }

    /**
     * Method tries to find collision between label and items on list, if collision exists then
     * compare their values and decide which should be removed (label with smaller value)
     *
     * @return - In first parameter true if the given label itself has to be removed; then the whole
     * operation has to be repeated. In second parameter is list with labels to remove
     */
    private Pair<Boolean, List<LabelToDraw>> getLabelsToRemove(LabelToDraw labelToDraw, List<LabelToDraw> items) {
        List<LabelToDraw> labelsToRemove = new ArrayList<>();
        boolean collisionFound = false;
        for (LabelToDraw item : items) {
            if (!item.envelope.intersects(labelToDraw.envelope)) {
                continue;
            }
            // Ties keep the examined label. Example: a label of 120 overlapping 80 and then 150
            // first marks 80, then marks itself and stops, so both go.
            if (labelToDraw.value >= item.value) {
                labelsToRemove.add(item);
            } else {
                labelsToRemove.add(labelToDraw);
                collisionFound = true;
                break;
            }
        }
        return new Pair<>(collisionFound, labelsToRemove);
    }

    private void drawLengthLabel(Canvas canvas, LabelToDraw labelItem) {
        // The halo is drawn first so the main text paints over it.
        canvas.drawText(labelItem.label, ((float) labelItem.coordinate.x), (float) labelItem.coordinate.y, textHaloPaint);
        canvas.drawText(labelItem.label, ((float) labelItem.coordinate.x), (float) labelItem.coordinate.y, textPaint);
    }

    private void removeLabelByEnvelope(SpatialIndex spatialIndex, Envelope envelope, LabelToDraw labelToDraw) {
        spatialIndex.remove(envelope, labelToDraw);
    }

    private Coordinate[] getSurveyCoordinates() {
        if (drawByPolygon()) {
            // Only row 0 is read, and the polygon layer wins when both layers have rows.
            return measurePolygonLayer.getRow(0).geometry.getCoordinates();
        } else if (drawByLine()) {
            return measureLineLayer.getRow(0).geometry.getCoordinates();
        }
        // With no rows in either layer an empty array is returned and no labels are drawn.
        return new Coordinate[0];
    }

    private void addLabelToSpatialIndex(int index, Context context, MapViewSettings mapViewSettings, Geometry part, SpatialIndex quadtreeSpatialIndex, double length) {
        String distanceString = MeasureHelper.getLengthWithUnit(context, length, LengthUnits.METER);
        Point centroid = part.getCentroid();
        PointF pointOnCanvas = mapViewSettings.screenCoordsFromMapCoords(centroid.getX(), centroid.getY());
        Rect textBounds = new Rect();
        // Text bounds are relative to the baseline origin, with a negative top, so offsetting them
        // by the centroid's screen point gives the envelope used for collision checks.
        textHaloPaint.getTextBounds(distanceString, 0, distanceString.length(), textBounds);
        // rectangle represents space of future labels

        RectF rectangle = new RectF(textBounds);
        rectangle.offset(pointOnCanvas.x, pointOnCanvas.y);

        Envelope envelope = new Envelope(rectangle.left, rectangle.right, rectangle.top, rectangle.bottom);
        quadtreeSpatialIndex.insert(
                envelope,
                new LabelToDraw(
                        index,
                        distanceString,
                        length,
                        new Coordinate(pointOnCanvas.x - textBounds.width() / 2f, pointOnCanvas.y),
                        envelope
                ));
    }

    private boolean visibleIntersectionExists(Geometry segmentPart) {
        return segmentPart != null && !segmentPart.isEmpty();
    }

    private boolean isMultiLineString(Geometry segmentPart) {
        return segmentPart.getGeometryType().equals("MultiLineString");
    }

    private boolean isLineString(Geometry segmentPart) {
        return segmentPart.getGeometryType().equals("LineString");
    }

    private boolean drawByLine() {
        return measureLineLayer != null && measureLineLayer.getRowsCount() > 0;
    }

    private boolean drawByPolygon() {
        return measurePolygonLayer != null && measurePolygonLayer.getRowsCount() > 0;
    }

    private static class LabelToDraw {
        public final Integer id; //segment index
        public final String label;
        public final double value; //segment length
        public final Coordinate coordinate;
        public final Envelope envelope;

        /**
         * @param value = length of the segment
         */
        public LabelToDraw(Integer id, String label, double value, Coordinate coordinate, Envelope envelope) {
            this.id = id;
            this.label = label;
            this.value = value;
            this.coordinate = coordinate;
            this.envelope = envelope;
        }

        /**
         * label and value are left out of equality; together with hashCode, this decides which
         * entry names.remove matches.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LabelToDraw that = (LabelToDraw) o;
            return id.equals(that.id) &&
                    coordinate.equals(that.coordinate) &&
                    envelope.equals(that.envelope);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, coordinate, envelope);
        }
    }

}
