/*
 * Draws the navigation aid for the currently selected GoTo object: a stroked arrow near the screen
 * center pointing toward the destination, and a small flag at the destination when it lies on the
 * canvas. On each draw, the WGS84-to-map transformation is refreshed from the selected map CRS. A
 * starting coordinate is then taken from the GPS fix, converted to map coordinates, or else from
 * the map center, and the GoTo object is asked for the destination for that start. Both points are
 * projected to screen pixels, and their distance decides whether the arrow is drawn and how far it
 * is shortened. A static helper separately builds the SLD rule used to render GoTo objects.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.delegates.GotoPointGUIManager;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.Stroke;
import pl.com.norveno.android.sld.TextSymbolizer;

/**
 * Class responsible for drawing GoTo arrows, GoTo flag and SLD drawing for
 * GoTo objects
 */
public class MapViewGotoPointDrawing implements MapViewDrawing {

	/**
	 * Arrow opacity is fully opaque while the destination is on the canvas and partly transparent
	 * (192 of 255) when it is off-screen.
	 */
	private static final int GOTO_ARROW_OUT_OF_RANGE_ALPHA = 192;
	private static final int GOTO_ARROW_IN_RANGE_ALPHA = 255;

	/**
	 * Shared arrow paint whose alpha and stroke width are overwritten before every arrow draw, so
	 * each draw must set both.
	 */
	private Paint gotoArrowPaint;
	/**
	 * The arrow is skipped when the start and destination project closer than this many pixels,
	 * for example when the user already stands at the target.
	 */
	private float gotoArrowMinDistancePix;
	private float arrowInRangeStrokeWidthPix;
	private float arrowOutOfRangeStrokeWidthPix;
	/**
	 * Flag pole height in pixels; the pennant width is derived from it in drawGoToPointFlag.
	 */
	private float gotoFlagHeightPix;
	private Paint gotoFlagFillPaint;
	private Paint gotoFlagStrokePaint;
	
	/**
	 * Proportion between whole GoTo arrow length and size of arrow's triangle tip part
	 */
	private static final float GOTO_ARROW_HEAD_FACTOR = 0.25f;
	/**
	 * Proportion between whole GoTo arrow length and size of it back horizontal part size
	 * (width of arrow at the screen center)
	 */
	private static final float GOTO_ARROW_BACK_FACTOR = 0.1f;
	/**
	 * Proportion between maximal GoTo arrow length and half of the shorter
	 * side of canvas. After GoTo arrow gets this size it is no more
	 * growing.
	 */
	private static final float GOTO_ARROW_TO_CANVAS_FACTOR = 0.8f;

	/** Reference to object holding shared GoTo points' data and methods */
	private final GotoPointGUIManager gotoPointGUIManager;

	/**
	 * Converts WGS84 GPS positions to the map CRS; it is null while the selected map CRS is WGS84
	 * itself, and then GPS coordinates are used unchanged.
	 */
	private SRSTransformation wgsToMapTransformation = null;

	/**
	 * Stores the manager and reads all sizes and colors from resources once, so later draws only
	 * reuse the prepared paints.
	 */
	public MapViewGotoPointDrawing(GotoPointGUIManager gotoPointGUIManager,
			Context context) {
		this.gotoPointGUIManager = gotoPointGUIManager;
		initializeDrawing(context);
	}

	/**
	 * getDimension returns values already converted to pixels, so every *Pix field holds screen
	 * pixels.
	 */
	private void initializeDrawing(Context context) {
		this.arrowInRangeStrokeWidthPix = context.getResources().getDimension(
				R.dimen.goto_object_arrow_in_range_stroke_width);
		this.arrowOutOfRangeStrokeWidthPix = context.getResources()
				.getDimension(R.dimen.goto_object_arrow_out_of_range_stroke_width);
		this.gotoArrowMinDistancePix = context.getResources().getDimension(
				R.dimen.goto_object_arrow_min_distance);
		gotoArrowPaint = new Paint();
		gotoArrowPaint.setAntiAlias(true);
		gotoArrowPaint.setColor(context.getResources().getColor(
				R.color.goto_arrow_color));
		gotoArrowPaint.setStyle(Paint.Style.STROKE);
		gotoFlagFillPaint = new Paint();
		gotoFlagFillPaint.setAntiAlias(true);
		gotoFlagFillPaint.setColor(context.getResources().getColor(
				R.color.goto_flag_color));
		gotoFlagFillPaint.setStyle(Paint.Style.FILL);
		gotoFlagHeightPix = context.getResources().getDimension(
				R.dimen.goto_object_flag_height);

		// The flag border uses the same width resource as the GoTo object outlines in the SLD
		// rules.
		float flagBorderWidth = context.getResources().getDimension(
				R.dimen.goto_object_width);
		gotoFlagStrokePaint = new Paint();
		gotoFlagStrokePaint.setAntiAlias(true);
		gotoFlagStrokePaint.setColor(Color.BLACK);
		gotoFlagStrokePaint.setStrokeWidth(flagBorderWidth);
		float gotoObjectDescriptionFontSize = context.getResources()
				.getDimension(R.dimen.goto_object_description_font_size);
		Paint gotoObjectDescriptionPaint = new Paint();
		gotoObjectDescriptionPaint.setAntiAlias(true);
		gotoObjectDescriptionPaint.setTextAlign(Align.LEFT);
		gotoObjectDescriptionPaint.setTextSize(gotoObjectDescriptionFontSize);
		gotoObjectDescriptionPaint.setTypeface(Typeface.DEFAULT_BOLD);
		gotoObjectDescriptionPaint.setColor(Color.BLACK);
		gotoObjectDescriptionPaint.setShadowLayer(1, 2, 2, Color.WHITE);
	}

	/**
	 * @see pl.com.norveno.android.mapview.drawings.MapViewDrawing#drawOnCanvas(android.graphics.Canvas, pl.com.norveno.android.mapview.MapComponent)
	 */
	@Override
	public void drawOnCanvas(Canvas canvas, MapComponent mapComponent) {
		MapViewSettings mapViewSettings = mapComponent.getMapViewSettings();
		// This must run before the arrow is drawn, because getStartingCoordinate reads
		// wgsToMapTransformation to convert the GPS fix.
		updateMapSrid();
		MLasGotoObject selectedGotoObject = gotoPointGUIManager
				.getSelectedPoint();
		// With no selected GoTo object nothing is drawn, but the info panel is still refreshed
		// below.
		if (selectedGotoObject != null) {
			drawGoToArrowToPoint(canvas, mapViewSettings, mapComponent.getGpsComponent(),
					selectedGotoObject);
		}
		
		gotoPointGUIManager.updateGotoPointInfoPanel();
	}

	@Override
	public boolean isEnabled(MapComponent mapComponent) {
		// Visibility is decided entirely by the GoTo manager; the map component argument is not
		// consulted.
		return gotoPointGUIManager.enableDrawing();
	}

	private void updateMapSrid() {
		int mapSrid = AppProperties.getInstance().getSelectedMapCrs();
		// For a WGS84 map no transformation is needed, so the field is cleared and GPS longitude
		// and latitude pass through as map x and y.
		if (mapSrid != SpatialReferenceSystem.WGS84.srid) {
			// A new transformation is built when none exists or when its source SRID differs from
			// the map SRID.
			if (wgsToMapTransformation == null 
					|| wgsToMapTransformation.getSrcSRID() != mapSrid) {
				wgsToMapTransformation = 
					new SRSTransformation(SpatialReferenceSystem.WGS84.srid, mapSrid);
			}
		} else {
			wgsToMapTransformation = null;
		}
	}

	/**
	 * Starting and destination coordinates are both in map units; screenDistance is measured
	 * between their screen projections and serves both as the visibility test and as the length
	 * reference when the arrow is shortened.
	 */
	private void drawGoToArrowToPoint(Canvas canvas, MapViewSettings mapView,
			GpsMapComponent gpsMapComponent, MLasGotoObject gotoObject) {
		Coordinate gpsPointCoord = getStartingCoordinate(gpsMapComponent, mapView);
		// The GoTo object is given the starting point as a JTS point and returns the coordinate to
		// head for.
		Coordinate gotoPointCoord = gotoObject.getDestinationPoint(
				JtsGeometryHelper.createPoint(gpsPointCoord.x, gpsPointCoord.y));
		PointF gpsScreenPoint = mapView.screenCoordsFromMapCoords(
				gpsPointCoord.x, gpsPointCoord.y);
		PointF gotoScreenPoint = mapView.screenCoordsFromMapCoords(
				gotoPointCoord.x, gotoPointCoord.y);
		float screenDistance = (float) GeometryUtility.distance(
				gpsScreenPoint.x, gpsScreenPoint.y, gotoScreenPoint.x,
				gotoScreenPoint.y);
		
		// The comparison uses >=, so a distance exactly at the threshold still draws the arrow.
		if (screenDistance >= gotoArrowMinDistancePix) {
			drawGoToPointArrow(canvas, mapView, gotoScreenPoint,
					screenDistance);
		}
		// The flag is drawn only when the destination projects inside the canvas, while the arrow
		// is still drawn, with reduced opacity, when it is off-screen.
		if (isScreenPointInMapCanvasRange(mapView, gotoScreenPoint)) {
			drawGoToPointFlag(canvas, gotoScreenPoint);
		}
	}
	/**
	 * Returns the map-CRS coordinate of the position to navigate from.
	 */
	private Coordinate getStartingCoordinate(
			GpsMapComponent gpsMapComponent, MapViewSettings mapView) {
		Coordinate startingPointCoord;
		
		// GPS is used only when the component exists, localization and tracking are both on and a
		// fix has arrived; otherwise the map center stands in.
		if (gpsMapComponent != null && gpsMapComponent.isLocalizationEnabled() 
				&& gpsMapComponent.isTrackingEnabled() && 
				gpsMapComponent.getLastGpsPacket() != null) {
			// JTS points are x/y, so longitude goes into x and latitude into y.
			Point startingPointWgs = JtsGeometryHelper.createPoint(
					gpsMapComponent.getLastGpsPacket().longitude, gpsMapComponent.getLastGpsPacket().latitude);
			startingPointWgs.setSRID(SpatialReferenceSystem.WGS84.srid);
			// Without a transformation the map is WGS84 and the fix is used directly; if the fix
			// lies outside the area of the map CRS, the map center is used instead of a
			// transformed point.
			if (wgsToMapTransformation == null) {
				startingPointCoord = JtsGeometryHelper.createCoordinate(startingPointWgs);
			} else if (ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(
					startingPointWgs, wgsToMapTransformation.getDstSRID())) {
				Point startingPointMap = wgsToMapTransformation.getTransformation().
						transform(startingPointWgs);
				startingPointCoord = JtsGeometryHelper.createCoordinate(startingPointMap);
			} else {
				// GPS position does not fit the map reference system
				startingPointCoord = getMapCenterAsCoordinate(mapView);
			}
		} else {
			startingPointCoord = getMapCenterAsCoordinate(mapView);
		}
		
		return startingPointCoord;
	}

	/**
	 * Map center in map units, used whenever no usable GPS fix exists.
	 */
	private Coordinate getMapCenterAsCoordinate(MapViewSettings mapView) {
		MapPoint mapCenterPoint = mapView.getMapCenter();
		return new Coordinate(mapCenterPoint.x, mapCenterPoint.y);	}

	private void drawGoToPointArrow(Canvas canvas, MapViewSettings mapView,
			PointF gotoScreenPoint, float screenDistance) {
		PointF screenCenter = mapView.getScreenCenter();

		PointF arrowVector = new PointF(gotoScreenPoint.x - screenCenter.x,
				gotoScreenPoint.y - screenCenter.y);
		// Example: a screen center of (540, 960) gives a maximum length of min(540, 960) × 0.8 =
		// 432 px.
		float maxArrowLength = Math.min(screenCenter.x, screenCenter.y) * GOTO_ARROW_TO_CANVAS_FACTOR;

		boolean arrowInMapCanvas = isScreenPointInMapCanvasRange(mapView, gotoScreenPoint);

		// Example: with the start projected at the screen center, a vector (800, 600) has
		// screenDistance 1000 and is scaled by 432 / 1000 to (345.6, 259.2).
		if (screenDistance > maxArrowLength) {
			// If arrow should be longer then max desired length
			// reduce it ("normalize" to max length)
			arrowVector.set(arrowVector.x * maxArrowLength / screenDistance,
					arrowVector.y * maxArrowLength / screenDistance);
		}

		// Calculate final position of arrow tip
		float arrowTipX = screenCenter.x + arrowVector.x;
		// The tip is the screen center plus the possibly shortened vector, before the canvas
		// transform applied below.
		float arrowTipY = screenCenter.y + arrowVector.y;

		Path arrowPath = new Path();
		// Back of arrow
        arrowPath.moveTo(
				screenCenter.x + arrowVector.x * GOTO_ARROW_HEAD_FACTOR * GOTO_ARROW_HEAD_FACTOR,
				screenCenter.y + arrowVector.y * GOTO_ARROW_HEAD_FACTOR * GOTO_ARROW_HEAD_FACTOR);
		// (-vy, vx) is the vector rotated by 90°, so this shaft corner sits beside the center at
		// 0.1 of the arrow length; the opposite corner uses (vy, -vx).
		arrowPath.lineTo(screenCenter.x - arrowVector.y * GOTO_ARROW_BACK_FACTOR,
				screenCenter.y + arrowVector.x * GOTO_ARROW_BACK_FACTOR);
        // Left triangle of arrow's head
		PointF rotatedArrowBack = new PointF(
				arrowTipX - arrowVector.x * GOTO_ARROW_HEAD_FACTOR,
				arrowTipY - arrowVector.y * GOTO_ARROW_HEAD_FACTOR);
		// (-vx - vy, vx - vy) × 0.25 is the vector rotated by 135° and scaled by 0.25·√2, giving a
		// barb that points back and outward from the tip.
		float rotatedArrowHeadX = - arrowVector.y * GOTO_ARROW_HEAD_FACTOR
				- arrowVector.x * GOTO_ARROW_HEAD_FACTOR;
		float rotatedArrowHeadY = arrowVector.x * GOTO_ARROW_HEAD_FACTOR
				- arrowVector.y * GOTO_ARROW_HEAD_FACTOR;
		// This point lies one third of the way from the neck (tip minus a quarter of the vector)
		// toward the barb, forming the inner corner of the head.
		arrowPath.lineTo((2 * rotatedArrowBack.x + arrowTipX + rotatedArrowHeadX) / 3,
				(2 * rotatedArrowBack.y + arrowTipY + rotatedArrowHeadY) / 3);
		arrowPath.lineTo(arrowTipX + rotatedArrowHeadX,
				arrowTipY + rotatedArrowHeadY);
        // Go through tip point
		arrowPath.lineTo(arrowTipX, arrowTipY);
		// Right triangle of arrow's head
		arrowPath.lineTo(arrowTipX - rotatedArrowHeadY, 
				arrowTipY + rotatedArrowHeadX);
		// Mirror of the inner corner, built from the barb offset rotated by a further 90°, which
		// is (-rhY, rhX).
		arrowPath.lineTo((2 * rotatedArrowBack.x + arrowTipX - rotatedArrowHeadY) / 3,
				(2 * rotatedArrowBack.y + arrowTipY + rotatedArrowHeadX) / 3);
        // End of arrowhead
		arrowPath.lineTo(screenCenter.x + arrowVector.y * GOTO_ARROW_BACK_FACTOR,
				screenCenter.y - arrowVector.x * GOTO_ARROW_BACK_FACTOR);
		// Finish back of arrow
		arrowPath.close();

		// Draw stroke in half scale around screen center, shifted by a quarter
		// of the arrow vector
		gotoArrowPaint.setAlpha(arrowInMapCanvas ? GOTO_ARROW_IN_RANGE_ALPHA : GOTO_ARROW_OUT_OF_RANGE_ALPHA);
		// Stroke width also reflects whether the destination is on the canvas; the scale below
		// halves the visible stroke.
		gotoArrowPaint.setStrokeWidth(arrowInMapCanvas ? arrowInRangeStrokeWidthPix : arrowOutOfRangeStrokeWidthPix);
		// Saving here and restoring in finally keeps the translate and scale from leaking into
		// later drawings on the shared canvas, even if drawing throws.
		int saveCount = canvas.save();
		try {
			canvas.translate(GOTO_ARROW_HEAD_FACTOR * arrowVector.x, 
					GOTO_ARROW_HEAD_FACTOR * arrowVector.y);
			// Because translate is applied before scale, each path point p lands at center + (p −
			// center)/2 + v/4. A tip at center + v therefore ends at center + 0.75·v, so v = (400,
			// 0) with center (540, 960) puts the tip at (840, 960).
			canvas.scale(0.5f, 0.5f, screenCenter.x, screenCenter.y);
			canvas.drawPath(arrowPath, gotoArrowPaint);
		} finally {
			canvas.restoreToCount(saveCount);
		}
	}

	private boolean isScreenPointInMapCanvasRange(MapViewSettings mapView, PointF point) {
		// Bounds are half-open, x in [0, canvasWidth) and y in [0, canvasHeight), so a point
		// exactly at canvasWidth counts as outside.
		return !(point.x < 0 || point.y < 0 || point.x >= mapView.canvasWidth || point.y >= mapView.canvasHeight);
	}

	/**
	 * The pole rises from the destination point, and the pennant is a triangle hanging to the
	 * right from the pole top.
	 */
	private void drawGoToPointFlag(Canvas canvas, PointF gotoScreenPoint) {
		float flagBottomY = gotoScreenPoint.y;
		float flagTopY = flagBottomY - gotoFlagHeightPix;
		// Example: a height of 40 px gives a width of 16 px, so the pennant spans 16 px down from
		// the pole top, with its point 8 px down and 16 px to the right.
		float flagWidth = gotoFlagHeightPix / 2.5f;
		Path flagPath = new Path();
		flagPath.moveTo(gotoScreenPoint.x, flagTopY);
		flagPath.lineTo(gotoScreenPoint.x + flagWidth, flagTopY + flagWidth / 2);
		flagPath.lineTo(gotoScreenPoint.x, flagTopY + flagWidth);
		flagPath.lineTo(gotoScreenPoint.x, flagTopY);
		flagPath.close();
		// The pennant is filled first and then outlined by two lines; the third line draws the
		// pole.
		canvas.drawPath(flagPath, gotoFlagFillPaint);
		canvas.drawLine(gotoScreenPoint.x, flagTopY, gotoScreenPoint.x + flagWidth, flagTopY + flagWidth / 2, gotoFlagStrokePaint);
		canvas.drawLine(gotoScreenPoint.x + flagWidth, flagTopY + flagWidth / 2, gotoScreenPoint.x, flagTopY + flagWidth, gotoFlagStrokePaint);
		canvas.drawLine(gotoScreenPoint.x, gotoScreenPoint.y, gotoScreenPoint.x, flagTopY, gotoFlagStrokePaint);
	}

	/**
	 * Creates SLD drawing rules (used either for rendering or legend list)
	 * 
	 * @param context
	 *            the {@link Context} in which to get project resources
	 * @return created rules
	 */
	public static List<Rule> getGoToDrawingRules(Context context) {
		// Each call builds a fresh list holding one rule.
		List<Rule> rules = new ArrayList<Rule>();
		Rule rule = new Rule();
		// The rule, and each symbolizer below, is given the range from scale 0 up to the same
		// large maximum.
		rule.setMinScale(0.0f);
		rule.setMaxScale(2.1474836E9f);

		PointSymbolizer symbFill = new PointSymbolizer(null, 0, 2.1474836E9f);
		// Points are drawn as two circles of the same size, a half-opaque filled one and an
		// outline with its own border width.
		symbFill.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		symbFill.setPointColor(context.getResources().getColor(R.color.goto_object_selected_color));
		symbFill.setPointSize(context.getResources().getDimension(R.dimen.goto_object_selected_size), null);
		symbFill.setPointOpacity(128);

		PointSymbolizer symbBorder = new PointSymbolizer(null, 0, 2.1474836E9f);
		symbBorder.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
		symbBorder.setPointColor(context.getResources().getColor(R.color.goto_object_border_color));
		symbBorder.setPointSize(context.getResources().getDimension(R.dimen.goto_object_selected_size), null);
		symbBorder.setMarksBorderWidth(context.getResources().getDimension(R.dimen.goto_object_width), null);

		rule.addPointSymbolizer(symbFill);
		rule.addPointSymbolizer(symbBorder);

		// One Stroke instance is shared by the line and polygon symbolizers, so any change to it
		// affects both.
		Stroke stroke = new Stroke();
		stroke.setStrokeColor(context.getResources().getColor(R.color.goto_object_color_stroke));
		stroke.setStrokeWidth(context.getResources().getDimension(R.dimen.goto_object_width));
		stroke.setStrokeOpacity(100);
		Fill fill = new Fill();
		fill.setFillColor(context.getResources().getColor(R.color.goto_object_color_fill));
		fill.setFillOpacity(50);

		LineSymbolizer symbLine = new LineSymbolizer(null, 0, 2.1474836E9f);
		symbLine.setStroke(stroke);
		rule.addLineSymbolizer(symbLine);

		PolygonSymbolizer symbolizerPolygon = new PolygonSymbolizer(null, 0, 2.1474836E9f);
		symbolizerPolygon.setStroke(stroke);
		symbolizerPolygon.setFill(fill);
		rule.addPolygonSymbolizer(symbolizerPolygon);

		TextSymbolizer symbolizerText = new TextSymbolizer(null, 0, 2.1474836E9f);
		LabelContent labelContent = new LabelContent();
		// Labels read the feature's "description" column, are centered on anchor (0.5, 0.5) and
		// are not bent along lines.
		labelContent.addLabelColumn("description");
		symbolizerText.setLabelContent(labelContent);
		symbolizerText.setFollowLine(false);
		symbolizerText.setLabelFillColor(context.getResources().getColor(R.color.goto_label_color));
		symbolizerText.setLabelHaloFill(context.getResources().getColor(R.color.goto_label_halo_color));
		symbolizerText.setLabelHaloRadius(2.0f);
		symbolizerText.setLabelFontWeight("bold");
		symbolizerText.setLabelFontSize(context.getResources().getDimension(R.dimen.goto_object_description_font_size));
		symbolizerText.setLabelAnchorPointX("0.5");
		symbolizerText.setLabelAnchorPointY("0.5");
		rule.addTextSymbolizer(symbolizerText);
		rules.add(rule);
		return rules;
	}

	@Override
	public String getTag() {
		// Fixed tag identifying this drawing.
		return "MapViewGotoPointDrawing";
	}

}
