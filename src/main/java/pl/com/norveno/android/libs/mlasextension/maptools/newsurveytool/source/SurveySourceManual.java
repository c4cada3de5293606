/*
 * Runs a manual survey by handing touch, drawing, saved state and button clicks to a replaceable
 * BaseManualSurvey delegate: VertexManualSurvey for entering points one by one, or
 * ObjectManualSurvey for placing a sized shape. addMapButtons builds the toolbar buttons from the
 * inherited edit-vertex flag and the operation mode. onClick maps each button tag to a mode switch
 * or a shape-dialog broadcast, passes the click to the current delegate, then toggles the button.
 * setManualMode recycles the old delegate, builds the new one, registers it with the SurveyComm
 * already held and redraws the map.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.BaseManualSurvey;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.ManualMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.ObjectManualSurvey;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.VertexManualSurvey;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.MultiImageButton;

public class SurveySourceManual extends SurveySource implements View.OnClickListener {
    
    /**
     * Bundle keys; the edit-vertex key stores a MultiImageButtonState for both the single and the
     * multi edit button.
     */
    private static final String MANUAL_SURVEY_MODE = "manualSurveyMode";
    private static final String MANUAL_SURVEY_SHAPE_BUTTON = "manualSurveyShapeButton";
    private static final String MANUAL_SURVEY_POINT_BUTTON = "manualSurveyPointButton";
    private static final String MANUAL_SURVEY_EDIT_VERTEX_BUTTON = "manualSurveyEditVertexButton";
    
    /**
     * Created only for MEASURE_POLYGON when the survey_insert_shape resource is true; otherwise it
     * stays null.
     */
    private MultiImageButton insertShapeButton;
    private ImageButton pointFromScreenButton;
    
    /**
     * Only in edit-vertex mode, and only one of the pair: the single button for MEASURE_POINT, the
     * multi button for other modes.
     */
    private MultiImageButton editMultiVertexButton;
    private ImageButton editSingleVertexButton;
    
    /**
     * Replaced on every setManualMode call; it starts as a VertexManualSurvey to match the initial
     * VERTEX mode.
     */
    private BaseManualSurvey baseManualSurvey;
    private ManualMode manualMode = ManualMode.VERTEX;
    
    public SurveySourceManual(MapViewBase mapView, OperationMode operationMode, int pointsCount) {
        super(mapView, operationMode, pointsCount);
        baseManualSurvey = new VertexManualSurvey(mapView);
    }
    
    @Override
    public SurveySourceType getSurveyType() {
        return SurveySourceType.MANUAL;
    }
    
    @Override
    public void registerSurveyComm(SurveyComm surveyComm) {
        super.registerSurveyComm(surveyComm);
        // The delegate needs the same SurveyComm to report points and read the extent.
        baseManualSurvey.registerSurveyComm(surveyComm);
    }
    
    @Override
    public int getSurveySourceIconRes() {
        return R.drawable.layer_measurement_manual_method_ext;
    }
    
    @Override
    public void addMapButtons(CustomMapToolBase customMapToolBase, MapViewBaseWithToolbar mapViewWithToolbar) {
        if (editVertexMode) {
            if (OperationMode.MEASURE_POINT.equals(operationMode)) {
                editSingleVertexButton = customMapToolBase.addImageButtonToMapToolbar((MapView)mapView, null, R.drawable.layer_measurement_from_screen_single_point_edit, false, this, null);
            } else {
                editMultiVertexButton = customMapToolBase.addMultiImageButtonToMapToolbar(mapViewWithToolbar, R.layout.button_survey_manual_point_edit, this, null);
            }
        } else {
            if(OperationMode.MEASURE_POLYGON.equals(operationMode) && mapView.getResources().getBoolean(R.bool.survey_insert_shape) ){
                insertShapeButton = customMapToolBase.addMultiImageButtonToMapToolbar(mapViewWithToolbar, R.layout.button_survey_manual_shape, this, null);
            }
            pointFromScreenButton = customMapToolBase.addImageButtonToMapToolbar((MapView)mapView, null, R.drawable.layer_measurement_from_screen_single_point, false, this, null);
            // The button's selection follows the delegate's state, so a re-added button shows an
            // add mode that is already active.
            pointFromScreenButton.setSelected(isPointFromScreenSelected());
        }
    }

    /**
     * True only when the delegate is a VertexManualSurvey in ADD mode; an ObjectManualSurvey or a
     * null mode gives false.
     */
    private boolean isPointFromScreenSelected() {
        boolean selected = false;
        if(baseManualSurvey != null) {
            if (baseManualSurvey instanceof VertexManualSurvey) {
                VertexManualSurvey vertexManualSurvey = (VertexManualSurvey) baseManualSurvey;
                if(vertexManualSurvey.getSurveySourceManualMode() != null) {
                    if(vertexManualSurvey.getSurveySourceManualMode().equals(VertexManualSurvey.SurveySourceManualMode.ADD)) {
                        selected = true;
                    }
                }
            }
        }
        return selected;
    }

    @Override
    public boolean selectVertexInTouchMode() {
        // In OBJECT mode, touches move the shape instead of picking vertices.
        return ManualMode.VERTEX.equals(manualMode);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return baseManualSurvey.onTouch(v, event);
    }
    
    @Override
    public void editVertexMode(boolean enabled) {
        super.editVertexMode(enabled);
        // Object mode is dropped in favour of a fresh vertex delegate, and in that case the
        // enabled flag is not passed on to the delegate.
        if(ManualMode.OBJECT.equals(manualMode))
        {
            setManualMode(ManualMode.VERTEX);
        }
        else
        {
            baseManualSurvey.setEditVertexMode(enabled);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        baseManualSurvey.onSaveInstanceState(bundle);
        bundle.putSerializable(MANUAL_SURVEY_MODE, manualMode);
        if(editMultiVertexButton != null) {
            bundle.putParcelable(MANUAL_SURVEY_EDIT_VERTEX_BUTTON, editMultiVertexButton.getButtonState());
        } else if (editSingleVertexButton != null) {
            // single button has no picked image, only its selection is kept
            bundle.putParcelable(MANUAL_SURVEY_EDIT_VERTEX_BUTTON, new MultiImageButton.MultiImageButtonState(-1, editSingleVertexButton.isSelected()));
        }
        if(pointFromScreenButton != null) {
            bundle.putBoolean(MANUAL_SURVEY_POINT_BUTTON, pointFromScreenButton.isSelected());
        }
        if(insertShapeButton != null) {
            bundle.putParcelable(MANUAL_SURVEY_SHAPE_BUTTON, insertShapeButton.getButtonState());
        }
    }
    
    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        // The mode is restored and the delegate rebuilt first, so the saved delegate state goes to
        // the right delegate type; if the extent cannot be read, setManualMode falls back to
        // VERTEX.
        manualMode = (ManualMode) bundle.getSerializable(MANUAL_SURVEY_MODE);
        setManualMode(manualMode);
        baseManualSurvey.onRestoreInstanceState(bundle);
        if(bundle.containsKey(MANUAL_SURVEY_SHAPE_BUTTON)) {
            MultiImageButton.MultiImageButtonState buttonState = bundle.getParcelable(MANUAL_SURVEY_SHAPE_BUTTON);
            if(OperationMode.MEASURE_POLYGON.equals(operationMode)) {
                // Relies on addMapButtons having already created the shape button for polygon
                // mode.
                insertShapeButton.setButtonState(buttonState);
            }
        }
        if(bundle.containsKey(MANUAL_SURVEY_POINT_BUTTON)) {
            pointFromScreenButton.setSelected(bundle.getBoolean(MANUAL_SURVEY_POINT_BUTTON));
        }
        if(bundle.containsKey(MANUAL_SURVEY_EDIT_VERTEX_BUTTON)) {
            MultiImageButton.MultiImageButtonState multiImageButtonState = bundle.getParcelable(MANUAL_SURVEY_EDIT_VERTEX_BUTTON);
            if (editMultiVertexButton != null) {
                editMultiVertexButton.setButtonState(multiImageButtonState);
            } else if (editSingleVertexButton != null) {
                // The single button keeps only its selection; the image index was stored as -1.
                editSingleVertexButton.setSelected(multiImageButtonState.isSelected);
            }
        }
    }

    @Override
    public void drawOnMapView(Canvas canvas) {
        baseManualSurvey.drawOnMapView(canvas);
    }

    @Override
    public void refreshButtonsState(int maxAdded) {
        if(insertShapeButton != null) {
            // Shapes can be inserted only while no points exist: maxAdded 0 enables the button and
            // 1 disables it.
            insertShapeButton.setEnabled(maxAdded == 0);
        }
        
        if(editMultiVertexButton != null) {
            // The geometry option is enabled only while the point count is within the mode's
            // limits; for example, with minPoints 3 and maxPoints 10, 2 points disable it and 3
            // enable it.
            editMultiVertexButton.enableImageButton(R.drawable.layer_measurement_from_screen_geometry, maxAdded <= operationMode.maxPoints && maxAdded >= operationMode.minPoints);
        }
    }

    @Override
    public void setEditVertexIndex(Integer editVertexIndex) {
        super.setEditVertexIndex(editVertexIndex);
        baseManualSurvey.setEditVertexIndex(editVertexIndex);
    }
    
    @Override
    public void recycle() {
        baseManualSurvey.recycle();
    }
    
    @Override
    public void afterStart() {
        baseManualSurvey.afterStart();
    }
    
    @Override
    public void cancelRequests() {
        // Object mode is undone before the cancel, so the cancel goes to the new vertex delegate;
        // after that, every button's selection is cleared.
        if(ManualMode.OBJECT.equals(manualMode))
        {
            setManualMode(ManualMode.VERTEX);
        }
        baseManualSurvey.cancelRequest();
        if(editSingleVertexButton != null)
            editSingleVertexButton.setSelected(false);
        if(editMultiVertexButton != null)
            editMultiVertexButton.setSelected(false);
        if(pointFromScreenButton != null)
            pointFromScreenButton.setSelected(false);
    }

    @Override
    public void onClick(View v) {
        // The tag holds the drawable resource id that identifies which toolbar image was pressed.
        int buttonType = (Integer) v.getTag();
        
        if(buttonType == R.drawable.layer_measurement_from_screen_geometry_ext) {
            // isSelected still shows the state before this click, because the toggle comes at the
            // end: selected means object mode is on, so the click turns it off.
            setManualMode(v.isSelected() ? ManualMode.VERTEX : ManualMode.OBJECT);
        } else if(buttonType == R.drawable.layer_measurement_from_screen_circ_ext) {
            showDialogInsertShape(GeometryShape.CIRCLE);
        } else if(buttonType == R.drawable.layer_measurement_from_screen_rect_ext) {
            showDialogInsertShape(GeometryShape.RECTANGLE);
        } else if(buttonType == R.drawable.layer_measurement_from_screen_single_point) {
            if(OperationMode.MEASURE_POLYGON.equals(operationMode)){
                if(insertShapeButton != null) {
                    insertShapeButton.setSelected(false);
                }
            }
        }

        // This runs after any mode switch, so a newly built delegate receives the click.
        baseManualSurvey.onButtonClick(v);

        // The circle and rectangle buttons only open a dialog, so their selection is left alone;
        // every other button toggles.
        if(buttonType != R.drawable.layer_measurement_from_screen_circ_ext && buttonType != R.drawable.layer_measurement_from_screen_rect_ext)
            v.setSelected(!v.isSelected());
    }

    private void showDialogInsertShape(GeometryShape geometryShape) {
        // The dialog is requested by a local broadcast; the chosen size comes back through
        // setShapeSize.
        Intent intent = new Intent("mapView:showInsertShapeDialog");
        intent.putExtra("polygonTypeKey", geometryShape);
        MapComponent.getInstance().getLocalBroadcastManager()
                .sendBroadcast(intent);
    }
    
    public void setShapeSize(GeometryShape geometryShape, double mainShapeSize) {
        // Each call builds a new ObjectManualSurvey; if the extent fails, the mode reverts to
        // VERTEX and the check below throws.
        setManualMode(ManualMode.OBJECT);
        BaseManualSurvey baseManualSurvey = this.baseManualSurvey;
        if(!(baseManualSurvey instanceof ObjectManualSurvey))
        {
            throw new IllegalStateException("Received object size while not in object editing mode");
        }
        ((ObjectManualSurvey)baseManualSurvey).updateShapeProperties(geometryShape, mainShapeSize);
        // Needs the multi edit button, so this works only when it was added, that is in
        // edit-vertex mode outside MEASURE_POINT.
        editMultiVertexButton.switchPickedButton(R.drawable.layer_measurement_from_screen_geometry_ext);
        editMultiVertexButton.setSelected(true);
        
    }
        
    private void setManualMode(ManualMode manualMode) {
        this.manualMode = manualMode;
        // The outgoing delegate is recycled before it is replaced.
        baseManualSurvey.recycle();

        if(ManualMode.OBJECT.equals(manualMode))
        {
            try {
                // The object delegate is bounded by the current geometry's extent, which may throw
                // InvalidExtentException.
                baseManualSurvey = new ObjectManualSurvey(mapView, surveyComm.getGeometryExtent());
            } catch (InvalidExtentException e) {
                // Falls back to vertex entry and tells the user with a short toast.
                baseManualSurvey = new VertexManualSurvey(mapView);
                this.manualMode = ManualMode.VERTEX;
                Toast.makeText(mapView.getContext(), R.string.error_retrieving_extent, Toast.LENGTH_SHORT).show();
            }

        }
        else
        {
            baseManualSurvey = new VertexManualSurvey(mapView);
        }
        // Each new delegate must be registered again, because the SurveyComm passed earlier
        // reached only the old instance.
        baseManualSurvey.registerSurveyComm(surveyComm);
        surveyComm.invalidateMap();
    }
    
}
