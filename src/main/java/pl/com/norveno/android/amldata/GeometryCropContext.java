/*
 * Builds a rectangular crop area around a map extent and cuts geometries to it. The constructor
 * can widen the extent on every side by a tenth of its diameter. It then clamps the result to the
 * reference system's full extent and hands that envelope to a GeometryClipper. It also keeps the
 * unwidened envelope and the centroid of the crop rectangle; all fields are set once in the
 * constructor.
 */
package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import pl.com.norveno.android.geo.GeometryClipper;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

public class GeometryCropContext {

    /**
     * Divisor of the extent diameter that gives the margin added on each side.
     */
    private static final int EXTENT_GEOM_MARGIN_FRACTION = 10;

    private final Envelope extentGeomEnvelope;
    private final Envelope envelopeNoBuffer;
    private final Coordinate extentCentroid;

    private final GeometryClipper geometryClipper;

    public GeometryCropContext(final MapExtent extent, final MapReferenceSystem spatialReferenceSystem) {
        this(extent, true, spatialReferenceSystem);
    }

    public GeometryCropContext(final MapExtent extent, boolean addPolygonBuffer, final MapReferenceSystem spatialReferenceSystem) {
        // For example, if getDiameter() returns 1000 the margin is 100, so an extent spanning 0 to
        // 1000 on x grows to -100 to 1100 before clamping.
        final double bufferSize = (addPolygonBuffer)?(extent.getDiameter() / EXTENT_GEOM_MARGIN_FRACTION):0;
        // Each bound is clamped to the full extent of the reference system, so the crop area never
        // reaches beyond it.
        final double extentGeomMinX = Math.max(extent.getMinX() - bufferSize, spatialReferenceSystem.getFullExtent().getMinX());
        final double extentGeomMaxX = Math.min(extent.getMaxX() + bufferSize, spatialReferenceSystem.getFullExtent().getMaxX());
        final double extentGeomMinY = Math.max(extent.getMinY() - bufferSize, spatialReferenceSystem.getFullExtent().getMinY());
        final double extentGeomMaxY = Math.min(extent.getMaxY() + bufferSize, spatialReferenceSystem.getFullExtent().getMaxY());
        final Coordinate[] coordinates = new Coordinate[] {new Coordinate(extentGeomMinX, extentGeomMinY),
                new Coordinate(extentGeomMaxX, extentGeomMinY), new Coordinate(extentGeomMaxX, extentGeomMaxY),
                new Coordinate(extentGeomMinX, extentGeomMaxY), new Coordinate(extentGeomMinX, extentGeomMinY)};
        final GeometryFactory gf = new GeometryFactory();
        final LinearRing linearRing = gf.createLinearRing(coordinates);
        final Polygon extentPoly = new Polygon(linearRing, null, gf);
        this.extentGeomEnvelope = extentPoly.getEnvelopeInternal();
        // With no margin, the unbuffered envelope is the same object as the buffered one, so it is
        // the clamped extent rather than the raw one; with a margin, it is built from the raw,
        // unclamped extent.
        if (bufferSize > 0) {
            this.envelopeNoBuffer = createInternalEnvelope(extent);
        }
        else {
            this.envelopeNoBuffer = this.extentGeomEnvelope;
        }
        // The centroid comes from the clamped, widened rectangle, so it can differ from the centre
        // of the raw extent when clamping cut one side.
        this.extentCentroid = extentPoly.getCentroid().getCoordinate();
        this.geometryClipper = new GeometryClipper(extentGeomEnvelope);
    }

    private Envelope createInternalEnvelope(final MapExtent extent) {
        final Coordinate[] coordinates = new Coordinate[] {
            new Coordinate(extent.getMinX(), extent.getMinY()),
            new Coordinate(extent.getMaxX(), extent.getMinY()),
            new Coordinate(extent.getMaxX(), extent.getMaxY()),
            new Coordinate(extent.getMinX(), extent.getMaxY()),
            new Coordinate(extent.getMinX(), extent.getMinY())};
        final GeometryFactory gf = new GeometryFactory();
        final LinearRing linearRing = gf.createLinearRing(coordinates);
        final Polygon poly = new Polygon(linearRing, null, gf);
        return poly.getEnvelopeInternal();
    }

    /**
     * A point is kept or dropped whole by testing it against the clipper bounds: the same instance
     * is returned when it is inside and null when it is outside; every other geometry is passed to
     * the clipper.
     */
    public Geometry getCroppedGeometry(final Geometry source) {
        if (source instanceof Point) {
            final Point point = (Point) source;
            if (!geometryClipper.getBounds().contains(point.getX(), point.getY())) {
                return null;
            }
            else {
                return source;
            }
        }
        return geometryClipper.clip(source, false);
    }

    public Envelope getExtentGeomEnvelope() {
        return extentGeomEnvelope;
    }

    public Envelope getExtentGeomEnvelopeNoBuffer() {
        return envelopeNoBuffer;
    }

    public Coordinate getExtentCentroid() {
        return extentCentroid;
    }
}
