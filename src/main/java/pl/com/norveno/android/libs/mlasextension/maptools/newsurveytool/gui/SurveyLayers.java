/*
 * Draws a survey being measured on a MapViewBase using temporary memory layers. These hold the
 * vertex points, a larger marker on the last vertex, hidden midpoints between neighbouring
 * vertices, error rings, and a dashed line plus, in polygon mode, a filled area. The constructor
 * and updateOperationMode build the layer set for the current OperationMode in the map view's
 * temporal layer collection. Each updateGeometry call wipes every layer and refills it from the
 * whole coordinate array. Selection, vertex search and midpoint search then read those layers back
 * by row index, which matches the coordinate order. After recycle the layer fields are null, so
 * methods that touch the point layers would hit null.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.SurveyIntersegmentLengthsDrawer;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

public class SurveyLayers {
	/**
	 * Opacity handed to the polygon fill style in initPolygonLayers.
	 */
	private static final int measureFillOpacity = 128;

	/**
	 * Created only in MEASURE_LINE and MEASURE_POLYGON modes and null otherwise; methods that
	 * touch it check for null.
	 */
	private MemoryMapLayer<LineString, Object> measureLineLayer = null;
	/**
	 * Created only in MEASURE_POLYGON mode, so it stays null in line mode.
	 */
	private MemoryMapLayer<Polygon, Object> measurePolygonLayer = null;
	private MemoryMapLayer<Point, Object> measurePointLayer = null;
	private MemoryMapLayer<Point, Object> lastPointLayer = null;
	private MemoryMapLayer<Point, Object> betweenPointsLayer = null;
	private MemoryMapLayer<Point, Object> geometryErrorLayer = null;

	/**
	 * Row index into measurePointLayer, or null when nothing is selected; it survives
	 * updateGeometry, which reapplies it to the rebuilt rows.
	 */
	private Integer selectedIndex = null;
	private OperationMode operationMode;
	private GeometryFactory geometryFactory;

	private SurveyIntersegmentLengthsDrawer surveyIntersegmentLengthsDrawer;

	public final MapViewBase mapView;

	/**
	 * Layers are built right away, so mapView must already supply its temporal layer collection
	 * and resources.
	 */
	public SurveyLayers(MapViewBase mapView, OperationMode operationMode) {
		this.mapView = mapView;
		this.operationMode = operationMode;
		geometryFactory = new GeometryFactory(new PrecisionModel(
				PrecisionModel.FLOATING));
		createMemoryLayers(operationMode);
	}

	/**
	 * A changed mode removes the old layers, which drops everything drawn, so the caller has to
	 * pass the coordinates to updateGeometry again; an unchanged mode keeps the layers and their
	 * content.
	 */
	public void updateOperationMode(OperationMode operationMode) {
		if (!this.operationMode.equals(operationMode)) {
			recreateMemoryLayers(operationMode);
		}
		this.operationMode = operationMode;
	}

	private void recreateMemoryLayers(OperationMode operationMode) {
		recycleLayers();
		createMemoryLayers(operationMode);
	}

	/**
	 * Mode-specific line or polygon layers are added first, then the error, vertex, last-vertex
	 * and midpoint layers, all into the same temporal collection.
	 */
	private void createMemoryLayers(OperationMode operationMode) {
		TemporalMapLayerCollection temporalLayers = mapView.getTemporalLayers();

		switch (operationMode) {
		case MEASURE_LINE:
			initLineLayers(temporalLayers);
			break;
		case MEASURE_POLYGON:
			initPolygonLayers(temporalLayers);
			break;
		default:
			break;
		}
		// Every point style scales the single survey_point_size dimension: selected and last
		// vertex by 1.5, error ring and its selection fill by 6, midpoints by 0.75; with a 10 px
		// base these give 15, 60 and 7.5 px.
		PointSymbolizer measurePointSymbolizer = new PointSymbolizer(null,
				0.0f, Float.MAX_VALUE);
		measurePointSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		measurePointSymbolizer.setPointSize(
				mapView.getResources().getDimension(R.dimen.survey_point_size),
				null);
		measurePointSymbolizer.setPointColor(mapView.getResources().getColor(
				R.color.survey_main_color));

		PointSymbolizer measureSelectedPointSymbolizer = new PointSymbolizer(null,
				0.0f, Float.MAX_VALUE);
		measureSelectedPointSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
		measureSelectedPointSymbolizer.setPointSize(
				mapView.getResources().getDimension(R.dimen.survey_point_size) * 1.5f,
				null);
		measureSelectedPointSymbolizer.setMarksBorderWidth(
				mapView.getResources().getDimension(R.dimen.survey_selected_point_border_width),
				null);
		measureSelectedPointSymbolizer.setPointColor(mapView.getResources().getColor(
				R.color.survey_selected_point_fill));

		PointSymbolizer lastPointSymbolizer = new PointSymbolizer(null,
				0.0f, Float.MAX_VALUE);
		lastPointSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		lastPointSymbolizer.setPointSize(
				mapView.getResources().getDimension(R.dimen.survey_point_size) * 1.5f,
				null);
		lastPointSymbolizer.setPointColor(mapView.getResources().getColor(
				R.color.survey_main_color));

		PointSymbolizer errorPointSymbolizer = new PointSymbolizer(null,
				0, Float.MAX_VALUE);
		errorPointSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
		errorPointSymbolizer.setPointSize(
				mapView.getResources().getDimension(R.dimen.survey_point_size) * 6.f,
				null);
		errorPointSymbolizer.setMarksBorderWidth(
				mapView.getResources().getDimension(R.dimen.survey_between_point_border_width),
				null);
		errorPointSymbolizer.setPointColor(mapView.getResources().getColor(
				R.color.attribute_required_error));

		PointSymbolizer errorPointSelectionSymbolizer = new PointSymbolizer(null,
				0, Float.MAX_VALUE);
		errorPointSelectionSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		errorPointSelectionSymbolizer.setPointSize(
				mapView.getResources().getDimension(R.dimen.survey_point_size) * 6.f,
				null);
		errorPointSelectionSymbolizer.setPointColor(mapView.getResources().getColor(
				R.color.survey_error_area_fill));

		PointSymbolizer betweenPointsSymbolizer = new PointSymbolizer(null,
				0.0f, Float.MAX_VALUE);
		betweenPointsSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
		betweenPointsSymbolizer.setPointSize(
				mapView.getResources().getDimension(R.dimen.survey_point_size) * 0.75f,
				null);
		betweenPointsSymbolizer.setMarksBorderWidth(
				mapView.getResources().getDimension(R.dimen.survey_between_point_border_width),
				null);
		betweenPointsSymbolizer.setPointColor(mapView.getResources().getColor(
				R.color.survey_main_color));

		// The error layer's selection style is a filled circle of the same 6x size drawn in the
		// error-area colour.
		geometryErrorLayer = temporalLayers.addMemoryLayer(GeometryType.POINT,
				errorPointSymbolizer);
		geometryErrorLayer.addSelectionStyle(errorPointSelectionSymbolizer);
		measurePointLayer = temporalLayers.addMemoryLayer(GeometryType.POINT,
				measurePointSymbolizer);
		measurePointLayer.addSelectionStyle(measureSelectedPointSymbolizer);
		lastPointLayer = temporalLayers.addMemoryLayer(GeometryType.POINT,
				lastPointSymbolizer);
		betweenPointsLayer = temporalLayers.addMemoryLayer(GeometryType.POINT,
				betweenPointsSymbolizer);
		// Midpoints start hidden and appear only after showBetweenPointsLayer(true).
		betweenPointsLayer.setVisible(false);

		// The drawer is handed the line and polygon layers just created, so layers rebuilt by
		// updateOperationMode get a new drawer too.
		surveyIntersegmentLengthsDrawer = new SurveyIntersegmentLengthsDrawer(
				mapView.getResources(), measureLineLayer, measurePolygonLayer,
				geometryFactory);
	}

	/**
	 * The vertex and last-vertex layers exist in every mode and are cleared unconditionally; the
	 * rest are null-checked. Clearing the error layer here means error rings vanish on each
	 * updateGeometry.
	 */
	private void clearLayers() {
		measurePointLayer.clear();
		lastPointLayer.clear();
		if(measurePolygonLayer != null) {
			measurePolygonLayer.clear();
		}
		if(measureLineLayer != null) {
			measureLineLayer.clear();
		}
		if(betweenPointsLayer != null) {
			betweenPointsLayer.clear();
		}
		if(geometryErrorLayer != null) {
			geometryErrorLayer.clear();
		}
	}


	/**
	 * Passing null when nothing is selected does nothing; otherwise the old row is deselected
	 * before the new one is selected.
	 */
	public void setSelectedPoint(Integer selectedIndex) {
		if (selectedIndex == null && this.selectedIndex == null) {
			return;
		}
		// The old row is deselected only if it still exists, because updateGeometry may have
		// rebuilt the layer with fewer vertices than before.
		if (this.selectedIndex != null
				&& measurePointLayer.getRowsCount() - 1 >= this.selectedIndex) {
			measurePointLayer.setRowSelected(this.selectedIndex, false);
		}
		if (selectedIndex != null) {
			measurePointLayer.setRowSelected(selectedIndex, true);
			// The last-vertex marker is hidden only when the selected row is the last one. With 4
			// vertices, selecting 3 hides it and selecting 1 keeps it; the Integer is unboxed, so
			// this is a numeric comparison.
			lastPointLayer.setVisible(selectedIndex != measurePointLayer
					.getRowsCount() - 1);
		} else {
			lastPointLayer.setVisible(true);
		}
		this.selectedIndex = selectedIndex;
	}

	/**
	 * A non-null coordinate adds one more ring, so rings accumulate; null removes all of them.
	 */
	public void markGeometryError(Coordinate currentCoordinate) {
		if(currentCoordinate != null) {
			geometryErrorLayer.addGeometry(JtsGeometryHelper.createPoint(currentCoordinate.x, currentCoordinate.y));
		} else {
			geometryErrorLayer.clear();
		}
	}

	/**
	 * Falls back to the last vertex when nothing is selected and returns null for an empty survey;
	 * the result is a new Coordinate carrying only x and y.
	 */
	public Coordinate getSelectedCoordinate() {
		if (selectedIndex != null) {
			Point selectedPoint = measurePointLayer
					.getGeometry(selectedIndex);
			return new Coordinate(selectedPoint.getX(), selectedPoint.getY());
		} else if (measurePointLayer.getRowsCount() > 0) {
			Point lastPoint = measurePointLayer
					.getLastGeometry();
			return new Coordinate(lastPoint.getX(), lastPoint.getY());
		}
		return null;
	}

	public void showBetweenPointsLayer(boolean show) {
		betweenPointsLayer.setVisible(show);
	}

	/**
	 * Both the tap position and the search radius dimension are converted to map units, so the
	 * tolerance stays the same on screen at any zoom; the result is a vertex row index, or null
	 * when no vertex is in range, as getBetweenPoint treats it.
	 */
	public Integer searchVertexIndex(float screenX, float screenY) {
		MapPoint p = mapView.getMapComponent().getMapViewSettings()
				.mapCoordsFromScreenCoords(screenX, screenY);
		return measurePointLayer.findNearestGeometryIndexInRange(
				p.x,
				p.y,
				mapView.getMapComponent().getMapViewSettings()
						.mapOffsetFromScreenOffset(
								mapView.getResources().getDimension(
										R.dimen.survey_point_search_radius)));
	}

	/**
	 * Rebuilds every layer from the full array rather than editing rows; an empty array leaves all
	 * layers cleared but keeps selectedIndex.
	 */
	public void updateGeometry(Coordinate[] currentCoordinates) {
		clearLayers();
		if(0 == currentCoordinates.length) {
			return;
		}
		updateBetweenPointsLayer(currentCoordinates);
		lastPointLayer.addGeometry(geometryFactory.createPoint(currentCoordinates[currentCoordinates.length - 1]));

		switch (operationMode) {
		case MEASURE_LINE:
			// Below the mode's minPoints only vertices and midpoints are shown, with no line.
			if (currentCoordinates.length >= operationMode.minPoints) {
				measureLineLayer.addGeometry(geometryFactory
						.createLineString(currentCoordinates));
			}
			break;
		case MEASURE_POLYGON:
			if (currentCoordinates.length >= operationMode.minPoints) {
				// The polygon ring is closed by repeating the first coordinate as a new Coordinate
				// object: A, B, C becomes A, B, C, A, four entries.
				final int pointsWithClosingPoint = currentCoordinates.length + 1;
				Coordinate polygonPoints[] = new Coordinate[pointsWithClosingPoint];
				System.arraycopy(currentCoordinates, 0, polygonPoints, 0, currentCoordinates.length);
				polygonPoints[pointsWithClosingPoint - 1] = new Coordinate(currentCoordinates[0]);
				measurePolygonLayer.addGeometry(geometryFactory
						.createPolygon(polygonPoints));
			}
			// Polygon mode also draws the open line as soon as line mode's minimum is reached. The
			// polygon layer has only a fill style, so this dashed line is the visible outline, and
			// it shows before the polygon itself is possible.
			if (currentCoordinates.length >= OperationMode.MEASURE_LINE.minPoints) {
				measureLineLayer.addGeometry(geometryFactory
						.createLineString(currentCoordinates));
			}
			break;
		default:
			break;
		}
		// Clearing dropped the rows' selected state, so the selection is set again on the new
		// rows.
		if (selectedIndex != null) {
			setSelectedPoint(selectedIndex);
		}
	}

	/**
	 * Fills the vertex layer as well as the midpoints. The midpoint at row i-1 lies halfway
	 * between vertices i-1 and i, so rows follow vertex order.
	 */
	private void updateBetweenPointsLayer(Coordinate[] points) {
		for(int i = 0; i < points.length; i++) {
			measurePointLayer.addGeometry(geometryFactory.createPoint(points[i]));
			if(i > 0) {
				Point between = JtsGeometryHelper
						.getAverageFromCoords(new Coordinate[]{points[i-1], points[i]});
				betweenPointsLayer.addGeometry(between);
			}
		}
		// A polygon with more than 2 vertices gets one extra midpoint on the closing edge: 4
		// vertices give midpoints 0 to 2 plus 3 between vertex 3 and vertex 0.
		if(OperationMode.MEASURE_POLYGON.equals(operationMode) && points.length > 2) {
			Point between = JtsGeometryHelper.getAverageFromCoords(new Coordinate[] {points[points.length - 1], points[0]});
			betweenPointsLayer.addGeometry(between);
		}
	}

	public Pair<Integer, Coordinate> getBetweenPoint(float screenX, float screenY) {
		MapPoint p = mapView.getMapComponent().getMapViewSettings()
				.mapCoordsFromScreenCoords(screenX, screenY);
		Integer index = betweenPointsLayer.findNearestGeometryIndexInRange(p.x, p.y,
				mapView.getMapComponent().getMapViewSettings()
						.mapOffsetFromScreenOffset(
								mapView.getResources()
										.getDimension(R.dimen.survey_point_search_radius)));
		if(null == index) {
			return null;
		}
		Point betweenPoint = betweenPointsLayer.getGeometry(index);
		// Midpoint k lies between vertices k and k+1, so k+1 is the array position between those
		// two vertices. Tapping midpoint 1 returns 2; the closing midpoint of an n-vertex polygon
		// returns n, the position after the last vertex.
		return new Pair<Integer, Coordinate>(index + 1, new Coordinate(betweenPoint.getX(), betweenPoint.getY()));
	}

	/**
	 * The polygon gets only a fill; its outline comes from the separate dashed line layer, which
	 * uses the same 8/2 dash stroke as line mode.
	 */
	private void initPolygonLayers(TemporalMapLayerCollection temporalLayers) {
		PolygonSymbolizer measurePolySymbol = new PolygonSymbolizer(null, 0.0f,
				Float.MAX_VALUE);
		Fill measureFillStyle = new Fill();
		measureFillStyle.setFillColor(mapView.getResources().getColor(
				R.color.survey_polygon_fill));
		measureFillStyle.setFillOpacity(measureFillOpacity);
		measurePolySymbol.setFill(measureFillStyle);

		LineSymbolizer measureLineSymbol = new LineSymbolizer(null, 0.0f,
				Float.MAX_VALUE);
		Stroke measureStrokeStyle = new Stroke();
		measureStrokeStyle.setStrokeDashArray(new float[] {8, 2});
		measureStrokeStyle.setStrokeColor(mapView.getResources().getColor(
				R.color.survey_main_color));
		measureStrokeStyle.setStrokeWidth(mapView.getResources().getDimension(
				R.dimen.survey_line_width));
		measureLineSymbol.setStroke(measureStrokeStyle);

		measurePolygonLayer = temporalLayers.addMemoryLayer(
				GeometryType.POLYGON, measurePolySymbol);

		measureLineLayer = temporalLayers.addMemoryLayer(
				GeometryType.LINESTRING, measureLineSymbol);
	}

	private void initLineLayers(TemporalMapLayerCollection temporalLayers) {
		LineSymbolizer measureLineSymbol = new LineSymbolizer(null, 0.0f,
				Float.MAX_VALUE);
		Stroke measureStrokeStyle = new Stroke();
		measureStrokeStyle.setStrokeDashArray(new float[] {8, 2});
		measureStrokeStyle.setStrokeColor(mapView.getResources().getColor(
				R.color.survey_main_color));
		measureStrokeStyle.setStrokeWidth(mapView.getResources().getDimension(
				R.dimen.survey_line_width));
		measureLineSymbol.setStroke(measureStrokeStyle);

		measureLineLayer = temporalLayers.addMemoryLayer(
				GeometryType.LINESTRING, measureLineSymbol);
	}

	/**
	 * Each layer is removed from the collection before being recycled, and its field is nulled so
	 * later null checks and a second call skip it.
	 */
	private void recycleLayers() {
		TemporalMapLayerCollection temporalLayers = mapView.getTemporalLayers();
		if (measurePointLayer != null) {
			temporalLayers.removeLayer(measurePointLayer);
			measurePointLayer.recycle();
			measurePointLayer = null;
		}
		if (lastPointLayer != null) {
			temporalLayers.removeLayer(lastPointLayer);
			lastPointLayer.recycle();
			lastPointLayer = null;
		}

		if (measurePolygonLayer != null) {
			temporalLayers.removeLayer(measurePolygonLayer);
			measurePolygonLayer.recycle();
			measurePolygonLayer = null;
		}
		if (measureLineLayer != null) {
			temporalLayers.removeLayer(measureLineLayer);
			measureLineLayer.recycle();
			measureLineLayer = null;
		}
		if (betweenPointsLayer != null) {
			temporalLayers.removeLayer(betweenPointsLayer);
			betweenPointsLayer.recycle();
			betweenPointsLayer = null;
		}
		if (geometryErrorLayer != null) {
			temporalLayers.removeLayer(geometryErrorLayer);
			geometryErrorLayer.recycle();
			geometryErrorLayer = null;
		}
	}

	public void recycle() {
		recycleLayers();
	}

	@SuppressWarnings("unused")
	private float calculateDipValue(DisplayMetrics displayMetrics, float dimensionInput) {
		if(displayMetrics == null) return dimensionInput;

		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimensionInput, displayMetrics);
	}

	/**
	 * Uses the drawer built together with the current line and polygon layers, so it follows the
	 * layers in place after the last rebuild.
	 */
	public void drawIntersegmentsLengths(Context context, MapViewSettings settings, Canvas canvas) {
		surveyIntersegmentLengthsDrawer.drawIntersegmentsLengths(context, settings, canvas);
	}
}
