/*
 * Shows the attribute form of one surveyed point, line or polygon and lets the user fill it in,
 * attach multimedia, scan a QR or barcode, and then save the object through SurveyToolHelper or
 * hand the edited attributes back to the caller. All state arrives in a Bundle, either the saved
 * instance state or the intent extras, and is read by loadDataFromBundle. onStart then attaches
 * value dictionaries from the layer metadata and rebuilds the attribute views. Before every save,
 * return or state save, the typed values are copied from the views into layerAttributes, and
 * dictionaries are stripped before the list is parceled. For multimedia, onPickNewOrExisting
 * records a MultimediaObjectRequest, onActivityResult either uses the written file or starts a
 * MultimediaCopyTask that survives configuration changes, and the attribute then shows the file
 * count.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.activities.TaxusCompatOrmLiteActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.AddMultimediaDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.ListOfSurveyCoordinatesWithMeta;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyMultimediaRemover;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolHelper;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.SurveyGeometryHelper;
import pl.com.norveno.android.libs.multimedia.MultimediaType;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaRemover;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SaveSurveyActivity extends TaxusCompatOrmLiteActivity<MetaDatabaseHelper> implements AddMultimediaDialog.AddMultimediaDialogListener, TextWatcher,
        SurveyAttributesListener, MultimediaCopyTask.MultimediaCopyListener {

    /**
     * Extra key under which the scanner's decoded text is read in onActivityResult.
     */
    public static final String QR_BARCODE_DATA = "qr_barcode_data";

    /**
     * Values stored under SAVE_SURVEY_RESULT_KEY: SAVED after saveSurvey persisted the object,
     * RETURNED when back was pressed and the attributes were handed back unsaved.
     */
    public final static class SurveyLayerSaveResult {
        public static final int SAVED = 0;
        public static final int RETURNED = 2;
    }

    public final static int SAVE_SURVEY_REQUEST = 123;
    /**
     * Request code for QrBarcodeScannerActivity, matched in onActivityResult.
     */
    public static final int QR_BARCODE__REQUEST_CODE = 23;

    /**
     * Result extra holding a SurveyLayerSaveResult value.
     */
    public final static String SAVE_SURVEY_RESULT_KEY = "saveSurveyResultKey";
    /**
     * Carries attributesModified in and out of this activity and the multimedia gallery.
     */
    public static final String SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY = "saveSurveyAttributesModifiedKey";
    /**
     * When true, no save menu is shown and back returns no result.
     */
    public final static String SAVE_SURVEY_READ_ONLY_MODE = "saveSurveyReadOnlyMode";
    /**
     * Bundle key for the pending multimedia request, so a capture started before recreation can
     * still be matched to its attribute.
     */
    public final static String SAVE_SURVEY_MULTIMEDIA_REQUEST = "saveSurveyRequest";

    /**
     * Degree sign used by convertDecimalToDegreeString.
     */
    private static final char DEGREE_CHAR = '\u00B0';

    /**
     * Chooses what the dimensions row shows and is passed to saveSurvey as the geometry kind.
     */
    protected OperationMode operationMode;
    protected String layerTableName;
    /**
     * SRID in which a point's coordinates are displayed and saved; WGS84 switches the display to
     * degrees, minutes and seconds.
     */
    protected int measurementSrid;
    /**
     * Stays null unless the bundle carried a primary key; then it is used to look up uuid.
     */
    protected Long pkUid;
    /**
     * Identifies the object in multimedia storage paths and in saveSurvey.
     */
    protected String uuid;
    /**
     * Model behind the form; views are rebuilt from it, and it is refreshed from the views before
     * it leaves the activity.
     */
    protected ArrayList<LayerAttributeValue> layerAttributes;
    /**
     * Attribute views keyed by attribute name, holding only visible attributes.
     */
    protected HashMap<String, View> attributeViews;
    /**
     * editMode is passed to saveSurvey, attributesModified is reported back to the caller, and
     * readOnlyMode disables editing, saving and the returned result.
     */
    protected boolean editMode, attributesModified, readOnlyMode;
    /**
     * Tracks multimedia files added and removed during this session; its state is written to every
     * outgoing bundle.
     */
    protected SurveyMultimediaRemover multimediaRemover;
    /** multimedia requested for an attribute, waiting for its result **/
    protected MultimediaObjectRequest multimediaRequest;
    /**
     * Measured coordinates, each with its own SRID; the first one's SRID is used for all
     * measurements.
     */
    protected ListOfSurveyCoordinatesWithMeta listOfSurveyCoordinatesWithMeta;
    /**
     * Copy of a picked or recorded file in progress, kept across configuration changes.
     */
    protected MultimediaCopyTask multimediaCopyTask = null;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so resources resolve in the locale chosen by LocaleManager.
        super.attachBaseContext(LocaleManager.updateResources(base));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The layout and all fields are prepared before super.onCreate, which is called last.
        setContentView(R.layout.activity_save_survey);
        setTitle(R.string.gps_measurment_save_layer_dialog_title);
        attributeViews = new HashMap<String, View>();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Saved state wins over intent extras, so after recreation the values written by
        // onSaveInstanceState under the same keys replace the original extras.
        final Bundle bundle = (savedInstanceState != null) ? savedInstanceState : getIntent().getExtras();
        loadDataFromBundle(bundle);

        // A running copy task is handed over through onRetainCustomNonConfigurationInstance;
        // re-pointing it at this instance makes its finish callback reach the live activity.
        final Object object = getLastCustomNonConfigurationInstance();
        if (object != null) {
            this.multimediaCopyTask = (MultimediaCopyTask) object;
            this.multimediaCopyTask.setActivity(this);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Dictionaries are reloaded on every start because they are cleared before parceling;
        // views are rebuilt after so they can use them.
        loadAttributeValuesDictionaries();
        refreshViews();
        super.onStart();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returning the task lets the next instance reattach to it in onCreate.
        return multimediaCopyTask;
    }

    /**
     * Reads the same keys that onSaveInstanceState and the callers write; the bundle must not be
     * null.
     */
    protected void loadDataFromBundle(final Bundle bundle) {
        readOnlyMode = bundle.getBoolean(SAVE_SURVEY_READ_ONLY_MODE, false);
        layerTableName = bundle.getString("surveyTableNameKey");
        // containsKey is checked because getLong would otherwise give 0 and turn a new object into
        // one with a key.
        if (bundle.containsKey("surveyPkUidKey")) {
            pkUid = bundle.getLong("surveyPkUidKey");
        }
        operationMode = (OperationMode) bundle.getSerializable("surveyOperationModeKey");
        layerAttributes = bundle.getParcelableArrayList("surveyLayerAttributesKey");
        multimediaRequest = bundle.getParcelable(SAVE_SURVEY_MULTIMEDIA_REQUEST);
        listOfSurveyCoordinatesWithMeta = bundle
                .getParcelable("surveyCoordinatesWithMetaKey");
        // In read-only mode these fields keep their defaults: not modified and not editing.
        measurementSrid = bundle.getInt("surveyObjectTargetSridKey");
        if (!readOnlyMode) {
            attributesModified = bundle.getBoolean(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, false);
            editMode = bundle.getBoolean("surveyEditModeKey");
        }
        // An explicit uuid wins; otherwise it is looked up by table and primary key, and it stays
        // null when neither is present.
        if (bundle.containsKey("surveyObjectUuidKey")) {
            uuid = bundle.getString("surveyObjectUuidKey");
        } else if (pkUid != null) {
            uuid = AMLDatabase.getInstance().getGeometryGuid(layerTableName, pkUid);
        }

        // A fresh remover restores its added and removed file lists from the bundle, so the lists
        // carry through recreation and returns from the gallery.
        this.multimediaRemover = new SurveyMultimediaRemover();
        multimediaRemover.onRestoreState(bundle);
    }

    /**
     * Builds a view only for attributes whose type and value are both visible; with no attributes
     * it returns before the dimensions row is prepared.
     */
    protected void createViews(final LinearLayout mainLayout) {
        if (layerAttributes == null || layerAttributes.size() == 0) {
            return;
        }
        for (LayerAttributeValue layerAttribute : layerAttributes) {
            if (layerAttribute.getAttrType().visible && layerAttribute.isVisible()) {
                final View attributeView = SurveyAttributesViewHelper.inflateAttribute(this,
                        layerAttribute, readOnlyMode);

                attributeViews.put(layerAttribute.getAttrName(), attributeView);
                mainLayout.addView(attributeView);
            }
        }
        // The length and area row is filled after the attribute views.
        prepareDimensionsRow((TextView) findViewById(R.id.survey_length),
                (TextView) findViewById(R.id.survey_area));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onStart has built the views, so the model values are
        // applied to them again here.
        refreshValues();
    }

    private void refreshValues() {
        SurveyAttributesViewHelper.refreshValuesInViews(this, attributeViews, layerAttributes);
    }

    /**
     * Hides both text views when there is no mode or no coordinate; otherwise the mode decides
     * what each view shows.
     */
    private void prepareDimensionsRow(final TextView leftTextView, final TextView rightTextView) {
        if (operationMode == null || listOfSurveyCoordinatesWithMeta == null || listOfSurveyCoordinatesWithMeta.isEmpty()) {
            leftTextView.setVisibility(View.GONE);
            rightTextView.setVisibility(View.GONE);
            return;
        }
        switch (operationMode) {
        // A point uses the first coordinate, transformed from its own SRID into measurementSrid
        // with the project's proj4 definition when the two differ.
        case MEASURE_POINT:
            Coordinate coordinate = listOfSurveyCoordinatesWithMeta.get(0).getCoordinate();
            if (measurementSrid != listOfSurveyCoordinatesWithMeta.get(0).getCoordinateSrid()) {
                final SRSTransformation srsTransformation = new SRSTransformation(
                        listOfSurveyCoordinatesWithMeta.get(0).getCoordinateSrid(),
                        AppProperties.getInstance().getProjectProj4Def(), measurementSrid);
                coordinate = srsTransformation.getTransformation().transform(coordinate);
            }
            rightTextView.setVisibility(View.VISIBLE);
            // For WGS84 the left view shows latitude (y) and the right shows longitude (x), each
            // in degrees with a hemisphere letter chosen by sign: y = -33.5 gives S.
            final boolean isWgsSrid = measurementSrid == SpatialReferenceSystem.WGS84.srid;
            if (isWgsSrid) {
                leftTextView.setText(String.format(Locale.ENGLISH,
                        getString(R.string.gps_measurment_point_wgs_panel_lat),
                        convertDecimalToDegreeString(coordinate.y) + (coordinate.y >= 0 ? "N" : "S")));
                rightTextView.setText(String.format(Locale.ENGLISH,
                        getString(R.string.gps_measurment_point_wgs_panel_lon),
                        convertDecimalToDegreeString(coordinate.x) + (coordinate.x >= 0 ? "E" : "W")));
            } else {
                // Planar coordinates show at most two decimals: 5923456.789 becomes 5923456.79 and
                // 100.0 becomes 100.
                final DecimalFormat formatter = new DecimalFormat("#.##");
                rightTextView.setText(String.format(Locale.ENGLISH,
                        getString(R.string.gps_measurment_point_pl_panel_y), formatter.format(coordinate.y)));
                leftTextView.setText(String.format(Locale.ENGLISH,
                        getString(R.string.gps_measurment_point_pl_panel_x), formatter.format(coordinate.x)));
            }
            break;
        case MEASURE_POLYGON:
            rightTextView.setVisibility(View.VISIBLE);
            // The polygon geometry is built in the first coordinate's SRID, and its area is shown
            // in square meters.
            Geometry geometry = SurveyGeometryHelper.prepareGeometry(operationMode,
                                            listOfSurveyCoordinatesWithMeta.getCoordinates(),
                                            true,
                                            listOfSurveyCoordinatesWithMeta.get(0).getCoordinateSrid());
            rightTextView.setText(String.format(
                    getString(R.string.gps_measurment_polygon_area),
                    MeasureHelper.getAreaWithUnit(this, calcArea(geometry), AreaUnits.SQ_METER)));
            // falls through: a polygon also shows its length
        case MEASURE_LINE:
            // Length is measured over all coordinates in the first coordinate's SRID; a polygon
            // reaches this too, so both its area and its length are shown.
            leftTextView.setText(String.format(getString(R.string.gps_measurment_line_lenght),
                    MeasureHelper.getLengthWithUnit(this, calcLength(listOfSurveyCoordinatesWithMeta.getCoordinates(),
                                                                     listOfSurveyCoordinatesWithMeta.get(0).getCoordinateSrid()),
                                                    LengthUnits.METER)));
            break;
        }
    }

    /**
     * Splits the absolute value into whole degrees, minutes and seconds with two decimals; 52.2297
     * gives 52°13'46.92". The sign is dropped because callers add a hemisphere letter.
     */
    private String convertDecimalToDegreeString(final double decimalDegree) {
    	double absDecimalDegree = Math.abs(decimalDegree);
    	return ((int)absDecimalDegree) + "" + DEGREE_CHAR +
    		   ((int)(absDecimalDegree * 60.0 % 60.0)) + '\'' +
    		   String.format("%.2f", (float)(absDecimalDegree * 3600.0 % 60.0)) + '\"';
    }

    private double calcLength(List<Coordinate> coordinates, int srid) {
        return MeasureHelper.measureLineLength(coordinates, srid);
    }

    private double calcArea(Geometry geometry) {
        // Area is measured in the SRID stored on the geometry itself.
        return MeasureHelper.measurePolygonArea(geometry, geometry.getSRID());
    }

    /**
     * Linear search by exact name; it throws IllegalArgumentException when nothing matches, so
     * callers must pass a name present in layerAttributes.
     */
    private LayerAttributeValue findAttributeByName(final String attributeName) {
        LayerAttributeValue attribute = null;
        for (LayerAttributeValue layerAttribute : layerAttributes) {
            if (layerAttribute.getAttrName().equals(attributeName)) {
                attribute = layerAttribute;
                break;
            }
        }
        if (attribute == null) {
            throw new IllegalArgumentException("No such attribute: " + attributeName);
        }
        return attribute;
    }

    /**
     * Each attribute gets the value list of the layer column with the same name. A geometry column
     * or a column without a dictionary gives an empty list, and an attribute with no matching
     * column keeps what it had.
     */
    protected void loadAttributeValuesDictionaries() {
        try {
            final List<LayerVectorAttribute> layerVectorAttributes =
                    QueryHelper.getAttributesForVectorLayer(getHelper(), layerTableName);

            for (LayerAttributeValue layerAttributeValue : layerAttributes) {
                for (LayerVectorAttribute layerVectorAttribute : layerVectorAttributes) {
                    if (layerVectorAttribute.getColumnName().equals(layerAttributeValue.getAttrName())) {
                        final ArrayList<String> attrDictionary = new ArrayList<String>();
                        if (!LayerVectorAttributeType.isGeometryAttribute(layerVectorAttribute.getTypeEnum())
                                && layerVectorAttribute.getDictionary() != null
                                && layerVectorAttribute.getDictionary().size() > 0) {
                            for (LayerVectorAttributeDict dict : layerVectorAttribute.getDictionary()) {
                                attrDictionary.add(dict.getValue());
                            }
                        }
                        layerAttributeValue.setAttrDictionary(attrDictionary);
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // A failed metadata query is turned into an unchecked exception, so the activity
            // cannot go on without dictionaries.
            throw new IllegalStateException("Cannot load attributes of: " + layerTableName);
        }

    }

    /**
     * Clears dictionaries so they are not parceled with the attributes; onStart loads them again.
     */
    protected void removeAttributeValuesDictionaries() {
        for (LayerAttributeValue attributeValue : layerAttributes) {
            attributeValue.setAttrDictionary(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.save_survey_menu, menu);
        // Returning false keeps the menu hidden in read-only mode, so saving is impossible there.
        return !readOnlyMode;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // The up arrow takes the same path as back, including returning the attributes.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.action_save_survey) {
            saveSurvey();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When editing, the current values, the modified flag and the remover state go back to the
        // caller as RETURNED. In read-only mode no result is set.
        if (!readOnlyMode) {
            SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);
            final Intent intent = new Intent();
            final Bundle returnBundle = new Bundle();
            removeAttributeValuesDictionaries();
            returnBundle.putParcelableArrayList("surveyLayerAttributesKey", layerAttributes);
            returnBundle.putInt(SAVE_SURVEY_RESULT_KEY, SurveyLayerSaveResult.RETURNED);
            returnBundle.putBoolean(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, attributesModified);
            multimediaRemover.onSaveInstanceState(returnBundle);
            intent.putExtras(returnBundle);

            setResult(RESULT_OK, intent);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // View contents are copied into the model first so the saved state holds what was typed.
        SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);
        outState.putString("surveyTableNameKey", layerTableName);
        if (pkUid != null) {
            outState.putLong("surveyPkUidKey", pkUid);
        }
        outState.putSerializable("surveyOperationModeKey", operationMode);
        // Dictionaries are dropped before the list is parceled and come back in onStart.
        removeAttributeValuesDictionaries();
        outState.putParcelableArrayList("surveyLayerAttributesKey", layerAttributes);
        outState.putString("surveyObjectUuidKey", uuid);
        outState.putBoolean("surveyEditModeKey", editMode);
        outState.putBoolean(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, attributesModified);
        outState.putInt("surveyObjectTargetSridKey", measurementSrid);
        outState.putBoolean(SAVE_SURVEY_READ_ONLY_MODE, readOnlyMode);
        outState.putParcelable(SAVE_SURVEY_MULTIMEDIA_REQUEST, multimediaRequest);
        outState.putParcelable("surveyCoordinatesWithMetaKey", listOfSurveyCoordinatesWithMeta);
        multimediaRemover.onSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * Stays open when validation fails or saving fails. On success, files marked as removed are
     * deleted, and SAVED is returned.
     */
    protected void saveSurvey() {
        SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);
        if (!SurveyAttributesViewHelper.validateFields(attributeViews, layerAttributes)) {
            return;
        }
        SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);
        if (!SurveyToolHelper.saveSurvey(operationMode, layerTableName, uuid, layerAttributes,
                listOfSurveyCoordinatesWithMeta, measurementSrid, editMode)) {
            Toast.makeText(this, R.string.cannot_save, Toast.LENGTH_SHORT).show();
        } else {
            multimediaRemover.removeRemovedFiles();
            final Intent returnIntent = new Intent();
            returnIntent.putExtra(SAVE_SURVEY_RESULT_KEY, SurveyLayerSaveResult.SAVED);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    public void openMultimediaAttribute(final LayerAttributeValue layerAttributeValue) {
        SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);
        final Intent intent = new Intent(this, AttributeMultimediaActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putBoolean(SAVE_SURVEY_READ_ONLY_MODE, readOnlyMode);
        bundle.putSerializable("multimediaType",
                MultimediaType.findType(layerAttributeValue.getAttrType()));
        bundle.putString("multimediaObjectUuid", uuid);
        bundle.putString("multimediaAttrName", layerAttributeValue.getAttrName());
        bundle.putString("tableName", layerTableName);
        bundle.putString("multimediaAttrDescription",
                layerAttributeValue.getAttrDescription());
        bundle.putBoolean(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, attributesModified);
        multimediaRemover.onSaveInstanceState(bundle);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    @Override
    public void addNewMultimediaItem(final LayerAttributeValue layerAttributeValue) {
        final AddMultimediaDialog dialog = new AddMultimediaDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("multimediaType",
                MultimediaType.findType(layerAttributeValue.getAttrType()));
        bundle.putString("multimediaColumnName", layerAttributeValue.getAttrName());
        dialog.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().add(dialog, AddMultimediaDialog.TAG).commit();
    }

    @Override
    public void openQrBarcodeScanner(final LayerAttributeValue layerAttributeValue) {
        final Intent intent = new Intent(this, QrBarcodeScannerActivity.class);
        final Bundle bundle = new Bundle();
        intent.putExtra("qr_barcode_attribute_name", layerAttributeValue.getAttrName());

        startActivityForResult(intent, QR_BARCODE__REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Creates the database singleton if it is missing, before any branch reads storage or the
        // database.
        if (AMLDatabase.getInstance() == null) {
            AMLDatabase.initInstance(getApplicationContext());
        }

        // Request code 1 is the gallery. The shown count is the stored files minus those marked
        // removed: 5 stored and 2 removed give "3".
        if (resultCode == RESULT_OK && requestCode == 1) {

            final String multimediaAtributeName = data.getStringExtra("multimediaAttrName");

            multimediaRemover.onRestoreState(data.getExtras());
            final int numberOfRemovedFiles = multimediaRemover.getNumberOfRemovedFilesForAttribute(multimediaAtributeName);
            final LayerAttributeValue multimediaAttribute = findAttributeByName(multimediaAtributeName);
            final List<File> imageList = MultimediaStorage.getInstance()
                    .loadFilesFromStorageForSurvey(layerTableName, multimediaAtributeName, uuid);
            multimediaAttribute.setAttrTextValue(String.valueOf(imageList.size() - numberOfRemovedFiles));
            refreshViews();

            // The gallery's modified flag replaces the local one only when it is present.
            if (data.hasExtra(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY)) {
                attributesModified = data.getBooleanExtra(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, true);
            }
        } else if (requestCode == MultimediaHelper.CAPTURE_VOICE_ACTIVITY_REQUEST_CODE) {
            // the result uri is copied into the survey's multimedia directory
            if (RESULT_OK == resultCode && multimediaRequest != null) {
                startMultimediaCopyTask(requestCode, data.getData());
            } else {
                showToastOnMultimediaResultFailed(requestCode);
            }

        } else if (requestCode == MultimediaHelper.CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE
                || requestCode == MultimediaHelper.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            // the file was written directly to the requested uri
            if (RESULT_OK == resultCode && multimediaRequest != null) {
                // The file was written to the request uri, so its name is that uri's last path
                // segment inside the survey's multimedia directory.
                final File mediaFile = new File(MultimediaStorage.getInstance().getMultimediaDirForSurvey(
                        layerTableName, multimediaRequest.multimediaColumn, uuid),
                        multimediaRequest.multimediaRequestUri.getLastPathSegment());

                // A missing file clears multimediaRequest through
                // showToastOnMultimediaResultFailed, and the null check below then stops further
                // handling.
                updateMultimediaAttributeFromRequest(mediaFile.getName(), requestCode);
                if (multimediaRequest == null) {
                    return;
                }
                refreshViews();

                // Recording the file as added lets the remover track it with the other changes of
                // this session.
                multimediaRemover.addAddedFile(layerTableName, multimediaRequest.multimediaColumn, uuid,
                        multimediaRequest.multimediaRequestUri.getLastPathSegment());

                // The request is consumed, so a later result cannot reuse it.
                attributesModified = true;
                multimediaRequest = null;
            } else {
                showToastOnMultimediaResultFailed(requestCode);
            }

        } else if (requestCode == MultimediaHelper.PICK_VIDEO_ACTIVITY_REQUEST_CODE
                || requestCode == MultimediaHelper.PICK_IMAGE_ACTIVITY_REQUEST_CODE
                || requestCode == MultimediaHelper.PICK_VOICE_ACTIVITY_REQUEST_CODE) {
            // picked files may need a file access permission before they are copied
            if (RESULT_OK == resultCode && multimediaRequest != null) {
                // The helper may first ask for file access; in that case the copy starts from
                // onRequestPermissionsResult instead.
                if (data != null && data.getData() != null
                        && FilePickerHelper
                        .checkFileAccessPermissionAndAskForItIfRequired(this, data.getData(), requestCode)) {
                    startMultimediaCopyTask(requestCode, data.getData());
                }
            } else {
                showToastOnMultimediaResultFailed(requestCode);
            }
        } else if (requestCode == QR_BARCODE__REQUEST_CODE) {
            // An empty or missing scan result leaves the attribute unchanged; the echoed name must
            // match an attribute, or findAttributeByName throws.
            if (data != null && data.getStringExtra(QR_BARCODE_DATA) != null
                    && !data.getStringExtra(QR_BARCODE_DATA).isEmpty()) {
                final LayerAttributeValue editedAttribute = findAttributeByName(
                        data.getStringExtra("qr_barcode_attribute_name"));
                editedAttribute.setAttrTextValue(data.getStringExtra(QR_BARCODE_DATA));
                refreshViews();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied permission shows a toast and skips the copy.
        if (requestCode == MultimediaHelper.PICK_VIDEO_ACTIVITY_REQUEST_CODE
                || requestCode == MultimediaHelper.PICK_IMAGE_ACTIVITY_REQUEST_CODE
                || requestCode == MultimediaHelper.PICK_VOICE_ACTIVITY_REQUEST_CODE) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.pick_file_permission_denied, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Copies from the uri that was stored before the permission prompt, then clears it.
            startMultimediaCopyTask(requestCode, getPersistedFileUri());
            clearPersistedFileUri();
        }
    }

    /**
     * Needs a non-null multimediaRequest for the target directory and request uri. The task runs
     * asynchronously and reports through onFinishMultimediaCopyTask.
     */
    private void startMultimediaCopyTask(final int requestCode, final Uri data) {
        multimediaCopyTask = new MultimediaCopyTask(this,
                MultimediaStorage.getInstance().getMultimediaDirForSurvey(layerTableName,
                        multimediaRequest.multimediaColumn, uuid),
                requestCode,
                multimediaRequest.multimediaRequestUri);
        multimediaCopyTask.execute(data);
    }

    /**
     * Also clears the pending request so it is not reused.
     */
    private void showToastOnMultimediaResultFailed(final int requestCode) {
        MultimediaHelper.showToastOnResultFailed(this, requestCode);
        multimediaRequest = null;
    }

    /**
     * Fails with a toast if the file is absent; otherwise it sets the count the same way as the
     * gallery branch, stored files minus removed.
     */
    private void updateMultimediaAttributeFromRequest(final String fileName, final int requestCode) {
        final File mediaFile = new File(MultimediaStorage.getInstance().getMultimediaDirForSurvey(
                layerTableName, multimediaRequest.multimediaColumn, uuid), fileName);

        if (!mediaFile.exists()) {
            showToastOnMultimediaResultFailed(requestCode);
            return;
        }

        final LayerAttributeValue multimediaAttribute = findAttributeByName(multimediaRequest.multimediaColumn);
        final List<File> imageList = MultimediaStorage.getInstance().loadFilesFromStorageForSurvey(layerTableName,
                multimediaRequest.multimediaColumn, uuid);
        final int numberOfRemovedFiles = multimediaRemover
                .getNumberOfRemovedFilesForAttribute(multimediaRequest.multimediaColumn);
        multimediaAttribute.setAttrTextValue(String.valueOf(imageList.size() - numberOfRemovedFiles));
    }

    @Override
    public void onFinishMultimediaCopyTask(final Integer errorCode, final String fileName, final int requestCode) {
        if (errorCode != null) {
            if (!StringUtils.isNullOrEmpty(fileName)) {
                try {
                    MultimediaRemover.removeParticularFile(layerTableName, multimediaRequest.multimediaColumn,
                            uuid, fileName);
                } catch (final Exception ex) {
                    // ignore
                }
            }
            MultimediaHelper.showToastOnResultFailed(this, errorCode);
            return;
        }
        // Success without a file name is treated as a failed result.
        if (StringUtils.isNullOrEmpty(fileName)) {
            showToastOnMultimediaResultFailed(requestCode);
            return;
        }

        updateMultimediaAttributeFromRequest(fileName, requestCode);

        // Same bookkeeping as for captured files: register as added, rebuild, mark modified, and
        // consume the request.
        multimediaRemover.addAddedFile(layerTableName, multimediaRequest.multimediaColumn, uuid, fileName);

        refreshViews();

        attributesModified = true;
        multimediaRequest = null;

    }

    /**
     * Rebuilds every attribute view from layerAttributes, so the views always mirror the model.
     */
    private void refreshViews() {
        final LinearLayout attributeListView = findViewById(R.id.attributes_list_view);
        attributeListView.removeAllViews();
        createViews(attributeListView);
    }

    @Override
    public void onPickNewOrExisting(final MultimediaType multimediaType, final String attributeColumnName,
            final boolean isNewFile) {
        // If any permission is missing, only the permission prompt is shown and no multimedia
        // request is created on this call.
        final String[] requiredPermissionsToTakeProfilePhoto = determineRequiredPermissions(multimediaType,
                isNewFile);
        if (requiredPermissionsToTakeProfilePhoto != null && requiredPermissionsToTakeProfilePhoto.length > 0) {
            ActivityCompat.requestPermissions(this, requiredPermissionsToTakeProfilePhoto,
                    100);
            return;
        }

        // A new file starts a capture, an existing file starts a picker; the uri the helper
        // returns is stored with the column, so the result can be matched to its attribute.
        if (isNewFile) {
            multimediaRequest = new MultimediaObjectRequest(
                    MultimediaHelper.createNewMultimedia(this, layerTableName,
                            attributeColumnName, uuid, multimediaType),
                    attributeColumnName);
        } else {
            multimediaRequest = new MultimediaObjectRequest(
                    MultimediaHelper.addExistingMultimedia(this, layerTableName, attributeColumnName,
                            uuid, multimediaType),
                    attributeColumnName);
        }
    }

    /**
     * Storage read and write are always required; the camera is added only for a new file that is
     * not RECORD. A new RECORD with storage granted gives null.
     */
    private String[] determineRequiredPermissions(final MultimediaType multimediaType, final boolean isNewFile) {
        final boolean isReadExternalStoragePermissonGiven = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        final boolean isWriteExternalStoragePermissonGiven = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        final boolean isCameraPermissionGiven = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        final List<String> allLackingPermissions = new ArrayList<String>();
        if (!isReadExternalStoragePermissonGiven) {
            allLackingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!isWriteExternalStoragePermissonGiven) {
            allLackingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!MultimediaType.RECORD.equals(multimediaType)) {
            if (!isCameraPermissionGiven && isNewFile) {
                allLackingPermissions.add(Manifest.permission.CAMERA);
            }
        }

        // Returns null rather than an empty array when nothing is missing.
        return allLackingPermissions.isEmpty() ? null : allLackingPermissions.toArray(new String[]{});
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any text change reported to this watcher marks the attributes as modified.
        attributesModified = true;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
}
