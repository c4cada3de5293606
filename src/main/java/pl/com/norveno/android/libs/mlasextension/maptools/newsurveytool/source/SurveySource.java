/*
 * Defines the common base for a survey point source. It holds the map view, the current operation
 * mode, the map SRID, the registered SurveyComm and the edit-vertex state. It also declares the
 * hooks a concrete source must implement for toolbar buttons, touch handling, drawing, saving and
 * restoring state, and cleanup. The setters here only store values, and subclasses override them
 * to react to changes. surveyComm stays null until registerSurveyComm is called.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;

public abstract class SurveySource {
    protected OperationMode operationMode;
    protected SurveyComm surveyComm;
    /**
     * The vertex to modify while in edit-vertex mode. A null value means that no vertex has been
     * chosen yet.
     */
    protected Integer editVertexIndex;
    protected boolean editVertexMode;
    protected MapViewBase mapView;

    /**
     * The SRID that coordinates are expected in. It is kept current through updateSrid.
     */
    protected int mapSrid;

    public SurveySource(MapViewBase mapView, OperationMode operationMode, int mapSrid){
        this.mapView = mapView;
        this.operationMode = operationMode;
        this.mapSrid = mapSrid;
    }

    public void registerSurveyComm(SurveyComm surveyComm){
        this.surveyComm = surveyComm;
    }

    public void setEditVertexIndex(Integer editVertexIndex){
        this.editVertexIndex = editVertexIndex;
    }

    public void updateOperationMode(OperationMode operationMode) {
        this.operationMode = operationMode;
    }

    public void editVertexMode(boolean editMode) {
        editVertexMode = editMode;
    }

    public boolean inEditVertexMode() {
        return editVertexMode;
    }

    public void updateSrid(int srid) {
        mapSrid = srid;
    }

    /**
     * Called once the toolbar exists, so that the source can create its buttons and keep
     * references to them for later state changes.
     */
    public abstract void addMapButtons(CustomMapToolBase parentMapTool, MapViewBaseWithToolbar mapView);

    /**
     * Unified method to handle MapTool.OnTouchCallbacks
     * @param view View of a MapView (for example under TouchEvent coordinates)
     * @param event Original MotionEvent
     * @return true if came back from special mode (like Edit Vertex)
     */
    public abstract boolean onTouch(View view, MotionEvent event);

    public abstract void drawOnMapView(Canvas canvas);

    /**
     * Tells the caller whether touching the map should pick a vertex for editing while this source
     * is active.
     */
    public abstract boolean selectVertexInTouchMode();

    /**
     * The id argument is passed through to subclasses, which decide whether to use it.
     */
    public abstract void refreshButtonsState(int id);

    public abstract void afterStart();

    public abstract void onSaveInstanceState(Bundle state);
    public abstract void onRestoreInstanceState(Bundle state);

    /**
     * Invoked by SurveyLayer on recycle
     * Source is obligated to dismiss any dialogs here.
     */
    public abstract void recycle();

    public abstract int getSurveySourceIconRes();

    public abstract SurveySourceType getSurveyType();

    public abstract void cancelRequests();
}
