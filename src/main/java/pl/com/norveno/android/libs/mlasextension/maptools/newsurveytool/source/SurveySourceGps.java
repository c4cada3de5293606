/*
 * Supplies survey points from GPS through a single toolbar button. The button starts single,
 * averaged or continuous requests on SurveyGpsComponent, which reports back through onNewPoint and
 * averagedPointsUpdate. Results go to SurveyComm, either as new points or as changes to the vertex
 * being edited. Averaging shows an info panel with its progress. Stopping early with enough
 * samples pauses the averaging and opens AverageGpsPointsDialog, whose result resumes it, saves
 * the point or discards it. stopWaitingForGpsPacket is the shared reset, run whenever the mode or
 * the target vertex changes. addMapButtons must run before save, restore or refresh, because those
 * use the button without a null check.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.LocationPermissionHelper;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyCoordinateWithMeta;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.AverageGpsPointsDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.gps.SurveyGpsComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.infopanels.models.GpsAveragingModel;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.mapview.maptools.MultiImageButton;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.rangefinder.SurveyToolState;

public class SurveySourceGps extends SurveySource
implements View.OnClickListener, SurveyGpsComponent.SurveyGpsComponentListener, AverageGpsPointsDialog.AveragingGpsFeedback{
    /**
     * Bundle keys for the persisted button state, the permission flag and the three texts of the
     * averaging panel.
     */
    private final static String SURVEY_GPS_BTN_STATE_KEY = "surveyGpsBtnStateKey";
    private final static String SURVEY_GPS_BACKGROUND_LOCATION_GRANTED = "surveyGpsBackgroundLocationGranted";
    private final static String SURVEY_GPS_AVERAGING_PANEL_KEY = "surveyGpsAveragingPanelKey";
    private final static String SURVEY_GPS_AVERAGING_OPEN_PANEL_KEY = "surveyGpsAveragingOpenPanelKey";
    private final static String SURVEY_GPS_AVERAGING_CLOSE_PANEL_KEY = "surveyGpsAveragingClosePanelKey";

    private MultiImageButton addMeasurePointButton;
    private GpsAveragingModel averagedPointsPanel;
    private SurveyGpsComponent surveyGpsComponent;
    /**
     * Set once the permission helper reports that nothing needs asking, so later clicks skip the
     * check.
     */
    private boolean backgroundLocationGranted;

    private final static char SUM = '\u2211';

    public SurveySourceGps(MapViewBase mapView, OperationMode operationMode, int mapSrid) {
        super(mapView, operationMode, mapSrid);
        // The component is built with the initial SRID, and updateSrid keeps it in step
        // afterwards.
        surveyGpsComponent = new SurveyGpsComponent(this, mapSrid);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putBoolean(SURVEY_GPS_BACKGROUND_LOCATION_GRANTED, backgroundLocationGranted);
        MultiImageButton.MultiImageButtonState buttonState = addMeasurePointButton.getButtonState();
        state.putParcelable(SURVEY_GPS_BTN_STATE_KEY, buttonState);
        // The panel exists only while averaging progress is shown. Without it the keys are never
        // written, and restore checks for them with containsKey.
        if (averagedPointsPanel != null) {
            state.putString(SURVEY_GPS_AVERAGING_PANEL_KEY, averagedPointsPanel.getAveraging());
            state.putString(SURVEY_GPS_AVERAGING_OPEN_PANEL_KEY, averagedPointsPanel.getTitleOpened());
            state.putString(SURVEY_GPS_AVERAGING_CLOSE_PANEL_KEY, averagedPointsPanel.getTitleClosed());
        }
        surveyGpsComponent.onSaveInstanceState(state);
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        backgroundLocationGranted = state.getBoolean(SURVEY_GPS_BACKGROUND_LOCATION_GRANTED);
        MultiImageButton.MultiImageButtonState buttonState = state.getParcelable(SURVEY_GPS_BTN_STATE_KEY);
        addMeasurePointButton.setButtonState(buttonState);
        if (state.containsKey(SURVEY_GPS_AVERAGING_PANEL_KEY)) {
            // Recreates the panel and overwrites its texts with the saved ones.
            initAveragedPointsPanel(state.getString(SURVEY_GPS_AVERAGING_PANEL_KEY),
                    state.getString(SURVEY_GPS_AVERAGING_OPEN_PANEL_KEY),state.getString(SURVEY_GPS_AVERAGING_CLOSE_PANEL_KEY));
        }
        surveyGpsComponent.onRestoreInstanceState(state);
    }

    @Override
    public void registerSurveyComm(SurveyComm surveyComm) {
        super.registerSurveyComm(surveyComm);
        // The GPS source uses the map center as the magnifier preview, since points do not come
        // from touch.
        surveyComm.setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource.MAP_CENTER );
    }

    @Override
    public SurveySourceType getSurveyType() {
        return SurveySourceType.GPS;
    }

    @Override
    public int getSurveySourceIconRes() {
        return R.drawable.layer_measurement_gps_method_ext;
    }

    @Override
    public void addMapButtons(CustomMapToolBase parentTool, MapViewBaseWithToolbar mapView) {
        addMeasurePointButton = parentTool.addMultiImageButtonToMapToolbar(mapView, getMeasurePointButtonDefinition(), this, null);
        // The id is ignored, and the button is enabled only while localization is enabled.
        refreshButtonsState(0);
    }

    /**
     * Edit mode wins over the operation mode. For example, with edit mode off and MEASURE_POINT
     * the result is button_survey_gps_point, and with any other mode it is button_survey_gps.
     */
    private int getMeasurePointButtonDefinition() {
        if (editVertexMode) {
            return R.layout.button_survey_gps_edit;
        }
        if (OperationMode.MEASURE_POINT.equals(operationMode)) {
            return R.layout.button_survey_gps_point;
        }
        return R.layout.button_survey_gps;
    }

    @Override
    public void setEditVertexIndex(Integer editVertexIndex) {
        super.setEditVertexIndex(editVertexIndex);
        // onNewPoint reads editVertexIndex when a fix arrives, so a pending request is cancelled
        // to keep it from being applied to the newly chosen vertex.
        stopWaitingForGpsPacket();
    }

    @Override
    public void refreshButtonsState(int id) {
        // Also called from onGpsStateChange, so the button follows the GPS availability reported
        // by the component.
        addMeasurePointButton.setEnabled(surveyGpsComponent.isLocalizationEnabled());
    }

    @Override
    public void recycle() {
        surveyGpsComponent.recycle();
        dismissAveragedPointsPanel();
    }

    /**
     * Returns false and shows a toast only in edit mode with no vertex chosen. Outside edit mode
     * it always returns true.
     */
    private boolean isCoordinateSelectedInEditMode(){
        if (editVertexMode) {
            if (!editVertexMode || editVertexIndex == null) {
                Toast.makeText(mapView.getContext(), R.string.gps_measurment_edit_vertex_not_selected, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // double check for location permissions
        if (backgroundLocationGranted == false) {
            // When the helper returns true the click is dropped and the flag stays false, so the
            // next click checks again.
            if (LocationPermissionHelper.askForPermissionsIfNeeded(mapView.getContext(), true)) {
                return;
            }
            backgroundLocationGranted = true;
        }

        // The tag holds the drawable id of the button variant that was clicked. Each variant
        // follows the same toggle: an unselected click starts a request and selects the button,
        // and a selected click stops it.
        int id = (Integer)v.getTag();
        if(id == R.drawable.layer_measurement_gps_single_point_ext){
            if(v.isSelected()){
                stopWaitingForGpsPacket();
            }else{
                surveyGpsComponent.requestSinglePoint();
                v.setSelected(true);
            }
        }else if(id == R.drawable.layer_measurement_gps_averaged_point_ext){
            if(v.isSelected()){
                // A second click while averaging asks the user what to do if enough samples exist.
                // Otherwise the request is cancelled and no point is added.
                if(surveyGpsComponent.enoughPointsToAverage()){
                    askForAveraging();
                }else{
                    stopWaitingForGpsPacket(); //nie dodaje punktu
                }
            }else{
                surveyGpsComponent.requestAveragedPoint();
                v.setSelected(true);
            }
        }else if(id == R.drawable.layer_measurement_gps_continuous_points_ext){
            if(v.isSelected()){
                stopWaitingForGpsPacket();
            }else{
               surveyGpsComponent.requestContinuousPoints();
                v.setSelected(true);
            }
        }else if(id == R.drawable.layer_measurement_gps_single_point_edit_ext){
            if(v.isSelected()){
                stopWaitingForGpsPacket();
            }else{
                // The edit variants additionally refuse to start until a vertex is chosen.
                if(isCoordinateSelectedInEditMode()){
                    surveyGpsComponent.requestSinglePoint();
                    v.setSelected(true);
                }
            }
        }else if(id == R.drawable.layer_measurement_gps_averaged_point_edit_ext){
            if(v.isSelected()){
                if(surveyGpsComponent.enoughPointsToAverage()){
                    askForAveraging();
                }else{
                    stopWaitingForGpsPacket(); //nie dodaje punktu
                }
            }else{
                if(isCoordinateSelectedInEditMode()){
                    surveyGpsComponent.requestAveragedPoint();
                    v.setSelected(true);
                }
            }
        }
    }

    @Override
    public void updateSrid(int srid) {
        super.updateSrid(srid);
        // Coordinates returned by later fixes are delivered in the new SRID.
        surveyGpsComponent.updateReturnSrid(srid);
    }

    /**
     * Deselects the button and pauses sampling before the dialog is shown. The user's choice comes
     * back through onAveragingGpsDialogResult.
     */
    public void askForAveraging(){
        if(addMeasurePointButton!=null)
            addMeasurePointButton.setSelected(false);
        surveyGpsComponent.pauseAveraging();

        AverageGpsPointsDialog dialog = new AverageGpsPointsDialog();
        mapView.getFragmentManager().beginTransaction().add(dialog, "AverageGpsPointsDialog").commit();
    }


    @Override
    public void drawOnMapView(Canvas canvas) {
        //nop
    }

    @Override
    public void afterStart() {
        //nop
    }

    @Override
    public boolean selectVertexInTouchMode() {
        return false;
    }

    @Override
    public void editVertexMode(boolean editVertex) {
        super.editVertexMode(editVertex);
        // Switching into or out of edit mode cancels any request that was started for the previous
        // target.
        stopWaitingForGpsPacket();
    }

    //
    // ********* averagedPointsPanel
    //

    private void initAveragedPointsPanel(String averaging, String openTitle, String closeTitle){
        // The panel is created and registered with the info panel manager only once, until it is
        // dismissed.
        if(averagedPointsPanel == null){
            averagedPointsPanel = new GpsAveragingModel(
                    mapView.getContext().getString(R.string.gps_averaging_info_panel_title_open),
                    mapView.getContext().getString(R.string.gps_averaging_info_panel_title_open));
            mapView.getInfoPanelManager().addInfoPanel(averagedPointsPanel);
        }
        if(averaging != null)
            averagedPointsPanel.setAveraging(averaging);
        if(openTitle != null)
            averagedPointsPanel.setTitleOpened(openTitle);
        if(closeTitle != null)
            averagedPointsPanel.setTitleClosed(closeTitle);

        // A call with all-null arguments only ensures the panel exists, and
        // updateAveragedPointsPanel relies on that before setting its own texts.
        if(averaging != null || openTitle != null || closeTitle != null)
            mapView.getInfoPanelManager().updateInfoPanel(averagedPointsPanel);
    }

    private void updateAveragedPointsPanel(int pointAdded, int averageIter){
        initAveragedPointsPanel(null, null, null);
        // For example, 3 of 10 samples gives "3/10", which is inserted into the closed title and
        // also set as the averaging text.
        averagedPointsPanel.setTitleClosed(String.format(
                mapView.getResources().getString(R.string.gps_averaging_info_panel_title_close), pointAdded + "/" + averageIter));
        averagedPointsPanel.setAveraging(pointAdded + "/" + averageIter);
        mapView.getInfoPanelManager().updateInfoPanel(averagedPointsPanel);
    }

    private void dismissAveragedPointsPanel(){
        if(averagedPointsPanel != null){
            mapView.getInfoPanelManager().removePanel(averagedPointsPanel);
            // Cleared so that the next progress update creates and registers a fresh panel.
            averagedPointsPanel = null;
        }
    }

    /**
     * The common reset: deselects the button, cancels every component request and removes the
     * progress panel.
     */
    private  void stopWaitingForGpsPacket(){
        if(addMeasurePointButton!=null)
            addMeasurePointButton.setSelected(false);
        surveyGpsComponent.cancelAllRequests();
        dismissAveragedPointsPanel();
    }

    @Override
    public boolean onTouch(View v, MotionEvent touchedEvent) {
        return false;
    }

    //
    // ******** SurveyGpsComponentListener
    //

    @Override
    public void onNewPoint(SurveyCoordinateWithMeta surveyCoordinate, boolean isContinuous) {
        // In edit mode the fix replaces the vertex at editVertexIndex, and otherwise it is
        // appended as a new point.
        if(editVertexMode){
            surveyComm.modPoint(editVertexIndex, surveyCoordinate);
        }else{
            surveyComm.addNewPoint(surveyCoordinate);
        }
        hapticNotify(HapticFeedback.NotificationEvents.NEW_MEASURE_POINT);
        // Continuous mode keeps the button selected so that further fixes keep arriving.
        if(!isContinuous)
            addMeasurePointButton.setSelected(false);
    }

    @Override
    public void averagedPointsUpdate(int pointAdded, int averageIter) {
        // When the sample count reaches the target, the panel is removed and the button
        // deselected. Below the target only the progress is shown.
        if(pointAdded == averageIter){
            dismissAveragedPointsPanel();
            addMeasurePointButton.setSelected(false);
        }else{
            updateAveragedPointsPanel(pointAdded, averageIter);
        }
    }

    @Override
    public void cancelRequests() {
        stopWaitingForGpsPacket();
    }

    @Override
    public void hapticNotify(HapticFeedback.NotificationEvents event) {
        surveyComm.hapticNotify(event);
    }

    @Override
    public void onGpsStateChange(SurveyToolState stateEvent) {
        refreshButtonsState(0);
    }

    @Override
    public void onAveragingGpsDialogResult(Boolean result) {
        // A null result means resume, which happens only if the component still allows it. True
        // saves the coordinate returned by cancelAveragedRequest and then resets. False discards
        // the samples.
        if (result == null) {
            // resume averaging
            if (surveyGpsComponent.canResumeAveraging()) {
                surveyGpsComponent.resumeAveraging();
                if (addMeasurePointButton != null) {
                    addMeasurePointButton.setSelected(true);
                }
            }
        } else if (result) {
            // save point
            if (editVertexMode) {
                surveyComm.modPoint(editVertexIndex, surveyGpsComponent.cancelAveragedRequest());
            } else {
                surveyComm.addNewPoint(surveyGpsComponent.cancelAveragedRequest());
            }
            stopWaitingForGpsPacket();
        } else {
            // discard
            surveyGpsComponent.cancelAllRequests();
            stopWaitingForGpsPacket();
        }
    }
}
