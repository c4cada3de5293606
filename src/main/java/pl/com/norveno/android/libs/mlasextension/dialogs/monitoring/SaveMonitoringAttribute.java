/*
 * Shows the monitoring attributes of a vector layer as form fields and inserts one row into that
 * layer's monitoring table. onStart builds the views only while the attribute layout is empty. It
 * finds the layer whose data table is layerTableName, loads that layer's monitoring attributes
 * ordered by order_key together with their dictionary values, and turns them into
 * LayerAttributeValue entries. saveSurvey reads the fields back, validates them, and runs a
 * hand-built INSERT into the table layerTableName plus _m. UUID columns and the creation date are
 * filled in code instead of from the form. loadDataFromBundle fills the inherited state from a
 * Bundle before the views exist.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.MultimediaObjectRequest;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.activities.SurveyAttributesViewHelper;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureAttributeType;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorAttributeDictM;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorAttributeM;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyMultimediaRemover;

public class SaveMonitoringAttribute extends SaveSurveyActivity {

    public static final int ADD_MONITOR_MEASUREMENT_REQUEST_CODE = 2237;

    /**
     * Pattern used for the creation date column, giving the local time to the second.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";


    @Override
    protected void saveSurvey() {
        // The values must be read into layerAttributes first, because validation checks those
        // values.
        SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);
        boolean areMandatoryFieldsValid = SurveyAttributesViewHelper.validateFields(attributeViews, layerAttributes);

        if (areMandatoryFieldsValid) {
            // Example: attributes a and b with values x and o'k give INSERT INTO "t_m"("a","b")
            // VALUES ('x','o''k') for layer table t.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("INSERT INTO ");
            stringBuilder.append(quoteIdentifier(layerTableName + "_m"));
            stringBuilder.append("(");

            StringBuilder valuesBuilder = new StringBuilder();
            StringBuilder attrsBuilder = new StringBuilder();

            for (LayerAttributeValue attr : layerAttributes) {
                attrsBuilder.append(quoteIdentifier(attr.getAttrName()));
                attrsBuilder.append(",");
                valuesBuilder.append("'");

                if (attr.getAttrName().equals(MeasureAttributeType.UUID_.columnName)) {
                    // A null uuid appends the text null inside the quotes, so the column receives
                    // the string 'null' rather than SQL NULL; the same holds for a null text value
                    // below.
                    valuesBuilder.append(uuid != null ? uuid.replace("'", "''") : null);
                } else if(attr.getAttrName().equals(MeasureAttributeType.UUID2.columnName)) {
                    // A fresh random UUID is generated on each save, independent of the form.
                    valuesBuilder.append(UUID.randomUUID().toString());
                } else if(attr.getAttrName().equals(LayerVectorAttributeType.CREATE_DATE.defaultName)) {
                    SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH);
                    valuesBuilder.append(sdf.format(new Date()));
                } else {
                    // Quotes are doubled so the value stays inside its SQL string literal
                    String textValue = attr.getAttrTextValue();
                    valuesBuilder.append(textValue != null ? textValue.replace("'", "''") : null);
                }

                valuesBuilder.append("',");
            }

            // Drops the trailing comma. With no attributes the builder is empty, and substring(0,
            // -1) throws StringIndexOutOfBoundsException outside the try block.
            stringBuilder.append(attrsBuilder.toString().substring(0, attrsBuilder.length() - 1));
            stringBuilder.append(") VALUES (");
            stringBuilder.append(valuesBuilder.toString().substring(0, valuesBuilder.length() - 1));
            stringBuilder.append(')');

            // Insert failures are printed and the screen stays open without the success toast or
            // RESULT_OK.
            try {
                AMLDatabase.getInstance().exec(stringBuilder.toString(), null);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Nie zapisano", Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(getApplicationContext(), "Zapisano", Toast.LENGTH_SHORT).show();

            // RESULT_OK is set only after a successful insert, so the caller learns that a row was
            // written.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Doubles embedded double quotes and wraps the name in them, so my"col becomes "my""col"; a
     * null name becomes "null".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    @Override
    protected void onStart() {
        super.onStart();
        LinearLayout layout = findViewById(R.id.attributes_list_view);

        // Views are built only once; later onStart calls find children already there and keep the
        // entered values.
        if (layout.getChildCount() == 0) {
            layerAttributes = new ArrayList<>();

            try {
                List<LayerVector> layerVectors = getHelper()
                        .getDaoFor(LayerVector.class)
                        .queryForEq("data_table_name", layerTableName);

                // Only the first layer matching the table name is used. When none matches,
                // layerAttributes stays empty and createViews gets an empty list.
                if (layerVectors.size() > 0) {
                    List<LayerVectorAttributeM> lvAttributes = getHelper()
                            .getDaoFor(LayerVectorAttributeM.class)
                            .queryBuilder().orderBy("order_key", true)
                            .where().eq("layer_vector_id", layerVectors.get(0).getId())
                            .query();

                    // finish() only schedules closing the activity, so the code below still runs.
                    if(lvAttributes == null || lvAttributes.size() <= 0) {
                        Toast.makeText(this, "Brak atrybutów monitoringowych", Toast.LENGTH_LONG).show();
                        finish();
                    }

                    for(LayerVectorAttributeM lva : lvAttributes) {
                        List<String> dictValues = new ArrayList<>();
                        for(LayerVectorAttributeDictM d :lva.getDictionary()) {
                            dictValues.add(d.getValue());
                        }
                        // Each field starts with an empty text value and carries the dictionary
                        // values collected just above.
                        layerAttributes.add(new LayerAttributeValue(lva.getName(), lva.getColumnName(), "",
                                lva.getLength(), lva.getTypeEnum(), lva.isRequired(), lva.isVisible(), dictValues));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
                // Query failures become an IllegalStateException that names the layer table.
                throw new IllegalStateException("Cannot load attributes of layer: " + layerTableName);
            }

            createViews(layout);
        }
    }

    @Override
    protected void loadDataFromBundle(Bundle extras) {
        // Fields used for saving, such as the object uuid and the edit flags, are read only when
        // the screen is not read-only. pkUid is set only when its key is present.
        readOnlyMode = extras.getBoolean("saveSurveyReadOnlyMode", false);
        layerTableName = extras.getString("surveyTableNameKey");
        if (extras.containsKey("surveyPkUidKey")) {
            pkUid = extras.getLong("surveyPkUidKey");
        }
        operationMode = (OperationMode) extras.getSerializable("surveyOperationModeKey");
        layerAttributes = extras.getParcelableArrayList("surveyLayerAttributesKey");
        multimediaRequest = (MultimediaObjectRequest) extras.getParcelable("saveSurveyRequest");

        if (!readOnlyMode) {
            attributesModified = extras.getBoolean("saveSurveyAttributesModifiedKey", false);
            uuid = extras.getString("surveyObjectUuidKey");
            editMode = extras.getBoolean("surveyEditModeKey");
            measurementSrid = extras.getInt("surveyObjectTargetSridKey");
        }
        // A new remover restores its own state from the same Bundle.
        multimediaRemover = new SurveyMultimediaRemover();
        multimediaRemover.onRestoreState(extras);
    }

}
