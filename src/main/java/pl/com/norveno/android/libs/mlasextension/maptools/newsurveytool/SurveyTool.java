/*
 * Runs an interactive map survey that collects the vertices of one point, line or polygon object
 * for a vector layer and sends them to storage. The shared state is the coordinate list in
 * measuredCoordinates. Survey sources (GPS, rangefinder, manual) feed it through the SurveyComm
 * callbacks addNewPoint and modPoint, and toolbar and touch handlers edit it. After each change,
 * notifyCoordinatesChanged passes the new points to the GUI, the XML backup file and the change
 * watcher. executeTool must run first: it loads the layer's attributes and any existing geometry
 * through loadLayer, picks the last used source and builds SurveyGui. Saving validates the
 * geometry, then either writes it directly or opens SaveSurveyActivity and handles the reply in
 * onParentActivityResult.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import static pl.com.norveno.android.libs.commons.lang.StringUtils.isNullOrEmpty;
import static pl.com.norveno.android.libs.features.AppFeatureState.DISABLED;
import static pl.com.norveno.android.libs.features.AppFeatureState.ENABLED;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

import java.io.File;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.GeometryWithDataRow;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.analytics.AnalyticsEventLogger;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.dataimport.surveyimport.SurveyMeta;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.InsertPolygonAreaDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.SurveyGeometryHelper;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.ValidationError;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.AverageGpsPointsDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyDialogs;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyGui;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySource;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySourceGps;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySourceManual;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySourceRangefinder;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySourceType;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.ObjectModeHelper;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtendedEvent;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.mapview.maptools.MultiImageButton;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

public class SurveyTool extends CustomMapToolBase implements View.OnTouchListener, SurveyComm,
        MultiImageButton.MultiImageButtonSwitchListener, View.OnClickListener, View.OnLongClickListener,
        InsertPolygonAreaDialog.PolygonAreaFeedback, AverageGpsPointsDialog.AveragingGpsFeedback {
    /**
     * Bundle keys written by onSaveInstanceState and showAttributesActivity. The Bundle
     * constructor, onRestoreInstanceState and onParentActivityResult read them back under the same
     * names.
     */
    public static final String SURVEY_TABLE_NAME_KEY = "surveyTableNameKey";
    public static final String PKUID_PARAM = "pkuid";
    public static final String SURVEY_PK_UID_KEY = "surveyPkUidKey";
    public static final String SURVEY_LAYER_ATTRIBUTES_KEY = "surveyLayerAttributesKey";
    public static final String SURVEY_OPERATION_MODE_KEY = "surveyOperationModeKey";
    public static final String LAYER_TABLE_NAME_PARAM = "layerName";
    public static final String BACKUP_FILE_PARAM = "backupFilePath";
    public static final String SURVEY_MAPLAYER_ID_KEY = "surveyMapLayerIdKey";
    /**
     * Private keys used only between onSaveInstanceState and onRestoreInstanceState, for the
     * source's vertex edit mode and the selected vertex.
     */
    private static final String SURVEY_SOURCE_EDIT_MODE = "surveySourceEditMode";
    private static final String SURVEY_SOURCE_EDIT_VERTEX_INDEX = "surveySourceEditVertexIndex";
    public static final String SURVEY_COORDINATES_KEY = "surveyCoordinatesKey";
    public static final String SURVEY_COORDINATES_WITH_META_KEY = "surveyCoordinatesWithMetaKey";
    public static final String SURVEY_COORDINATES_SRID_KEY = "surveyCoordinatesSridKey";
    public static final String SURVEY_EDIT_MODE_KEY = "surveyEditModeKey";
    public static final String SURVEY_OBJECT_UUID_KEY = "surveyObjectUuidKey";
    public static final String SURVEY_PARENT_OBJECT_UUID_KEY = "surveyParentObjectUuidKey";
    public static final String SURVEY_OBJECT_TARGET_SRID_KEY = "surveyObjectTargetSridKey";
    public static final String SURVEY_IS_RECENT_KEY = "surveyIsRecnetSurvey";
    public static final String PREDEFINED_POLYGON_AREA = "predefinedPolygonArea";
    /**
     * Sentinel vertex index meaning "the last point in the list". removeCoordinate, modCoordinate
     * and setEditVertexIndex turn it into size() - 1, so with 5 points it addresses index 4.
     */
    public static final Integer LAST_POINT_ID = -2;


    /**
     * Vertices of the current object, held in mapSrid. onMapChange transforms them in place when
     * the map CRS changes, and saving passes measurementSrid alongside them as the layer's target
     * SRID.
     */
    protected ListOfSurveyCoordinatesWithMeta measuredCoordinates = null;
    protected String layerTableName = null;
    /**
     * Row key of the object being edited. It stays null for a new object, which is exactly what
     * inEditMode tests.
     */
    private Long pk_uid;
    private ArrayList<LayerAttributeValue> layerAttributes;
    private boolean startWithEditMode = false;
    /**
     * Geometry kind being surveyed. setOperationMode sets it from the layer's first geometry
     * attribute, and it drives the point limit in addCoordinate, validation and the toolbar
     * layout.
     */
    private OperationMode operationMode;
    private SurveyGui surveyGui;
    private SurveySource surveySource;
    private MultiImageButton surveyModeButton;
    private ImageButton editButton;
    private int mapSrid;
    /**
     * Selected vertex: a list index, LAST_POINT_ID, or null when nothing is selected.
     * setEditVertexIndex keeps it in step with surveySource and surveyGui.
     */
    private Integer editVertexIndex;
    private PowerManager.WakeLock wakeLock;
    private SurveyChangeWatcher surveyChangeWatcher;
    private SurveyMultimediaRemover multimediaRemover;
    /**
     * SRID the object is stored in. It comes from the backup file's CRS when that is positive, and
     * loadLayer finally overwrites it with the vector layer's SRID.
     */
    private int measurementSrid;
    private int mapLayerId;
    /**
     * GUID that ties together the backup file, the database row and the per-vertex metadata rows.
     * loadLayer generates a random one for an object that has neither a row key nor a backup.
     */
    private String uuid;
    private SurveyToolXmlFileBackup surveyToolFileBackup;

    /**
     * Rebuilds the tool from a Bundle written by onSaveInstanceState. No backup helper is created
     * here; executeTool creates one when it finds the attributes already present. Missing int keys
     * yield 0 from getInt.
     */
    public SurveyTool(Bundle params) {
        super(params);
        measuredCoordinates = new ListOfSurveyCoordinatesWithMeta();
        layerTableName = params.getString(SURVEY_TABLE_NAME_KEY);
        if (params.containsKey(SURVEY_PK_UID_KEY)) {
            // pk_uid is read only when present, so a saved new object comes back with a null key
            // and stays in new-object mode.
            pk_uid = params.getLong(SURVEY_PK_UID_KEY);
        }
        layerAttributes = params.getParcelableArrayList(SURVEY_LAYER_ATTRIBUTES_KEY);
        operationMode = (OperationMode) params.getSerializable(SURVEY_OPERATION_MODE_KEY);
        uuid = params.getString(SURVEY_OBJECT_UUID_KEY);
        measurementSrid = params.getInt(SURVEY_OBJECT_TARGET_SRID_KEY);
        mapLayerId = params.getInt(SURVEY_MAPLAYER_ID_KEY);
    }

    /**
     * Starts a new survey on the given layer. pk_uid stays null, so the object is treated as new
     * and loadLayer gives it a fresh uuid unless a backup supplies one.
     */
    public SurveyTool(String layerTableName) {
        surveyToolFileBackup = new SurveyToolXmlFileBackup();
        this.layerTableName = layerTableName;
        measuredCoordinates = new ListOfSurveyCoordinatesWithMeta();
    }

    /**
     * Opens an existing row. startWithEditMode receives the negation of editMode: passing false
     * makes executeTool switch the source into vertex edit mode, while passing true makes it
     * centre the map on the stored object instead.
     */
    public SurveyTool(String layerTableName, Long pk_uid, boolean editMode) {
        surveyToolFileBackup = new SurveyToolXmlFileBackup();
        this.layerTableName = layerTableName;
        this.pk_uid = pk_uid;
        startWithEditMode = !editMode;
        measuredCoordinates = new ListOfSurveyCoordinatesWithMeta();
    }

    /**
     * Creates an empty tool with a fresh backup helper and no layer name. loadLayer then takes the
     * layer, uuid and points from the helper's backup file when a valid one exists.
     */
    public SurveyTool(File backupFile) {
        measuredCoordinates = new ListOfSurveyCoordinatesWithMeta();
        surveyToolFileBackup = new SurveyToolXmlFileBackup();
    }

    /**
     * Fills derived attributes before they are sent to SaveSurveyActivity and returns the same
     * list instance. Per-point values are read from the first element of measuredCoordinates, so
     * at least one point must exist; saveSurvey reaches this only after geometry validation
     * passes.
     */
    protected ArrayList<LayerAttributeValue> getLayerAttributes() {
        SurveyCoordinateWithMeta lastPoint = measuredCoordinates.get(0);
        for (LayerAttributeValue attrValue : layerAttributes) {
            switch (attrValue.getAttrType()) {
                case SURVEY_METHOD:
                    // SURVEY_METHOD becomes the distinct methods over all points, joined with
                    // commas. For example, points tagged MANUAL, MANUAL and UNKNOWN give two
                    // entries; the HashSet imposes no fixed order on them.
                    Set<String> uniqueMetodsSet = new HashSet<>();
                    for (SurveyCoordinateWithMeta pointMeta : measuredCoordinates.getList()) {
                        for (SurveyMethod method : pointMeta.getSurveyMethods()) {
                            uniqueMetodsSet.add(method.toString());
                        }
                    }
                    String surveyMethodAttrValue = StringUtils.mergeItemsWithChar(uniqueMetodsSet, ',');
                    attrValue.setAttrTextValue(surveyMethodAttrValue);
                    break;
                case HEIGHT_ABOVE_SEA_LEVEL:
                    // The cases below write only when additional point attributes are enabled.
                    // Heights are also skipped when null and are formatted to four decimals with
                    // the default locale's separator, so 123.4 becomes "123.4000"; other numbers
                    // go through NumberUtils.toString.
                    if (AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(ENABLED) &&
                            lastPoint.getHeightAboveSeaLevel() != null)
                        attrValue.setAttrTextValue(new DecimalFormat("0.0000").format(lastPoint.getHeightAboveSeaLevel()));
                    break;
                case HEIGHT_OF_GEOID:
                    if (AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(ENABLED) &&
                            lastPoint.getHeightOfGeoid() != null)
                        attrValue.setAttrTextValue(new DecimalFormat("0.0000").format(lastPoint.getHeightOfGeoid()));
                    break;
                case Y_PROJECT:
                    if (AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(ENABLED)) {
                        attrValue.setAttrTextValue(NumberUtils.toString(lastPoint.getyProject()));
                    }
                    break;
                case X_PROJECT:
                    if (AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(ENABLED)) {
                        attrValue.setAttrTextValue(NumberUtils.toString(lastPoint.getxProject()));
                    }
                    break;
                case LATITUDE:
                    if (AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(ENABLED)) {
                        attrValue.setAttrTextValue(NumberUtils.toString(lastPoint.getLatitude()));
                    }
                    break;
                case LONGITUDE:
                    if (AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(ENABLED)) {
                        attrValue.setAttrTextValue(NumberUtils.toString(lastPoint.getLongitude()));
                    }
                    break;
                case PDOP:
                    if (AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(ENABLED)) {
                        attrValue.setAttrTextValue(NumberUtils.toString(lastPoint.getPdop()));
                    }
                    break;
                case HRMS:
                    if (AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(ENABLED)) {
                        attrValue.setAttrTextValue(NumberUtils.toString(lastPoint.getHrms()));
                    }
                    break;
                case VRMS:
                    if (AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(ENABLED)) {
                        attrValue.setAttrTextValue(NumberUtils.toString(lastPoint.getVrms()));
                    }
                    break;
                case FIXED_SATS:
                    if (AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(ENABLED)) {
                        attrValue.setAttrTextValue(NumberUtils.toString(lastPoint.getFixedSats()));
                    }
                    break;
            }
        }
        return layerAttributes;
    }

    @Override
    protected void onMapChange(int newMapSrid) {
        // The old SRID must be captured before the field is overwritten, because
        // transformCoordinates needs both the source and the target SRID. setSridInModules still
        // pushes the untransformed points, but notifyCoordinatesChanged below sends the
        // transformed ones.
        int currentMapSrid = this.mapSrid;
        setSridInModules(newMapSrid);
        transformCoordinates(currentMapSrid, newMapSrid);
        this.mapSrid = newMapSrid;
        notifyCoordinatesChanged();
        super.onMapChange(newMapSrid);
    }

    /**
     * Pushes the SRID and the current points to both the GUI and the source. Both must already
     * exist, which is why executeTool calls this only after loadLastSurveySource and the SurveyGui
     * constructor.
     */
    private void setSridInModules(int newMapSrid) {
        surveyGui.updateSrid(newMapSrid);
        surveyGui.updateGeometry(getCoordinatesArray());
        surveySource.updateSrid(newMapSrid);
    }

    private Integer getEditVertexIndex() {
        return editVertexIndex;
    }

    @Override
    public void onBackPressed() {
        // With unsaved changes the user is asked to confirm. Otherwise the tool stops through an
        // EventBus STOP_SURVEY event.
        if (surveyChangeWatcher.isFeatureChanged()) {
            SurveyDialogs.confirmCancelDialog(getMapView().getContext());
        } else {
            EventBus.getDefault().post(new MapViewExtendedEvent(MapViewExtendedEvent.EventType.STOP_SURVEY));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(SURVEY_TABLE_NAME_KEY, layerTableName);
        if (pk_uid != null) {
            outState.putLong(SURVEY_PK_UID_KEY, pk_uid);
        }
        outState.putParcelableArrayList(SURVEY_LAYER_ATTRIBUTES_KEY, layerAttributes);
        outState.putSerializable(SURVEY_OPERATION_MODE_KEY, operationMode);
        // The points are copied into an ArrayList because the Bundle accepts only that list type
        // for parcelables.
        outState.putParcelableArrayList(SURVEY_COORDINATES_KEY, new ArrayList<>(measuredCoordinates.getList()));
        outState.putBoolean(SURVEY_SOURCE_EDIT_MODE, surveySource.inEditVertexMode());
        outState.putString(SURVEY_OBJECT_UUID_KEY, uuid);
        outState.putInt(SURVEY_OBJECT_TARGET_SRID_KEY, measurementSrid);
        outState.putInt(SURVEY_MAPLAYER_ID_KEY, mapLayerId);
        if (editVertexIndex != null) {
            outState.putInt(SURVEY_SOURCE_EDIT_VERTEX_INDEX, editVertexIndex);
        }
        surveyChangeWatcher.onSaveInstanceState(outState);
        surveySource.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void hapticNotify(HapticFeedback.NotificationEvents event) {
        // Turns a haptic event into a GPS alert and broadcasts it locally on
        // "mapView:showGpsAlert". EMPTY_ALERT means there is nothing to report, so nothing is
        // sent.
        GpsPacketValidator.GpsPacketAlert gpsAlert = GpsPacketValidator.getPacketAlertFor(getMapView().getContext(), event);
        if (!GpsPacketValidator.GpsPacketAlert.EMPTY_ALERT.equals(gpsAlert)) {
            Intent intent = new Intent("mapView:showGpsAlert");
            intent.putExtra("gpsAlert", gpsAlert);
            getMapComponent().getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    public void addNewPoint(SurveyCoordinateWithMeta coordinate) {
        // -1 tells addCoordinate to append at the end rather than insert.
        addCoordinate(-1, coordinate);
    }

    @Override
    public void modPoint(Integer vertexIndex, SurveyCoordinateWithMeta coordinate) {
        // A null index changes no point in modCoordinate but still triggers the change
        // notification.
        modCoordinate(vertexIndex, coordinate);
    }

    @Override
    public Polygon getGeometryExtent() throws InvalidExtentException {
        // The extent depends on operationMode as well as on the points. InvalidExtentException
        // passes straight to the caller.
        return SurveyGeometryHelper.getGeometryExtent(operationMode, measuredCoordinates.getCoordinates());
    }

    @Override
    public void invalidateMap() {
        invalidateMapView();
    }

    @Override
    public Polygon moveGeometry(double diffLat, double diffLon) throws InvalidExtentException {
        SurveyGeometryHelper.moveGeometry(measuredCoordinates.getCoordinates(), diffLat, diffLon);
        surveyGui.updateGeometry(getCoordinatesArray());
        return getGeometryExtent();
    }

    @Override
    public void rotateGeometry(double angle) throws InvalidExtentException {
        // Rotates the stored points in place by the given angle and redraws them through the GUI.
        SurveyGeometryHelper.rotateGeometry(operationMode, measuredCoordinates.getCoordinates(), angle);
        surveyGui.updateGeometry(getCoordinatesArray());
    }

    @Override
    public Polygon expandGeometry(GeometryShape shape, double height, Polygon shapeSize) {
        // Replaces the whole list with the helper's generated polygon. Every new point is marked
        // MANUAL and stored in mapSrid.
        Polygon geometry = SurveyGeometryHelper.expandGeometry(shape, measuredCoordinates.getCoordinates(), height, shapeSize);
        measuredCoordinates.clear();
        measuredCoordinates = new ListOfSurveyCoordinatesWithMeta(geometry.getCoordinates(), mapSrid,
                AppProperties.getInstance().getProjectEpsg(), SurveyMethod.MANUAL);
        surveyGui.updateGeometry(getCoordinatesArray());
        return geometry;
    }

    @Override
    public void setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource source) {
        setMagnifierPreviewSource(source);
    }

    @Override
    public void restorePreviousSurveyTool() {
        // Switches back to the source stored as the one in use before the last mode. The toolbar
        // is rebuilt because each source adds its own buttons.
        setSurveySource(SurveySourceType.valueOf(AppProperties.getInstance().getMeasurementToolBeforeLastMode()));
        reloadMapButtons();
    }

    private void transformCoordinates(int oldSrid, int newSrid) {
        measuredCoordinates.transformCoordinates(oldSrid, newSrid);
    }

    private Coordinate[] getCoordinatesArray() {
        return measuredCoordinates.getCoordinatesArray();
    }

    /**
     * Central refresh after every edit. It runs in this order: backup file, GUI geometry, button
     * states, clearing any error mark, redraw, then the change watcher. An empty list on a new
     * object is reported as geometryCleared; on an existing row (pk_uid set) even an empty list
     * counts as geometryChanged.
     */
    private void notifyCoordinatesChanged() {
        Coordinate[] coordsInMapSrid = getCoordinatesArray();
        surveyToolFileBackup.updateGeometry(measuredCoordinates);
        surveyGui.updateGeometry(coordsInMapSrid);
        updateSurveyButtonState();
        refreshButtonsState();
        surveyGui.markGeometryError(null);
        invalidateMap();
        if (coordsInMapSrid.length == 0 && pk_uid == null) {
            surveyChangeWatcher.geometryCleared();
        } else {
            surveyChangeWatcher.geometryChanged();
        }
    }

    private void updateSurveyButtonState() {
        ((MapViewExtended) getMapView()).setAddMeasurementButtonInEditMode(measuredCoordinates != null && !measuredCoordinates.isEmpty());
    }

    /**
     * vertexIndex -1 appends; any other value inserts at that index. When the list already holds
     * the mode's maxPoints, the last point is removed first, so a full list has its last point
     * replaced. With a maxPoints of 1, for example, a second point replaces the first.
     */
    private void addCoordinate(int vertexIndex, SurveyCoordinateWithMeta coordinates) {
        if (measuredCoordinates.size() == operationMode.maxPoints) {
            measuredCoordinates.remove(measuredCoordinates.size() - 1);
        }
        if (vertexIndex == -1) {
            measuredCoordinates.add(coordinates);
        } else {
            measuredCoordinates.add(vertexIndex, coordinates);
        }
        notifyCoordinatesChanged();
    }

    /**
     * Deletes the vertex at the index (LAST_POINT_ID means the last one) and clears the selection.
     * When the list becomes empty, vertex edit mode is left and the pencil button is unselected. A
     * null index returns before anything changes.
     */
    private void removeCoordinate(Integer vertexIndex) {
        if (vertexIndex == LAST_POINT_ID) {
            measuredCoordinates.remove(measuredCoordinates.size() - 1);
        } else if (vertexIndex == null) {
            return;
        } else {
            measuredCoordinates.remove(vertexIndex);
        }
        setEditVertexIndex(null);
        notifyCoordinatesChanged();
        if (measuredCoordinates.size() == 0) {
            setEditVertexMode(false);
            editButton.setSelected(false);
        }
    }

    /**
     * Replaces a vertex while keeping its position, by removing it and adding the new one at the
     * same index, or at the end for LAST_POINT_ID.
     */
    private void modCoordinate(Integer vertexIndex, SurveyCoordinateWithMeta coordinates) {
        if (vertexIndex == LAST_POINT_ID) {
            measuredCoordinates.remove(measuredCoordinates.size() - 1);
            measuredCoordinates.add(coordinates);
        } else if (vertexIndex != null) {
            measuredCoordinates.remove(vertexIndex);
            measuredCoordinates.add(vertexIndex, coordinates);
        }
        notifyCoordinatesChanged();
    }

    /**
     * Clears the points, the selection and edit mode before notifying, so the refreshed buttons
     * see the empty state.
     */
    public void removeAllCoordinates() {
        measuredCoordinates.clear();
        setEditVertexIndex(null);
        setEditVertexMode(false);
        editButton.setSelected(false);
        notifyCoordinatesChanged();
    }

    private void removeLastCoordinate() {
        // Removes the final vertex, or tells the user with a toast that there is no geometry to
        // remove.
        if (measuredCoordinates.size() > 0) {
            removeCoordinate(measuredCoordinates.size() - 1);
        } else {
            Toast.makeText(getMapView().getContext(), R.string.gps_measurment_remove_geometry_no_geometry, Toast.LENGTH_LONG).show();
        }
    }

    private void refreshButtonsState() {
        // The source decides its own buttons from the point count. The pencil button is enabled
        // only while at least one point exists.
        surveySource.refreshButtonsState(measuredCoordinates.size());
        editButton.setEnabled(measuredCoordinates.size() != 0);
    }

    @Override
    protected void executeTool() {
        if(AppFeatures.getInstance().stateOfSurveys().equals(DISABLED)){
            throw new IllegalStateException("Surveys are not available in this app");
        }
        // Fresh watcher and remover for a new session. onRestoreInstanceState later replaces the
        // watcher and reloads the remover from saved state.
        surveyChangeWatcher = new SurveyChangeWatcher(null);
        multimediaRemover = new SurveyMultimediaRemover();
        final MapViewExtended mapView = (MapViewExtended) getMapView();
        // The wake lock acquired here is released in finishTool through the same helper with
        // false.
        wakeLock = SurveyToolHelper.setWakeLock(getMapView().getContext(), null, true);
        mapView.setVisibilityOfScaleBar(false);
        mapView.setZoomButtonsState(false);
        mapView.setAddMeasurementButtonSelection(true);
        // mapSrid must be set before loadLayer, because loaded geometry is transformed into it.
        mapSrid = AppProperties.getInstance().getSelectedMapCrs();
        boolean isLayerLoaded;
        if (!isLayerLoaded()) {
            isLayerLoaded = loadLayer(layerTableName, pk_uid);
        } else {
            // A tool rebuilt from a Bundle skips loadLayer and has no backup helper yet, so one is
            // created and the backup file is rewritten from the restored fields.
            if (surveyToolFileBackup == null) {
                surveyToolFileBackup = new SurveyToolXmlFileBackup();
            }
            surveyToolFileBackup.initFile(uuid, mapSrid, layerTableName);
            surveyToolFileBackup.updateAttributes(layerAttributes);
            surveyToolFileBackup.updateGeometry(measuredCoordinates);
            isLayerLoaded = true;
        }
        if (isLayerLoaded) {
            // The source and the SurveyGui must both exist before setSridInModules, which calls
            // into each of them.
            loadLastSurveySource();
            surveyGui = new SurveyGui(mapView, operationMode);
            setSridInModules(mapSrid);
            surveyGui.updateGeometry(getCoordinatesArray());
            super.executeTool();
            // The flag is consumed here, so vertex edit mode is forced only on the first start.
            if (startWithEditMode) {
                setEditVertexMode(true);
                startWithEditMode = false;
            } else if (pk_uid != null) {
                SurveyToolHelper.moveToRecentSurvey(getMapView(), measuredCoordinates.getCoordinates());
            }
            new AnalyticsEventLogger(getMapView().getContext()).logSurveyStarted(operationMode.toString(), surveySource.getSurveyType().toString());
        } else {
            // The application context is used for the toast because the tool is about to be
            // cancelled.
            Toast.makeText(MapComponent.getInstance().getAppContext(), R.string.gps_measurment_edit_object_cannot_start, Toast.LENGTH_SHORT).show();
            cancelMeasurement();
        }
    }

    private boolean isLayerLoaded() {
        // Attributes are non-empty only after loadLayer has run or when they were restored from a
        // Bundle.
        return layerAttributes != null && layerAttributes.size() > 0;
    }

    /**
     * Switches to another layer and optional row. This is allowed only while no points are
     * measured; otherwise it throws IllegalStateException. The backup file is deleted before
     * loadLayer so it is not read back, and uuid is cleared so loadLayer either reads the row's
     * GUID or generates a new one.
     */
    public void reloadTool(String layerTableName, Long pkUid) {
        if (!canChangeLayer()) {
            throw new IllegalStateException();
        }
        this.layerTableName = layerTableName;
        this.pk_uid = pkUid;
        this.uuid = null;
        this.startWithEditMode = false;
        measuredCoordinates.clear();
        surveyToolFileBackup.deleteFile();
        loadLayer(layerTableName, pkUid);
        surveySource.updateOperationMode(operationMode);
        surveyGui.updateOperationMode(operationMode);
        surveyGui.updateGeometry(getCoordinatesArray());
        setEditVertexMode(false);
        SurveyToolHelper.moveToRecentSurvey(getMapView(), measuredCoordinates.getCoordinates());
        reloadSurveyLayer();
        reloadMapButtons();
    }

    /**
     * Prepares for the next new object after a save. It clears the points and row identity and
     * deletes the backup. It then reloads the same layer so defaults and autonumbers are
     * recomputed, and resets the watcher, the remover and the buttons.
     */
    private void restartTool() {
        measuredCoordinates.clear();
        surveyGui.updateGeometry(new Coordinate[0]);
        pk_uid = null;
        uuid = null;
        surveyToolFileBackup.deleteFile();
        loadLayer(layerTableName, pk_uid);
        updateSurveyButtonState();
        reloadSurveyLayer();
        setEditVertexMode(false);
        surveySource.cancelRequests();
        surveyChangeWatcher = new SurveyChangeWatcher(null);
        // Passing null resets the remover's record of added files for the next object.
        multimediaRemover.onRestoreState(null);
        refreshButtonsState();
    }

    private void reloadSurveyLayer() {
        // Clears the map component's measurement and memory caches and redraws, so the map shows
        // the layer as currently stored.
        MapViewBase mapView = getMapView();
        mapView.getMapComponent().clearMeasurementCache(true);
        mapView.getMapComponent().clearMemoryCache(true);
        mapView.getMapComponent().invalidateMapView();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ArrayList<SurveyCoordinateWithMeta> coords = savedInstanceState.getParcelableArrayList(SURVEY_COORDINATES_KEY);
        measuredCoordinates = new ListOfSurveyCoordinatesWithMeta(coords);
        surveyGui.updateGeometry(getCoordinatesArray());
        surveyToolFileBackup.updateGeometry(measuredCoordinates);
        setEditVertexMode(savedInstanceState.getBoolean(SURVEY_SOURCE_EDIT_MODE));
        if (savedInstanceState.containsKey(SURVEY_SOURCE_EDIT_MODE)) {
            editButton.setSelected(savedInstanceState.getBoolean(SURVEY_SOURCE_EDIT_MODE));
        }
        if (savedInstanceState.containsKey(SURVEY_SOURCE_EDIT_VERTEX_INDEX)) {
            setEditVertexIndex(savedInstanceState.getInt(SURVEY_SOURCE_EDIT_VERTEX_INDEX));
        }
        surveySource.onRestoreInstanceState(savedInstanceState);
        refreshButtonsState();
        updateSurveyButtonState();
        invalidateMapView();
        notifyCoordinatesChanged();
        surveyChangeWatcher = new SurveyChangeWatcher(savedInstanceState);
        multimediaRemover.onRestoreState(savedInstanceState);
    }

    @Override
    protected void finishTool() {
        measuredCoordinates.clear();
        final MapViewBase mapView = getMapView();
        reloadSurveyLayer();
        mapView.setVisibilityOfScaleBar(true);
        mapView.setZoomButtonsState(true);
        if (mapView instanceof MapViewExtended) {
            ((MapViewExtended) mapView).setAddMeasurementButtonSelection(false);
            updateSurveyButtonState();
        }
        if (surveyGui != null) {
            surveyGui.recycle();
        }
        if (surveySource != null) {
            surveySource.recycle();
        }
        // The backup file is removed on every finish, whether the survey was saved or cancelled.
        surveyToolFileBackup.deleteFile();
        SurveyToolHelper.setWakeLock(getMapView().getContext(), wakeLock, false);
        super.finishTool();
    }

    /**
     * Returns null unless the map view's context is a TaxusOrmLiteActivity. The result is passed
     * to the QueryHelper and AMLDatabase calls in loadLayer.
     */
    private MetaDatabaseHelper getHelper() {
        if (getMapView().getContext() instanceof TaxusOrmLiteActivity) {
            return (MetaDatabaseHelper) ((TaxusOrmLiteActivity) getMapView().getContext()).getHelper();
        } else {
            return null;
        }
    }

    /**
     * SRID set in the map view settings, which loadLayer uses when reading geometry from the
     * database. mapSrid instead comes from AppProperties.
     */
    private int getCurrentMapSrid() {
        return MapComponent.getInstance().getMapViewSettings().getMapReferenceSystem().getSRID();
    }

    /**
     * Loads the layer schema and the object in this order. First, a valid backup file overrides
     * the layer name, uuid, CRS and attribute values. Then come the layer's attributes (none means
     * failure), operationMode from the first geometry attribute, and the backup's points. Finally
     * it reads the row for pkUid, looks up the row key for a backed-up uuid, or creates a fresh
     * uuid. An SQLException is turned into IllegalStateException.
     */
    private boolean loadLayer(final String layerTableName, Long pkUid) {
        try {
            XmlFileBackupContent backupContent = null;
            Map<String, String> attrValues = null;
            this.layerTableName = layerTableName;
            if (SurveyToolXmlFileBackup.backupFileExists()) {
                backupContent = surveyToolFileBackup.loadFromFile();
                // A backup with invalid content is discarded and treated as if no file existed.
                if (backupContent != null && backupContent.isValid()) {
                    if (backupContent.getCrs() > 0) {
                        measurementSrid = backupContent.getCrs();
                    }
                    uuid = backupContent.getGuid();
                    this.layerTableName = backupContent.getLayer();
                    attrValues = backupContent.getAttributes();
                } else {
                    backupContent = null;
                }
            }
            // Uses this.layerTableName, which the backup may just have replaced.
            List<LayerVectorAttribute> tempAttributes = QueryHelper.getAttributesForVectorLayer(getHelper(), this.layerTableName);
            if (tempAttributes == null || tempAttributes.size() == 0) {
                return false;
            }
            ArrayList<LayerVectorAttribute> vectorAttributes = new ArrayList<>(tempAttributes);
            GeometryWithDataRow geometryRow = null;
            for (LayerVectorAttribute attribute : vectorAttributes) {
                if (LayerVectorAttributeType.isGeometryAttribute(attribute.getTypeEnum())) {
                    setOperationMode(attribute.getTypeEnum());
                    break;
                }
            }

            if (backupContent != null) {
                // A backup without points makes the load fail with false.
                if (backupContent.getCoordinatesWithMeta() == null || backupContent.getCoordinatesWithMeta().isEmpty()) {
                    return false;
                }
                loadGeometry(backupContent.getCoordinatesWithMeta(), measurementSrid);
            }
            layerAttributes = new ArrayList<>();
            // The GUID lookup uses the pk_uid field rather than pkUid. The shown callers set the
            // field to pkUid first or pass the field itself, so both name the same row. Row values
            // then replace any attribute values from the backup.
            if (pkUid != null) {
                int mapeditSrid = getCurrentMapSrid();
                geometryRow = AMLDatabase.getInstance().getGeometryForEdit(getHelper(), pkUid, this.layerTableName, vectorAttributes, mapeditSrid);
                attrValues = geometryRow.data;
                uuid = AMLDatabase.getInstance().getGeometryGuid(this.layerTableName, pk_uid);
            } else if (uuid != null) {
                // For an object backed up only by its uuid, the row key is looked up by GUID.
                pk_uid = AMLDatabase.getInstance().getGeometryPkUid(this.layerTableName, uuid);
            } else {
                uuid = UUID.randomUUID().toString();
            }
            // Attribute values come from the row, else from the backup, else from the defaults in
            // loadAttributeValues.
            loadAttributeValues(vectorAttributes, attrValues, layerAttributes);
            if (surveyToolFileBackup == null) {
                surveyToolFileBackup = new SurveyToolXmlFileBackup();
            }
            // The backup is initialised with mapSrid as its CRS and the freshly built attributes.
            surveyToolFileBackup.initFile(uuid, mapSrid, this.layerTableName);
            surveyToolFileBackup.updateAttributes(layerAttributes);
            // Database geometry arrives in the map view's SRID, so it is loaded with that SRID
            // together with its per-vertex metadata.
            if (geometryRow != null) {
                List<SurveyMeta> geometryMetas = AMLDatabase.getInstance().getAllCoordinatesWithMeta(this.layerTableName, uuid);
                loadGeometry(geometryRow.geometry, getCurrentMapSrid(), geometryMetas);
            }
            // These final values replace any measurementSrid the backup supplied.
            mapLayerId = QueryHelper.getMapLayerForMeasurementLayer(getHelper(), this.layerTableName).getId();
            measurementSrid = QueryHelper.getVectorLayerSrid(getHelper(), this.layerTableName);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IllegalStateException("Cannot load attributes of: " + this.layerTableName);
        }
    }

    /**
     * Adds one value per non-geometry attribute to the caller's list. With a value map, the
     * column's entry is used as it is (null if absent). Without one, autonumber attributes get the
     * next free number and all others get "".
     */
    protected void loadAttributeValues(List<LayerVectorAttribute> vectorAttributes, Map<String, String> attrValues, ArrayList<LayerAttributeValue> layerAttributes) {
        for (LayerVectorAttribute attribute : vectorAttributes) {
            if (!LayerVectorAttributeType.isGeometryAttribute(attribute.getTypeEnum())) {
                LayerAttributeValue tempAttrValue = new LayerAttributeValue(attribute.getName(),
                        attribute.getColumnName(),
                        attrValues != null ? attrValues.get(attribute.getColumnName()) : getValueIfAttributeIsAutonumber(attribute),
                        attribute.getLength(),
                        attribute.getTypeEnum(),
                        attribute.isRequired(),
                        attribute.isVisible(),
                        null);
                layerAttributes.add(tempAttrValue);
            }
        }
    }

    /**
     * The next autonumber is the column's maximum plus one, so a stored maximum of 41 gives "42".
     */
    private String getValueIfAttributeIsAutonumber(LayerVectorAttribute attribute) {
        if (attribute.getTypeEnum().equals(LayerVectorAttributeType.AUTONUMBER)) {
            long autonumberValue = AMLDatabase.getInstance().getMaxAttributeForColumnNotNull(attribute.getColumnName(), layerTableName);
            autonumberValue++;
            return String.valueOf(autonumberValue);
        }
        return "";
    }

    private boolean inEditMode() {
        return pk_uid != null;
    }

    /**
     * Appends the points of a stored geometry to measuredCoordinates, transforming them to mapSrid
     * when the source SRID differs. Metadata is matched by vectorIdx, read as the vertex position
     * in decimal. Vertices without a match keep SurveyMethod.UNKNOWN, and empty numeric strings
     * become null.
     */
    private void loadGeometry(Geometry geometry, int measurementSrid, List<SurveyMeta> surveyMetaList) {
        if (geometry != null && measurementSrid > 0) {
            SRSTransformation transformation = null;
            if (measurementSrid != mapSrid) {
                transformation = new SRSTransformation(measurementSrid, mapSrid);
            }
            Coordinate[] coords = geometry.getCoordinates();
            for (int coordinatSequence = 0; coordinatSequence < coords.length; coordinatSequence++) {
                Coordinate coordinWithMeta = coords[coordinatSequence];
                SurveyCoordinateWithMeta surveyCoordinateWithMeta = new SurveyCoordinateWithMeta(new Coordinate(), mapSrid,
                        AppProperties.getInstance().getProjectEpsg(), SurveyMethod.UNKNOWN);
                if (transformation == null) {
                    surveyCoordinateWithMeta.setCoordinate(coordinWithMeta, measurementSrid);
                } else {
                    Coordinate mapCoord = transformation.getTransformation().transform(coordinWithMeta);
                    surveyCoordinateWithMeta.setCoordinate(mapCoord, mapSrid);
                }
                SurveyMeta metaForVectorIndex = null;
                for (SurveyMeta surveyMeta : surveyMetaList) {
                    // A vectorIdx that is not a decimal integer makes Integer.parseInt throw
                    // NumberFormatException.
                    if (Integer.parseInt(surveyMeta.vectorIdx) == coordinatSequence) {
                        metaForVectorIndex = surveyMeta;
                        break;
                    }
                }
                if (metaForVectorIndex != null) {
                    surveyCoordinateWithMeta.setSurveyMethods(metaForVectorIndex.surveyMethod);
                    surveyCoordinateWithMeta.setHeightAboveSeaLevel(isNullOrEmpty(metaForVectorIndex.heightAmsl) ? null : Float.valueOf(metaForVectorIndex.heightAmsl));
                    surveyCoordinateWithMeta.setHeightOfGeoid(isNullOrEmpty(metaForVectorIndex.heightGeoid) ? null : Float.valueOf(metaForVectorIndex.heightGeoid));
                    surveyCoordinateWithMeta.setPdop(isNullOrEmpty(metaForVectorIndex.pdop) ? null : Float.valueOf(metaForVectorIndex.pdop));
                    surveyCoordinateWithMeta.setHrms(isNullOrEmpty(metaForVectorIndex.hrms) ? null : Float.valueOf(metaForVectorIndex.hrms));
                    surveyCoordinateWithMeta.setGpsStatus(metaForVectorIndex.gpsStatus);
                    surveyCoordinateWithMeta.setVrms(isNullOrEmpty(metaForVectorIndex.vrms) ? null : Float.valueOf(metaForVectorIndex.vrms));
                    surveyCoordinateWithMeta.setFixedSats(isNullOrEmpty(metaForVectorIndex.fixedSats) ? null : Integer.valueOf(metaForVectorIndex.fixedSats));
                }
                measuredCoordinates.add(surveyCoordinateWithMeta);
            }
            // Drop the closing point that repeats the first one
            if ((OperationMode.MEASURE_POLYGON.equals(operationMode) || OperationMode.MEASURE_LINE.equals(operationMode)) &&
                    measuredCoordinates.size() >= OperationMode.MEASURE_POLYGON.minPoints &&
                    measuredCoordinates.get(0).getCoordinate().equals(measuredCoordinates.get(measuredCoordinates.size() - 1).getCoordinate())) {
                measuredCoordinates.remove(measuredCoordinates.size() - 1);
            }
            // After loading, the map zooms to the points and the add button shows that points
            // exist.
            SurveyToolHelper.zoomToGeometry(getMapView(), measuredCoordinates.getCoordinates());
            updateSurveyButtonState();
        }
    }

    /**
     * Same as the geometry overload, for points restored from a backup file. Metadata is copied
     * from each stored point rather than looked up by index.
     */
    private void loadGeometry(ListOfSurveyCoordinatesWithMeta listOfCoordWithMetaMeasurementSrid, int measurementSrid) {
        if (listOfCoordWithMetaMeasurementSrid != null && measurementSrid > 0) {
            SRSTransformation transformation = null;
            if (measurementSrid != mapSrid) {
                transformation = new SRSTransformation(measurementSrid, mapSrid);
            }
            Coordinate geometryMapSrid;
            for (SurveyCoordinateWithMeta surveyCoordinateMeasurementSrid : listOfCoordWithMetaMeasurementSrid.getList()) {
                SurveyCoordinateWithMeta surveyCoordinateWithMeta = new SurveyCoordinateWithMeta(
                        new Coordinate(), mapSrid, AppProperties.getInstance().getProjectEpsg(), SurveyMethod.UNKNOWN);
                if (transformation == null) {
                    surveyCoordinateWithMeta.setCoordinate(surveyCoordinateMeasurementSrid.getCoordinate(), measurementSrid);
                } else {
                    geometryMapSrid = transformation.getTransformation().transform(surveyCoordinateMeasurementSrid.getCoordinate());
                    surveyCoordinateWithMeta.setCoordinate(geometryMapSrid, mapSrid);
                }
                surveyCoordinateWithMeta.setSurveyMethods(surveyCoordinateMeasurementSrid.getSurveyMethods());
                surveyCoordinateWithMeta.setHeightAboveSeaLevel(surveyCoordinateMeasurementSrid.getHeightAboveSeaLevel());
                surveyCoordinateWithMeta.setHeightOfGeoid(surveyCoordinateMeasurementSrid.getHeightOfGeoid());
                surveyCoordinateWithMeta.setPdop(surveyCoordinateMeasurementSrid.getPdop());
                surveyCoordinateWithMeta.setHrms(surveyCoordinateMeasurementSrid.getHrms());
                surveyCoordinateWithMeta.setGpsStatus(surveyCoordinateMeasurementSrid.getGpsStatus());
                surveyCoordinateWithMeta.setVrms(surveyCoordinateMeasurementSrid.getVrms());
                surveyCoordinateWithMeta.setFixedSats(surveyCoordinateMeasurementSrid.getFixedSats());
                measuredCoordinates.add(surveyCoordinateWithMeta);
            }
            // Drop the closing point that repeats the first one
            if ((OperationMode.MEASURE_POLYGON.equals(operationMode) || OperationMode.MEASURE_LINE.equals(operationMode)) &&
                    measuredCoordinates.size() >= OperationMode.MEASURE_POLYGON.minPoints &&
                    measuredCoordinates.get(0).getCoordinate().equals(measuredCoordinates.get(measuredCoordinates.size() - 1).getCoordinate())) {
                measuredCoordinates.remove(measuredCoordinates.size() - 1);
            }
            SurveyToolHelper.zoomToGeometry(getMapView(), measuredCoordinates.getCoordinates());
            updateSurveyButtonState();
        }
    }

    private void loadLastSurveySource() {
        // Restores the source used last and falls back to GPS when nothing is stored. valueOf
        // throws IllegalArgumentException for an unknown name.
        String surveySourceForLayer = AppProperties.getInstance().getMeasurementToolLastMode();
        if (isNullOrEmpty(surveySourceForLayer)) {
            setSurveySource(SurveySourceType.GPS);
        } else {
            setSurveySource(SurveySourceType.valueOf(surveySourceForLayer));

        }
    }

    private void setOperationMode(LayerVectorAttributeType attributeType) {
        // Any other attribute type leaves operationMode unchanged.
        switch (attributeType) {
            case LINESTRING:
            case MULTILINESTRING:
                operationMode = OperationMode.MEASURE_LINE;
                break;
            case POLYGON:
            case MULTIPOLYGON:
                operationMode = OperationMode.MEASURE_POLYGON;
                break;
            case POINT:
                operationMode = OperationMode.MEASURE_POINT;
                break;
        }
    }

    @Override
    public void drawOnMapView(Canvas canvas, Paint strokePaint) {
        // Draws segment lengths first, then the source's overlays, then the base tool's drawing.
        surveyGui.drawIntersegmentsLengths(getMapView().getContext(), getMapView().getMapComponent().getMapViewSettings(), canvas);
        surveySource.drawOnMapView(canvas);
        super.drawOnMapView(canvas, strokePaint);
    }

    @Override
    public boolean addMapToolbarItems(MapViewBase mapView) {
        MapView mView = ((MapView) mapView);
        surveyModeButton = addMultiImageButtonToMapToolbar(mView,
                R.layout.button_survey_mode,
                null,
                this);
        surveyModeButton.switchPickedButton(surveySource.getSurveySourceIconRes());
        editButton = addImageButtonToMapToolbar(mView, null, R.drawable.common_pencil, true, this, null);
        editButton.setSelected(surveySource.inEditVertexMode());
        editButton.setEnabled(measuredCoordinates.size() != 0);

        if (OperationMode.MEASURE_POINT.equals(operationMode)) {
            editButton.setVisibility(View.GONE);
        }

        surveySource.addMapButtons(this, mView);

        if (!OperationMode.MEASURE_POINT.equals(operationMode)) {
            if (surveySource.inEditVertexMode()) {
                addImageButtonToMapToolbar(mView, null, R.drawable.layer_measurement_remove_point, true, this, this);
            } else {
                addImageButtonToMapToolbar(mView, null, R.drawable.layer_measurement_remove_last_point, true, this, this);
            }
        }

        addImageButtonToMapToolbar(mView, null, R.drawable.layer_measurement_apply, true, this, null);
        return true;
    }

    @Override
    public void reloadMapButtons() {
        clearToolbar();
        addMapToolbarItems(getMapView());
    }

    public Integer getMeasuredLayerId() {
        return mapLayerId;
    }

    /**
     * Replaces the source only when the type differs, and returns whether it did. The new source
     * takes over the old one's vertex edit mode, registers this tool for point callbacks and is
     * saved to AppProperties as the last mode.
     */
    private boolean setSurveySource(SurveySourceType type) {
        if (surveySource == null || !type.equals(surveySource.getSurveyType())) {
            boolean editMode = false;
            if (surveySource != null) {
                editMode = surveySource.inEditVertexMode();
                surveySource.recycle();
            }
            final int currentMapSrid = AppProperties.getInstance().getSelectedMapCrs();
            switch (type) {
                case GPS:
                    surveySource = new SurveySourceGps(getMapView(), operationMode, currentMapSrid);
                    break;
                case RANGEFINDER:
                    surveySource = new SurveySourceRangefinder(getMapView(), operationMode, currentMapSrid);
                    break;
                case MANUAL:
                    surveySource = new SurveySourceManual(getMapView(), operationMode, currentMapSrid);
                    break;
            }
            surveySource.registerSurveyComm(this);
            surveySource.editVertexMode(editMode);
            AppProperties.getInstance().setMeasurementToolLastMode(type.toString());
            surveySource.afterStart();
            return true;
        }
        return false;
    }

    @Override
    public void onSwitchMultiImageButton(Integer imageResourceId) {
        boolean sourceChanged = false;
        if (imageResourceId == R.drawable.layer_measurement_gps_method_ext) {
            sourceChanged = setSurveySource(SurveySourceType.GPS);
        } else if (imageResourceId == R.drawable.layer_measurement_rangefinder_method_ext) {
            sourceChanged = setSurveySource(SurveySourceType.RANGEFINDER);
        } else if (imageResourceId == R.drawable.layer_measurement_manual_method_ext) {
            sourceChanged = setSurveySource(SurveySourceType.MANUAL);
        }
        if (sourceChanged) {
            reloadMapButtons();
            new AnalyticsEventLogger(getMapView().getContext()).logSurveySourceChanged(operationMode.toString(), surveySource.getSurveyType().toString());
        }
    }

    public void switchSurveyMode(SurveySourceType surveyMode) {
        // Switches source from outside the toolbar; buttons are rebuilt only when the type
        // changed.
        if (setSurveySource(surveyMode)) {
            reloadMapButtons();
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is compared with the drawable ids used when the buttons were added in
        // addMapToolbarItems. The pencil toggles its own selection and, with it, vertex edit mode.
        final int intTag = (int) v.getTag();
        if (intTag == R.drawable.layer_measurement_remove_last_point) {
            removeLastCoordinate();
            invalidateMapView();
        } else if (intTag == R.drawable.common_pencil) {
            v.setSelected(!v.isSelected());
            setEditVertexMode(v.isSelected());
        } else if (intTag == R.drawable.layer_measurement_remove_point) {
            removeCoordinate(getEditVertexIndex());
        } else if (intTag == R.drawable.layer_measurement_apply) {
            saveSurvey();
        }
    }

    public void cancelMeasurement() {
        // Deletes multimedia added during this survey before the tool stops.
        multimediaRemover.removeAddedFiles();
        stopCustomTool();
    }

    public boolean canChangeLayer() {
        // The layer may change only while no points are measured; reloadTool enforces this.
        return measuredCoordinates.size() == 0;
    }

    /**
     * Request code SAVE_SURVEY_REQUEST is the attribute screen started in showAttributesActivity. Result SAVED means
     * saved; RETURNED means the screen was left without saving and returns edited attribute values
     * to keep.
     */
    @Override
    public void onParentActivityResult(int requestCode, int resultCode, Intent data) {
        if (SaveSurveyActivity.SAVE_SURVEY_REQUEST == requestCode) {
            // SAVED: an edited object closes the tool. A new object resets for the next survey,
            // after offering the monitoring dialog on monitoring layers.
            if (data.getIntExtra("saveSurveyResultKey", -1) == SaveSurveyActivity.SurveyLayerSaveResult.SAVED) {
                Toast.makeText(MapComponent.getInstance().getAppContext(), R.string.gps_measurment_measurement_saved, Toast.LENGTH_LONG).show();
                if (inEditMode()) {
                    stopCustomTool();
                } else {
                    if (SurveyToolHelper.isMonitoringLayer(getHelper(), layerTableName)) {
                        SurveyDialogs.showAddMonitoringDialog(getMapView().getContext(), layerTableName);
                    }
                    restartTool();
                }
            } else if (data.getIntExtra("saveSurveyResultKey", -1) == SaveSurveyActivity.SurveyLayerSaveResult.RETURNED) {
                // Returned values are matched to current attributes by name, with only the first
                // match updated. Names that are not present are ignored, and the backup then
                // receives the merged list.
                List<LayerAttributeValue> values = data.getParcelableArrayListExtra(SURVEY_LAYER_ATTRIBUTES_KEY);
                if (values != null) {
                    for (LayerAttributeValue attribute : values) {
                        for (LayerAttributeValue layerAttribute : layerAttributes) {
                            if (attribute.getAttrName().equals(layerAttribute.getAttrName())) {
                                layerAttribute.setAttrTextValue(attribute.getAttrTextValue());
                                break;
                            }
                        }
                    }
                    surveyToolFileBackup.updateAttributes(layerAttributes);
                }
                // Attributes are marked modified only when the extra exists and is true.
                if(data.hasExtra("saveSurveyAttributesModifiedKey")
                        && data.getBooleanExtra("saveSurveyAttributesModifiedKey", true) ){
                    surveyChangeWatcher.attributesChanged();
                }
                // The remover reloads the state that showAttributesActivity stored in the extras,
                // as the save screen returned it.
                multimediaRemover.onRestoreState(data.getExtras());
            }

        }
        // The base class is called for every request code, including this one.
        super.onParentActivityResult(requestCode, resultCode, data);
    }

    private void saveSurvey() {
        // Validation runs first. On an error, the message is shown and, when a nearby coordinate
        // is known, it is marked and scrolled to.
        ValidationError validation = SurveyGeometryHelper.validateGeometry(operationMode, measuredCoordinates.getCoordinates(), mapSrid, measurementSrid);
        if (validation != null) {
            SurveyDialogs.showErrorDialog(getMapView().getContext(), validation.errorMessageResource);
            if (validation.nearErrorCoordinate != null) {
                surveyGui.markGeometryError(validation.nearErrorCoordinate);
                SurveyToolHelper.scrollToCoordinate(getMapView(), validation.nearErrorCoordinate);
                invalidateMap();
            }
        } else {
            // Without editable attributes the object is saved directly after filling
            // SURVEY_METHOD. A failed save keeps all tool state so the user can retry.
            if (!SurveyToolHelper.hasEditableAttributes(layerAttributes)) {
                for (LayerAttributeValue attrValue : layerAttributes) {
                    if (LayerVectorAttributeType.SURVEY_METHOD.equals(attrValue.getAttrType())) {
                        Set<String> uniqueMetodsSet = new HashSet<>();
                        for (SurveyCoordinateWithMeta pointMeta : measuredCoordinates.getList()) {
                            for (SurveyMethod method : pointMeta.getSurveyMethods()) {
                                uniqueMetodsSet.add(method.toString());
                            }
                        }
                        String surveyMethodAttrValue = StringUtils.mergeItemsWithChar(uniqueMetodsSet, ',');
                        attrValue.setAttrTextValue(surveyMethodAttrValue);
                        break;
                    }
                }
                boolean saveGeometryToDb = SurveyToolHelper.saveSurvey(operationMode, layerTableName, uuid, layerAttributes, measuredCoordinates, measurementSrid, inEditMode());
                if (!saveGeometryToDb) {
                    Toast.makeText(getMapView().getContext(), R.string.cannot_save, Toast.LENGTH_SHORT).show();
                } else {
                    surveySource.cancelRequests();
                    Toast.makeText(MapComponent.getInstance().getAppContext(), R.string.gps_measurment_measurement_saved, Toast.LENGTH_LONG).show();
                    if (inEditMode()) {
                        stopCustomTool();
                    } else {
                        restartTool();
                    }
                }
            } else {
                surveySource.cancelRequests();
                // For a new object with persistent attributes, files added earlier are removed and
                // the previously used values are restored before the screen opens.
                if (!inEditMode() && SurveyToolHelper.persistentAttributes()) {
                    multimediaRemover.removeAddedFiles();
                    SurveyToolHelper.restorePersistentAttributes(getHelper(), layerTableName, layerAttributes);
                }
                showAttributesActivity();
            }
        }
    }


    /**
     * Passes everything the save screen needs. The points are sent both as a plain list and as a
     * copy with metadata, both in mapSrid, plus the target measurementSrid. The context must be an
     * Activity; the reply comes back to onParentActivityResult under SAVE_SURVEY_REQUEST.
     */
    private void showAttributesActivity() {
        Intent attrActivity = new Intent(getMapView().getContext(), SaveSurveyActivity.class);
        Bundle extras = new Bundle();
        extras.putString(SURVEY_TABLE_NAME_KEY, layerTableName);
        if (pk_uid != null) {
            extras.putLong(SURVEY_PK_UID_KEY, pk_uid);
        }
        extras.putSerializable(SURVEY_OPERATION_MODE_KEY, operationMode);
        extras.putParcelableArrayList(SURVEY_LAYER_ATTRIBUTES_KEY, getLayerAttributes());
        extras.putSerializable(SURVEY_COORDINATES_KEY, new ArrayList<>(measuredCoordinates.getCoordinates()));
        extras.putParcelable(SURVEY_COORDINATES_WITH_META_KEY, ListOfSurveyCoordinatesWithMeta.copyOf(measuredCoordinates));
        extras.putInt(SURVEY_COORDINATES_SRID_KEY, mapSrid);
        extras.putBoolean(SURVEY_EDIT_MODE_KEY, inEditMode());
        extras.putString(SURVEY_OBJECT_UUID_KEY, uuid);
        extras.putInt(SURVEY_OBJECT_TARGET_SRID_KEY, measurementSrid);
        multimediaRemover.onSaveInstanceState(extras);
        attrActivity.putExtras(extras);
        ((Activity) getMapView().getContext()).startActivityForResult(attrActivity, SaveSurveyActivity.SAVE_SURVEY_REQUEST);
    }

    /**
     * Does nothing when the source is already in the requested mode. Otherwise it clears the
     * selection, shows or hides the between-points layer that onTouch uses to insert vertices, and
     * rebuilds the buttons.
     */
    private void setEditVertexMode(boolean editVertexMode) {
        if (surveySource.inEditVertexMode() != editVertexMode) {
            surveySource.editVertexMode(editVertexMode);
            setEditVertexIndex(null);
            surveyGui.showBetweenPointsLayer(editVertexMode);
            reloadMapButtons();
            refreshButtonsState();
        }
    }

    public boolean isSridChangeSafe(int newSrid) {
        // Delegates the check to SurveyToolHelper with the map centre, the current points, the
        // selected map CRS and the proposed SRID.
        return SurveyToolHelper.isSridChangeSafe(getMapView().getContext(), JtsGeometryHelper.createCoordinate(getMapComponent().getMapCenter()),
                measuredCoordinates.getCoordinates(), AppProperties.getInstance().getSelectedMapCrs(), newSrid);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = surveySource.onTouch(v, event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (!surveySource.inEditVertexMode() && surveySource.selectVertexInTouchMode()) {
                    setEditVertexIndex(null);
                    invalidateMap();
                }
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                Integer newIndex;
                if (surveySource.inEditVertexMode()) {

                    Pair<Integer, Coordinate> betweenPoint = surveyGui.getBetweenPoint(event.getX(), event.getY());
                    if (betweenPoint != null) {
                        SurveyCoordinateWithMeta surveyCoordWithMeta = new SurveyCoordinateWithMeta(betweenPoint.second, mapSrid, AppProperties.getInstance().getProjectEpsg(), SurveyMethod.MANUAL);
                        addCoordinate(betweenPoint.first, surveyCoordWithMeta);
                        newIndex = betweenPoint.first;
                    } else {
                        newIndex = surveyGui.searchVertexIndex(event.getX(), event.getY());
                    }
                    setEditVertexIndex(newIndex);
                    invalidateMap();

                } else {
                    if (surveySource.selectVertexInTouchMode()) {
                        newIndex = surveyGui.searchVertexIndex(event.getX(), event.getY());
                        setEditVertexIndex(newIndex);
                        invalidateMap();
                    }
                }
                break;
        }
        return consumed;
    }

    /**
     * LAST_POINT_ID is turned into a concrete index for the GUI, so with 5 points the GUI selects
     * index 4.
     */
    private void setEditVertexIndex(Integer newIndex) {
        editVertexIndex = newIndex;
        surveySource.setEditVertexIndex(newIndex);
        if (newIndex == LAST_POINT_ID) {
            surveyGui.setSelectedPoint(measuredCoordinates.size() - 1);
        } else {
            surveyGui.setSelectedPoint(newIndex);
        }
        invalidateMap();
    }

    @Override
    public void onNewPolygonArea(GeometryShape shape, Double predefinedPolygonArea) {
        Polygon geometry = ObjectModeHelper.generateGeometry(shape,
                getMapView().getMapComponent().getMapCenter(), predefinedPolygonArea,
                getMapView().getMapComponent().getMapViewSettings().getMapReferenceSystem().getSRID());
        measuredCoordinates.clear();
        measuredCoordinates = new ListOfSurveyCoordinatesWithMeta(geometry.getCoordinates(), mapSrid,
                AppProperties.getInstance().getProjectEpsg(), SurveyMethod.MANUAL);
        surveyGui.updateGeometry(getCoordinatesArray());
        surveySource.editVertexMode(true);
        editButton.setSelected(true);
        surveyGui.showBetweenPointsLayer(true);
        reloadMapButtons();
        refreshButtonsState();
        if (surveySource instanceof SurveySourceManual) {
            ((SurveySourceManual) surveySource).setShapeSize(shape, predefinedPolygonArea);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (measuredCoordinates != null && measuredCoordinates.size() != 0) {
            SurveyDialogs.showRemoveAllPointsDialog(getMapView().getContext());
        } else {
            Toast.makeText(getMapComponent().getAppContext(), R.string.gps_measurment_remove_geometry_no_geometry, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    @Override
    public void onAveragingGpsDialogResult(Boolean startAveraging) {
        if (surveySource instanceof AverageGpsPointsDialog.AveragingGpsFeedback) {
            ((AverageGpsPointsDialog.AveragingGpsFeedback) surveySource).onAveragingGpsDialogResult(startAveraging);
        }
    }

    public boolean requiresLocationPermission() {
        // GPS and rangefinder sources need location permission; a manual source, or no source at
        // all, does not.
        if (surveySource != null &&
                (surveySource.getSurveyType().equals(SurveySourceType.GPS) || surveySource.getSurveyType().equals(SurveySourceType.RANGEFINDER))) {
            return true;
        }
        return false;
    }
}
