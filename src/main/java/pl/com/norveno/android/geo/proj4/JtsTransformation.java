package pl.com.norveno.android.geo.proj4;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.List;

/**
 * Transforms JTS coordinates and geometries from one reference system to another.
 */
public interface JtsTransformation {

	String getSourceProjectionInfo();

	String getDestinationProjectionInfo();

	PrecisionModel getPrecisionModel();

	Coordinate transform(Coordinate srcCoord);

	Coordinate[] transform(Coordinate[] srcCoords);

	List<Coordinate> transform(List<Coordinate> srcCoords);

	LinearRing transform(LinearRing geo);

	LineString transform(LineString geo);

	MultiLineString transform(MultiLineString geo);

	MultiPolygon transform(MultiPolygon geo);

	Point transform(Point geo);

	Polygon transform(Polygon geo);
}
