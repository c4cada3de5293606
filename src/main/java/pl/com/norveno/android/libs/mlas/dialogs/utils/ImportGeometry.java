/*
 * Reads a KML or GPX XML stream with a pull parser and turns it into one JTS geometry, with
 * coordinates transformed from WGS84 to PL1992 and the SRID set to 2180. The stream overload looks
 * at the root element name and hands the parser, already on that root, to the KML or GPX routine.
 * The File overload only opens the file and delegates to the stream overload. The KML routine
 * returns the first geometry it finds, while the GPX routine gathers every track point and then
 * picks a point, polygon or line. Parse and I/O errors are printed and give null.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import androidx.annotation.Nullable;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

public class ImportGeometry {
    /**
     * Funkcja która tworzy Geometry (JTS) na podstawie pliku KML lub GPX
     * @param inputStream stream z plikiem kml lub gpx
     * @return zwraca Geometry (MultiLineString/MultiPolygon/Point)
     */
    public static Geometry create(InputStream inputStream) {

        // Any root other than kml or gpx, and any parse or I/O error, ends in the null at the
        // bottom.
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness, getName returns the local name without a prefix, so a root
            // such as a namespaced kml element still matches the plain "kml" string.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            // A null encoding lets the parser detect the encoding itself.
            xpp.setInput(inputStream, null);
            // One next() moves past the start of the document, and the code expects it to land on
            // the root start tag, whose name picks the format.
            xpp.next();
            if("kml".equals(xpp.getName())){
                return createGeometryFromFileKml(xpp);
            }else if("gpx".equals(xpp.getName())){
                return createGeometryFromFileGpx(xpp);
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public static Geometry create(@Nullable File file) {
        if (file == null)
            return null;

        try {
            return create(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static Geometry createGeometryFromFileKml(XmlPullParser xpp) {
        GeometryFactory geometryFactory = new GeometryFactory();

        try {

            // Holds the name of the last LineString, Polygon or Point tag seen, and stays empty
            // until one appears, so coordinates outside such a tag are skipped. getName also
            // matches closing tags, which just set the same type again.
            String typeOfNode = "";
                while (xpp.next() != XmlPullParser.END_DOCUMENT) {
                    if ("LineString".equals(xpp.getName()) || "Polygon".equals(xpp.getName()) || "Point".equals(xpp.getName())) {
                        typeOfNode = xpp.getName();
                    }
                    if( !typeOfNode.isEmpty() && "coordinates".equals(xpp.getName())) {
                        // Moves from the coordinates start tag to its text content.
                        xpp.next();
                        // Splits the text into whitespace-separated tuples. For example,
                        // "19.9,50.0,0 20.0,50.1,0" gives two tuples, and the third value of each
                        // (altitude) is never read.
                        String xYZ[] = xpp.getText().trim().split("[\\n\\s]+");

                        Coordinate[] coords = new Coordinate[xYZ.length];
                        if(xYZ.length > 0) {
                            for(int i = 0; i < xYZ.length; i++) {
                                // The first number of a tuple becomes x (longitude) and the second
                                // becomes y (latitude), matching the KML lon,lat order.
                                String cos[] = xYZ[i].split(",");

                                Coordinate coord = new Coordinate(
                                        Double.parseDouble(cos[0]),
                                        Double.parseDouble(cos[1])
                                );

                                // A new transformation object is built for every coordinate.
                                SRSTransformation transliterator = new SRSTransformation(
                                        SpatialReferenceSystem.WGS84.srid,
                                        SpatialReferenceSystem.PL1992.srid);

                                coords[i] = transliterator.getTransformation().transform(coord);

                            }
                        }else {
                            return null;
                        }
                        // The method returns at the first coordinates block that follows a
                        // geometry tag. Later geometries are ignored, and so are later boundaries
                        // of the same polygon, such as inner rings.
                        switch (typeOfNode) {
                            case "LineString": {
                                // A single line is wrapped in a MultiLineString, so callers get
                                // the same multi type as for GPX lines.
                                MultiLineString multiLineString = geometryFactory.createMultiLineString(new LineString[]{geometryFactory.createLineString(coords)});
                                multiLineString.setSRID(2180);

                                return multiLineString;
                            }
                            case "Polygon": {
                                // JTS needs the ring to be closed, with the first and last points
                                // equal; KML polygon coordinates give that.
                                MultiPolygon multiPolygon = geometryFactory.createMultiPolygon(new Polygon[]{geometryFactory.createPolygon(coords)});
                                multiPolygon.setSRID(2180);

                                return multiPolygon;
                            }
                            case "Point": {
                                // Only the first tuple is used, even if the element lists more.
                                Point point = geometryFactory.createPoint(coords[0]);
                                point.setSRID(2180);

                                return point;
                            }
                            default:
                                break;
                        }
                    }
                }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Geometry createGeometryFromFileGpx(XmlPullParser xpp) {
        GeometryFactory geometryFactory = new GeometryFactory();
        try {
            List<Coordinate> points = new ArrayList<>();
            String lonString;
            String latString;
            // lat and lon keep the raw strings of the last accepted point. They start empty, so
            // the first track point is always accepted.
            String lat = "";
            String lon = "";
            while (xpp.next() != XmlPullParser.END_DOCUMENT) {
                // Only trkpt elements are read, so GPX route points and waypoints add nothing.
                if ("trkpt".equals(xpp.getName())){
                    // Plain attributes have no namespace, so the empty namespace string is used to
                    // look them up.
                    lonString = xpp.getAttributeValue("", "lon");
                    latString = xpp.getAttributeValue("", "lat");
                    // A point is skipped when either attribute is missing, or when both strings
                    // equal those of the point just before it. Only back-to-back repeats are
                    // dropped: A, A, B gives A, B, but A, B, A keeps all three.
                    if(lonString != null && latString != null && !(lat.equals(latString) && lon.equals(lonString))) {
                        Coordinate coord = new Coordinate(
                                Double.parseDouble(lonString),
                                Double.parseDouble(latString)
                        );

                        SRSTransformation transliterator = new SRSTransformation(
                                SpatialReferenceSystem.WGS84.srid, SpatialReferenceSystem.PL1992.srid);

                        points.add(transliterator.getTransformation().transform(coord));
                        lon = lonString;
                        lat = latString;
                    }
                }
            }
            // The result type comes from the count of points. One point gives a Point, and four or
            // more points whose first and last are equal in 2D give a MultiPolygon. Anything else
            // gives a MultiLineString, so a closed track of three points stays a line.
            if(points.isEmpty()) {
                return null;
            }
            if(points.size() == 1) {
                Point point = geometryFactory.createPoint(points.get(0));
                point.setSRID(2180);
                return point;
            }else if(points.size() >= 4 && points.get(0).equals2D(points.get(points.size() - 1))) {
                MultiPolygon multiPolygon = geometryFactory.createMultiPolygon(new Polygon[]{geometryFactory.createPolygon(points.toArray(new Coordinate[0]))});
                multiPolygon.setSRID(2180);
                return multiPolygon;
            }
            MultiLineString multiLineString = geometryFactory.createMultiLineString(new LineString[]{geometryFactory.createLineString(points.toArray(new Coordinate[0]))});
            multiLineString.setSRID(2180);
            return multiLineString;
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
