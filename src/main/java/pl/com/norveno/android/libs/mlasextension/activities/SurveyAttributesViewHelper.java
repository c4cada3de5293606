/*
 * Builds one form row per survey attribute and keeps those rows and the attribute list in step.
 * inflateAttribute picks a row layout by attribute type, fills it from the attribute's text value
 * and titles it. Editable fields report edits to the activity through its TextWatcher. The caller
 * keeps the returned rows in a map keyed by attribute name. refreshValuesInViews writes attribute
 * values into those rows, readAttributeFields copies what the user entered back into the
 * attributes as strings, and validateFields shows or hides each row's error label. Every value is
 * held as text in the attribute's text value, including booleans, dates, times and multimedia item
 * counts, so the read and refresh paths must agree on the string form.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.commons.views.SearchableDropDownAutoComplete;
import pl.com.norveno.android.libs.commons.views.TimePickerField;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Helper class to unify view preparation in save form for point and line/polygon
 */
public class SurveyAttributesViewHelper {
    /**
     * Method to inflate new attribute view for point and line/polygon geometry
     *
     * @param activity {@link Activity} instance, which must implement {@link TextWatcher}
     * (and {@link SurveyAttributesListener} for multimedia and scanner attributes)
     * @param attribute {@link LayerAttributeValue} instance for given attribute
     * @param isReadOnly flag indicating if the form is in read-only mode
     * @return {@link View} already inflated and filled with given attribute value
     */
    public static View inflateAttribute(Activity activity, LayerAttributeValue attribute,
            boolean isReadOnly) {
        // Most row builders cast the activity to TextWatcher when they attach edit listeners, so
        // the check is done once here. Without it a ClassCastException would surface later from
        // inside a row builder.
        if (!(activity instanceof TextWatcher))
            throw new IllegalArgumentException("Activity must implement TextWatcher");

        View row;
        // Each type maps to exactly one row builder; any type not listed, for example one with no
        // form representation, reaches the default branch and throws.
        switch (attribute.getAttrType()) {
            case STRING:
                row = prepareStringView(activity, attribute, isReadOnly);
                break;
            case INTEGER:
            case FIXED_SATS:
            case AUTONUMBER:
                row = prepareIntegerView(activity, attribute, isReadOnly);
                break;
            case DOUBLE:
            case X_PROJECT:
            case Y_PROJECT:
            case HEIGHT_ABOVE_SEA_LEVEL:
            case HEIGHT_OF_GEOID:
            case LATITUDE:
            case LONGITUDE:
            case PDOP:
            case HRMS:
            case VRMS:
                row = prepareDoubleView(activity, attribute, isReadOnly);
                break;
            case DATE:
                row = prepareDateView(activity, attribute, isReadOnly);
                break;
            case TIME:
                row = prepareTimeView(activity, attribute, isReadOnly);
                break;
            case PHOTO:
            case MOVIE:
            case RECORD:
                row = prepareMultimediaView(activity, attribute, isReadOnly);
                break;
            case DICTIONARY:
                row = prepareDictionaryView(activity, attribute, isReadOnly);
                break;
            case BOOLEAN:
                row = prepareBooleanView(activity, attribute, isReadOnly);
                break;
            case QRBARCODE:
                row = prepareQRBarcodeView(activity, attribute, isReadOnly);
                break;
            default:
                throw new IllegalArgumentException("Unknown view type");
        }
        // This relies on every row layout containing a view with this title id; if one lacks it,
        // findViewById returns null and setText throws a NullPointerException.
        TextView name = row.findViewById(R.id.survey_attribute_edit_title);
        name.setText(attribute.getAttrDescription());
        return row;
    }

    /**
     * Method to validate if all required attributes has filled value.
     *
     * <p/>It sets also proper messages if value is not filled
     *
     * @param rows {@link HashMap} of inflated {@link View} for attributes, keyed by
     * {@link LayerAttributeValue#getAttrName()}
     * @param attributeValues {@link ArrayList} of {@link LayerAttributeValue} to validate fields
     * @return {@code true} if all required fields contain proper value
     */
    public static boolean validateFields(HashMap<String, View> rows,
            ArrayList<LayerAttributeValue> attributeValues) {
        // Once set to true the flag stays true for the rest of the loop, so one bad row makes the
        // whole form invalid while the loop still updates every other row's error label.
        boolean hasNotFilledOrWrongValue = false;

        View row;

        for (LayerAttributeValue attribute : attributeValues) {
            // Only rows the user can see are checked. Dictionary rows are checked even when
            // optional, because they also need the membership check below.
            if (attribute.getAttrType().visible && attribute.isVisible()
                    && (attribute.isRequired()
                              || LayerVectorAttributeType.DICTIONARY.equals(attribute.getAttrType()))) {
                // The map must hold a row for every attribute that passes the filter above; a
                // missing entry gives a null row and a NullPointerException on the first
                // findViewById.
                row = rows.get(attribute.getAttrName());
                switch (attribute.getAttrType()) {
                    case STRING:
                        boolean emptyStringValue;
                        // This must match the choice prepareStringView makes: a non-empty
                        // dictionary means the choice layout was inflated, otherwise the plain
                        // text layout.
                        if (attribute.getAttrDictionary() != null && attribute.getAttrDictionary().size() > 0) {
                            EditText choiceEditText = row.findViewById(R.id.survey_attribute_choice_value);
                            emptyStringValue = StringUtils.isNullOrEmpty(choiceEditText.getText()
                                    .toString());
                        } else {
                            EditText editText = row.findViewById(R.id.survey_attribute_edit_string_value);
                            emptyStringValue = StringUtils.isNullOrEmpty(editText.getText().toString());
                        }

                        if (emptyStringValue) {
                            // INVISIBLE rather than GONE keeps the label's space in the layout, so
                            // showing and hiding it does not change the row's height.
                            row.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
                            hasNotFilledOrWrongValue = true;
                        } else {
                            row.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
                        }
                        break;
                    case INTEGER:
                        boolean emptyIntegerValue =
                                StringUtils.isNullOrEmpty(((EditText)row.findViewById(R.id.survey_attribute_edit_int_value))
                                        .getText().toString());

                        if (emptyIntegerValue) {
                            row.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
                            hasNotFilledOrWrongValue = true;
                        } else
                            row.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
                        break;
                    case DOUBLE:
                        boolean emptyDoubleValue =
                                StringUtils.isNullOrEmpty(((EditText)row.findViewById(R.id.survey_attribute_edit_double_value))
                                        .getText().toString());

                        if (emptyDoubleValue) {
                            row.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
                            hasNotFilledOrWrongValue = true;
                        } else
                            row.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
                        break;
                    case DATE:
                        boolean emptyDateValue =
                                StringUtils.isNullOrEmpty(((DatePicker)row.findViewById((R.id.survey_attribute_date_value)))
                                        .getText().toString());

                        if (emptyDateValue) {
                            row.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
                            hasNotFilledOrWrongValue = true;
                        } else
                            row.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
                        break;
                    case TIME:
                        // Time is judged by the picker's 24-hour value rather than by its
                        // displayed text, the same string readAttributeFields stores.
                        boolean emptyTimeValue =
                                StringUtils.isNullOrEmpty(((TimePickerField)row.findViewById((R.id.survey_attribute_time_value)))
                                        .getTimeIn24());

                        if (emptyTimeValue) {
                            row.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
                            hasNotFilledOrWrongValue = true;
                        } else
                            row.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
                        break;
                    case QRBARCODE:
                        boolean emptyScannerValue =
                                StringUtils.isNullOrEmpty(((EditText)row.findViewById(R.id.survey_attribute_edit_scanner_value))
                                        .getText().toString());

                        if (emptyScannerValue) {
                            row.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
                            hasNotFilledOrWrongValue = true;
                        } else
                            row.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
                        break;
                    case PHOTO:
                    case MOVIE:
                    case RECORD:
                        // For multimedia the attribute's text value holds the item count, not
                        // editable text. For example "3" parses to 3 and passes, while null, "" or
                        // "0" leave 0 and show the error. A non-numeric value makes
                        // Integer.parseInt throw NumberFormatException.
                        int items = 0;
                        if(!StringUtils.isNullOrEmpty(attribute.getAttrTextValue())){
                            items =Integer.parseInt(attribute.getAttrTextValue());
                        }
                        if (items > 0) {
                            row.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
                        } else {
                            row.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
                            hasNotFilledOrWrongValue = true;
                        }
                        break;
                    case DICTIONARY:
                        SearchableDropDownAutoComplete dropDownItems = row.findViewById(R.id.survey_attribute_choice_value);
                        String choice = dropDownItems.getText().toString();

                        // The same error label serves two messages, so its text is set right
                        // before it is shown: first the "required" message, then below the "not in
                        // dictionary" message.
                        if (attribute.isRequired()) {
                            if (StringUtils.isNullOrEmpty(choice)) {
                                ((TextView)row.findViewById(R.id.survey_attribute_required_error)).setText(R.string.attribute_item_required);
                                row.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
                                hasNotFilledOrWrongValue = true;
                            } else {
                                row.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
                            }
                        }

                        if(!hasNotFilledOrWrongValue) {
                            // The drop-down's own isValueValid decides whether the entered text is
                            // accepted. When it is not, the label is switched to the dictionary
                            // message and the form fails.
                            if(dropDownItems.isValueValid()) {
                                row.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
                            } else {
                                ((TextView)row.findViewById(R.id.survey_attribute_required_error)).setText(R.string.attribute_item_not_dictionary);
                                row.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
                                hasNotFilledOrWrongValue = true;
                            }
                        }

                    // The dictionary case above has no break and continues into this case. It has
                    // no effect only because this case does nothing but break, so any code added
                    // here would also run for dictionary rows.
                    case BOOLEAN:
                        //in fact it is always TRUE or FALSE, so is always OK
                        break;
                }
            }
        }
        // An empty attribute list, or one where nothing is visible and required, returns true.
        return !hasNotFilledOrWrongValue;
    }

    /**
     * Method set proper values from attributes values to inflated views
     *
     * @param activity {@link Activity} instance, used for date parsing
     * @param rows {@link HashMap} of inflated {@link View} for attributes, keyed by
     * {@link LayerAttributeValue#getAttrName()}
     * @param attributeValues {@link ArrayList} of {@link LayerAttributeValue} to set proper values
     */
    public static void refreshValuesInViews(Activity activity, HashMap<String, View> rows,
            ArrayList<LayerAttributeValue> attributeValues) {
        View row;
        for (LayerAttributeValue attribute : attributeValues) {
            // Multimedia rows are skipped because they show an item counter driven by their own
            // click handlers rather than an editable value. Hidden attributes are skipped because
            // no row was built for them.
            if (attribute.getAttrType().visible && attribute.isVisible() && !LayerVectorAttributeType
                    .isMultimediaAttribute(attribute.getAttrType())) {
                row = rows.get(attribute.getAttrName());
                switch (attribute.getAttrType()) {
                    case STRING:
                        // As in validateFields, a non-empty dictionary selects the choice widget,
                        // matching the layout prepareStringView inflated.
                        if (attribute.getAttrDictionary() != null && attribute.getAttrDictionary().size() > 0) {
                            SearchableDropDownAutoComplete choice = row.findViewById(R.id.survey_attribute_choice_value);
                            choice.setText(attribute.getAttrTextValue());
                        } else {
                            EditText choice = row.findViewById(R.id.survey_attribute_edit_string_value);
                            choice.setText(attribute.getAttrTextValue());
                        }
                        break;
                    case INTEGER:
                        EditText integerValue = row.findViewById(R.id.survey_attribute_edit_int_value);
                        integerValue.setText(attribute.getAttrTextValue());
                        break;
                    case DOUBLE:
                        EditText doubleValue = row.findViewById(R.id.survey_attribute_edit_double_value);
                        doubleValue.setText(attribute.getAttrTextValue());
                        break;
                    case DATE:
                        // An empty date leaves the picker as it is. A date that fails to parse
                        // clears the field; see setDateToDatePicker.
                        setDateToDatePicker(activity,
                                (DatePicker)row.findViewById(R.id.survey_attribute_date_value),
                                attribute.getAttrTextValue());
                        break;
                    case TIME:
                        TimePickerField timeValue = row.findViewById(R.id.survey_attribute_time_value);
                        // An empty stored time leaves the picker's current value untouched instead
                        // of clearing it.
                        if (!StringUtils.isNullOrEmpty(attribute.getAttrTextValue())) {
                            timeValue.setTime(attribute.getAttrTextValue());
                        }
                        break;
                    case BOOLEAN:
                        CheckBox boolValue = row.findViewById(R.id.survey_attribute_bool_value);
                        // Boolean.parseBoolean gives true only for "true" in any case; null and
                        // any other text uncheck the box. This matches the "true"/"false" strings
                        // written by readAttributeFields.
                        boolValue.setChecked(Boolean.parseBoolean(attribute.getAttrTextValue()));
                        break;
                    case QRBARCODE:
                        EditText scannerValue = row.findViewById(R.id.survey_attribute_edit_scanner_value);
                        scannerValue.setText(attribute.getAttrTextValue());
                        break;
                    case DICTIONARY:
                        SearchableDropDownAutoComplete dropDownValue = row.findViewById(R.id.survey_attribute_choice_value);
                        dropDownValue.setText(attribute.getAttrTextValue());
                        break;
                }
            }
        }
    }

    /**
     * Method to read all filled attribute values from views
     *
     * @param rows {@link HashMap} of inflated {@link View} for attributes, keyed by
     * {@link LayerAttributeValue#getAttrName()}
     * @param attributeValues {@link ArrayList} of {@link LayerAttributeValue} to save proper values
     */
    public static void readAttributeFields(HashMap<String, View> rows,
            ArrayList<LayerAttributeValue> attributeValues) {
        // These locals are reused across loop iterations; each case reassigns the one it needs
        // before reading it.
        EditText editText;
        SearchableDropDownAutoComplete autoCompleteTextView;
        DatePicker datePickerText;
        TimePickerField timePickerField;

        for (LayerAttributeValue attribute : attributeValues) {
            if (attribute.getAttrType().visible && attribute.isVisible() && !LayerVectorAttributeType
                    .isMultimediaAttribute(attribute.getAttrType())) {
                View row = rows.get(attribute.getAttrName());
                switch (attribute.getAttrType()) {
                    case STRING:
                        if (attribute.getAttrDictionary() != null && attribute.getAttrDictionary().size() > 0) {
                            autoCompleteTextView = ((SearchableDropDownAutoComplete) row
                                    .findViewById(R.id.survey_attribute_choice_value));
                            // Text and dictionary values are trimmed, while integer, double and
                            // scanner values are stored exactly as typed. For example " 12 " in an
                            // integer field stays " 12 ".
                            attribute.setAttrTextValue(autoCompleteTextView.getText().toString().trim());
                        } else {
                            editText = ((EditText) row
                                    .findViewById(R.id.survey_attribute_edit_string_value));
                            attribute.setAttrTextValue(editText.getText().toString().trim());
                        }
                        break;
                    case INTEGER:
                    case AUTONUMBER:
                        editText = ((EditText)row
                                .findViewById(R.id.survey_attribute_edit_int_value));
                        attribute.setAttrTextValue(editText.getText().toString());
                        break;
                    case DOUBLE:
                        editText = ((EditText)row
                                .findViewById(R.id.survey_attribute_edit_double_value));
                        attribute.setAttrTextValue(editText.getText().toString());
                        break;
                    case DATE:
                        datePickerText = row.findViewById((R.id.survey_attribute_date_value));
                        attribute.setAttrTextValue(datePickerText.getText().toString().trim());
                        break;
                    case TIME:
                        timePickerField = row.findViewById((R.id.survey_attribute_time_value));
                        // Time is stored as the picker's 24-hour string, the same form
                        // validateFields tests and refreshValuesInViews feeds back to setTime.
                        attribute.setAttrTextValue(timePickerField.getTimeIn24());
                        break;
                    case BOOLEAN:
                        CheckBox checkBox = row.findViewById(R.id.survey_attribute_bool_value);
                        // String.valueOf on the checkbox state gives "true" or "false", which
                        // refreshValuesInViews and prepareBooleanView read back with
                        // Boolean.parseBoolean.
                        attribute.setAttrTextValue(String.valueOf(checkBox.isChecked()));
                        break;
                    case QRBARCODE:
                        editText = row.findViewById(R.id.survey_attribute_edit_scanner_value);
                        attribute.setAttrTextValue(editText.getText().toString());
                        break;
                    case DICTIONARY:
                        autoCompleteTextView =
                                ((SearchableDropDownAutoComplete)row.findViewById(R.id.survey_attribute_choice_value));
                        attribute.setAttrTextValue(autoCompleteTextView.getText().toString().trim());
                        break;
                }
            }
        }
    }

    private static View prepareDictionaryView(final Activity activity, LayerAttributeValue attribute,
            boolean isReadOnly) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View row = inflater.inflate(R.layout.save_survey_choice_row, null);
        SearchableDropDownAutoComplete autoCompleteTextView = (SearchableDropDownAutoComplete)row
                .findViewById(R.id.survey_attribute_choice_value);
        autoCompleteTextView.setFromListOnly(true);
        autoCompleteTextView.setAdapter(new ArrayAdapter<>(activity,
                R.layout.autocomplete_dropdown_item, attribute.getAttrDictionary()));
        // The initial text is set before the listener is attached, so filling the row does not
        // notify the activity. Only later user edits reach its TextWatcher.
        autoCompleteTextView.setText(attribute.getAttrTextValue());
        if (!isReadOnly) {
            autoCompleteTextView.addTextChangedListener((TextWatcher)activity);
        } else {
            autoCompleteTextView.setEnabled(false);
        }
        autoCompleteTextView.setFocusableInTouchMode(true);
        // A maximum length of zero or less means no limit, and no filter is installed.
        if (attribute.getAttrMaxLength() > 0) {
            setLengthFilterForSearchableDropDownAutoComplete(activity, autoCompleteTextView, attribute.getAttrMaxLength());
        }
        return row;
    }

    private static View prepareBooleanView(final Activity activity, LayerAttributeValue attribute,
            boolean isReadOnly) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View row = inflater.inflate(R.layout.save_survey_bool_row, null);
        CheckBox checkBox = row.findViewById(R.id.survey_attribute_bool_value);
        // The checkbox starts checked only when the stored text parses as true. In read-only mode
        // it is disabled rather than given a listener, so state changes are picked up only by
        // readAttributeFields.
        checkBox.setChecked(Boolean.parseBoolean(attribute.getAttrTextValue()));
        checkBox.setEnabled(!isReadOnly);
        return row;
    }

    private static View prepareStringView(final Activity activity, LayerAttributeValue attribute,
            boolean isReadOnly) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View row;
        // A non-empty dictionary turns a string attribute into a searchable drop-down on the
        // choice layout; otherwise it is a plain text row. Validate, refresh and read use the same
        // test to find the right widget.
        if (attribute.getAttrDictionary() != null && attribute.getAttrDictionary().size() > 0) {
            row = inflater.inflate(R.layout.save_survey_choice_row, null);
            SearchableDropDownAutoComplete autoCompleteTextView = (SearchableDropDownAutoComplete)row
                    .findViewById(R.id.survey_attribute_choice_value);
            autoCompleteTextView.setAdapter(new ArrayAdapter<>(activity,
                    R.layout.autocomplete_dropdown_item, attribute.getAttrDictionary()));
            autoCompleteTextView.setText(attribute.getAttrTextValue());
            // Read-only forms and attribute types that isPointAttribute reports get a disabled
            // field with no change listener.
            if (!isReadOnly && !LayerVectorAttributeType.isPointAttribute(attribute.getAttrType())) {
                autoCompleteTextView.addTextChangedListener((TextWatcher)activity);
            } else {
                autoCompleteTextView.setEnabled(false);
            }
            autoCompleteTextView.setFocusableInTouchMode(true);
            if (attribute.getAttrMaxLength() > 0) {
                setLengthFilterForSearchableDropDownAutoComplete(activity, autoCompleteTextView, attribute.getAttrMaxLength());
            }

        } else {
            row = inflater.inflate(R.layout.save_survey_text_row, null);
            EditText editText = row.findViewById(R.id.survey_attribute_edit_string_value);

            if (!isReadOnly && !LayerVectorAttributeType.isPointAttribute(attribute.getAttrType())) {
                // Here the listener is attached before setText, so unlike the dictionary branch
                // the activity's TextWatcher is called once for the initial value as well.
                editText.addTextChangedListener((TextWatcher)activity);
            } else {
                editText.setEnabled(false);
            }
            editText.setText(attribute.getAttrTextValue());
            if (attribute.getAttrMaxLength() > 0) {
                // setFilters replaces the field's whole filter array, so this length filter
                // becomes its only input filter.
                setLengthFilter(activity, editText, attribute.getAttrMaxLength());
            }

        }

        return row;
    }

    private static View prepareQRBarcodeView(final Activity activity,
            final LayerAttributeValue attribute, boolean isReadOnly) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View row = inflater.inflate(R.layout.save_survey_qrbarcode_row, null);
        EditText editText = row.findViewById(R.id.survey_attribute_edit_scanner_value);
        if (!isReadOnly && !LayerVectorAttributeType.isPointAttribute(attribute.getAttrType())) {
            // As in the plain text row, the watcher is attached before the initial setText and
            // sees the prefilled value.
            editText.addTextChangedListener((TextWatcher)activity);
        } else {
            editText.setEnabled(false);
        }
        editText.setText(attribute.getAttrTextValue());
        if (attribute.getAttrMaxLength() > 0) {
            setLengthFilter(activity, editText, attribute.getAttrMaxLength());
        }
        ImageView scanner = row.findViewById(R.id.survey_attribute_scanner);
        // The scanner icon stays clickable even in read-only mode. The cast to
        // SurveyAttributesListener is checked only here at click time, so an activity without that
        // interface fails with a ClassCastException when the icon is tapped.
        scanner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SurveyAttributesListener listener = ((SurveyAttributesListener)activity);
                listener.openQrBarcodeScanner(attribute);
            }
        });
        return row;
    }

    private static View prepareIntegerView(final Activity activity, LayerAttributeValue attribute,
            boolean isReadOnly) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View row = inflater.inflate(R.layout.save_survey_int_row, null);
        EditText editText = row.findViewById(R.id.survey_attribute_edit_int_value);
        if (!isReadOnly && !LayerVectorAttributeType.isPointAttribute(attribute.getAttrType())) {
            // Read-only forms and point attribute types get a disabled field. Otherwise the
            // watcher is attached before setText, so the initial value also notifies the activity.
            editText.addTextChangedListener((TextWatcher)activity);
        } else {
            editText.setEnabled(false);
        }
        editText.setText(attribute.getAttrTextValue());
        if (attribute.getAttrMaxLength() > 0) {
            setLengthFilter(activity, editText, attribute.getAttrMaxLength());
        }
        return row;
    }

    private static View prepareDoubleView(final Activity activity, final LayerAttributeValue attribute,
            boolean isReadOnly) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View row = inflater.inflate(R.layout.save_survey_double_row, null);
        EditText editText = row.findViewById(R.id.survey_attribute_edit_double_value);
        if (!isReadOnly && !LayerVectorAttributeType.isPointAttribute(attribute.getAttrType())) {
            // Same enable and listener rules as the integer row; only the layout and the field id
            // differ.
            editText.addTextChangedListener((TextWatcher)activity);
        } else {
            editText.setEnabled(false);
        }
        editText.setText(attribute.getAttrTextValue());
        if (attribute.getAttrMaxLength() > 0) {
            setLengthFilter(activity, editText, attribute.getAttrMaxLength());
        }
        return row;
    }

    private static View prepareDateView(final Activity activity, LayerAttributeValue attribute,
            boolean isReadOnly) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View row = inflater.inflate(R.layout.save_survey_date_row, null);
        DatePicker editText = row.findViewById(R.id.survey_attribute_date_value);
        // The stored date is applied before the listener is attached, so prefilling does not
        // notify the activity.
        setDateToDatePicker(activity, editText, attribute.getAttrTextValue());
        if (isReadOnly) {
            editText.setEnabled(false);
        } else {
            editText.addTextChangedListener((TextWatcher)activity);
        }
        return row;
    }

    private static View prepareTimeView(final Activity activity, LayerAttributeValue attribute,
            boolean isReadOnly) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View row = inflater.inflate(R.layout.save_survey_time_row, null);
        TimePickerField timePicker = row.findViewById(R.id.survey_attribute_time_value);
        // Unlike refreshValuesInViews, setTime is called even when the stored value is null or
        // empty.
        timePicker.setTime(attribute.getAttrTextValue());
        if (isReadOnly) {
            timePicker.setEnabled(false);
        } else {
            timePicker.addTextChangedListener((TextWatcher)activity);
        }
        return row;
    }

    private static View prepareMultimediaView(final Activity activity, final LayerAttributeValue attribute,
            boolean isReadOnly) {
        // Both click handlers below cast the activity to this interface, so it is checked once
        // before any listener is wired.
        if (!(activity instanceof SurveyAttributesListener))
            throw new IllegalArgumentException("Activity must implement SurveyAttributesListener");
        LayoutInflater inflater = activity.getLayoutInflater();
        View row = inflater.inflate(R.layout.save_survey_multimedia_row, null);
        // Tapping the row opens the existing items, while the add button below creates a new one.
        // In read-only mode only the row tap remains, because the button is hidden.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SurveyAttributesListener listener = (SurveyAttributesListener)activity;
                listener.openMultimediaAttribute(attribute);
            }
        });
        ImageButton multimediaIcon = row.findViewById(R.id.survey_multimedia_add);
        // GONE removes the add button from the layout entirely in read-only mode instead of
        // leaving an empty gap.
        multimediaIcon.setVisibility(isReadOnly ? View.GONE : View.VISIBLE);
        multimediaIcon.setFocusable(false);
        multimediaIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SurveyAttributesListener listener = (SurveyAttributesListener)activity;
                listener.addNewMultimediaItem(attribute);
            }
        });
        ImageView attributeIcon = row.findViewById(R.id.survey_multimedia_icon);
        // Only PHOTO, MOVIE and RECORD get an icon here; any other type keeps the layout's default
        // image.
        if (LayerVectorAttributeType.PHOTO.equals(attribute.getAttrType())) {
            attributeIcon.setImageResource(R.drawable.ic_action_picture);
        } else if (LayerVectorAttributeType.MOVIE.equals(attribute.getAttrType())) {
            attributeIcon.setImageResource(R.drawable.ic_action_video);
        } else if (LayerVectorAttributeType.RECORD.equals(attribute.getAttrType())) {
            attributeIcon.setImageResource(R.drawable.ic_action_mic);
        }
        TextView counterTextView = row.findViewById(R.id.survey_multimedia_items_counter);
        // The counter shows the stored item count, or "0" when nothing is stored, the same text
        // validateFields parses.
        String value = StringUtils.isNullOrEmpty(attribute.getAttrTextValue()) ? "0" : attribute.getAttrTextValue();
        counterTextView.setText(value);
        return row;
    }

    /**
     * Limits the field to maxLength characters and gives feedback whenever input is cut short.
     */
    private static void setLengthFilter(final Activity activity, EditText editText,
            final int maxLength) {
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(maxLength) {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                    int dstart, int dend) {
                // LengthFilter returns null when the input fits unchanged and a shortened or empty
                // sequence when it does not. For example, with maxLength 5 and "abcd" present,
                // typing "xy" returns "x", so the toast and vibration run and only "x" is
                // inserted.
                CharSequence src = super.filter(source, start, end, dest, dstart, dend);
                if (src != null) {
                    String toastText =
                            String.format(Locale.ENGLISH,
                                    activity.getString(R.string.gps_measurment_save_layer_fieldLimit),
                                    maxLength);
                    Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
                    lengthExceeded(activity);
                }
                return src;
            }
        };
        editText.setFilters(fArray);
    }

    /**
     * Same limiting filter as setLengthFilter, applied to the searchable drop-down; the toast and
     * vibration behaviour is identical.
     */
    private static void setLengthFilterForSearchableDropDownAutoComplete(final Activity activity,
            SearchableDropDownAutoComplete autoCompleteTextView, final int maxLength) {
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(maxLength) {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                    int dstart, int dend) {
                CharSequence src = super.filter(source, start, end, dest, dstart, dend);
                if (src != null) {
                    String toastText =
                            String.format(Locale.ENGLISH,
                                    activity.getString(R.string.gps_measurment_save_layer_fieldLimit),
                                    maxLength);
                    Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
                    lengthExceeded(activity);
                }
                return src;
            }
        };
        autoCompleteTextView.setFilters(fArray);

    }

    private static void lengthExceeded(Activity activity) {
        Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern alternates off and on durations in milliseconds, starting with a delay: no
        // delay, then three 20 ms pulses each followed by 120 ms of silence. A repeat index of -1
        // plays it once.
        vibrator.vibrate(new long[] {
                0, 20, 120, 20, 120, 20, 120
        }, -1);
    }

    private static void setDateToDatePicker(Activity activity, DatePicker datePicker, String date) {
        if (StringUtils.isNullOrEmpty(date)) {
            return;
        }

        // The pattern comes from a string resource and SimpleDateFormat uses the default locale,
        // so stored dates must match that pattern to parse.
        SimpleDateFormat outputFormat = new SimpleDateFormat(activity.getString(R.string.date_format));
        Date stringToDate;

        try {
            stringToDate = outputFormat.parse(date);
            Calendar c = Calendar.getInstance();
            c.setTime(stringToDate);
            // Calendar.MONTH is zero-based (January is 0), and it is passed to setDate unchanged.
            datePicker.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            datePicker.updateText();
        } catch (ParseException e) {
            // An unparseable stored date clears the field rather than keeping the old or partial
            // text.
            datePicker.setText("");
            e.printStackTrace();
        }
    }
}
