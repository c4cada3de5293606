/*
 * Lets the user place and drag survey vertices by touching the map. In ADD mode a pointer down
 * turns the screen point into map coordinates and sends it to SurveyComm as a new manual point.
 * Each following move, while a vertex index and a mode are set, updates that vertex through
 * modPoint. While a mode is active the map's gesture detector is switched off; clearing the mode
 * switches it on and returns the magnifier to the map centre. A crosshair marks the current touch
 * point, and the mode and magnifier state survive instance state saving.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyCoordinateWithMeta;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyMethod;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

public class VertexManualSurvey extends BaseManualSurvey {

	private static final String VERTEX_SURVEY_MODE = "vertexSurveyMode";
	private static final String VERTEX_SURVEY_MAGNIFIER_IN_TOUCH_POINT = "vertexSurveyMagnifierInTouchPoint";
	/**
	 * The crosshair colour is an ARGB hex string and the width is in dp, converted to pixels for
	 * the screen density in getCrossPaint.
	 */
	private static final String currentCrossLineColor = "#FFD0C000";
	private static final float currentCrossLineWidth = 1.5f;

	/**
	 * Built on first draw and reused afterwards.
	 */
	private Paint currentCrossPaint;
	private SurveySourceManualMode surveySourceManualMode = null;
	/**
	 * Point where pointer/finger touched screen
	 */
	private PointF touchPoint = null;
	/**
	 * Tracks whether the last magnifier source set was TOUCH_POINT, and is saved so a restore can
	 * put the magnifier back on the touch point.
	 */
	private boolean magnifierInTouchPoint = false;

	public VertexManualSurvey(MapViewBase mapView) {
		super(mapView);
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		if (surveySourceManualMode != null) {
			out.putSerializable(VERTEX_SURVEY_MODE, surveySourceManualMode);
		}

		out.putBoolean(VERTEX_SURVEY_MAGNIFIER_IN_TOUCH_POINT, magnifierInTouchPoint);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey(VERTEX_SURVEY_MODE)) {
			surveySourceManualMode = (SurveySourceManualMode) savedInstanceState.getSerializable(VERTEX_SURVEY_MODE);
		}

		// Only the touch-point source is restored, and otherwise the magnifier is left untouched;
		// this goes through SurveyComm, so the channel must already be registered.
		if (savedInstanceState.getBoolean(VERTEX_SURVEY_MAGNIFIER_IN_TOUCH_POINT)) {
			setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource.TOUCH_POINT);
		}
	}

	public SurveySourceManualMode getSurveySourceManualMode() {
		return surveySourceManualMode;
	}

	/**
	 * @return true if this method handle event, false otherwise
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final float touchX = event.getX();
		final float touchY = event.getY();

		// Events with two or more pointers are reported as unhandled.
		if (event.getPointerCount() == 1) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					return onPointerDown(touchX, touchY);
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					return onPointerUp(touchX, touchY);
				case MotionEvent.ACTION_MOVE:
					return onPointerMove(touchX, touchY);
			}
		}
		return false;
	}

	public void onButtonClick(View v) {
		// The tag must be an Integer holding the drawable id of the tool the button stands for. A
		// selected button is being toggled off, so its mode is cleared; otherwise ADD or MOVE is
		// set, and unknown tags change nothing.
		Integer activeSurveyTool = (Integer) v.getTag();
		if (activeSurveyTool == R.drawable.layer_measurement_from_screen_single_point ||
				activeSurveyTool == R.drawable.layer_measurement_from_screen_single_point_ext) {
			// toggle adding points
			if (v.isSelected()) {
				setSurveySourceManualMode(null);
			} else {
				setSurveySourceManualMode(SurveySourceManualMode.ADD);
			}
		} else if (activeSurveyTool == R.drawable.layer_measurement_from_screen_single_point_edit_ext ||
				activeSurveyTool == R.drawable.layer_measurement_from_screen_single_point_edit) {
			// toggle moving points
			if (v.isSelected()) {
				setSurveySourceManualMode(null);
			} else {
				setSurveySourceManualMode(SurveySourceManualMode.MOVE);
			}
		}
	}

	private void setSurveySourceManualMode(SurveySourceManualMode mode) {
		if (mode == null) {
			mapView.gestureDetectorSwitch(true);
			surveySourceManualMode = null;
			setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource.MAP_CENTER);
		} else {
			mapView.gestureDetectorSwitch(false);
			surveySourceManualMode = mode;
		}
	}

	private Paint getCrossPaint() {
		if (currentCrossPaint == null) {
			currentCrossPaint = new Paint();
			currentCrossPaint.setColor(Color.parseColor(currentCrossLineColor));
			float strokeWidth = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, currentCrossLineWidth, mapView.getResources().getDisplayMetrics());
			currentCrossPaint.setStrokeWidth(strokeWidth);
			currentCrossPaint.setStyle(Paint.Style.STROKE);
			currentCrossPaint.setAntiAlias(true);
		}
		return currentCrossPaint;
	}

	public void drawOnMapView(Canvas canvas) {
		if (touchPoint != null) {
			// A full-width horizontal line and a full-height vertical line cross at the touch
			// point; nothing is drawn when no touch is active.
			canvas.drawLine(0, touchPoint.y, canvas.getWidth() - 1, touchPoint.y, getCrossPaint());
			canvas.drawLine(touchPoint.x, 0, touchPoint.x, canvas.getHeight() - 1, getCrossPaint());
		}
	}

	public void afterStart() {
		// Starting the tool goes straight into ADD mode, so the first tap adds a point.
		setSurveySourceManualMode(SurveySourceManualMode.ADD);
	}

	@Override
	public void setEditVertexMode(boolean editVertexMode) {
		// Only the mode is cleared; unlike setSurveySourceManualMode(null), the gesture detector
		// and magnifier are left as they are.
		surveySourceManualMode = null;
	}

	public void cancelRequest() {
		setSurveySourceManualMode(null);
	}

	private boolean onPointerDown(float x, float y) {
		// Pointer down acts only in ADD mode; in MOVE or with no mode it returns false and sets no
		// touch point.
		if (SurveySourceManualMode.ADD.equals(surveySourceManualMode)) {
			setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource.TOUCH_POINT);

			// Later moves in the same gesture drag the point just added, because modPoint receives
			// this index.
			editVertexIndex = SurveyTool.LAST_POINT_ID;
			touchPoint = new PointF(x, y);

			// Screen pixels become map coordinates, and both the selected map CRS and the project
			// EPSG code travel with the point.
			MapPoint screenPoint = mapView.getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
			Coordinate newPoint = new Coordinate(screenPoint.x, screenPoint.y);
			int mapCRS = AppProperties.getInstance().getSelectedMapCrs();
			int projectCRS = AppProperties.getInstance().getProjectEpsg();
			SurveyCoordinateWithMeta coordinateMeta = new SurveyCoordinateWithMeta(newPoint, mapCRS, projectCRS,
					SurveyMethod.MANUAL);
			surveyComm.addNewPoint(coordinateMeta);
			surveyComm.hapticNotify(HapticFeedback.NotificationEvents.NEW_MEASURE_POINT);

			surveyComm.invalidateMap();
			return true;
		}
		return false;
	}

	private boolean onPointerUp(float x, float y) {
		// The event is handled whatever the mode: the crosshair is removed and a redraw is
		// requested.
		touchPoint = null;
		surveyComm.invalidateMap();
		return true;
	}

	private boolean onPointerMove(float x, float y) {
		// A move edits only when a vertex index is set, either by an earlier ADD touch or from
		// outside through setEditVertexIndex, and a mode is active.
		if (editVertexIndex != null && surveySourceManualMode != null) {
			setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource.TOUCH_POINT);

			touchPoint = new PointF(x, y);
			final MapPoint newLocation = mapView.getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(x, y);

			Coordinate newPoint = new Coordinate(newLocation.x, newLocation.y);

			int mapCRS = AppProperties.getInstance().getSelectedMapCrs();
			int projectCRS = AppProperties.getInstance().getProjectEpsg();
			SurveyCoordinateWithMeta coordinateMeta = new SurveyCoordinateWithMeta(newPoint, mapCRS, projectCRS,
					SurveyMethod.MANUAL);
			surveyComm.modPoint(editVertexIndex, coordinateMeta);
			surveyComm.invalidateMap();
			return true;
		}
		return false;
	}

	private void setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource source) {
		surveyComm.setPreviewSourceOfMagnifier(source);
		// Keeps the saved flag in step with the source just sent to SurveyComm.
		magnifierInTouchPoint = MapViewMagnifier.PreviewSource.TOUCH_POINT.equals(source);
	}

	@Override
	public void recycle() {
		// Switches the map's gesture detector back on in case an active mode had turned it off.
		mapView.gestureDetectorSwitch(true);
	}

	/**
	 * Modes set by the toolbar buttons; null means neither is active.
	 */
	public enum SurveySourceManualMode {
		// Add new points from screen
		ADD,
		// Move an existing point
		MOVE
	}
}
