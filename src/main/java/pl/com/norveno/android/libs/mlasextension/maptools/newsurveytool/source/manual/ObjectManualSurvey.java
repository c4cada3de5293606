/*
 * Handles manual surveying of a whole polygon object. A pointer down is hit-tested against the
 * edit GUI's handles and stored as a drag type. That type steers each following move to the GUI's
 * resize, move or rotate operation, and pointer up clears it. The edit GUI, built around the
 * edited polygon, holds the geometry; this class forwards saved state, the SurveyComm channel and
 * recycling to it, and drawOnMapView does nothing here.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.vividsolutions.jts.geom.Polygon;

import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyManualEditGui;
import pl.com.norveno.android.mapview.MapViewBase;

public class ObjectManualSurvey extends BaseManualSurvey {

	private static final String OBJECT_SURVEY_MODE = "objectSurveyMode";

	private SurveyManualEditGui editGui;
	/**
	 * Current drag gesture, or null when no handle was hit; it is set on pointer down and cleared
	 * on pointer up.
	 */
	private ObjectModeDragType dragType;

	public ObjectManualSurvey(MapViewBase mapView, Polygon editedPolygon) {
		super(mapView);
		editGui = new SurveyManualEditGui((mapView), editedPolygon);
	}

	public void updateShapeProperties(GeometryShape shape, Double areaSize) {
		editGui.updateShapeProperties(shape, areaSize, true);
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		if (dragType != null) {
			// Stored only while a drag is in progress, so a restore from a bundle without the key
			// leaves the current drag type as it is.
			out.putSerializable(OBJECT_SURVEY_MODE, dragType);
		}
		editGui.onSaveInstanceState(out);
	}


	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey(OBJECT_SURVEY_MODE)) {
			dragType = (ObjectModeDragType) savedInstanceState.getSerializable(OBJECT_SURVEY_MODE);
		}

		editGui.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void registerSurveyComm(SurveyComm surveyComm) {
		super.registerSurveyComm(surveyComm);
		// The edit GUI needs the same channel as the base class, so registering passes it on to
		// the GUI too.
		editGui.registerSurveyComm(surveyComm);
	}

	@Override
	public void drawOnMapView(Canvas canvas) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final float touchX = event.getX();
		final float touchY = event.getY();
		// Only single-pointer events are handled; with two or more pointers the event is reported
		// as unhandled.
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

	@Override
	public void onButtonClick(View v) {
	}

	@Override
	public void recycle() {
		editGui.recycle();
	}

	@Override
	public void cancelRequest() {
	}

	@Override
	public void afterStart() {
	}

	@Override
	public void setEditVertexMode(boolean editVertexMode) {

	}

	/**
	 * Handles are tested in a fixed order, resize first, then move, then rotate, so a touch over
	 * overlapping handles picks the earliest; a miss clears the drag type and returns false.
	 */
	private boolean onPointerDown(float touchX, float touchY) {
		if (editGui.isResizePoint(touchX, touchY)) {
			dragType = ObjectModeDragType.RESIZE;
			return true;
		} else if (editGui.isMovePoint(touchX, touchY)) {
			dragType = ObjectModeDragType.MOVE;
			return true;
		} else if (editGui.isRotatePoint(touchX, touchY)) {
			dragType = ObjectModeDragType.ROTATE;
			return true;
		} else {
			dragType = null;
			return false;
		}
	}

	private boolean onPointerUp(float touchX, float touchY) {
		dragType = null;
		editGui.clearTouchPoint();
		return true;
	}

	private boolean onPointerMove(float touchX, float touchY) {
		if (dragType != null) {
			switch (dragType) {
				case RESIZE:
					editGui.resize(touchX, touchY);
					break;
				case MOVE:
					editGui.move(touchX, touchY);
					break;
				case ROTATE:
					editGui.rotate(touchX, touchY);
					break;
			}
			return true;
		}

		return false;
	}
}
