/*
 * Builds JTS geometries from a survey's coordinate list and edits that list in place. Validation
 * runs the vertex-count, self-intersection and reference-system checks in turn and stops at the
 * first error. Geometry is built per operation mode, and polygons are closed by repeating the
 * first vertex. Extents come from the bounding rectangle of the coordinates, and rotation turns
 * every vertex about that rectangle's centroid. Move, rotate and transform change the caller's
 * list, so anyone holding those coordinates sees the new values.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.ObjectModeHelper;
import pl.com.norveno.android.mapview.GeometryUtility;

public class SurveyGeometryHelper {

    /**
     * A new list is built on each call. Order matters: the count check runs first, so the later
     * checks, which build geometry from the list, only see counts within the mode's range.
     */
    private static List<GeometryValidator> getGeometryValidators(){
        List<GeometryValidator> geometryValidators = new ArrayList<GeometryValidator>();
        geometryValidators.add(new VertexValidator());
        geometryValidators.add(new SelfIntersectValidator());
        geometryValidators.add(new ReferenceSystemValidator());   
        
        return geometryValidators;
    }
    
    /**
     * Returns the first non-null error in validator order, or null when every validator passes;
     * validators after a failure are not run.
     */
    public static ValidationError validateGeometry(OperationMode operationMode, List<Coordinate> coordinates,
            int destinationSrid, int currentSrid){        
        ValidationError error = null;
        for(GeometryValidator validator : getGeometryValidators()){
            error = validator.validate(operationMode, coordinates, destinationSrid, currentSrid);
            if(error != null){
                break;
            }
        }
        return error;
    }
    
    /**
     * Picks the mode from the point count alone, trying polygon, then line, then point, so a count
     * inside several ranges takes the first match. Null input or a count outside every range gives
     * null, and the built geometry carries SRID -1.
     */
    public static Geometry prepareAnyGeometry(List<Coordinate> coordinates){
        if(coordinates == null){
            return null;
        }
        int pointsCount = coordinates.size();
        
        if(pointsCount >= OperationMode.MEASURE_POLYGON.minPoints && pointsCount <= OperationMode.MEASURE_POLYGON.maxPoints){
            return prepareGeometry(OperationMode.MEASURE_POLYGON, coordinates, false, -1);
        }
        if(pointsCount >= OperationMode.MEASURE_LINE.minPoints && pointsCount <= OperationMode.MEASURE_LINE.maxPoints){
            return prepareGeometry(OperationMode.MEASURE_LINE, coordinates, false, -1);
        }
        if(pointsCount >= OperationMode.MEASURE_POINT.minPoints && pointsCount <= OperationMode.MEASURE_POINT.maxPoints){
            return prepareGeometry(OperationMode.MEASURE_POINT, coordinates, false, -1);
        }
        return null;
    }
    
    /**
     * Builds a point from the first coordinate only, a line from all of them, or a polygon whose
     * ring is closed by appending a copy of the first vertex, so A, B, C becomes A, B, C, A.
     * asMulti wraps a line or polygon in a one-member collection with the same SRID; a point is
     * never wrapped. Any other mode throws IllegalArgumentException.
     */
    @SuppressWarnings("incomplete-switch")
    public static Geometry prepareGeometry(OperationMode operationMode, List<Coordinate> coordinates, boolean asMulti,
            int srid) {
        GeometryFactory geometryFactory = new GeometryFactory();
        switch (operationMode) {
        case MEASURE_POINT: {
            Point point = geometryFactory.createPoint(coordinates.get(0));
            point.setSRID(srid);
            return point;
        }
        case MEASURE_POLYGON: {
            Coordinate[] points = new Coordinate[coordinates.size() + 1];
            System.arraycopy(coordinates.toArray(new Coordinate[coordinates.size()]), 0, points, 0, coordinates.size());
            points[points.length - 1] = new Coordinate(coordinates.get(0));
            Polygon polygon = geometryFactory.createPolygon(points);
            polygon.setSRID(srid);
            if (asMulti) {
                MultiPolygon multiPolygon = geometryFactory.createMultiPolygon(new Polygon[] { polygon });
                multiPolygon.setSRID(srid);
                return multiPolygon;
            }
            return polygon;
        }
        case MEASURE_LINE: {
            LineString lineString = geometryFactory.createLineString(coordinates.toArray(new Coordinate[coordinates.size()]));
            lineString.setSRID(srid);
            if (asMulti) {
                MultiLineString multiLineString = geometryFactory.createMultiLineString(new LineString[] { lineString });
                multiLineString.setSRID(srid);
                return multiLineString;
            }
            return lineString;
        }
        }
        throw new IllegalArgumentException("Unknown operation mode: " + operationMode.toString());
    }
    
    /**
     * Returns the bounding rectangle of the coordinates as a polygon. When all coordinates
     * coincide, the envelope collapses to a Point and InvalidExtentException is thrown, carrying a
     * zero-size extent at the first coordinate, or null if the array is empty.
     */
    private static Polygon getPolygonOrException(GeometryFactory geometryFactory, Coordinate[] coordinates) throws InvalidExtentException {
        LineString lineString = geometryFactory.createLineString(coordinates);
        Geometry envelope = lineString.getEnvelope();
        if("Point".equals(envelope.getGeometryType())){
            MapExtent extent = null;
            if(coordinates.length > 0){
                Coordinate coordinate = coordinates[0];
                extent = new MapExtent(coordinate.x, coordinate.y,
                        coordinate.x, coordinate.y);
            }
            throw new InvalidExtentException(extent);
        }
        // A line along one axis has a zero-area envelope, which JTS returns as a LineString; it is
        // turned into a flat Polygon with the same corners.
        if(!(envelope instanceof Polygon)){
            Envelope env = lineString.getEnvelopeInternal();
            return geometryFactory.createPolygon(new Coordinate[] {
                    new Coordinate(env.getMinX(), env.getMinY()), new Coordinate(env.getMinX(), env.getMaxY()),
                    new Coordinate(env.getMaxX(), env.getMaxY()), new Coordinate(env.getMaxX(), env.getMinY()),
                    new Coordinate(env.getMinX(), env.getMinY()) });
        }
        return (Polygon) envelope;
    }
    
    /**
     * Returns null when the count is outside the mode's range or the mode is neither line nor
     * polygon, so point mode never gets an extent here.
     */
    @SuppressWarnings("incomplete-switch")
    public static Polygon getGeometryExtent(OperationMode operationMode, List<Coordinate> coordinates) throws InvalidExtentException{
                
        if (coordinates.size() < operationMode.minPoints || coordinates.size() > operationMode.maxPoints) {
            return null;
        }
        
        GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING));
        
        switch(operationMode){
        case MEASURE_LINE:
            return getPolygonOrException(geometryFactory, coordinates.toArray(new Coordinate[coordinates.size()]));
        case MEASURE_POLYGON:
            Coordinate[] points = new Coordinate[coordinates.size() + 1];
            System.arraycopy(coordinates.toArray(new Coordinate[coordinates.size()]), 0, points, 0, coordinates.size());
            points[points.length - 1] = new Coordinate(coordinates.get(0));
            return getPolygonOrException(geometryFactory, points);
            
        }
        
        return null;
    }
    
    /**
     * The line range is tried before the point range. A single point gets a zero-size extent grown
     * to nMeters; if reading that value throws, the stack trace is printed and nMeters stays 0.
     * Counts outside both ranges give null.
     */
    public static MapExtent getGeometryMapExtent(List<Coordinate> coordinates) throws InvalidExtentException {    
        int pointsCount=coordinates.size();            
        
        if(pointsCount >= OperationMode.MEASURE_LINE.minPoints && pointsCount <= OperationMode.MEASURE_LINE.maxPoints){
            Polygon polygon = getGeometryExtent(OperationMode.MEASURE_LINE, coordinates);
            return JtsGeometryHelper.getMapExtent(polygon);            
        }
        if(pointsCount >= OperationMode.MEASURE_POINT.minPoints && pointsCount <= OperationMode.MEASURE_POINT.maxPoints){
            double nMeters=0;
            try {
                nMeters = AMLDatabase.getInstance().nMetersInCrs();
            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
            return JtsGeometryHelper.getMapExtent(JtsGeometryHelper.createPoint(coordinates.get(0).x, coordinates.get(0).y))
                    .expandToIfSmaller(nMeters);            
        }
        
        return null;        
    }

    /**
     * Shifts every coordinate in place, so the list keeps the same objects. The temporary
     * Coordinate has no z, so any z value becomes NaN.
     */
    public static void moveGeometry(List<Coordinate> coordinatesList, double dx, double dy) {
        for (Coordinate coordinate : coordinatesList) {
            coordinate.setCoordinate(new Coordinate(coordinate.x + dx, coordinate.y + dy));
        }
    }

    /**
     * Rotates every vertex in place about the centroid of the bounding rectangle, not of the shape
     * itself. The mode and count must give a non-null extent, which rules out point mode. Example:
     * for corners (0,0) and (2,2) the centre is (1,1), and a quarter turn of pi/2 moves (0,0) to
     * (2,0).
     */
    public static void rotateGeometry(OperationMode operationMode, List<Coordinate> coordinatesList,
            double rotateAngleRad) throws InvalidExtentException {
        Polygon polygon = getGeometryExtent(operationMode, coordinatesList);
        AffineTransformation affineTransformation = AffineTransformation.rotationInstance(rotateAngleRad, polygon
                .getCentroid().getX(), polygon.getCentroid().getY());

        for (Coordinate coordinate : coordinatesList) {
            Coordinate transformedCoordinate = new Coordinate();
            affineTransformation.transform(coordinate, transformedCoordinate);
            coordinate.setCoordinate(transformedCoordinate);
        }
    }
    
    /**
     * Reads width as the distance from vertex 0 to vertex 3 and height as the distance from vertex
     * 0 to vertex 1. This matches the corner order of the rectangles from getPolygonOrException:
     * min-min, min-max, max-max, max-min. The new shape is centred on the polygon's centroid and
     * uses its SRID as both source and target.
     */
    public static Polygon expandGeometry(GeometryShape geomShape, List<Coordinate> coordinates, double scale, Polygon polygon){
        double width = GeometryUtility.distance(JtsGeometryHelper.createMapPoint(polygon.getCoordinates()[0]),
                JtsGeometryHelper.createMapPoint(polygon.getCoordinates()[3]));
        
        double height = GeometryUtility.distance(JtsGeometryHelper.createMapPoint(polygon.getCoordinates()[0]),
                JtsGeometryHelper.createMapPoint(polygon.getCoordinates()[1]));
               
        return ObjectModeHelper.createShapeGeometry(geomShape, JtsGeometryHelper.createMapPoint(polygon.getCentroid()), scale, coordinates.size(), width, height, polygon.getSRID(), polygon.getSRID());
                
    }
    
    public static Coordinate transformCoordinate(Coordinate coordinate, int sourceSrid, int targetSrid){
        // A new SRSTransformation is built on every call, while transformCoordinates builds one
        // for the whole list.
        SRSTransformation srsTransformation = new SRSTransformation(sourceSrid, targetSrid);
        return srsTransformation.getTransformation().transform(coordinate);
        
    }
    
    /**
     * Replaces each list element with its transformed result through the iterator, keeping the
     * list's size and order.
     */
    public static void transformCoordinates(List<Coordinate> coordinatesList, int sourceSrid, int targetSrid){
        SRSTransformation srsTransformation = new SRSTransformation(sourceSrid, targetSrid);
        ListIterator<Coordinate> lit = coordinatesList.listIterator();
        while(lit.hasNext()){
            Coordinate coordinate = lit.next();
            coordinate = srsTransformation.getTransformation().transform(coordinate);
            lit.set(coordinate);
        }
    }
    
    
}
