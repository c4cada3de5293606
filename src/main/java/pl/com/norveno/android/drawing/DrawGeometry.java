package pl.com.norveno.android.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;

import pl.com.norveno.android.mapview.commons.MapPerspective;
import pl.com.norveno.android.sld.PointSymbolizer;

public class DrawGeometry {

	public static void drawPointOnCanvas(Canvas canvas, PointF canvasPosition, PointSymbolizer symbolizer) {
		// Any style not listed here throws, so adding a new point style requires a case here as
		// well.
		switch (symbolizer.getPointStyle()) {
		case CIRCLE_WITH_FILL:
		case CIRCLE_WITHOUT_FILL: {
			drawPointAsCircle(canvas, symbolizer, canvasPosition);
			break;
		}
		case SQUARE:
			drawPointAsSquare(canvas, symbolizer, canvasPosition);
			break;
		case TRIANGLE:
			drawPointAsTriangle(canvas, symbolizer, canvasPosition);
			break;
		case X:
			drawPointAsXMark(canvas, symbolizer, canvasPosition);
			break;
		case CROSS:
			drawPointAsCross(canvas, symbolizer, canvasPosition);
			break;
		case STAR:
			drawPointAsStar(canvas, symbolizer, canvasPosition);
			break;
		case FONT:
			drawPointAsFont(canvas, symbolizer, canvasPosition);
			break;
		case GRAPHICS:
			drawPointAsGraphics(canvas, symbolizer, canvasPosition);
			break;
		default:
			throw new IllegalStateException(String.format("Unsupported point style: ", symbolizer.getPointStyle())); //$NON-NLS-1$
		}

	}

	private static void drawPointAsGraphics(Canvas canvas, PointSymbolizer symbolizer, PointF canvasPosition) {
		// The file is decoded again on every draw call, and decodeFile returns null when the file
		// cannot be read.
		Bitmap graphics = BitmapFactory.decodeFile(symbolizer.getPointGraphicsFilePath());
		if (graphics == null) {
			return;
		}
		// The point position becomes the bitmap's top-left corner, not its center.
		canvas.drawBitmap(graphics, canvasPosition.x, canvasPosition.y, null);
	}

	/**
	 * Draw point on canvas as a square.
	 * 
	 * @param canvas
	 *            Canvas to draw on.
	 * @param symbolizer
	 *            Point symbolizer for painting and point size.
	 * @param canvasPosition
	 *            Center point of a square.
	 */
	private static void drawPointAsSquare(Canvas canvas, PointSymbolizer symbolizer, PointF canvasPosition) {
		// Fill and stroke are each optional, and the fill is drawn first so the outline stays
		// visible over it.
		if (symbolizer.getPointPaint() != null) {
			canvas.drawRect(canvasPosition.x - symbolizer.getPointSize() / 2.0f, canvasPosition.y - symbolizer.getPointSize() / 2.0f, canvasPosition.x + symbolizer.getPointSize() / 2.0f, canvasPosition.y
					+ symbolizer.getPointSize() / 2.0f, symbolizer.getPointPaint());
		}

		if (symbolizer.getPointStrokePaint() != null) {
			canvas.drawRect(canvasPosition.x - symbolizer.getPointSize() / 2.0f, canvasPosition.y - symbolizer.getPointSize() / 2.0f, canvasPosition.x + symbolizer.getPointSize() / 2.0f, canvasPosition.y
					+ symbolizer.getPointSize() / 2.0f, symbolizer.getPointStrokePaint());
		}
	}

	/**
	 * Draw point on canvas as a circle around the given canvas position.
	 * 
	 * @param canvas
	 *            Canvas to draw on.
	 * @param symbolizer
	 *            Point symbolizer for painting and point size.
	 * @param canvasPosition
	 *            Center point of a circle.
	 */
	private static void drawPointAsCircle(Canvas canvas, PointSymbolizer symbolizer, PointF canvasPosition) {
		// The fill paint is used without a null check, unlike the square. The two circle styles
		// are both routed here and differ only through the paints.
		canvas.drawCircle(canvasPosition.x, canvasPosition.y, symbolizer.getPointSize() / 2.0f, symbolizer.getPointPaint());

		if (symbolizer.getPointStrokePaint() != null) {
			canvas.drawCircle(canvasPosition.x, canvasPosition.y, symbolizer.getPointSize() / 2.0f, symbolizer.getPointStrokePaint());
		}
	}

	/**
	 * Calculate absolute point given relative position, angle (in radians) and
	 * distance between points.
	 * 
	 * @param centerPoint
	 *            Relative point for calculation.
	 * @param angle
	 *            Angle between points.
	 * @param distance
	 *            Distance between points.
	 * @return Absolute point calculated.
	 */
	private static PointF getPointByAngleAndDistance(PointF centerPoint, double angle, float distance) {
		PointF result = new PointF();
		result.x = centerPoint.x + (float) (distance * Math.cos(angle));
		result.y = centerPoint.y + (float) (distance * Math.sin(angle));
		return result;
	}

	/**
	 * Draw point as a star in a given position. Uses five vertexes positioned
	 * around (x,y) coordinates at a distance depending on point style (size).
	 * Draws five triangles to form a star.
	 * 
	 * @param canvas
	 *            Canvas to draw on.
	 * @param symbolizer
	 *            Point symbolizer for painting and point size.
	 * @param canvasPosition
	 *            Center point of a star.
	 */
	private static void drawPointAsStar(Canvas canvas, PointSymbolizer symbolizer, PointF canvasPosition) {
		Path path = new Path();

		// angles from horizontal axis - for calculating rotations
		double angleRadians576 = Math.toRadians(324);
		double angleRadians108 = Math.toRadians(36);
		double angleRadians216 = Math.toRadians(180);
		double angleRadians324 = Math.toRadians(252);
		double angleRadians432 = Math.toRadians(108);

		// distances from center to vertex
		float externalVertexDistance = symbolizer.getPointSize() / 2.0f;

		// coordinates of vertexes which form the star
		PointF starVertex0 = getPointByAngleAndDistance(canvasPosition, angleRadians216, externalVertexDistance);
		PointF starVertex1 = getPointByAngleAndDistance(canvasPosition, angleRadians324, externalVertexDistance);
		PointF starVertex2 = getPointByAngleAndDistance(canvasPosition, angleRadians576, externalVertexDistance);
		PointF starVertex3 = getPointByAngleAndDistance(canvasPosition, angleRadians432, externalVertexDistance);
		PointF starVertex4 = getPointByAngleAndDistance(canvasPosition, angleRadians108, externalVertexDistance);

		// draw the star

		// triangle nr 1
		path.moveTo(starVertex2.x, starVertex2.y);
		path.lineTo(starVertex0.x, starVertex0.y);
		path.lineTo(starVertex4.x, starVertex4.y);
		path.lineTo(canvasPosition.x, canvasPosition.y);
		path.lineTo(starVertex2.x, starVertex2.y);
		canvas.drawPath(path, symbolizer.getPointPaint());

		// triangle nr 2
		path.reset();
		path.moveTo(starVertex4.x, starVertex4.y);
		path.lineTo(starVertex1.x, starVertex1.y);
		path.lineTo(starVertex3.x, starVertex3.y);
		path.lineTo(canvasPosition.x, canvasPosition.y);
		path.lineTo(starVertex4.x, starVertex4.y);
		canvas.drawPath(path, symbolizer.getPointPaint());

		// triangle nr 3
		path.reset();
		path.moveTo(starVertex2.x, starVertex2.y);
		path.lineTo(starVertex3.x, starVertex3.y);
		path.lineTo(starVertex1.x, starVertex1.y);
		path.lineTo(canvasPosition.x, canvasPosition.y);
		path.lineTo(starVertex2.x, starVertex2.y);
		canvas.drawPath(path, symbolizer.getPointPaint());

		// triangle nr 4
		path.reset();
		path.moveTo(starVertex3.x, starVertex3.y);
		path.lineTo(starVertex2.x, starVertex2.y);
		path.lineTo(starVertex0.x, starVertex0.y);
		path.lineTo(canvasPosition.x, canvasPosition.y);
		path.lineTo(starVertex3.x, starVertex3.y);
		canvas.drawPath(path, symbolizer.getPointPaint());

		// triangle nr 5
		path.reset();
		path.moveTo(starVertex0.x, starVertex0.y);
		path.lineTo(starVertex4.x, starVertex4.y);
		path.lineTo(starVertex1.x, starVertex1.y);
		path.lineTo(canvasPosition.x, canvasPosition.y);
		path.lineTo(starVertex0.x, starVertex0.y);
		canvas.drawPath(path, symbolizer.getPointPaint());

		// draw the stroke, don't calculate path if not needed
		drawPointAsStarStroke(canvas, symbolizer, externalVertexDistance, canvasPosition, starVertex0, starVertex1, starVertex2, starVertex4, starVertex3);

	}

	/**
	 * Draw the outline of a star, alternating between the given outer vertexes
	 * and inner vertexes at half the outer distance. Does nothing when the
	 * symbolizer has no stroke paint.
	 */
	private static void drawPointAsStarStroke(Canvas canvas, PointSymbolizer symbolizer, float externalVertexDistance, PointF canvasPosition, PointF starVertex0, PointF starVertex1, PointF starVertex2,
			PointF starVertex3, PointF starVertex4) {
		if (symbolizer.getPointStrokePaint() == null) {
			return;
		}

		Path path = new Path();

		// distances from center to vertex
		float internalVertexDistance = externalVertexDistance / 2.0f;

		// angles from horizontal axis - for calculating rotations
		double angleRadians648 = Math.toRadians(216);
		double angleRadians576 = Math.toRadians(288);
		double angleRadians0 = Math.toRadians(0);
		double angleRadians72 = Math.toRadians(72);
		double angleRadians144 = Math.toRadians(144);

		// internal vertex coordinates
		PointF starInternalVertex0 = getPointByAngleAndDistance(canvasPosition, angleRadians648, internalVertexDistance);
		PointF starInternalVertex1 = getPointByAngleAndDistance(canvasPosition, angleRadians576, internalVertexDistance);
		PointF starInternalVertex2 = getPointByAngleAndDistance(canvasPosition, angleRadians0, internalVertexDistance);
		PointF starInternalVertex3 = getPointByAngleAndDistance(canvasPosition, angleRadians72, internalVertexDistance);
		PointF starInternalVertex4 = getPointByAngleAndDistance(canvasPosition, angleRadians144, internalVertexDistance);

		// draw the outline through outer and inner vertexes
		path.moveTo(starVertex0.x, starVertex0.y);
		path.lineTo(starInternalVertex0.x, starInternalVertex0.y);
		path.lineTo(starVertex1.x, starVertex1.y);
		path.lineTo(starInternalVertex1.x, starInternalVertex1.y);
		path.lineTo(starVertex2.x, starVertex2.y);
		
		path.lineTo(starInternalVertex2.x, starInternalVertex2.y);
		path.lineTo(starVertex3.x, starVertex3.y);
		path.lineTo(starInternalVertex3.x, starInternalVertex3.y);
		path.lineTo(starVertex4.x, starVertex4.y);
		path.lineTo(starInternalVertex4.x, starInternalVertex4.y);
		// Closing the path joins the last inner vertex back to the first outer vertex.
		path.close();
		canvas.drawPath(path, symbolizer.getPointStrokePaint());
	}

	/**
	 * Draw point as 'plus' sign (+) in a given position. Requires two lines
	 * crossing each other in their midpoints (in (x,y) coordinates).
	 * 
	 * @param canvas
	 *            Canvas to draw on.
	 * @param symbolizer
	 *            Point symbolizer for painting and point size.
	 * @param canvasPosition
	 *            Center point of a cross.
	 */
	private static void drawPointAsCross(Canvas canvas, PointSymbolizer symbolizer, PointF canvasPosition) {
		// Both strokes go into one path using separate moveTo calls, so they are drawn in a single
		// call with the fill paint only.
		Path path = new Path();
		float lineHalfLenght = symbolizer.getPointSize() / 2.0f;
		// draw the sign
		// horizontal line
		path.moveTo(canvasPosition.x - lineHalfLenght, canvasPosition.y);
		path.lineTo(canvasPosition.x + lineHalfLenght, canvasPosition.y);
		// vertical line
		path.moveTo(canvasPosition.x, canvasPosition.y - lineHalfLenght);
		path.lineTo(canvasPosition.x, canvasPosition.y + lineHalfLenght);
		canvas.drawPath(path, symbolizer.getPointPaint());
	}

	/**
	 * Draw an 'X' mark at the given canvas position. Requires two lines
	 * crossing each other in a top-left to bottom-right and bottom-left to
	 * top-right way.
	 * 
	 * @param canvas
	 *            Canvas to draw on.
	 * @param symbolizer
	 *            Point symbolizer for painting and point size.
	 * @param canvasPosition
	 *            Center point of X mark.
	 */
	private static void drawPointAsXMark(Canvas canvas, PointSymbolizer symbolizer, PointF canvasPosition) {
		// Each diagonal spans the full point size horizontally and vertically, so the mark fills a
		// square of side equal to the point size.
		Path path = new Path();
		float lineHalfLenght = symbolizer.getPointSize() / 2.0f;
		// draw the mark
		// bottom-left to top-right line
		path.moveTo(canvasPosition.x - lineHalfLenght, canvasPosition.y + lineHalfLenght);
		path.lineTo(canvasPosition.x + lineHalfLenght, canvasPosition.y - lineHalfLenght);

		// top-left to bottom-right line
		path.moveTo(canvasPosition.x - lineHalfLenght, canvasPosition.y - lineHalfLenght);
		path.lineTo(canvasPosition.x + lineHalfLenght, canvasPosition.y + lineHalfLenght);
		canvas.drawPath(path, symbolizer.getPointPaint());
	}

	/**
	 * Draw point on canvas as a triangle. Requires three points positioned
	 * around (x,y) coordinates at a distance depending on point style (size).
	 * 
	 * @param canvas
	 *            Canvas to draw on.
	 * @param symbolizer
	 *            Point symbolizer for painting and point size.
	 * @param canvasPosition
	 *            Center point of a triangle.
	 */
	private static void drawPointAsTriangle(Canvas canvas, PointSymbolizer symbolizer, PointF canvasPosition) {
		// step 1. - find three points, starting from canvas position coordinates

		// angles from horizontal axis - for calculating rotations
		double angleRadiansT1 = Math.toRadians(180);
		double angleRadiansT2 = Math.toRadians(300);
		double angleRadiansT3 = Math.toRadians(60);

		// distances from center to vertex
		float distance = (float) (symbolizer.getPointSize() * Math.sqrt(3) / 3.0);

		// coordinates of vertexes which form the triangle
		PointF t1 = getPointByAngleAndDistance(canvasPosition, angleRadiansT1, distance);
		PointF t2 = getPointByAngleAndDistance(canvasPosition, angleRadiansT2, distance);
		PointF t3 = getPointByAngleAndDistance(canvasPosition, angleRadiansT3, distance);

		// step 2. - draw the triangle using calculated points
		Path path = new Path();

		path.moveTo(t1.x, t1.y);
		path.lineTo(t3.x, t3.y);
		path.lineTo(t2.x, t2.y);
		path.close();
		canvas.drawPath(path, symbolizer.getPointPaint());

		if (symbolizer.getPointStrokePaint() != null) {
			canvas.drawPath(path, symbolizer.getPointStrokePaint());
		}
	}

	/**
	 * Draw point on canvas as a custom number from an icon font. The 'font
	 * number' equals a glyph number in an icon font to be used.
	 * 
	 * @param canvas
	 *            Canvas to draw on.
	 * @param symbolizer
	 *            Point symbolizer for painting and point size.
	 * @param canvasPosition
	 *            Top-right point of the text's bounding box.
	 */
	private static void drawPointAsFont(Canvas canvas, PointSymbolizer symbolizer, PointF canvasPosition) {
		if (symbolizer.getFontPaint() == null) {
			return;
		}

		// The font number is formatted with %c, so it is treated as a character code and becomes a
		// single glyph.
		String text = String.format("%c", symbolizer.getPointFontNumber()); //$NON-NLS-1$
		Rect charBounds = new Rect();
		symbolizer.getFontPaint().getTextBounds(text, 0, text.length(), charBounds);

		Rect labelDestRect = new Rect(charBounds);

		// The bounding box is moved to the point and then shifted left by its width, so its right
		// edge ends at the point.
		labelDestRect.offsetTo((int) canvasPosition.x, (int) canvasPosition.y);

		// offset to let label stay on the left side of the point
		labelDestRect.offset(-charBounds.width(), 0);

		// The glyph is drawn only when the right edge and top lie strictly inside the canvas
		// bounds, and otherwise it is skipped silently.
		if (labelDestRect.right > 0 && labelDestRect.right < canvas.getWidth()) {
			if (labelDestRect.top > 0 && labelDestRect.top < canvas.getHeight()) {
				// drawText treats the y value as the text baseline, so the box's centerY is used
				// as that baseline.
				canvas.drawText(text, labelDestRect.centerX(), labelDestRect.centerY(), symbolizer.getFontPaint());
			}
		}

	}

	/**
	 * Draws a triangular arrowhead at the last vertex of the line, pointing in the line's
	 * direction there. It does nothing when the symbolizer has no tip mark location. The line must
	 * have at least two coordinates, or getCoordinateN fails.
	 */
	public static void drawTipOfLine(Canvas canvas, MapPerspective mapPerspective, PointSymbolizer symbolizer, LineString lineGeometry) {
		if (symbolizer.getTipMarkLocation() != null) {
			Coordinate lastPointGeoPosition = lineGeometry.getCoordinateN(lineGeometry.getCoordinates().length - 1);
			Coordinate preLastPointGeoPosition = lineGeometry.getCoordinateN(lineGeometry.getCoordinates().length - 2);

			PointF lastPointCanvasPosition = mapPerspective.toCanvasPosition(lastPointGeoPosition);
			PointF preLastPointCanvasPosition = mapPerspective.toCanvasPosition(preLastPointGeoPosition);

			// atan2 gives the direction from the last point back to the one before it, and adding
			// 180 degrees turns it to point forward past the end of the line.
			double angleRadians = Math.atan2(preLastPointCanvasPosition.y - lastPointCanvasPosition.y, preLastPointCanvasPosition.x - lastPointCanvasPosition.x) + Math.toRadians(180.0);

			// For a point size of 8 this factor is about 3.46. The triangle's center is then
			// placed 2/3 of it, about 2.31 px, back from the line end.
			float distanceFromEndFactor = (float) (symbolizer.getPointSize() * Math.sqrt(3) / 4);
			PointF distance = calculateRotationPoint(preLastPointCanvasPosition, lastPointCanvasPosition, 2 * distanceFromEndFactor / 3);

			Path path = new Path();

			PointF point0 = getPointByAngleAndDistance(distance, angleRadians, distanceFromEndFactor);
			// The other two corners sit 140 and 220 degrees from the tip direction, forming a
			// narrow triangle symmetric about the line.
			double angle1 = angleRadians + Math.toRadians(140.0);
			PointF point1 = getPointByAngleAndDistance(distance, angle1, distanceFromEndFactor);

			double angle2 = angleRadians + Math.toRadians(220.0);
			PointF point2 = getPointByAngleAndDistance(distance, angle2, distanceFromEndFactor);

			path.moveTo(point0.x, point0.y);
			path.lineTo(point2.x, point2.y);
			path.lineTo(point1.x, point1.y);
			path.close();

			// Fill is drawn before stroke so the outline stays on top, and either one may be
			// absent.
			if (symbolizer.getPointPaint() != null) {
				canvas.drawPath(path, symbolizer.getPointPaint());
			}

			if (symbolizer.getPointStrokePaint() != null) {
				canvas.drawPath(path, symbolizer.getPointStrokePaint());
			}

		}
	}

	/**
	 * Returns the point lying distanceFromEnd pixels from lastPoint toward preLastPoint, by linear
	 * interpolation. For example, last (0,0), preLast (10,0) and distanceFromEnd 2 give factor 0.2
	 * and the result (2,0). If both points coincide, distance is 0 and the factor becomes infinite
	 * or NaN in float arithmetic.
	 */
	private static PointF calculateRotationPoint(PointF preLastPoint, PointF lastPoint, float distanceFromEnd) {
		float distance = (float) Math
				.sqrt(Math.pow(preLastPoint.x - lastPoint.x, 2.0) + Math.pow(preLastPoint.y - lastPoint.y, 2.0));
		float distanceFactor = distanceFromEnd / distance;
		float differenceX = (1.0f - distanceFactor) * lastPoint.x + distanceFactor * preLastPoint.x;
		float differenceY = (1.0f - distanceFactor) * lastPoint.y + distanceFactor * preLastPoint.y;
		return new PointF(differenceX, differenceY);
	}

}
