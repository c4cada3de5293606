/*
 * Builds and sizes survey polygons from a requested area. The area becomes the half-diagonal of a
 * square, and three points at that distance from the centre are computed in WGS84 at angles of
 * 315, 45 and 135 degrees. The distances between those points give the width and height of a JTS
 * rectangle or ellipse, which is transformed to the caller's reference system. calcNewRectSide
 * reuses the same sizing to find one side for an area given the other side, and static vector
 * helpers compute points along a line, a parallelogram's fourth corner, midpoints and a
 * perpendicular angle.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

import android.util.Pair;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.util.GeometricShapeFactory;

import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.mapview.GeometryUtility;

public class ObjectModeHelper {

	public static final int MAX_POLYGON_SIZE = 300000000;
	public static final float MIN_POLYGON_SIZE = 10f;
	/**
	 * Area used when generateGeometry receives the -1 sentinel for no requested size.
	 */
	private static final double DEFAULT_POLYGON_SIZE = 20000;

	/**
	 * Get the point lying at distance m from a, in the direction of b.
	 */
	public static Coordinate getThirdCoord(Coordinate a, Coordinate b, double m) {
		double adj = b.x - a.x;
		double oppos = b.y - a.y;
		// t scales the a-to-b vector to length m, t = m / |ab|; for example a=(0,0), b=(3,4), m=10
		// gives t=2 and the point (6,8). Because m is squared, a negative m still moves toward b,
		// and coincident a and b divide by zero and give NaN coordinates.
		double t = Math.sqrt((Math.pow(m, 2) / (Math.pow(adj, 2) + Math.pow(oppos, 2))));
		double c_x = a.x + t * adj;
		double c_y = a.y + t * oppos;
		return new Coordinate(c_x, c_y);
	}

	/**
	 * get the fourth point for a given 3 contour ones
	 */
	public static Coordinate getFourth(Coordinate a, Coordinate b, Coordinate c) {
		//return an arrow-like vector => (c - a) + b
		double x = b.x + (c.x - a.x);
		// Example: a=(0,0), b=(2,0), c=(0,1) gives (2,1), the corner opposite a in the
		// parallelogram spanned by a-b and a-c.
		double y = b.y + (c.y - a.y);
		return new Coordinate(x, y);
	}

	/**
	 * Find the center of a line
	 */
	public static Coordinate getCenterCoord(Coordinate c0, Coordinate c2) {
		double x0 = c0.x;
		double x2 = c2.x;
		double y0 = c0.y;
		double y2 = c2.y;
		double cx = (x0 + x2) / 2;
		double cy = (y0 + y2) / 2;
		return new Coordinate(cx, cy);
	}

	/**
	 * Calculate the angle given by the line = p1 - p2, rotated by 90 degrees
	 */
	public static double getAngle(Point p1, Point p2) {
		// atan2 of the p2-to-p1 vector gives its direction in radians in (-pi, pi], and adding
		// pi/2 makes it perpendicular, so the result can exceed pi; p1=(1,0), p2=(0,0) gives pi/2.
		double alfa = Math.atan2(p1.getY() - p2.getY(), p1.getX() - p2.getX());
		double rotation = Math.toRadians(90);
		alfa += rotation;
		return alfa;
	}

	/**
	 * Calculate the new ellipse side for the given area, relative to the given
	 * area difference.
	 */
	public static double calcNewEllipseSide(double area, MapPoint geoP, double diffArea, int epsg) {
		// This is the same sizing as the circle case of generateGeometry: 4*area/pi is the squared
		// diameter of a circle of that area, cut by 1 percent, then multiplied by sqrt(2)/2.
		double radius2 = (4 * area) / Math.PI;
		radius2 = radius2 - 0.01 * radius2;
		double radius = Math.sqrt(radius2) * Math.sqrt(2) / 2;
		Pair<Double, Double> sizes = ObjectModeHelper
				.generalSize(geoP, epsg, radius);
		double newElSide = sizes.first / 2 * sizes.second / 2 * Math.PI
				/ (diffArea / 4 * Math.PI);
		return newElSide;
	}

	/**
	 * calculate the new rectangle side for the given area and the other side
	 */
	public static double calcNewRectSide(double area, MapPoint geoP, double side, int epsg) {
		// Reduced by 1 percent, the square root times sqrt(2)/2 is half the diagonal of a square
		// of that area, as in generateGeometry; area 10000 gives 9900, side about 99.5,
		// half-diagonal about 70.4.
		area = area - 0.01 * area;
		double radius = Math.sqrt(area) * Math.sqrt(2) / 2;
		Pair<Double, Double> sizes = ObjectModeHelper
				.generalSize(geoP, epsg, radius);
		// Width times height divided by the given side keeps the measured square's area; sizes of
		// about 99.5 by 99.5 with side 50 give about 198.
		double newRectSide = (sizes.first * sizes.second / side);
		return newRectSide;
	}

	/**
	 * Measures, in the units of epsg, the width and height of the square whose half-diagonal is
	 * radius around geoP. The points are computed from WGS84 degrees converted to radians, so a
	 * centre in another system is transformed first and the results are transformed back.
	 */
	private static Pair<Double, Double> generalSize(MapPoint geoP, int epsg, double radius) {
		SRSTransformation transToWgs84 = null;
		SRSTransformation trns = null;

		if (epsg != SpatialReferenceSystem.WGS84.srid) {
			transToWgs84 = new SRSTransformation(epsg, SpatialReferenceSystem.WGS84.srid);
			geoP = transToWgs84.transform(geoP);
		}

		// left point
		MapPoint calculatedPointLeft = MeasureHelper.calcCoordsAtDistance(
				Math.toRadians(geoP.y), Math.toRadians(geoP.x), radius, Math.toRadians(315));
		// up point
		MapPoint calculatedPointUp = MeasureHelper.calcCoordsAtDistance(
				Math.toRadians(geoP.y), Math.toRadians(geoP.x), radius, Math.toRadians(45));
		// right point
		MapPoint calculatedPointRight = MeasureHelper.calcCoordsAtDistance(
				Math.toRadians(geoP.y), Math.toRadians(geoP.x), radius, Math.toRadians(135));

		if (epsg != SpatialReferenceSystem.WGS84.srid) {
			trns = new SRSTransformation(
					SpatialReferenceSystem.WGS84.srid, epsg);
			// Each computed point is rebuilt with its x and y swapped before the transformation
			// back to epsg.
			calculatedPointLeft = trns.transform(new MapPoint(
					calculatedPointLeft.y, calculatedPointLeft.x));
			calculatedPointUp = trns.transform(new MapPoint(calculatedPointUp.y,
					calculatedPointUp.x));
			calculatedPointRight = trns.transform(new MapPoint(
					calculatedPointRight.y, calculatedPointRight.x));
		}

		// Points at 315, 45 and 135 degrees lie 90 degrees apart at the same distance, so they are
		// consecutive corners of a square, and these two distances are its width and height.
		double newBBoxDiff_x = GeometryUtility.distance(
				calculatedPointLeft, calculatedPointUp);
		double newBBoxDiff_y = GeometryUtility.distance(
				calculatedPointUp, calculatedPointRight);

		return new Pair<>(newBBoxDiff_x, newBBoxDiff_y);
	}

	public static Polygon generateGeometry(GeometryShape shape, MapPoint mapCenter, double areaSize, int sourceSrid) {
		// -1 means no requested size and selects DEFAULT_POLYGON_SIZE.
		if (areaSize == -1) {
			areaSize = DEFAULT_POLYGON_SIZE;
		}
		MapPoint geoP = mapCenter;
		SRSTransformation trns = null;

		if (sourceSrid != SpatialReferenceSystem.WGS84.srid) {
			trns = new SRSTransformation(sourceSrid, SpatialReferenceSystem.WGS84.srid);
			geoP = trns.transform(mapCenter);
		}

		double radius;
		double area;
		// Both shapes are reduced to the half-diagonal of a square. For a rectangle the side is
		// sqrt(0.99*area); for a circle it is the diameter sqrt(0.99*4*area/pi), so an ellipse
		// inscribed in that square keeps 99 percent of the area. A circle of 10000 gives about
		// 12732, then 12605, side about 112.3 and half-diagonal about 79.4.
		switch (shape) {
			case RECTANGLE:
				area = areaSize;
				area = area - 0.01 * area;
				radius = Math.sqrt(area);
				break;
			case CIRCLE:
				radius = (4 * areaSize) / Math.PI;
				radius = radius - 0.01 * radius;
				radius = Math.sqrt(radius);
				break;
			default:
				// Any other shape throws here, and a null shape throws NullPointerException at the
				// switch.
				throw new IllegalArgumentException("I don't know this shape: " + shape.toString());
		}
		radius = radius * Math.sqrt(2) / 2;

		Coordinate calculatedPointLeft = JtsGeometryHelper.createCoordinate(MeasureHelper
				.calcCoordsAtDistance(Math.toRadians(geoP.y),
						Math.toRadians(geoP.x), radius, Math.toRadians(315)));
		Coordinate calculatedPointUp = JtsGeometryHelper.createCoordinate(MeasureHelper
				.calcCoordsAtDistance(Math.toRadians(geoP.y),
						Math.toRadians(geoP.x), radius, Math.toRadians(45)));
		Coordinate calculatedPointRight = JtsGeometryHelper.createCoordinate(MeasureHelper
				.calcCoordsAtDistance(Math.toRadians(geoP.y),
						Math.toRadians(geoP.x), radius, Math.toRadians(135)));

		double newBBoxDiff_x = GeometryUtility.distance(calculatedPointLeft, calculatedPointUp);
		double newBBoxDiff_y = GeometryUtility.distance(calculatedPointUp, calculatedPointRight);

		int points = calcNumberOfPoints(shape, areaSize);

		// The shape is built around the WGS84 centre with rotation 0 and then transformed to
		// sourceSrid, so the returned polygon is in the caller's reference system.
		return ObjectModeHelper.createShapeGeometry(shape, geoP, 0f, points, newBBoxDiff_x, newBBoxDiff_y, SpatialReferenceSystem.WGS84.srid, sourceSrid);
	}

	public static Polygon createShapeGeometry(GeometryShape shape, MapPoint centerPoint, double angle, int points, double diffx, double diffy, int sourceEpsg, int targetEpsg) {
		Polygon poly;
		// The factory's SRID is sourceEpsg, so the centre, width and height must all be given in
		// that system.
		GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), sourceEpsg);
		GeometricShapeFactory gsf = new GeometricShapeFactory(geometryFactory);
		gsf.setCentre(JtsGeometryHelper.createCoordinate(centerPoint));
		gsf.setRotation(angle);
		gsf.setNumPoints(points);
		gsf.setHeight(diffy);
		gsf.setWidth(diffx);

		SRSTransformation trans = null;
		// A transformation is created only when the two systems differ; otherwise the polygon is
		// returned as built.
		if (targetEpsg != sourceEpsg) {
			trans = new SRSTransformation(sourceEpsg, targetEpsg);
		}
		if (GeometryShape.RECTANGLE.equals(shape)) {
			poly = gsf.createRectangle();
		} else {
			poly = gsf.createEllipse();
		}

		if (trans != null) {
			return trans.getTransformation().transform(poly);
		} else {
			return poly;
		}
	}

	/**
	 * A rectangle needs 4 points. For a circle, r = sqrt(surface/pi), and the count is 2*pi
	 * divided by acos(2*(1 - 0.1/r)^2 - 1), rounded up, so the count grows with the area. A
	 * surface of 20000 gives r about 79.8, an angle about 0.1001 radians, and 63 points.
	 */
	private static int calcNumberOfPoints(GeometryShape shape, double surface) {
		if (shape.equals(GeometryShape.RECTANGLE)) {
			return 4;
		} else {
			float percentageGap = 0.10f;
			double radius = Math.sqrt(surface / Math.PI);
			double numberOfPoints = 2 * Math.PI
					/ (Math.acos(2 * Math.pow((1 - percentageGap / radius), 2) - 1));
			return (int) Math.ceil(numberOfPoints);
		}
	}
}
