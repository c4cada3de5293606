/*
 * Edits the attributes of a monitoring record linked to a parent object, with no geometry of its
 * own, by overriding hooks of SaveSurveyActivity. loadDataFromBundle reads the table, key, parent
 * guid, attributes and multimedia state from the extras and settles the object uuid.
 * loadAttributeValuesDictionaries fills each attribute's choice list from the monitoring layer's
 * column definitions. saveSurvey validates the fields, stores them through
 * SurveyToolHelper.saveSurveyWithoutGeometry, then deletes files marked as removed and returns
 * SAVED. Leaving with unsaved changes asks for confirmation and discards files added in this
 * session.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDictMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.ListOfSurveyCoordinatesWithMeta;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyMultimediaRemover;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolHelper;

public class SaveMonitSurveyActivity extends SaveSurveyActivity {

    /**
     * Guid of the parent object; saveSurvey passes it so the stored monitoring record is linked to
     * that object.
     */
    protected String parentGuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.gps_measurment_save_monitoring_dialog_title);
    }

    @Override
    protected void loadDataFromBundle(Bundle extras) {
        readOnlyMode = extras.getBoolean("saveSurveyReadOnlyMode", false);
        layerTableName = extras.getString("surveyTableNameKey");

        // pkUid is assigned only when the key is present; without it, the uuid lookup below is
        // skipped and a new uuid is generated.
        if (extras.containsKey("surveyPkUidKey")) {
            pkUid = extras.getLong("surveyPkUidKey");
        }

        parentGuid = extras.getString("surveyParentObjectUuidKey");
        operationMode = (OperationMode) extras.getSerializable("surveyOperationModeKey");
        layerAttributes = extras.getParcelableArrayList("surveyLayerAttributesKey");
        multimediaRequest = (MultimediaObjectRequest) extras.getParcelable("saveSurveyRequest");
        listOfSurveyCoordinatesWithMeta =
                (ListOfSurveyCoordinatesWithMeta) extras.getParcelable("surveyCoordinatesWithMetaKey");
        uuid = extras.getString("surveyObjectUuidKey");

        // The uuid is resolved in order: the value passed in the extras, then the guid stored for
        // the existing row, then a new random UUID.
        if (StringUtils.isNullOrEmpty(uuid) && pkUid != null) {
            uuid = AMLDatabase.getInstance().getGeometryGuid(layerTableName, pkUid);
        }

        if (StringUtils.isNullOrEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
        }

        // keep the UUID attribute equal to the object's uuid
        for (LayerAttributeValue attr : layerAttributes) {
            // The attribute is matched by the UUID type's default name, ignoring case.
            if (LayerVectorAttributeType.UUID.defaultName.equalsIgnoreCase(attr.getAttrName())) {
                attr.setAttrTextValue(uuid);
            }
        }

        // The edit flags and target SRID are read only when editing is allowed; in read-only mode
        // they keep their earlier values.
        if (readOnlyMode == false) {
            attributesModified = extras.getBoolean("saveSurveyAttributesModifiedKey", false);
            editMode = extras.getBoolean("surveyEditModeKey");
            measurementSrid = extras.getInt("surveyObjectTargetSridKey");
        }
        // Restoring from the same extras lets the remover keep track of files added or marked for
        // removal before this screen opened.
        multimediaRemover = new SurveyMultimediaRemover();
        multimediaRemover.onRestoreState(extras);

    }

    @Override
    protected void saveSurvey() {
        SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);
        // Invalid fields end the save here and leave the activity open for correction.
        if (!SurveyAttributesViewHelper.validateFields(attributeViews, layerAttributes)) {
            return;
        }

        SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);

        // A failed save shows a toast and keeps the activity open, and no files are deleted.
        if (!SurveyToolHelper.saveSurveyWithoutGeometry(getHelper(), layerTableName, pkUid, parentGuid, layerAttributes, editMode)) {
            Toast.makeText(this, R.string.cannot_save, Toast.LENGTH_SHORT).show();
        } else {
            // Files marked as removed are deleted only after the record is stored, so a failed
            // save never loses them.
            multimediaRemover.removeRemovedFiles();
            Intent returnIntentWithResult = new Intent();
            returnIntentWithResult.putExtra("saveSurveyResultKey", SaveSurveyActivity.SurveyLayerSaveResult.SAVED);
            setResult(Activity.RESULT_OK, returnIntentWithResult);
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        // With no changes it finishes without setting a result and leaves files alone. Confirming
        // deletes the files added in this session before finishing; "no" keeps the activity open.
        if (attributesModified) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.observation_edit_activity_cancel_confirmation)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            multimediaRemover.removeAddedFiles();
                            finish();
                        }
                    }).setNegativeButton(R.string.no, null).show();
        } else {
            finish();
        }
    }

    @Override
    protected void loadAttributeValuesDictionaries() {
        // Each attribute takes the first column definition whose name matches exactly. A matched
        // attribute always gets a list, which is empty when the column has no dictionary;
        // attributes with no matching column keep their current dictionary.
        List<LayerVectorAttributeMonit> attributes;
        try {
            attributes =
                    QueryHelper.getAttributesForVectorMonitLayer(getHelper(), layerTableName);

            for (LayerAttributeValue attrValue : layerAttributes) {
                for (LayerVectorAttributeMonit columnDef : attributes) {
                    if (columnDef.getColumnName().equals(attrValue.getAttrName())) {
                        ArrayList<String> dict = new ArrayList<String>();
                        if (columnDef.getDictionary() != null
                                && columnDef.getDictionary().size() > 0) {
                            for (LayerVectorAttributeDictMonit def : columnDef.getDictionary()) {
                                dict.add(def.getValue());
                            }
                        }
                        attrValue.setAttrDictionary(dict);
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // A database failure is turned into an unchecked IllegalStateException naming the
            // table, so the screen cannot open without its dictionaries.
            throw new IllegalStateException("Cannot load attributes of: " + layerTableName);
        }
    }
}
