/*
 * Defines the shared base for manual survey input handlers on a map view. A subclass gets the map
 * view at construction and implements the lifecycle, touch, drawing and button hooks. The
 * SurveyComm channel must be registered through registerSurveyComm before any subclass code calls
 * it. The edit vertex index set from outside is kept here so subclasses can read it while handling
 * touches.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.mapview.MapViewBase;

public abstract class BaseManualSurvey {

	protected SurveyComm surveyComm;
	protected MapViewBase mapView;
	protected Integer editVertexIndex;

	public BaseManualSurvey(MapViewBase mapView) {
		this.mapView = mapView;
	}

	public void registerSurveyComm(SurveyComm surveyComm) {
		this.surveyComm = surveyComm;
	}

	public void setEditVertexIndex(Integer editVertexIndex) {
		this.editVertexIndex = editVertexIndex;
	}

	public abstract void onSaveInstanceState(Bundle out);

	public abstract void onRestoreInstanceState(Bundle savedInstanceState);

	public abstract void onButtonClick(View v);

	public abstract void drawOnMapView(Canvas canvas);

	public abstract boolean onTouch(View v, MotionEvent event);

	public abstract void recycle();

	public abstract void cancelRequest();

	public abstract void afterStart();

	public abstract void setEditVertexMode(boolean editVertexMode);
}
