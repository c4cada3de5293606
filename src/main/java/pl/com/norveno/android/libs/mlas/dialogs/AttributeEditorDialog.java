/*
 * Shows a dialog for defining or editing one layer attribute: a name, an alias, a required flag, a
 * type picked from a dropdown, a length and, for string or dictionary types, a list of allowed
 * values. onAttach takes the result listener from the host Activity, and onCreateDialog inflates
 * the views and builds the type list. It then fills the fields from the arguments and, when
 * recreated, from the saved state. onShow attaches the text watchers and replaces the save
 * handler. From then on, the watchers and the type selection keep the field errors and the save
 * button's enabled state current. Save runs validateInputs, dismisses the dialog and passes the
 * new AttributeData, the old one and the dict-only flag to the listener.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.LowercaseInputFilter;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.R;

/**
 * The fragment is its own listener for the dialog buttons, type selection, focus changes, dialog
 * show and dictionary edits. The host Activity must implement OnAttributeChangeListener, or
 * onAttach throws.
 */
public class AttributeEditorDialog extends AppCompatDialogFragment
        implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, AttributeDictionaryDialog.OnAttributeValuesChangeListener, DialogInterface.OnShowListener, View.OnFocusChangeListener {

    /**
     * Bundle keys. ATTRIBUTE_VALUES_KEY, OLD_ATTRIBUTE_VALUES_KEY, LAYER_TYPE_KEY and
     * DICT_ONLY_MODE_KEY are read from the arguments. The type, required and dictionary keys are
     * read only from saved state. The layer type and dict-only keys are read from saved state when
     * it exists, and from the arguments otherwise.
     */
    public static final String ATTRIBUTE_VALUES_KEY = "attributeValuesKey";
    public static final String OLD_ATTRIBUTE_VALUES_KEY = "oldAttributeValuesKey";
    public static final String ATTRIBUTE_TYPE_ENUM = "attributeTypeEnum";
    public static final String ATTRIBUTE_TYPE_NAME = "attributeTypeName";
    public static final String ATTRIBUTE_REQUIRED = "attributeRequired";
    public static final String ATTRIBUTE_DICTIONARY = "attributeDictionary";
    public static final String LAYER_TYPE_KEY = "layerTypeKey";
    public static final String DICT_ONLY_MODE_KEY = "dictOnlyModeKey";

    /**
     * Set in onAttach from the host Activity and called only after a successful save.
     */
    private OnAttributeChangeListener mOnAttributeChangeListener;

    private EditText mAttributeName;
    private EditText mAttributeAlias;
    private CheckBox mAttributeRequired;
    private InstantAutoComplete mLayerVectorAttributeType;
    private EditText mAttributeLength;
    private Button mAttributeValues;
    /**
     * Dictionary entries. The list is handed to AttributeDictionaryDialog when it opens and is
     * replaced through onAttributeValuesChange. It is cleared when a type other than string or
     * dictionary is picked.
     */
    private ArrayList<String> mAttributeValuesList;

    private LayerVectorAttributeTypeAdapter mLayerVectorAttributeTypeAdapter;

    /**
     * Stays null until a type is picked from the dropdown, loaded from the arguments, or rebuilt
     * from saved state. Many checks guard against that null.
     */
    private LayerVectorAttributeTypeData mSelectedLayerVectorAttributeType;
    private AlertDialog thisDialog;
    /**
     * Length of the longest dictionary entry, worked out by updateDictLength. The length field may
     * not go below it, so entries "ab" and "abcde" give a minimum of 5.
     */
    private int minAttributeLength = 0;
    private LayerVectorType layerVectorType;

    private Button saveButton;
    private Button cancelButton;
    private AttributeData oldAttribute;

    /**
     * When true, the alias, type, required flag and length are locked. The alias is then not
     * rebuilt from the name, not lowercased and not checked against the database-name rule.
     */
    private boolean dictOnlyEdit = false;

    /**
     * Attached only in onShow, after loadAttributeValues has filled the fields. Because of that,
     * loading a stored name does not overwrite the stored alias.
     */
    private TextWatcher attributeNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!s.toString().isEmpty()) {
                mAttributeName.setError(null);
            }

            if (!dictOnlyEdit) {
                // Every change to the name rewrites the alias from it, so any hand edit to the
                // alias is lost the next time the name is typed. Setting the alias in turn fires
                // attributeAliasLengthWatcher.
                mAttributeAlias.setText(StringUtils.normalizeStringForDb(s.toString()));
            }
        }
    };

    /**
     * Runs the alias length check, which falls through to the length check when the alias fits. It
     * is attached only outside dict-only mode.
     */
    private TextWatcher attributeAliasLengthWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            checkAttributeNameLength(s);
        }
    };

    /**
     * Re-evaluates the length field, the values button and the save button on every edit of the
     * length text.
     */
    private TextWatcher attributeLengthWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            checkAttributeLength(s);
        }
    };

    /**
     * Opens the dictionary editor with the current entries, the current length and whether the
     * type is DICTIONARY. The edited list comes back through onAttributeValuesChange.
     */
    View.OnClickListener onBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AttributeDictionaryDialog newFragment = new AttributeDictionaryDialog();
            if (mAttributeValuesList != null) {
                newFragment.setDictionaryList(mAttributeValuesList);
            }
            Bundle bundle = new Bundle();
            // The values button is enabled only while the length text is non-empty, by
            // refreshEditDictButtonState. That holds when this parse runs.
            bundle.putInt("attributeLengthKey", Integer.valueOf(mAttributeLength.getText().toString()));
            boolean isAttributesIsDictionary = mSelectedLayerVectorAttributeType.layerVectorAttributeType.equals(LayerVectorAttributeType.DICTIONARY);
            bundle.putBoolean("attributesIsDictionary", isAttributesIsDictionary);
            newFragment.setArguments(bundle);
            newFragment.show(getFragmentManager(), "AttributeDictionaryDialog");
        }
    };

    /**
     * The dialog's buttons exist only once it is shown, so the save button is fetched and wired
     * here. Setting an OnClickListener directly on the AlertDialog button replaces its default
     * dismiss-on-click, so invalid input keeps the dialog open.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        saveButton = thisDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInputs()) {
                    // Keeps the soft keyboard from staying up over the Activity after the dialog
                    // closes.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    dismiss();
                    if (mOnAttributeChangeListener != null) {
                        int length;
                        // Only string and dictionary attributes carry a length. For example, an
                        // INTEGER attribute is reported with length 0 whatever the field shows.
                        if (mSelectedLayerVectorAttributeType.layerVectorAttributeType == LayerVectorAttributeType.STRING || mSelectedLayerVectorAttributeType.layerVectorAttributeType == LayerVectorAttributeType.DICTIONARY) {
                            length = Integer.valueOf(mAttributeLength.getText().toString());
                        }
                        else {
                            length = 0;
                        }
                        AttributeData attributeData = new AttributeData(
                                mAttributeName.getText(),
                                mAttributeAlias.getText(),
                                mSelectedLayerVectorAttributeType,
                                length,
                                mAttributeValuesList,
                                mAttributeRequired.isChecked());
                        mOnAttributeChangeListener.onAttributeChange(attributeData, oldAttribute, dictOnlyEdit);
                    }
                }
            }
        });
        cancelButton = thisDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // The watchers call checkAttributeLength, which changes saveButton. They must be attached
        // after saveButton is assigned above, or they would fail on null.
        mAttributeName.addTextChangedListener(attributeNameWatcher);
        if (!dictOnlyEdit) {
            mAttributeAlias.addTextChangedListener(attributeAliasLengthWatcher);
        }
        mAttributeLength.addTextChangedListener(attributeLengthWatcher);
        // Runs both checks once so that the errors and the save button match the values loaded in
        // onCreateDialog.
        checkAttributeNameLength(mAttributeName.getText());
        checkAttributeLength(mAttributeLength.getText());
    }

    /**
     * Only cancel is handled here. The save button's click was taken over in onShow.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (Dialog.BUTTON_NEGATIVE == which) {
            dismiss();
        }
    }

    /**
     * Focus on the length field forces the keyboard up. Focus on the type dropdown hides it, since
     * the type is picked from a list.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (view.getId() == R.id.layer_editor_attribute_length) {
            showKeyboard();
        }
        else if (view.getId() == R.id.layer_editor_attribute_type) {
            hideKeyboard(view);
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        // toggleSoftInput switches the keyboard state rather than only showing it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Builds the view, then fills it in a fixed order: flags, type list, view wiring, argument
     * values, saved state, and finally the AlertDialog with its show listener.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_attribute_editor, null);
        boolean attributeValuesSet = false;
        // Uses saved state when the fragment is being recreated and the arguments otherwise. Both
        // flags must be set before the alias filter and the type list below depend on them.
        loadEditOnlyFlag(savedInstanceState == null ? getArguments() : savedInstanceState);
        loadLayerVectorType(savedInstanceState == null ? getArguments() : savedInstanceState);
        mAttributeName = view.findViewById(R.id.layer_editor_attribute_name);
        mAttributeAlias = view.findViewById(R.id.layer_editor_attribute_alias);
        // Outside dict-only mode, the alias can only hold lowercase text.
        if (!dictOnlyEdit) {
            mAttributeAlias.setFilters(new InputFilter[]{new LowercaseInputFilter()});
        }
        mAttributeRequired = view.findViewById(R.id.required);


        // The order added here is the order shown in the dropdown. The point-only types go between
        // QRBARCODE and DATE.
        List<LayerVectorAttributeTypeData> list = new ArrayList<>();
        list.add(new LayerVectorAttributeTypeData(
                LayerVectorAttributeType.STRING,
                getText(R.string.layer_editor_attribute_type_string)));
        list.add(new LayerVectorAttributeTypeData(
                LayerVectorAttributeType.DICTIONARY,
                getText(R.string.layer_editor_attribute_type_dictionary)));
        list.add(new LayerVectorAttributeTypeData(
                LayerVectorAttributeType.INTEGER,
                getText(R.string.layer_editor_attribute_type_integer)));
        list.add(new LayerVectorAttributeTypeData(
                LayerVectorAttributeType.DOUBLE,
                getText(R.string.layer_editor_attribute_type_double)));
        list.add(new LayerVectorAttributeTypeData(
                LayerVectorAttributeType.AUTONUMBER,
                getText(R.string.layer_editor_attribute_type_autonumber)));
        list.add(new LayerVectorAttributeTypeData(
                LayerVectorAttributeType.QRBARCODE,
                getText(R.string.layer_editor_attribute_type_qrbarcode)));

        // Calling equals on the constant keeps this false, without failing, when no layer type was
        // passed.
        if (LayerVectorType.POINT.equals(layerVectorType) && AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(AppFeatureState.ENABLED)) {
            list.add(new LayerVectorAttributeTypeData(
                    LayerVectorAttributeType.HEIGHT_ABOVE_SEA_LEVEL,
                    getText(R.string.layer_editor_attribute_type_height_above_sea_level)));
            list.add(new LayerVectorAttributeTypeData(
                    LayerVectorAttributeType.HEIGHT_OF_GEOID,
                    getText(R.string.layer_editor_attribute_type_height_of_geoid)));
            list.add(new LayerVectorAttributeTypeData(
                    LayerVectorAttributeType.X_PROJECT,
                    getText(R.string.layer_editor_attribute_type_x_project)));
            list.add(new LayerVectorAttributeTypeData(
                    LayerVectorAttributeType.Y_PROJECT,
                    getText(R.string.layer_editor_attribute_type_y_project)));
            list.add(new LayerVectorAttributeTypeData(
                    LayerVectorAttributeType.LONGITUDE,
                    getText(R.string.layer_editor_attribute_type_longitude)));
            list.add(new LayerVectorAttributeTypeData(
                    LayerVectorAttributeType.LATITUDE,
                    getText(R.string.layer_editor_attribute_type_latitude)));
            list.add(new LayerVectorAttributeTypeData(
                    LayerVectorAttributeType.PDOP,
                    getText(R.string.layer_editor_attribute_type_pdop)));
            list.add(new LayerVectorAttributeTypeData(
                    LayerVectorAttributeType.HRMS,
                    getText(R.string.layer_editor_attribute_type_hrms)));
            list.add(new LayerVectorAttributeTypeData(
                    LayerVectorAttributeType.VRMS,
                    getText(R.string.layer_editor_attribute_type_vrms)));
            list.add(new LayerVectorAttributeTypeData(
                    LayerVectorAttributeType.FIXED_SATS,
                    getText(R.string.layer_editor_attribute_type_fixed_sats)));
        }

        list.add(new LayerVectorAttributeTypeData(
                LayerVectorAttributeType.DATE,
                getText(R.string.layer_editor_attribute_type_date)));
        list.add(new LayerVectorAttributeTypeData(
                LayerVectorAttributeType.TIME,
                getText(R.string.layer_editor_attribute_type_time)));
        list.add(new LayerVectorAttributeTypeData(
                LayerVectorAttributeType.PHOTO,
                getText(R.string.layer_editor_attribute_type_photo)));
        list.add(new LayerVectorAttributeTypeData(
                LayerVectorAttributeType.MOVIE,
                getText(R.string.layer_editor_attribute_type_movie)));
        list.add(new LayerVectorAttributeTypeData(
                LayerVectorAttributeType.RECORD,
                getText(R.string.layer_editor_attribute_type_record)));

        mLayerVectorAttributeTypeAdapter = new LayerVectorAttributeTypeAdapter(
                getActivity().getLayoutInflater());
        mLayerVectorAttributeTypeAdapter.setAttrTypes(list);
        mLayerVectorAttributeType = (InstantAutoComplete) view
                .findViewById(R.id.layer_editor_attribute_type);
        mLayerVectorAttributeType.setAdapter(mLayerVectorAttributeTypeAdapter);
        mLayerVectorAttributeType.setOnFocusChangeListener(this);
        mLayerVectorAttributeType.setOnItemClickListener(this);
        mAttributeLength = view.findViewById(R.id.layer_editor_attribute_length);
        mAttributeLength.setOnFocusChangeListener(this);
        mAttributeValues = view.findViewById(R.id.layer_editor_attribute_values);
        mAttributeValues.setOnClickListener(onBtnClickListener);

        // The arguments are read again even on recreation. The saved-state block after them then
        // overrides the type, the required flag and the dictionary.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey(ATTRIBUTE_VALUES_KEY)) {
                AttributeData attributeData = bundle.getParcelable(ATTRIBUTE_VALUES_KEY);
                if (attributeData != null) {
                    loadAttributeValues(attributeData);
                    // loadAttributeValues already called refreshEditState, so the later call at
                    // the end is skipped.
                    attributeValuesSet = true;
                }
            }
            if (bundle.containsKey(OLD_ATTRIBUTE_VALUES_KEY)) {
                AttributeData oldAttributeData = bundle.getParcelable(OLD_ATTRIBUTE_VALUES_KEY);
                if (oldAttributeData != null) {
                    // This key overrides the oldAttribute that loadAttributeValues set from
                    // ATTRIBUTE_VALUES_KEY. When both are given, the listener receives this one as
                    // the old value.
                    oldAttribute = oldAttributeData;
                }
            }
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ATTRIBUTE_TYPE_ENUM) && savedInstanceState.containsKey(ATTRIBUTE_TYPE_NAME)) {
                // The type is rebuilt from its enum and saved display label, because
                // LayerVectorAttributeTypeData itself is not stored in the bundle.
                mSelectedLayerVectorAttributeType = new LayerVectorAttributeTypeData((LayerVectorAttributeType) savedInstanceState.getSerializable(ATTRIBUTE_TYPE_ENUM), savedInstanceState.getString(ATTRIBUTE_TYPE_NAME));
                mLayerVectorAttributeType.setText(mSelectedLayerVectorAttributeType.name);
                refreshEditState();
            }
            mAttributeRequired.setChecked(savedInstanceState.getBoolean(ATTRIBUTE_REQUIRED, false));
            if (savedInstanceState.containsKey(ATTRIBUTE_DICTIONARY)) {
                mAttributeValuesList = savedInstanceState.getStringArrayList(ATTRIBUTE_DICTIONARY);
                // A restored dictionary must also restore the minimum length derived from it.
                updateDictLength(mAttributeValuesList);
            }
        }

        thisDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.layer_editor_attribute_dialog_title)
                .setPositiveButton(R.string.save, this)
                .setNegativeButton(R.string.cancel, this)
                .setView(view)
                .create();
        // Touching outside the dialog does not close it, so typed input is not lost by accident.
        thisDialog.setCanceledOnTouchOutside(false);

        // For a new attribute this disables the length field and the values button until a type is
        // picked, because the selected type is still null.
        if (!attributeValuesSet) {
            refreshEditState();
        }

        thisDialog.setOnShowListener(this);

        return thisDialog;
    }

    /**
     * Leaves dictOnlyEdit at false when the bundle is null or lacks the key.
     */
    private void loadEditOnlyFlag(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(DICT_ONLY_MODE_KEY)) {
            dictOnlyEdit = savedInstanceState.getBoolean(DICT_ONLY_MODE_KEY);
        }
    }

    /**
     * Leaves layerVectorType null when the bundle is null or lacks the key. In that case the
     * point-only types are not offered.
     */
    private void loadLayerVectorType(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(LAYER_TYPE_KEY)) {
            layerVectorType = (LayerVectorType) savedInstanceState.getSerializable(LAYER_TYPE_KEY);
        }
    }

    /**
     * Compares the given text with the max length from the attribute_name_max_length string
     * resource, parsed as an int. For example, with a max of 10, an 11-character text disables
     * save and sets an error on the alias.
     */
    private void checkAttributeNameLength(Editable s) {
        int alias_max_length = Integer.valueOf(getString(R.string.attribute_name_max_length));
        if (s.toString().length() > alias_max_length) {
            // When the alias fits, the length check below decides the button state.
            saveButton.setEnabled(false);
            mAttributeAlias.setError(
                    String.format(Locale.ENGLISH, getString(R.string.layer_editor_attribute_name_length_too_long), alias_max_length));
        } else {
            mAttributeAlias.setError(null);
            checkAttributeLength(mAttributeLength.getText());
        }
    }

    /**
     * Checks, in this order: empty text, above the resource maximum, below minAttributeLength, and
     * an alias that is too long. The first check that fails sets the error and disables save. Only
     * if all pass is the button enabled.
     */
    private void checkAttributeLength(Editable s) {
        // Runs first, so the values button follows whether the length text is empty, whatever the
        // outcome below.
        refreshEditDictButtonState();

        String stringLength = s.toString();
        if (StringUtils.isNullOrEmpty(stringLength)) {
            if (minAttributeLength == 0) {
                mAttributeLength.setError(null);
                saveButton.setEnabled(true);
                return;
            } else {
                // An empty field becomes "0" when a dictionary minimum exists. With a minimum of 5
                // it then fails the too-short branch instead of being accepted.
                stringLength = "0";
            }
        }

        int attr_max_length = Integer.valueOf(getString(R.string.attribute_max_length));
        if (Integer.valueOf(stringLength) > attr_max_length) {
            saveButton.setEnabled(false);
            mAttributeLength
                    .setError(String.format(Locale.ENGLISH, getString(R.string.layer_editor_attribute_length_too_long),
                            attr_max_length));
        } else if (Integer.valueOf(stringLength) < minAttributeLength) {
            saveButton.setEnabled(false);
            mAttributeLength
                    .setError(String.format(Locale.ENGLISH, getString(R.string.layer_editor_attribute_length_too_short),
                            minAttributeLength));
        } else if (mAttributeAlias.getText().toString().length()
                > Integer.valueOf(getString(R.string.attribute_name_max_length))) {
            saveButton.setEnabled(false);
        } else {
            mAttributeLength.setError(null);
            saveButton.setEnabled(true);
        }
    }


    /**
     * Stores the selection as its display label plus enum, together with the dictionary, required
     * flag, layer type and dict-only flag. onCreateDialog reads these back when the fragment is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mSelectedLayerVectorAttributeType != null) {
            outState.putString(ATTRIBUTE_TYPE_NAME, mSelectedLayerVectorAttributeType.name.toString());
            outState
                    .putSerializable(ATTRIBUTE_TYPE_ENUM,
                            mSelectedLayerVectorAttributeType.layerVectorAttributeType);
        }
        // An empty dictionary is saved too, so on restore it replaces the list set from the
        // arguments.
        if (mAttributeValuesList != null) {
            outState.putStringArrayList(ATTRIBUTE_DICTIONARY, mAttributeValuesList);
        }
        outState.putParcelable(OLD_ATTRIBUTE_VALUES_KEY, this.oldAttribute);
        outState.putSerializable(LAYER_TYPE_KEY, this.layerVectorType);
        outState.putBoolean(ATTRIBUTE_REQUIRED, mAttributeRequired.isChecked());
        outState.putBoolean(DICT_ONLY_MODE_KEY, dictOnlyEdit);
        super.onSaveInstanceState(outState);
    }

    /**
     * Prefills every field from an existing attribute and records it as the old value. It runs
     * from onCreateDialog before the watchers are attached, so setting the name here does not
     * rewrite the alias.
     */
    private void loadAttributeValues(AttributeData attributeData) {
        this.oldAttribute = attributeData;
        mAttributeName.setText(attributeData.name);
        mAttributeAlias.setText(attributeData.alias);
        mLayerVectorAttributeType.setText(attributeData.type.name);
        mSelectedLayerVectorAttributeType = attributeData.type;
        mAttributeLength.setText(String.valueOf(attributeData.length));
        mAttributeRequired.setChecked(attributeData.required);

        if (attributeData.values != null) {
            // Copies the entries into a new list, so clearing or editing the dictionary here does
            // not change the list held by the passed AttributeData.
            mAttributeValuesList = new ArrayList<>(attributeData.values);
            updateDictLength(mAttributeValuesList);
        }

        refreshEditState();
    }

    /**
     * Applies the picked type. For string or dictionary, focus moves to the length field, which
     * raises the keyboard through onFocusChange. For any other type, the length, dictionary and
     * minimum are reset.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mSelectedLayerVectorAttributeType = mLayerVectorAttributeTypeAdapter
                .getLayerVectorAttributeTypeData(position);
        refreshEditState();
        mLayerVectorAttributeType.setError(null);
        if (mSelectedLayerVectorAttributeType.layerVectorAttributeType.equals(LayerVectorAttributeType.STRING)
                || mSelectedLayerVectorAttributeType.layerVectorAttributeType.equals(LayerVectorAttributeType.DICTIONARY)) {
            mAttributeLength.requestFocus();
        } else {
            // This setText fires the length watcher while minAttributeLength still holds the old
            // value. With an old minimum of 5, the field reads as "0", gets a too-short error and
            // disables save. The lines after it clear that error and set save from the alias
            // length alone.
            mAttributeLength.setText("");
            if (mAttributeAlias.getText().toString().length()
                    > Integer.valueOf(getString(R.string.attribute_name_max_length))) {
                saveButton.setEnabled(false);
            } else {
                saveButton.setEnabled(true);
            }
            mAttributeLength.setError(null);
            if (mAttributeValuesList != null) {
                mAttributeValuesList.clear();
            }
            minAttributeLength = 0;
        }
    }

    /**
     * Sets which fields may be edited. Dict-only mode locks the alias, type and required flag. The
     * length is editable only for string or dictionary types. Types accepted by isPointAttribute
     * are forced to required, with their length and values locked.
     */
    private void refreshEditState() {
        mAttributeAlias.setEnabled(!dictOnlyEdit);
        mLayerVectorAttributeType.setEnabled(!dictOnlyEdit);
        mAttributeRequired.setEnabled(!dictOnlyEdit);

        if (null != mSelectedLayerVectorAttributeType &&
                (LayerVectorAttributeType.STRING == mSelectedLayerVectorAttributeType.layerVectorAttributeType ||
                        LayerVectorAttributeType.DICTIONARY == mSelectedLayerVectorAttributeType.layerVectorAttributeType)) {
            mAttributeLength.setEnabled(!dictOnlyEdit);
            refreshEditDictButtonState();
        } else {
            mAttributeLength.setEnabled(false);
            mAttributeValues.setEnabled(false);
        }
        if (null != mSelectedLayerVectorAttributeType && LayerVectorAttributeType.isPointAttribute(mSelectedLayerVectorAttributeType.layerVectorAttributeType)) {
            mAttributeLength.setEnabled(false);
            mAttributeRequired.setChecked(true);
            mAttributeRequired.setEnabled(false);
            mAttributeValues.setEnabled(false);
        }
    }

    /**
     * Enables the values button for string or dictionary types once a length is entered. It
     * ignores dictOnlyEdit, so in that mode the dictionary stays editable while the other fields
     * are locked.
     */
    private void refreshEditDictButtonState() {
        if (null != mSelectedLayerVectorAttributeType &&
                (LayerVectorAttributeType.STRING.equals(mSelectedLayerVectorAttributeType.layerVectorAttributeType) ||
                        LayerVectorAttributeType.DICTIONARY.equals(mSelectedLayerVectorAttributeType.layerVectorAttributeType)) &&
                !StringUtils.isNullOrEmpty(mAttributeLength.getText().toString())) {

            mAttributeValues.setEnabled(true);
        } else {
            mAttributeValues.setEnabled(false);
        }
    }

    /**
     * Called with the list edited in AttributeDictionaryDialog. It replaces the current list,
     * recomputes the minimum length and re-runs validation so the field errors update.
     */
    @Override
    public void onAttributeValuesChange(ArrayList<String> values) {
        mAttributeValuesList = values;
        updateDictLength(values);
        validateInputs();
    }

    /**
     * Sets minAttributeLength to the longest entry length. For example, ["a", "abc", "ab"] gives
     * 3, and a null or empty list gives 0.
     */
    private void updateDictLength(List<String> values) {
        minAttributeLength = 0;
        if (values != null) {
            for (String value : values) {
                if (minAttributeLength < value.length()) {
                    minAttributeLength = value.length();
                }
            }
        }
    }

    private boolean isValidName(String value) {
        return StringUtils.isStringEligibleForDb(value);
    }


    /**
     * Checks every field without stopping at the first failure, so all errors show at once. The
     * result is true only when each check passes. The dictionary check adds a toast because an
     * error on a Button can be hard to see.
     */
    private boolean validateInputs() {

        boolean isValid = true;

        if (mAttributeName.getText().toString().isEmpty()) {
            mAttributeName.setError(getString(R.string.empty_value_error));
            isValid = false;
        }

        if (mAttributeAlias.getText().toString().isEmpty()) {
            mAttributeAlias.setError(getString(R.string.empty_value_error));
            isValid = false;
        } else {
            // In dict-only mode the alias is locked, so only its presence is checked, not the
            // database-name rule.
            if (!dictOnlyEdit && !isValidName(mAttributeAlias.getText().toString())) {
                mAttributeAlias.setError(getString(R.string.invalid_attribute_name_value));
                isValid = false;
            } else {
                mAttributeAlias.setError(null);
            }
        }

        if (mLayerVectorAttributeType.getText().toString().isEmpty()) {
            mLayerVectorAttributeType.setError(getString(R.string.empty_value_error));
            isValid = false;
        } else {
            mLayerVectorAttributeType.setError(null);
        }

        if (mSelectedLayerVectorAttributeType != null
                && mSelectedLayerVectorAttributeType.layerVectorAttributeType == LayerVectorAttributeType.STRING) {

            if (mAttributeLength.getText().toString().isEmpty()) {
                mAttributeLength.setError(getString(R.string.empty_value_error));
                isValid = false;
            } else if (Integer.valueOf(mAttributeLength.getText().toString()) == 0) {
                mAttributeLength.setError(getString(R.string.layer_editor_attribute_length_error_zero));
                isValid = false;
            }
        } else {
            // Clears the length error for every non-string type. The dictionary block below may
            // set it again.
            mAttributeLength.setError(null);
        }

        if (null != mSelectedLayerVectorAttributeType &&
                LayerVectorAttributeType.DICTIONARY.equals(mSelectedLayerVectorAttributeType.layerVectorAttributeType)) {
            if (mAttributeLength.getText().toString().isEmpty()) {
                mAttributeLength.setError(getString(R.string.empty_value_error));
                isValid = false;
            } else if (Integer.valueOf(mAttributeLength.getText().toString()) == 0) {
                mAttributeLength.setError(getString(R.string.layer_editor_attribute_length_error_zero));
                isValid = false;
            } else {
                // A dictionary type needs at least one entry. The length checks above must pass
                // before this is reached.
                if (null == mAttributeValuesList || mAttributeValuesList.size() < 1) {
                    mAttributeValues.setError(getString(R.string.layer_editor_attribute_dictionary_zero_items_error));
                    int[] location = new int[2];
                    mAttributeValues.getLocationOnScreen(location);
                    Toast toast = Toast.makeText(getActivity(),
                            R.string.layer_editor_attribute_dictionary_zero_items_error, Toast.LENGTH_LONG);
                    // Places the toast at the values button's vertical position on screen,
                    // horizontally centred.
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, location[1]);
                    toast.show();
                    isValid = false;
                } else {
                    mAttributeValues.setError(null);
                }
            }
        }

        return isValid;
    }

    /**
     * The listener is bound before super.onAttach. A host that does not implement it stops
     * attachment with an exception.
     */
    @Override
    public void onAttach(Activity activity) {
        if ((activity instanceof OnAttributeChangeListener)) {
            setOnAttributeChangeListener((OnAttributeChangeListener) activity);
        } else {
            throw new IllegalStateException(
                    "Activity have to implement OnAttributeValuesChangeListener");
        }
        super.onAttach(activity);
    }

    private void setOnAttributeChangeListener(OnAttributeChangeListener onAttributeChangeListener) {
        this.mOnAttributeChangeListener = onAttributeChangeListener;
    }

    /**
     * returned attribute data
     */
    public static class AttributeData implements Parcelable {
        /**
         * Field values as they were when the attribute was saved. writeToParcel and readFromParcel
         * handle them in the same fixed order, and the two must be changed together.
         */
        public CharSequence name;
        public CharSequence alias;
        public LayerVectorAttributeTypeData type;
        public int length;
        public List<String> values;
        public boolean required;

        public AttributeData(CharSequence name, CharSequence alias,
                             LayerVectorAttributeTypeData type, int length, List<String> values, boolean required) {
            super();
            this.name = name;
            this.alias = alias;
            this.type = type;
            this.length = length;
            this.values = values;
            this.required = required;
        }

        /**
         * Rebuilds an instance by reading the fields in the order writeToParcel wrote them.
         */
        public AttributeData(Parcel src) {
            readFromParcel(src);
        }

        public static final Parcelable.Creator<AttributeData> CREATOR = new Parcelable.Creator<AttributeData>() {
            public AttributeData createFromParcel(Parcel in) {
                return new AttributeData(in);
            }

            public AttributeData[] newArray(int size) {
                return new AttributeData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The type is written as its display label plus its index field. readFromParcel turns that
         * index back into a type by position in LayerVectorAttributeType.values().
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name.toString());
            dest.writeString(alias.toString());
            dest.writeString(type.name.toString());
            dest.writeInt(type.layerVectorAttributeType.index);
            dest.writeInt(length);
            dest.writeList(values);
            // Parcel has no boolean write here, so the flag is stored as 1 or 0 and read back by
            // comparing with 1.
            dest.writeInt(required ? 1 : 0);
        }

        /**
         * Must read in exactly the order writeToParcel writes. The values are read into a fresh
         * ArrayList, not kept as the writer's list instance.
         */
        public void readFromParcel(Parcel src) {
            name = src.readString();
            alias = src.readString();
            String typeName = src.readString();
            int typeIndex = src.readInt();
            type = new LayerVectorAttributeTypeData(LayerVectorAttributeType.values()[typeIndex], typeName);
            length = src.readInt();
            values = new ArrayList<>();
            src.readList(values, String.class.getClassLoader());
            required = src.readInt() == 1;
        }

    }


    /**
     * Pairs a type enum with its localized label. toString returns the label, which is the text
     * the dropdown puts into the field when an item is picked.
     */
    public static class LayerVectorAttributeTypeData {
        public LayerVectorAttributeType layerVectorAttributeType;
        public CharSequence name;

        public LayerVectorAttributeTypeData(LayerVectorAttributeType attrType,
                                            CharSequence name) {
            this.layerVectorAttributeType = attrType;
            this.name = name;
        }

        @Override
        public String toString() {
            return name.toString();
        }
    }

    /**
     * Caches the row's TextView in the view's tag so recycled rows skip the lookup.
     */
    private static class LayerVectorAttributeTypeViewHolder {
        public TextView title;
    }

    /**
     * The dropdown always lists the full type list. Its filter computes nothing and only
     * re-notifies, so typed text does not narrow the choices.
     */
    private class LayerVectorAttributeTypeAdapter extends BaseAdapter implements Filterable {

        private List<LayerVectorAttributeTypeData> LayerVectorAttributeTypes = null;
        private LayoutInflater mInflater;

        public LayerVectorAttributeTypeAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        public void setAttrTypes(List<LayerVectorAttributeTypeData> values) {
            LayerVectorAttributeTypes = values;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Reports no rows until setAttrTypes has supplied a list.
            return LayerVectorAttributeTypes == null ? 0 : LayerVectorAttributeTypes.size();
        }

        public LayerVectorAttributeTypeData getLayerVectorAttributeTypeData(int position) {
            return LayerVectorAttributeTypes.get(position);
        }

        @Override
        public Object getItem(int position) {
            return LayerVectorAttributeTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, since the entries have no ids of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayerVectorAttributeTypeViewHolder holder;
            if (convertView == null) {
                holder = new LayerVectorAttributeTypeViewHolder();
                // The inflated dropdown_item layout's root is used directly as the TextView, as
                // the cast on the next line requires.
                convertView = mInflater.inflate(R.layout.autocomplete_dropdown_item, null);
                holder.title = (TextView) convertView;
                convertView.setTag(holder);
            } else {
                holder = (LayerVectorAttributeTypeViewHolder) convertView.getTag();
            }
            LayerVectorAttributeTypeData layerVectorAttributeTypes = getLayerVectorAttributeTypeData(position);
            holder.title.setText(layerVectorAttributeTypes.name);
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    // Ignores the results and only refreshes, so the full list is shown again for
                    // any constraint.
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // No filtering is done, and the null result is not read by publishResults.
                    return null;
                }
            };
        }
    }


    /**
     * Listener to get data from dialog
     */
    public interface OnAttributeChangeListener {
        /**
         * Called once per successful save. oldAttribute is the value from the arguments, or null
         * when none was given. dictOnlyEdit tells whether only the dictionary could be changed.
         */
        void onAttributeChange(AttributeData newAttribute, AttributeData oldAttribute, boolean dictOnlyEdit);
    }
}
