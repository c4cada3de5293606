/*
 * Draws and drives the on-map handles for editing a four-cornered survey geometry: a crosshair for
 * moving it, a dashed line with a dot for rotating it, and square marks outside its edges and
 * corners for resizing it. Each handle is drawn twice, once in a black layer and once in a light
 * blue layer, both held as temporary layers of the map view. Touch handlers first hit-test a
 * screen point against the handles, then move, rotate or resize the stored extent polygon. They
 * forward the change to the registered SurveyComm and shift or rebuild the handle layers to match.
 * Handle sizes are set in dp and turned into map units on each scale change, so the handles keep
 * their on-screen size while zooming.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.util.AffineTransformation;
import com.vividsolutions.jts.geom.util.GeometryEditor;

import java.util.ArrayList;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.MemoryMapLayerRow;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.ObjectModeHelper;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Stroke;

/**
 * Implements the scale listener so that handle offsets, which are kept in map units, are
 * recomputed whenever the map scale changes.
 */
public class SurveyManualEditGui implements MapViewSettings.OnScaleChangeListener {

	/**
	 * Crosshair centre and pivot for rotation; it is set only when initCrossLines receives a
	 * geometry, so calls with a null geometry reuse the previous value.
	 */
	private MapPoint centerPoint = null;
	/**
	 * The quadrilateral being edited, in map coordinates; only ring coordinates 0 to 3 and the
	 * closing coordinate are read or rewritten by the code here.
	 */
	private Polygon geometryExtent;

	/**
	 * Shape passed to the area calculators and to expandGeometry; only RECTANGLE is told apart,
	 * any other value uses the ellipse calculation.
	 */
	private GeometryShape resizeShape = null;
	/**
	 * Target area: null leaves the edge marks inactive so no resize handle can be hit, -1 allows
	 * free resizing, and any other value keeps the area fixed while resizing.
	 */
	private Double resizeArea = null;
	/**
	 * Length in dp of the rotate line beyond the move-point offset; it is added to
	 * MOVE_POINT_OFFSET in calcOffsets.
	 */
	private static final int ROTATE_DOT_OFFSET = 40;	// [dp]
	private static final String COLOR_BLACK = "#000000";
	private static final String COLOR_L_BLUE = "#B3B3FC";
	/**
	 * Gap in dp between an edge of the geometry and the resize mark drawn outside it.
	 */
	private static final int MOVE_POINT_OFFSET = 45;	// [dp]
	/**
	 * Hit radius in dp around a handle; it also sets the size of the black rotate dot.
	 */
	private static final int TOUCH_POINT_OFFSET = 18;	// [dp]

	/**
	 * These hold dp values in pixels only briefly inside calcOffsets; after it returns, all of
	 * them are map lengths valid for the current scale.
	 */
	private float crosshairLength, marksOffset, fingerOffset;	// [map unit]
	private float marksLineLength;	// [map unit]
	/**
	 * Half the side of the crosshair's bounding square in dp; it also sets the size of the light
	 * blue rotate dot.
	 */
	private static final int CROSSHAIR_LENGTH = 15;		// [dp]

	/**
	 * Latest absolute angle from the centre to the finger during rotation; resize passes it to
	 * expandGeometry.
	 */
	private double geometryAngle = 0;

	/**
	 * Change in angle applied by the latest rotate call.
	 */
	private double diffAngle = 0;
	/**
	 * Angle seen by the previous rotate call; it starts at 0 and nothing in this class resets it.
	 */
	private double lastAngle = 0;

	private MapViewBase mapView;
	/**
	 * Receives geometry changes and map redraw requests; it stays null until registerSurveyComm,
	 * and move, rotate and resize call it directly.
	 */
	private SurveyComm surveyComm;

	/**
	 * Bundle keys used by onSaveInstanceState and onRestoreInstanceState.
	 */
	private static final String OBJECT_EDIT_GUI_CENTER_POINT = "objectEditGuiCenterPoint";
	private static final String OBJECT_EDIT_GUI_EXTENT = "objectEditGuiExtent";
	private static final String OBJECT_EDIT_GUI_SHAPE = "objectEditGuiShape";
	private static final String OBJECT_EDIT_GUI_AREA = "objectEditGuiArea";

	/**
	 * Layers ending in B use black, wider styles and layers ending in F use light blue, thinner
	 * styles; each pair gets the same geometries.
	 */
	private MemoryMapLayer<LineString, Object> crossLayerB;
	private MemoryMapLayer<LineString, Object> crossLayerF;
	/**
	 * Dashed line from the top edge mark outward to the rotate dot.
	 */
	private MemoryMapLayer<LineString, Object> rotateLine;
	private MemoryMapLayer<Point, Object> rotateDotB;
	private MemoryMapLayer<Point, Object> rotateDotF;
	/**
	 * Active layers hold the four edge marks that resize hit tests search; they are filled only
	 * when resizeArea is set.
	 */
	private MemoryMapLayer<Point, Object> selectedObjectActiveB;
	/**
	 * Inactive layers hold the corner marks, or all eight marks when resizing is off, drawn
	 * semi-transparent.
	 */
	private MemoryMapLayer<Point, Object> selectedObjectInactiveB;
	private MemoryMapLayer<Point, Object> selectedObjectActiveF;
	private MemoryMapLayer<Point, Object> selectedObjectInactiveF;

	/**
	 * The order of the calls matters: the layers must exist before initMovementMarks clears them,
	 * and calcOffsets must run first because the mark positions use its map-unit offsets. The
	 * extent is given the map's SRID so later edits that copy the SRID stay in map coordinates.
	 */
	public SurveyManualEditGui(MapViewBase mapView, Polygon geometryExtent){
		this.mapView = mapView;
		this.mapView.getMapComponent().getMapViewSettings().addOnScaleChangeListener(this);
		this.geometryExtent = geometryExtent;
		this.geometryExtent.setSRID(this.mapView.getMapComponent().getMapViewSettings().getMapReferenceSystem().getSRID());

		DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
		initLayers(metrics);
		calcOffsets(metrics);

		initMovementMarks(metrics, geometryExtent);
	}

	/**
	 * Shape and area are stored only when set, so a restore sees both keys only if both were
	 * present.
	 */
	public void onSaveInstanceState(Bundle outState){
		outState.putParcelable(OBJECT_EDIT_GUI_CENTER_POINT, centerPoint);
		outState.putSerializable(OBJECT_EDIT_GUI_EXTENT, this.geometryExtent);
		if(this.resizeShape != null)
			outState.putSerializable(OBJECT_EDIT_GUI_SHAPE, this.resizeShape);
		if(this.resizeArea != null)
			outState.putDouble(OBJECT_EDIT_GUI_AREA, this.resizeArea);
	}

	/**
	 * The handles are rebuilt only when both shape and area were saved, through
	 * updateShapeProperties without zooming; otherwise only the centre and the extent are
	 * restored.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState){
		centerPoint = savedInstanceState.getParcelable(OBJECT_EDIT_GUI_CENTER_POINT);
		geometryExtent = (Polygon)savedInstanceState.getSerializable(OBJECT_EDIT_GUI_EXTENT);

	    if(savedInstanceState.containsKey(OBJECT_EDIT_GUI_SHAPE) && savedInstanceState.containsKey(OBJECT_EDIT_GUI_AREA)){
	    	updateShapeProperties((GeometryShape)savedInstanceState.getSerializable(OBJECT_EDIT_GUI_SHAPE), savedInstanceState.getDouble(OBJECT_EDIT_GUI_AREA), false);
	    }
	}

	/**
	 * The redraw request is needed because initMovementMarks skips invalidation while no
	 * SurveyComm is registered.
	 */
	public void registerSurveyComm(SurveyComm surveyComm){
		this.surveyComm = surveyComm;
		this.surveyComm.invalidateMap();
	}

	/**
	 * Sets the resize mode and rebuilds all handles around the current extent, optionally zooming
	 * the map to them.
	 */
	public void updateShapeProperties(GeometryShape shape, Double area, boolean moveToCenter){
		clearLayers();

		this.resizeArea = area;
		this.resizeShape = shape;
		DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
		// Rebuilt after the area is set, because the area decides whether the four edge marks go
		// into the active or the inactive layers.
		initMovementMarks(metrics, geometryExtent);

		// The map first zooms to the geometry and the marks are rebuilt, then it zooms to the
		// extent of the inactive layer; those marks lie marksOffset outside the geometry, so the
		// handles fall inside the final view.
		if(moveToCenter){
			mapView.getMapComponent().setMapExtent(JtsGeometryHelper.getMapExtent(this.geometryExtent), -1);
			initMovementMarks(metrics, geometryExtent);
			mapView.getMapComponent().setMapExtent(selectedObjectInactiveB.getExtent(), -1);
		}
	}

	/**
	 * Rebuilds every handle from scratch for the given extent; resize, onScaleChange and
	 * updateShapeProperties use this, while move and rotate shift the existing handles instead.
	 */
	private void initMovementMarks(DisplayMetrics metrics, Polygon geometryExtent){
		this.crossLayerB.clear();
		this.crossLayerF.clear();
		this.rotateLine.clear();
		this.rotateDotB.clear();
		this.rotateDotF.clear();
		this.selectedObjectActiveB.clear();
		this.selectedObjectActiveF.clear();
		this.selectedObjectInactiveF.clear();
		this.selectedObjectInactiveB.clear();

		// The list holds the four edge marks first and the four corner marks after them; the split
		// below relies on that order.
		ArrayList<Point> pointList = initRectsBoundries(geometryExtent);

		// With an area set, indices 0 to 3 (the edge marks) become the touchable resize handles
		// and indices 4 to 7 are only drawn.
		if(this.resizeArea != null){
			for(int i = 0;i < 4;i++){
				this.selectedObjectActiveB.addGeometry(pointList.get(i));
				this.selectedObjectActiveF.addGeometry(pointList.get(i));
			}
			for(int i = 4;i < pointList.size();i++){
				this.selectedObjectInactiveB.addGeometry(pointList.get(i));
				this.selectedObjectInactiveF.addGeometry(pointList.get(i));
			}
		}else{
			this.selectedObjectInactiveB.addAllGeometries(pointList);
			this.selectedObjectInactiveF.addAllGeometries(pointList);
		}

		// Both crosshair layers get the same six lines and differ only in style.
		ArrayList<LineString> lineList = initCrossLines(metrics, geometryExtent);
		this.crossLayerB.addAllGeometries(lineList);
		this.crossLayerF.addAllGeometries(lineList);

		// Must follow the marks above, because initRotateLine reads the TOP mark from whichever
		// mark layer is filled.
		this.rotateLine.addGeometry(initRotateLine(geometryExtent));
		// The dot is placed on the second coordinate of the rotate line just added, so it has to
		// be created after that line.
		if(this.rotateDotB.getRowsCount() == 0){
			Point point = initRotateDot();
			this.rotateDotB.addGeometry(point);
			this.rotateDotF.addGeometry(point);
		}

		// Redraws only once a SurveyComm is registered; during construction there is none yet.
		if(this.surveyComm != null)
			this.surveyComm.invalidateMap();
	}

	/**
	 * Handle grabbed by the first resize call of a drag; it stays fixed until clearTouchPoint, so
	 * a drag keeps resizing the same side even if the finger leaves the hit radius.
	 */
	ResizePoints lastResizePoint = null;

	/**
	 * Call when a touch gesture ends so the next resize picks a handle again.
	 */
	public void clearTouchPoint(){
		lastResizePoint = null;
	}

	/**
	 * Takes the far end of the rotate line, so the dot sits marksLineLength beyond the top edge
	 * mark.
	 */
	private Point initRotateDot(){
		GeometryFactory  factory = new GeometryFactory (new PrecisionModel(PrecisionModel.FLOATING));
		return factory.createPoint(this.rotateLine.getGeometry(0).getCoordinateN(1));
	}

	/**
	 * Builds the rotate line from the TOP edge mark outward. getThirdCoord gets the centre, the
	 * top mark and a length of distance(centre, top) + marksLineLength; e.g. with 50 and 30 the
	 * line ends 80 from the centre and is 30 long.
	 */
	private LineString initRotateLine(Polygon geometryExtent){
		Coordinate centerCoord = JtsGeometryHelper.createCoordinate(geometryExtent.getCentroid());
		Coordinate topCoord;
		// The TOP mark is read from the active layer when resizing is on and from the inactive
		// layer otherwise, since initMovementMarks puts the edge marks in one or the other.
		if(this.selectedObjectActiveB.getRowsCount() > 0)
			 topCoord = JtsGeometryHelper.createCoordinate(this.selectedObjectActiveB.getGeometry(ResizePoints.TOP.id));
		else
			topCoord = JtsGeometryHelper.createCoordinate(this.selectedObjectInactiveB.getGeometry(ResizePoints.TOP.id));
		Coordinate point2Coord = ObjectModeHelper.getThirdCoord(centerCoord, topCoord,
				JtsGeometryHelper.getDistanceBetween(centerCoord, topCoord) + this.marksLineLength);
		GeometryFactory  factory = new GeometryFactory (new PrecisionModel(PrecisionModel.FLOATING));

		return factory.createLineString(new Coordinate[]{topCoord, point2Coord});
	}

	/**
	 * Returns the move cursor around centerPoint: two diagonals of a square with half-side
	 * crosshairLength, plus a three-point arrowhead at each of the four tips.
	 */
	private ArrayList<LineString> initCrossLines(DisplayMetrics metrics, Geometry geometry){
		GeometryFactory  factory = new GeometryFactory (new PrecisionModel(PrecisionModel.FLOATING));
		// With a null geometry, as during rotation, the centre is kept, so the crosshair stays in
		// place and is not turned with the geometry.
		if(geometry != null)
			centerPoint = JtsGeometryHelper.createMapPoint(geometry.getCentroid());
		// coord1 is the lower left, coord2 the lower right, coord3 the upper left and coord4 the
		// upper right corner of the square, with y increasing upward.
		Coordinate coord1 = new Coordinate(this.centerPoint.x - this.crosshairLength, this.centerPoint.y - this.crosshairLength);
		Coordinate coord2 = new Coordinate(this.centerPoint.x + this.crosshairLength, this.centerPoint.y - this.crosshairLength);
		Coordinate coord3 = new Coordinate(this.centerPoint.x - this.crosshairLength, this.centerPoint.y + this.crosshairLength);
		Coordinate coord4 = new Coordinate(this.centerPoint.x + this.crosshairLength, this.centerPoint.y + this.crosshairLength);

		// Arrowhead arms in map units: 3 dp and 8 dp. For the upper left tip at (-15, 15) dp
		// relative to the centre, the arms end at (-12, 7) and (-7, 12), both pointing back inside
		// the square.
		double offset1 = getLengthInMapUnits(calculateDipValue(metrics, 3));
		double offset2 = getLengthInMapUnits(calculateDipValue(metrics, 8));

		ArrayList<LineString> lineList = new ArrayList<LineString>();
		// line31 runs from the lower left to the upper right corner and line42 from the upper left
		// to the lower right, forming an X.
		LineString line31 = factory.createLineString(new Coordinate[]{coord1, coord4});
		LineString line42 = factory.createLineString(new Coordinate[]{coord3, coord2});
		LineString line1 = factory.createLineString(new Coordinate[]{
				new Coordinate(coord3.x + offset1, coord3.y - offset2), coord3, new Coordinate(coord3.x + offset2, coord3.y - offset1)
		});
		LineString line2 = factory.createLineString(new Coordinate[]{
				new Coordinate(coord4.x - offset2, coord4.y - offset1), coord4, new Coordinate(coord4.x - offset1, coord4.y - offset2)
		});
		LineString line3 = factory.createLineString(new Coordinate[]{
				new Coordinate(coord2.x - offset2, coord2.y + offset1), coord2, new Coordinate(coord2.x - offset1, coord2.y + offset2)
		});
		LineString line4 = factory.createLineString(new Coordinate[]{
				new Coordinate(coord1.x + offset1, coord1.y + offset2), coord1, new Coordinate(coord1.x + offset2, coord1.y + offset1)
		});
		lineList.add(line1);
		lineList.add(line2);
		lineList.add(line3);
		lineList.add(line4);
		lineList.add(line31);
		lineList.add(line42);

		return lineList;
	}

	/**
	 * Places eight resize marks outside the extent using its first four ring coordinates, so the
	 * extent needs at least four distinct vertices.
	 */
	private ArrayList<Point> initRectsBoundries(Polygon geometryExtent){
		ArrayList<Point> ret = new ArrayList<Point>();
		Coordinate newCoords[] = new Coordinate[4];
		Coordinate cornersCoords[] = new Coordinate[4];
		// The polygon's coordinates include the closing point, but only indices 0 to 3 are read.
		Coordinate inactiveCoords[] = geometryExtent.getCoordinates();
		Coordinate centerCoord = JtsGeometryHelper.createCoordinate(geometryExtent.getCentroid());

		// Each edge mark is based on the midpoint of an edge, taken at that midpoint's distance
		// from the centroid plus marksOffset along the line from the centroid, so it sits just
		// outside that edge.
		double distance = JtsGeometryHelper.getDistanceBetween(centerCoord, ObjectModeHelper.getCenterCoord(inactiveCoords[0], inactiveCoords[1])) + this.marksOffset;
		cornersCoords[0] = ObjectModeHelper.getThirdCoord(centerCoord, ObjectModeHelper.getCenterCoord(inactiveCoords[0], inactiveCoords[1]), distance);
		distance = JtsGeometryHelper.getDistanceBetween(centerCoord, ObjectModeHelper.getCenterCoord(inactiveCoords[1], inactiveCoords[2])) + this.marksOffset;
		cornersCoords[1] = ObjectModeHelper.getThirdCoord(centerCoord, ObjectModeHelper.getCenterCoord(inactiveCoords[1], inactiveCoords[2]), distance);
		distance = JtsGeometryHelper.getDistanceBetween(centerCoord, ObjectModeHelper.getCenterCoord(inactiveCoords[2], inactiveCoords[3])) + this.marksOffset;
		cornersCoords[2] = ObjectModeHelper.getThirdCoord(centerCoord, ObjectModeHelper.getCenterCoord(inactiveCoords[2], inactiveCoords[3]), distance);
		distance = JtsGeometryHelper.getDistanceBetween(centerCoord, ObjectModeHelper.getCenterCoord(inactiveCoords[3], inactiveCoords[0])) + this.marksOffset;
		cornersCoords[3] = ObjectModeHelper.getThirdCoord(centerCoord, ObjectModeHelper.getCenterCoord(inactiveCoords[3], inactiveCoords[0]), distance);

		// Edge marks go in edge order (0-1, 1-2, 2-3, 3-0); ResizePoints ids are indices into this
		// order once these points become the active layer.
		ret.add(JtsGeometryHelper.createPoint(cornersCoords[0].x, cornersCoords[0].y));
		ret.add(JtsGeometryHelper.createPoint(cornersCoords[1].x, cornersCoords[1].y));
		ret.add(JtsGeometryHelper.createPoint(cornersCoords[2].x, cornersCoords[2].y));
		ret.add(JtsGeometryHelper.createPoint(cornersCoords[3].x, cornersCoords[3].y));

		// Corner marks come from the centre and the two edge marks on either side of each corner,
		// so they move out together with the edge marks.
		newCoords[0] = ObjectModeHelper.getFourth(centerCoord, cornersCoords[3], cornersCoords[0]);
		newCoords[1] = ObjectModeHelper.getFourth(centerCoord, cornersCoords[1], cornersCoords[0]);
		newCoords[2] = ObjectModeHelper.getFourth(centerCoord, cornersCoords[1], cornersCoords[2]);
		newCoords[3] = ObjectModeHelper.getFourth(centerCoord, cornersCoords[3], cornersCoords[2]);

		ret.add(JtsGeometryHelper.createPoint(newCoords[0].x, newCoords[0].y));
		ret.add(JtsGeometryHelper.createPoint(newCoords[1].x, newCoords[1].y));
		ret.add(JtsGeometryHelper.createPoint(newCoords[2].x, newCoords[2].y));
		ret.add(JtsGeometryHelper.createPoint(newCoords[3].x, newCoords[3].y));

		return ret;
	}

	/**
	 * Converts dp constants to pixels and then to map lengths at the current scale. For example,
	 * at density 2, marksOffset is 90 px and marksLineLength is (45 + 40) dp = 170 px before the
	 * conversion to map units.
	 */
	private void calcOffsets(DisplayMetrics metrics){
		this.marksOffset = calculateDipValue(metrics, MOVE_POINT_OFFSET);
		this.marksLineLength  = this.marksOffset + calculateDipValue(metrics, ROTATE_DOT_OFFSET);
		crosshairLength = calculateDipValue(metrics, CROSSHAIR_LENGTH);
		// fingerOffset is converted in one step; the other three are converted below after their
		// pixel values are set.
		this.fingerOffset = getLengthInMapUnits(calculateDipValue(metrics, TOUCH_POINT_OFFSET));

		crosshairLength = getLengthInMapUnits(crosshairLength);
		marksOffset = getLengthInMapUnits(marksOffset);
		marksLineLength  = getLengthInMapUnits(marksLineLength);
	}

	/**
	 * Creates nine styles and one temporary map layer per style; recycle removes the same layers.
	 */
	private void initLayers(DisplayMetrics metrics){
		LineSymbolizer lineSymbolizer = new LineSymbolizer(null, 0, Float.MAX_VALUE);
		Stroke stroke = new Stroke();
		stroke.setStrokeJoinType(Paint.Join.BEVEL.toString());
		stroke.setStrokeCapType(Paint.Cap.ROUND.toString());
		stroke.setStrokeColor(COLOR_BLACK);
		stroke.setStrokeWidth(calculateDipValue(metrics, 4));
		lineSymbolizer.setStroke(stroke);

		LineSymbolizer lineSymbolizerF = new LineSymbolizer(null, 0, Float.MAX_VALUE);
		Stroke strokeF = new Stroke();
		strokeF.setStrokeJoinType(Paint.Join.BEVEL.toString());
		strokeF.setStrokeCapType(Paint.Cap.ROUND.toString());
		strokeF.setStrokeColor(COLOR_L_BLUE);
		strokeF.setStrokeWidth(calculateDipValue(metrics, 1.5f));
		lineSymbolizerF.setStroke(strokeF);

		LineSymbolizer rotateLineSymbolizer = new LineSymbolizer(null, 0, Float.MAX_VALUE);
		Stroke rotateStroke = new Stroke();
		rotateStroke.setStrokeColor(COLOR_BLACK);
		// Dash pattern for the rotate line: 8 on, 4 off.
		float[] array = {8,4};
		rotateStroke.setStrokeDashArray(array);
		rotateStroke.setStrokeWidth(calculateDipValue(metrics, 1));
		rotateLineSymbolizer.setStroke(rotateStroke);

		// The black dot (18 dp) is larger than the blue one (15 dp), so the blue one drawn at the
		// same point shows a black rim.
		PointSymbolizer rotateDotSymbBlack = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		rotateDotSymbBlack.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		rotateDotSymbBlack.setPointSize(calculateDipValue(metrics, TOUCH_POINT_OFFSET), null);
		rotateDotSymbBlack.setMarksBorderWidth(calculateDipValue(metrics, 2), metrics);
		rotateDotSymbBlack.setPointColor(COLOR_BLACK);

		PointSymbolizer rotateDotSymbBlue = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		rotateDotSymbBlue.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		rotateDotSymbBlue.setPointSize(calculateDipValue(metrics, CROSSHAIR_LENGTH), null);
		rotateDotSymbBlue.setMarksBorderWidth(calculateDipValue(metrics, 2), metrics);
		rotateDotSymbBlue.setPointColor(COLOR_L_BLUE);

		// Square marks work the same way: 14 dp black under 11 dp light blue, and the inactive
		// versions below use opacity 75.
		PointSymbolizer rectBoundriesBlack = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		rectBoundriesBlack.setPointStyle(PointSymbolizer.Marks.SQUARE);
		rectBoundriesBlack.setPointSize(calculateDipValue(metrics, TOUCH_POINT_OFFSET - 4), null);
		rectBoundriesBlack.setMarksBorderWidth(calculateDipValue(metrics, 2), metrics);
		rectBoundriesBlack.setPointColor(COLOR_BLACK);

		PointSymbolizer rectBoundriesBlue = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		rectBoundriesBlue.setPointStyle(PointSymbolizer.Marks.SQUARE);
		rectBoundriesBlue.setPointSize(calculateDipValue(metrics, CROSSHAIR_LENGTH - 4), null);
		rectBoundriesBlue.setMarksBorderWidth(calculateDipValue(metrics, 2), metrics);
		rectBoundriesBlue.setPointColor(COLOR_L_BLUE);

		PointSymbolizer rectBoundriesBlackT = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		rectBoundriesBlackT.setPointOpacity(75);
		rectBoundriesBlackT.setPointStyle(PointSymbolizer.Marks.SQUARE);
		rectBoundriesBlackT.setPointSize(calculateDipValue(metrics, TOUCH_POINT_OFFSET - 4), null);
		rectBoundriesBlackT.setMarksBorderWidth(calculateDipValue(metrics, 2), metrics);
		rectBoundriesBlackT.setPointColor(COLOR_BLACK);

		PointSymbolizer rectBoundriesBlueT = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		rectBoundriesBlueT.setPointOpacity(75);
		rectBoundriesBlueT.setPointStyle(PointSymbolizer.Marks.SQUARE);
		rectBoundriesBlueT.setPointSize(calculateDipValue(metrics, CROSSHAIR_LENGTH - 4), null);
		rectBoundriesBlueT.setMarksBorderWidth(calculateDipValue(metrics, 2), metrics);
		rectBoundriesBlueT.setPointColor(COLOR_L_BLUE);

		// The layers are added in this order and kept in fields so that hit tests, updates and
		// recycle can reach them.
		TemporalMapLayerCollection temporalLayers = mapView.getTemporalLayers();

		this.crossLayerB = temporalLayers.addMemoryLayer(GeometryType.LINESTRING, lineSymbolizer);
		this.crossLayerF = temporalLayers.addMemoryLayer(GeometryType.LINESTRING, lineSymbolizerF);
		this.rotateLine = temporalLayers.addMemoryLayer(GeometryType.LINESTRING, rotateLineSymbolizer);
		this.selectedObjectActiveB = temporalLayers.addMemoryLayer(GeometryType.POINT, rectBoundriesBlack);
		this.selectedObjectActiveF = temporalLayers.addMemoryLayer(GeometryType.POINT, rectBoundriesBlue);
		this.selectedObjectInactiveB = temporalLayers.addMemoryLayer(GeometryType.POINT, rectBoundriesBlackT);
		this.selectedObjectInactiveF = temporalLayers.addMemoryLayer(GeometryType.POINT, rectBoundriesBlueT);
		this.rotateDotB = temporalLayers.addMemoryLayer(GeometryType.POINT, rotateDotSymbBlack);
		this.rotateDotF = temporalLayers.addMemoryLayer(GeometryType.POINT, rotateDotSymbBlue);
	}

	/**
	 * A non-null offsetX means a translation, so the crosshair is rebuilt from the moved geometry;
	 * a null offsetX means a rotation, so the crosshair is rebuilt at the unchanged centerPoint.
	 */
	private void modifyGui(DisplayMetrics metrics, Geometry geometry, Double offsetX, Double offsetY, AffineTransformation transformation){
		modCrossLines(metrics, offsetX == null ? null : geometry);
		modRectsBoundries(offsetX, offsetY, transformation);
		modRotateDot(offsetX, offsetY, transformation);
		modRotateLine(offsetX, offsetY, transformation);
		surveyComm.invalidateMap();
	}

	/**
	 * Shifts and/or transforms every mark in place; when both are given, the offset is applied
	 * before the transformation.
	 */
	private void modRectsBoundries(Double offsetX, Double offsetY, AffineTransformation transformation){
		for(int i = 0;i < this.selectedObjectActiveB.getRowsCount();i++){
			// The offset is applied only when both components are non-null.
			if(offsetX != null && offsetY != null)
				this.selectedObjectActiveB.setGeometry(i, (JtsGeometryHelper.createPoint(
						this.selectedObjectActiveB.getGeometry(i).getX() + offsetX,
						this.selectedObjectActiveB.getGeometry(i).getY() + offsetY
						)));
			// The transformed geometry is cast back to Point because each mark is a single point.
			if(transformation != null)
				this.selectedObjectActiveB.setGeometry(i, (Point) transformation.transform(this.selectedObjectActiveB.getGeometry(i)));
		}
		for(int i = 0;i < this.selectedObjectActiveF.getRowsCount();i++){
			if(offsetX != null && offsetY != null)
				this.selectedObjectActiveF.setGeometry(i, (JtsGeometryHelper.createPoint(
						this.selectedObjectActiveF.getGeometry(i).getX() + offsetX,
						this.selectedObjectActiveF.getGeometry(i).getY() + offsetY
						)));
			if(transformation != null)
				this.selectedObjectActiveF.setGeometry(i, (Point) transformation.transform(this.selectedObjectActiveF.getGeometry(i)));
		}
		for(int i = 0;i < this.selectedObjectInactiveB.getRowsCount();i++){
			if(offsetX != null && offsetY != null)
				this.selectedObjectInactiveB.setGeometry(i, (JtsGeometryHelper.createPoint(
						this.selectedObjectInactiveB.getGeometry(i).getX() + offsetX,
						this.selectedObjectInactiveB.getGeometry(i).getY() + offsetY
						)));
			if(transformation != null)
				this.selectedObjectInactiveB.setGeometry(i, (Point) transformation.transform(this.selectedObjectInactiveB.getGeometry(i)));
		}
		for(int i = 0;i < this.selectedObjectInactiveF.getRowsCount();i++){
			if(offsetX != null && offsetY != null)
				this.selectedObjectInactiveF.setGeometry(i, (JtsGeometryHelper.createPoint(
						this.selectedObjectInactiveF.getGeometry(i).getX() + offsetX,
						this.selectedObjectInactiveF.getGeometry(i).getY() + offsetY
						)));
			if(transformation != null)
				this.selectedObjectInactiveF.setGeometry(i, (Point) transformation.transform(this.selectedObjectInactiveF.getGeometry(i)));
		}
	}

	/**
	 * Rebuilds the crosshair instead of shifting it, because initCrossLines always draws it
	 * axis-aligned around the centre.
	 */
	private void modCrossLines(DisplayMetrics metrics, Geometry geometry){
		this.crossLayerB.clear();
		this.crossLayerF.clear();
		ArrayList<LineString> lineList = initCrossLines(metrics, geometry);
		this.crossLayerB.addAllGeometries(lineList);
		this.crossLayerF.addAllGeometries(lineList);
	}

	/**
	 * Builds shifted and/or rotated line strings from each rotate-line row's coordinates, applying
	 * the offset before the transformation.
	 */
	private void modRotateLine(Double offsetX, Double offsetY, AffineTransformation transformation){
		GeometryFactory  factory = new GeometryFactory (new PrecisionModel(PrecisionModel.FLOATING));
		for(MemoryMapLayerRow<LineString, Object> row : this.rotateLine.getRows()){
			if(offsetX != null && offsetY != null){
				Coordinate[] coords = row.geometry.getCoordinates();
				for(int i = 0;i < coords.length;i++)
					coords[i] = new Coordinate(coords[i].x + offsetX, coords[i].y + offsetY);
				row = new MemoryMapLayerRow<LineString, Object>(factory.createLineString(coords));
			}
			if(transformation != null){
				Coordinate[] coords = row.geometry.getCoordinates();
				for(int i = 0;i < coords.length;i++){
					Coordinate transformed = new Coordinate();
					transformation.transform(coords[i], transformed);
					coords[i] = new Coordinate(transformed);
				}
				row = new MemoryMapLayerRow<LineString, Object>(factory.createLineString(coords));
			}
		}
	}

	/**
	 * Shifts and/or rotates the rotate dot in both layers, in the same way as modRectsBoundries
	 * does for the marks.
	 */
	private void modRotateDot(Double offsetX, Double offsetY, AffineTransformation transformation){
		for(int i = 0;i < this.rotateDotB.getRowsCount();i++){
			if(offsetX != null && offsetY != null)
				this.rotateDotB.setGeometry(i, (JtsGeometryHelper.createPoint(
						this.rotateDotB.getGeometry(i).getX() + offsetX,
						this.rotateDotB.getGeometry(i).getY() + offsetY
						)));
			if(transformation != null)
				this.rotateDotB.setGeometry(i, (Point) transformation.transform(this.rotateDotB.getGeometry(i)));
		}
		for(int i = 0;i < this.rotateDotF.getRowsCount();i++){
			if(offsetX != null && offsetY != null)
				this.rotateDotF.setGeometry(i, (JtsGeometryHelper.createPoint(
						this.rotateDotF.getGeometry(i).getX() + offsetX,
						this.rotateDotF.getGeometry(i).getY() + offsetY
						)));
			if(transformation != null)
				this.rotateDotF.setGeometry(i, (Point) transformation.transform(this.rotateDotF.getGeometry(i)));
		}
	}

	/**
	 * Counts a touch anywhere inside the bounding box of the crosshair lines as a hit on the move
	 * handle.
	 */
	public boolean isMovePoint(float x, float y) {
		MapPoint point = mapCoordsFromScreenCoords(x, y);
		if(MapExtent.contains(this.crossLayerB.getExtent(), point))
			return true;
		return false;
	}

	/**
	 * Compares the touch with the rotate dot's position in map units, within fingerOffset; the
	 * black layer must hold the dot, which initMovementMarks always adds.
	 */
	public boolean isRotatePoint(float x, float y) {
		MapPoint point = mapCoordsFromScreenCoords(x, y);
		if(GeometryUtility.distance(point, new MapPoint(this.rotateDotB.getGeometry(0).getX(), this.rotateDotB.getGeometry(0).getY())) <= this.fingerOffset)
			return true;
		return false;
	}

	/**
	 * Searches only the active layer, so this is false whenever resizeArea is null and the edge
	 * marks are inactive.
	 */
	public boolean isResizePoint(float x, float y) {
		MapPoint point = mapCoordsFromScreenCoords(x, y);
		if(this.selectedObjectActiveB.findNearestGeometryIndexInRange(point.x, point.y, this.fingerOffset) != null)
			return true;
		return false;
	}

	/**
	 * The offset is the distance from the crosshair's centre to the finger, so the geometry's
	 * centre jumps to the touch; e.g. centre (100, 200) and touch (130, 190) give an offset of
	 * (30, -10).
	 */
	public boolean move(float x, float y) {
		MapPoint mapPoint = mapCoordsFromScreenCoords(x, y);
		MapPoint center = crossLayerB.getExtent().getCenter();
		final double offsetX = mapPoint.x - center.x;
		final double offsetY = mapPoint.y - center.y;
		try {
			// Called before anything local changes, so if it throws, the extent and handles remain
			// as they were.
			surveyComm.moveGeometry(offsetX, offsetY);

			// Translates every coordinate of the extent by the same offset.
			GeometryEditor.CoordinateOperation operation = new GeometryEditor.CoordinateOperation() {
				@Override
				public Coordinate[] edit(Coordinate[] coordinates, Geometry geometry){
					for (int i = 0; i < coordinates.length; i++) {
						coordinates[i] = new Coordinate(coordinates[i].x + offsetX, coordinates[i].y
								+ offsetY);
					}
					return coordinates;
				}
			};

			GeometryEditor editor = new GeometryEditor();
			// The SRID is read before the edit and set again afterwards so the new polygon keeps
			// the map's reference system.
			int srid = geometryExtent.getSRID();
			geometryExtent = (Polygon)editor.edit(geometryExtent, operation);
			geometryExtent.setSRID(srid);
			// The existing handles are shifted by the same offset rather than rebuilt.
			modifyGui(mapView.getResources().getDisplayMetrics(), geometryExtent, offsetX, offsetY, null);
			
			return true;

		} catch (InvalidExtentException e) {
			// On an extent error the user sees a short message and the gesture reports failure.
			Toast.makeText(mapView.getContext(), R.string.error_retrieving_extent,
					Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * Replaces the extent with a polygon in which the grabbed side follows the finger. It then
	 * rebuilds the handles and passes the new extent with shape and current angle to SurveyComm;
	 * it returns false when no handle was grabbed.
	 */
	public boolean resize(float x, float y){
		Coordinate touchCoord = JtsGeometryHelper.createCoordinate(MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(x, y));

		// Only the first call of a drag hit-tests; later calls reuse the locked handle until
		// clearTouchPoint.
		if(lastResizePoint == null)
			lastResizePoint = getResizePoint(x, y);

		GeometryFactory  factory = new GeometryFactory (new PrecisionModel(PrecisionModel.FLOATING));
		LinearRing linearRing = null;

		// NONE matches no case, which leaves the ring null and makes the call return false for the
		// rest of the drag.
		switch(lastResizePoint){
			case TOP:
				linearRing = factory.createLinearRing(resizeTop(geometryExtent, touchCoord));
				break;
			case BOTTOM:
				linearRing = factory.createLinearRing(resizeBottom(geometryExtent, touchCoord));
				break;
			case RIGHT:
				linearRing = factory.createLinearRing(resizeRight(geometryExtent, touchCoord));
				break;
			case LEFT:
				linearRing = factory.createLinearRing(resizeLeft(geometryExtent, touchCoord));
				break;
		}

		// Each resize helper copies coordinate 0 into the last slot, since a linear ring must be
		// closed.
		if( linearRing != null){
			int srid = geometryExtent.getSRID();
			geometryExtent = factory.createPolygon(linearRing, null);
			geometryExtent.setSRID(srid);

			DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
			// Handles are rebuilt from scratch because resizing changes the spacing of the marks,
			// which a plain shift or rotation cannot reproduce.
			initMovementMarks(metrics, geometryExtent);

			this.surveyComm.expandGeometry(this.resizeShape, geometryAngle, geometryExtent);
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Keeps edge 0-3 fixed and moves coordinates 1 and 2, so sides 0→1 and 3→2 take the new
	 * length; leftCenter is the midpoint of that fixed edge.
	 */
	private Coordinate[] resizeTop(Polygon geomExtent, Coordinate touchCoord) {
		Coordinate[] coords = geomExtent.getCoordinates();
		Coordinate centerCoord = JtsGeometryHelper.createCoordinate(geomExtent.getCentroid());
		Coordinate leftCenter = ObjectModeHelper.getCenterCoord(coords[0], coords[3]);
		Coordinate rightCenter = ObjectModeHelper.getCenterCoord(coords[1], coords[2]);

		// The new side length is the finger's distance from the fixed edge's midpoint, carried
		// through getThirdCoord toward the centre, minus marksOffset, since the dragged mark sits
		// that far beyond its edge. For example, 50 from the midpoint with marksOffset 5 gives 45.
		double distance = JtsGeometryHelper.getDistanceBetween(leftCenter, ObjectModeHelper.getThirdCoord(leftCenter, centerCoord,
				JtsGeometryHelper.getDistanceBetween(touchCoord, leftCenter))
				) - this.marksOffset;

		Coordinate topLeft = new Coordinate(coords[2]);
		Coordinate topRight = new Coordinate(coords[1]);

		Double areaInMapUnits = this.resizeArea;
		// A null area or -1 means free resizing (else branch); any other area keeps the area fixed
		// by also changing the width of the fixed edge.
		if(areaInMapUnits != null && areaInMapUnits.doubleValue() != -1){
			Coordinate newLeftCorner;
			Coordinate newRightCorner;
			Coordinate newTopLeft;
			Coordinate newTopRight;

			// acSide2 is the current width of the moved edge 1-2 and abSide2 the new dragged
			// length; from these the calculator returns the width that keeps resizeArea.
			double acSide2 = JtsGeometryHelper.getDistanceBetween(coords[1], coords[2]);
			double abSide2 = JtsGeometryHelper.getDistanceBetween(ObjectModeHelper.getThirdCoord(coords[3], ObjectModeHelper.getCenterCoord(coords[3], topLeft), distance), coords[3]);
			double newAbSide2;

			if(this.resizeShape == GeometryShape.RECTANGLE){
				newAbSide2 = ObjectModeHelper.calcNewRectSide(this.resizeArea ,JtsGeometryHelper.createMapPoint(centerCoord), abSide2, geomExtent.getSRID());
			}else{
				newAbSide2 = ObjectModeHelper.calcNewEllipseSide(this.resizeArea ,JtsGeometryHelper.createMapPoint(centerCoord), abSide2, geomExtent.getSRID());
			}

			// Going acSide2/2 + newAbSide2/2 from one end of an edge toward its midpoint ends
			// newAbSide2/2 past it. With width 10 and a new width of 6 the step is 5 + 3 = 8,
			// landing 3 beyond the midpoint, which is why the results are stored at the opposite
			// indices.
			newLeftCorner = ObjectModeHelper.getThirdCoord(coords[0] ,leftCenter, acSide2 / 2 + newAbSide2 / 2);
			newRightCorner = ObjectModeHelper.getThirdCoord(coords[1] ,rightCenter, acSide2 / 2 + newAbSide2 / 2);

			newTopLeft = ObjectModeHelper.getThirdCoord(coords[3] ,leftCenter, acSide2 / 2 + newAbSide2 / 2);
			// The far corners are then set at the dragged distance from the rescaled fixed edge.
			newTopRight = ObjectModeHelper.getThirdCoord(newTopLeft, ObjectModeHelper.getCenterCoord(ObjectModeHelper.getThirdCoord(coords[2] ,rightCenter, acSide2 / 2 + newAbSide2 / 2), newTopLeft), distance);

			newRightCorner = ObjectModeHelper.getThirdCoord(newLeftCorner, ObjectModeHelper.getCenterCoord(newLeftCorner, newRightCorner), distance);

			coords[0] = new Coordinate(newTopLeft);
			coords[1] = new Coordinate(newTopRight);
			coords[3] = new Coordinate(newLeftCorner);
			coords[2] = new Coordinate(newRightCorner);
			// Keeps the ring closed after coordinate 0 has changed.
			coords[coords.length - 1] = new Coordinate(coords[0]);
		}else{
			// Free resize: the two moved corners are placed at distance along the existing sides
			// from their fixed ends, and the width stays the same.
			topLeft = ObjectModeHelper.getThirdCoord(coords[3], ObjectModeHelper.getCenterCoord(coords[3], topLeft), distance);
			topRight = ObjectModeHelper.getThirdCoord(coords[0], ObjectModeHelper.getCenterCoord(topRight, coords[0]), distance);
			coords[2] = topLeft;
			coords[1] = topRight;
			coords[coords.length - 1] = new Coordinate(coords[0]);
		}

		return coords;
	}

	/**
	 * Mirror of resizeTop: edge 1-2 stays fixed and coordinates 0 and 3 move; leftCenter here is
	 * the midpoint of the fixed edge.
	 */
	private Coordinate[] resizeBottom(Polygon geomExtent, Coordinate touchCoord) {
		Coordinate[] coords = geomExtent.getCoordinates();
		Coordinate centerCoord = JtsGeometryHelper.createCoordinate(geomExtent.getCentroid());
		Coordinate leftCenter = ObjectModeHelper.getCenterCoord(coords[1], coords[2]);
		Coordinate rightCenter = ObjectModeHelper.getCenterCoord(coords[0], coords[3]);

		// Same length rule as resizeTop, measured from the midpoint of edge 1-2.
		double distance = JtsGeometryHelper.getDistanceBetween(leftCenter, ObjectModeHelper.getThirdCoord(leftCenter, centerCoord,
				JtsGeometryHelper.getDistanceBetween(touchCoord, leftCenter))
				) - this.marksOffset;

		Coordinate leftCorner = new Coordinate(coords[3]);
		Coordinate rightCorner = new Coordinate(coords[0]);

		Coordinate bottomLeft;
		Coordinate bottomRight;

		Double areaInMapUnits = this.resizeArea;
		// A null area or -1 gives a free resize; otherwise edge 1-2 is rescaled about its midpoint
		// to the width computed from the area, and the moved edge is set at distance from it.
		if(areaInMapUnits != null && areaInMapUnits.doubleValue() != -1){
			Coordinate newLeftCorner;
			Coordinate newRightCorner;
			Coordinate newBottomLeft;
			Coordinate newBottomRight;

			double acSide2 = JtsGeometryHelper.getDistanceBetween(coords[1], coords[2]);
			double abSide2 = JtsGeometryHelper.getDistanceBetween(ObjectModeHelper.getThirdCoord(coords[2], ObjectModeHelper.getCenterCoord(coords[2], leftCorner), distance), coords[2]);
			double newAbSide2;

			if(this.resizeShape == GeometryShape.RECTANGLE){
				newAbSide2 = ObjectModeHelper.calcNewRectSide(this.resizeArea ,JtsGeometryHelper.createMapPoint(centerCoord), abSide2, geomExtent.getSRID());
			}else{
				newAbSide2 = ObjectModeHelper.calcNewEllipseSide(this.resizeArea ,JtsGeometryHelper.createMapPoint(centerCoord), abSide2, geomExtent.getSRID());
			}

			// Each corner travels half the old width plus half the new width toward its edge's
			// midpoint, ending on the far side, so results are stored at swapped indices.
			newLeftCorner = ObjectModeHelper.getThirdCoord(coords[0] ,rightCenter, acSide2 / 2 + newAbSide2 / 2);
			newBottomRight = ObjectModeHelper.getThirdCoord(coords[1] ,leftCenter, acSide2 / 2 + newAbSide2 / 2);
			newRightCorner = ObjectModeHelper.getThirdCoord(coords[3] ,rightCenter, acSide2 / 2 + newAbSide2 / 2);
			newBottomLeft = ObjectModeHelper.getThirdCoord(coords[2] ,leftCenter, acSide2 / 2 + newAbSide2 / 2);

			newRightCorner = ObjectModeHelper.getThirdCoord(newBottomLeft, ObjectModeHelper.getCenterCoord(newRightCorner, newBottomLeft), distance);
			newLeftCorner = ObjectModeHelper.getThirdCoord(newBottomRight, ObjectModeHelper.getCenterCoord(newBottomRight, newLeftCorner), distance);

			coords[0] = new Coordinate(newRightCorner);
			coords[1] = new Coordinate(newBottomLeft);
			coords[3] = new Coordinate(newLeftCorner);
			coords[2] = new Coordinate(newBottomRight);
			coords[coords.length - 1] = new Coordinate(coords[0]);
		}else{
			// Free resize: coordinate 3 is moved along side 2→3 and coordinate 0 along side 1→0,
			// each to distance from the fixed end.
			bottomLeft = ObjectModeHelper.getThirdCoord(coords[2], ObjectModeHelper.getCenterCoord(coords[2], leftCorner), distance);
			bottomRight = ObjectModeHelper.getThirdCoord(coords[1], ObjectModeHelper.getCenterCoord(rightCorner, coords[1]), distance);
			coords[3] = bottomLeft;
			coords[0] = bottomRight;
			coords[coords.length - 1] = new Coordinate(coords[0]);
		}

		return coords;
	}

	/**
	 * Keeps edge 0-1 fixed and moves coordinates 2 and 3; topCenter is the fixed edge's midpoint
	 * from which the finger is measured.
	 */
	private Coordinate[] resizeRight(Polygon geomExtent, Coordinate touchCoord) {
		Coordinate[] coords = geomExtent.getCoordinates();
		Coordinate centerCoord = JtsGeometryHelper.createCoordinate(geomExtent.getCentroid());
		Coordinate topCenter = ObjectModeHelper.getCenterCoord(coords[0], coords[1]);
		Coordinate bottomCenter = ObjectModeHelper.getCenterCoord(coords[3], coords[2]);

		// New side length: the finger's distance from the midpoint of edge 0-1, less marksOffset.
		double distance = JtsGeometryHelper.getDistanceBetween(topCenter, ObjectModeHelper.getThirdCoord(topCenter, centerCoord,
				JtsGeometryHelper.getDistanceBetween(touchCoord, topCenter))
				) - this.marksOffset;

		Coordinate topRight = new Coordinate(coords[2]);
		Coordinate bottomRight = new Coordinate(coords[3]);

		Double areaInMapUnits = this.resizeArea;
		// For a fixed area, both edge 0-1 and edge 3-2 are rescaled about their midpoints to the
		// width given by the calculator, then the moved corners are placed at distance across from
		// them.
		if(areaInMapUnits != null && areaInMapUnits.doubleValue() != -1){
			double acSide1 = JtsGeometryHelper.getDistanceBetween(coords[1], coords[0]);
			Coordinate baCenterEnd = ObjectModeHelper.getThirdCoord(coords[1], ObjectModeHelper.getCenterCoord(coords[1], topRight), distance);
			Coordinate newBaCenterBegin;
			Coordinate newBaCenterEnd;
			Coordinate newDcCenterBegin;
			Coordinate newDcCenterEnd;
			Coordinate newTopRight;
			Coordinate newBottomRight;
			double abSide1 = JtsGeometryHelper.getDistanceBetween(coords[1], baCenterEnd);
			double newAbSide1;
			double newAcSide1;

			if(this.resizeShape == GeometryShape.RECTANGLE){
				newAbSide1 = ObjectModeHelper.calcNewRectSide(this.resizeArea, JtsGeometryHelper.createMapPoint(centerCoord), abSide1, getSrid());
			}else{
				newAbSide1 = ObjectModeHelper.calcNewEllipseSide(this.resizeArea, JtsGeometryHelper.createMapPoint(centerCoord), abSide1, getSrid());
			}

			// The width across the drag is set to the area-derived value computed from the dragged
			// length.
			newAcSide1 = newAbSide1;

			newBaCenterBegin = ObjectModeHelper.getThirdCoord(coords[0], topCenter, acSide1 / 2 + newAcSide1 / 2);
			newBaCenterEnd = ObjectModeHelper.getThirdCoord(coords[1], topCenter, acSide1 / 2 + newAcSide1 / 2);

			newDcCenterBegin = ObjectModeHelper.getThirdCoord(coords[3], bottomCenter, acSide1 / 2 + newAcSide1 / 2);
			newDcCenterEnd = ObjectModeHelper.getThirdCoord(coords[2], bottomCenter, acSide1 / 2 + newAcSide1 / 2);

			// The new moved corners lie at distance from the rescaled fixed edge, toward the
			// rescaled opposite edge.
			newTopRight = ObjectModeHelper.getThirdCoord(newBaCenterBegin, ObjectModeHelper.getCenterCoord(newBaCenterBegin, newDcCenterBegin), distance);
			newBottomRight = ObjectModeHelper.getThirdCoord(newBaCenterEnd, ObjectModeHelper.getCenterCoord(newDcCenterEnd, newBaCenterEnd), distance);

			coords[0] = new Coordinate(newBaCenterEnd);
			coords[1] = new Coordinate(newBaCenterBegin);
			coords[3] = new Coordinate(newBottomRight);
			coords[2] = new Coordinate(newTopRight);
			coords[coords.length - 1] = new Coordinate(coords[0]);

		}else{
			// Free resize: coordinate 2 moves along side 1→2 and coordinate 3 along side 0→3, each
			// to distance from the fixed edge.
			topRight = ObjectModeHelper.getThirdCoord(coords[1], ObjectModeHelper.getCenterCoord(coords[1], topRight), distance);
			bottomRight = ObjectModeHelper.getThirdCoord(coords[0], ObjectModeHelper.getCenterCoord(bottomRight, coords[0]), distance);
			coords[2] = topRight;
			coords[3] = bottomRight;
			coords[coords.length - 1] = new Coordinate(coords[0]);
		}

		return coords;
	}

	/**
	 * Keeps edge 2-3 fixed and moves coordinates 0 and 1; bottomCenter is the fixed edge's
	 * midpoint from which the finger is measured.
	 */
	private Coordinate[] resizeLeft(Polygon geomExtent, Coordinate touchCoord) {
		Coordinate[] coords = geomExtent.getCoordinates();
		Coordinate centerCoord = JtsGeometryHelper.createCoordinate(geomExtent.getCentroid());
		Coordinate topCenter = ObjectModeHelper.getCenterCoord(coords[0], coords[1]);
		Coordinate bottomCenter = ObjectModeHelper.getCenterCoord(coords[3], coords[2]);

		// New side length: the finger's distance from the midpoint of edge 2-3, less marksOffset.
		double distance = JtsGeometryHelper.getDistanceBetween(bottomCenter, ObjectModeHelper.getThirdCoord(bottomCenter, centerCoord,
				JtsGeometryHelper.getDistanceBetween(touchCoord, bottomCenter))
				) - this.marksOffset;

		Coordinate bottomLeft;
		Coordinate topRight = new Coordinate(coords[1]);
		Coordinate topLeft = new Coordinate(coords[0]);

		Double areaInMapUnits = this.resizeArea;
		// With a fixed area, both edges 0-1 and 3-2 are rescaled about their midpoints to the
		// area-derived width, and the moved corners are then set at distance from edge 3-2.
		if(areaInMapUnits != null && areaInMapUnits.doubleValue() != -1){
			double acSide2 = JtsGeometryHelper.getDistanceBetween(coords[1], coords[0]);
			Coordinate dcCenterEnd = ObjectModeHelper.getThirdCoord(coords[2], ObjectModeHelper.getCenterCoord(coords[2], topRight), distance);
			Coordinate newBaCenterBegin;
			Coordinate newBaCenterEnd;
			Coordinate newDcCenterBegin;
			Coordinate newDcCenterEnd;
			Coordinate newTopLeft;
			Coordinate newTopRight;
			double dcSide2 = JtsGeometryHelper.getDistanceBetween(coords[2], dcCenterEnd);
			double newDcSide2;
			double newAcSide2;

			if(this.resizeShape == GeometryShape.RECTANGLE){
				newDcSide2 = ObjectModeHelper.calcNewRectSide(this.resizeArea ,JtsGeometryHelper.createMapPoint(centerCoord), dcSide2, geomExtent.getSRID());
			}else{
				newDcSide2 = ObjectModeHelper.calcNewEllipseSide(this.resizeArea ,JtsGeometryHelper.createMapPoint(centerCoord), dcSide2, geomExtent.getSRID());
			}

			newAcSide2 = newDcSide2;

			// Each corner steps half the old width plus half the new width toward its edge's
			// midpoint, landing on the far side, so the results are stored at swapped indices.
			newBaCenterBegin = ObjectModeHelper.getThirdCoord(coords[0], topCenter, acSide2 / 2 + newAcSide2 / 2);
			newBaCenterEnd = ObjectModeHelper.getThirdCoord(coords[1], topCenter, acSide2 / 2 + newAcSide2 / 2);

			newDcCenterBegin = ObjectModeHelper.getThirdCoord(coords[3], bottomCenter, acSide2 / 2 + newAcSide2 / 2);
			newDcCenterEnd = ObjectModeHelper.getThirdCoord(coords[2], bottomCenter, acSide2 / 2 + newAcSide2 / 2);

			// The moved corners are placed at distance from the rescaled fixed edge, toward the
			// rescaled edge 0-1.
			newTopLeft = ObjectModeHelper.getThirdCoord(newDcCenterBegin, ObjectModeHelper.getCenterCoord(newDcCenterBegin, newBaCenterBegin), distance);
			newTopRight = ObjectModeHelper.getThirdCoord(newDcCenterEnd, ObjectModeHelper.getCenterCoord(newBaCenterEnd, newDcCenterEnd), distance);

			coords[0] = new Coordinate(newTopRight);
			coords[1] = new Coordinate(newTopLeft);
			coords[3] = new Coordinate(newDcCenterEnd);
			coords[2] = new Coordinate(newDcCenterBegin);
			coords[coords.length - 1] = new Coordinate(coords[0]);
		}else{
			// Free resize: coordinate 1 moves along side 2→1 and coordinate 0 along side 3→0, each
			// to distance from the fixed edge.
			bottomLeft = ObjectModeHelper.getThirdCoord(coords[2], ObjectModeHelper.getCenterCoord(coords[2], topRight), distance);
			topLeft = ObjectModeHelper.getThirdCoord(coords[3], ObjectModeHelper.getCenterCoord(topLeft, coords[3]), distance);
			coords[1] = bottomLeft;
			coords[0] = topLeft;
			coords[coords.length - 1] = new Coordinate(coords[0]);
		}

		return coords;
	}

	/**
	 * Maps the nearest active edge mark within fingerOffset of the touch to a handle through its
	 * index; if none is in range the result is NONE.
	 */
	private ResizePoints getResizePoint(float x, float y) {
		MapPoint mapPoint = MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
		Integer index = this.selectedObjectActiveB.findNearestGeometryIndexInRange(mapPoint.x, mapPoint.y, this.fingerOffset);
		if(index == null)
			return ResizePoints.NONE;
		else
			return ResizePoints.getType(index);
	}

	/**
	 * Rotates the geometry about centerPoint by how much the finger's angle around it changed
	 * since the previous call. For example, angles 0.5 and then 0.7 give a rotation of 0.2.
	 */
	public boolean rotate(float x, float y) {
		final MapPoint mapPoint = mapCoordsFromScreenCoords(x, y);
		// geometryAngle keeps the absolute angle for expandGeometry, while only the difference is
		// applied as a rotation.
		double newAngle = ObjectModeHelper.getAngle(JtsGeometryHelper.createPoint(centerPoint), JtsGeometryHelper.createPoint(mapPoint));
		geometryAngle = newAngle;

		// Both angles are stored before the try, so they keep the new value even when
		// rotateGeometry throws.
		final double rotation = diffAngle = (newAngle - lastAngle);
		lastAngle = newAngle;
		final AffineTransformation transformation = AffineTransformation.rotationInstance(rotation, centerPoint.x, centerPoint.y);
		try {
			// Called first, so on failure the extent and handles keep their previous orientation.
			surveyComm.rotateGeometry(diffAngle);

			GeometryEditor.CoordinateOperation operation = new GeometryEditor.CoordinateOperation() {
				@Override
				public Coordinate[] edit(Coordinate[] coordinates, Geometry geometry){
					for (int i = 0; i < coordinates.length; i++) {
						// Each coordinate is rotated in place, with the same coordinate as both
						// source and destination.
						coordinates[i] = transformation.transform(coordinates[i], coordinates[i]);
					}
					return coordinates;
				}
			};

			GeometryEditor editor = new GeometryEditor();
			int srid = geometryExtent.getSRID();
			geometryExtent = (Polygon)editor.edit(geometryExtent, operation);
			geometryExtent.setSRID(srid);

			// Null offsets mark this as a rotation: marks and dot are rotated by the same
			// transformation and the crosshair is redrawn unrotated at centerPoint.
			modifyGui(mapView.getResources().getDisplayMetrics(), geometryExtent, null, null, transformation);

			return true;

		} catch (InvalidExtentException e) {
			// On an extent error the user sees a short message and the gesture reports failure.
			Toast.makeText(mapView.getContext(), R.string.error_retrieving_extent, Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * SRID of the map's reference system, the same one the constructor assigns to the extent.
	 */
	private int getSrid() {
		return this.mapView.getMapComponent().getMapViewSettings().getMapReferenceSystem().getSRID();
	}

	/**
	 * Null checks let this run even if the layers were never created.
	 */
	private void clearLayers(){
		if(crossLayerB != null)
			this.crossLayerB.clear();
		if(crossLayerF != null)
			this.crossLayerF.clear();
		if(selectedObjectActiveB != null)
			this.selectedObjectActiveB.clear();
		if(selectedObjectActiveF != null)
			this.selectedObjectActiveF.clear();
		if(selectedObjectInactiveB != null)
			this.selectedObjectInactiveB.clear();
		if(selectedObjectInactiveF != null)
			this.selectedObjectInactiveF.clear();
		if(rotateLine != null)
			this.rotateLine.clear();
		if(rotateDotB != null)
			this.rotateDotB.clear();
		if(rotateDotF != null)
			this.rotateDotF.clear();
	}

	/**
	 * Ends this object's use: stops scale updates, empties the handle layers and removes them from
	 * the map view's temporary layers.
	 */
	public void recycle(){
		this.mapView.getMapComponent().getMapViewSettings().removeOnScaleChangeListener(this);
		TemporalMapLayerCollection temporalLayers = mapView.getTemporalLayers();
		clearLayers();

		if(crossLayerB != null)
			temporalLayers.removeLayer(crossLayerB);
		if(crossLayerF != null)
			temporalLayers.removeLayer(crossLayerF);
		if(selectedObjectActiveB != null)
			temporalLayers.removeLayer(selectedObjectActiveB);
		if(selectedObjectActiveF != null)
			temporalLayers.removeLayer(selectedObjectActiveF);
		if(selectedObjectInactiveB != null)
			temporalLayers.removeLayer(selectedObjectInactiveB);
		if(selectedObjectInactiveF != null)
			temporalLayers.removeLayer(selectedObjectInactiveF);
		if(rotateLine != null)
			temporalLayers.removeLayer(rotateLine);
		if(rotateDotB != null)
			temporalLayers.removeLayer(rotateDotB);
		if(rotateDotF != null)
			temporalLayers.removeLayer(rotateDotF);
	}

	/**
	 * Converts a screen point to map coordinates at the current view.
	 */
	private MapPoint mapCoordsFromScreenCoords(float x, float y){
		return mapView.getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
	}

	/**
	 * Converts a pixel length to a map length at the current scale, so the result has to be
	 * recomputed when the scale changes.
	 */
	private float getLengthInMapUnits(float dip){
		return (float)mapView.getMapComponent().getMapViewSettings().mapOffsetFromScreenOffset(dip);
	}

	/**
	 * Converts dp to pixels; without display metrics the dp value is returned unchanged and
	 * treated as pixels.
	 */
	private float calculateDipValue(DisplayMetrics metrics, float dip) {
		if(metrics == null)
			return dip;
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
	}

	/**
	 * A new scale changes every map-unit offset, so offsets are recomputed first and the handles
	 * are then rebuilt around the stored extent to keep their on-screen size.
	 */
	@Override
	public void onScaleChange(int newScale) {
		DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
		calcOffsets(metrics);
		initMovementMarks(metrics, geometryExtent);
	}
}
