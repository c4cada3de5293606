/*
 * Lets the user define a vector measurement layer, either creating a new one or editing an
 * existing one: its display name, table alias, geometry type, group, EPSG code and attribute list.
 * For a new layer, saving validates the form, appends general and geometry attributes, and runs
 * CreateTableTask, which writes the metadata rows, style, map layer and data tables. For an
 * existing layer, fillFields loads the stored definition and locks every field except the name and
 * attributes, and saving runs AlterTableTask, which renames the layer and rewrites only the
 * attributes the adapter marked as changed. AttributeAdapter keeps the attribute list together
 * with the positions of added or modified rows, and attributeEditMode, set just before the
 * attribute dialog opens, tells onAttributeChange whether the dialog's result replaces a row or
 * adds one. A running save task is handed to the next activity instance across configuration
 * changes and re-bound there with setActivity.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog.OnEPSGPickedHandler;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.lang.LowercaseInputFilter;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.commons.views.EmptyTextWatcher;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.commons.views.MarqueeTextView;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mlas.activities.TaxusCompatOrmLiteActivity;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeDictionaryDialog;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.AttributeData;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.LayerVectorAttributeTypeData;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.OnAttributeChangeListener;
import pl.com.norveno.android.libs.mlas.dialogs.MapEPSGPickerDialog;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.SldHelper;

/**
 * Activity used to create or edit a measurement layer: its name, alias, type, group, EPSG code and attributes.
 */
public class LayerEditorActivity extends TaxusCompatOrmLiteActivity<MetaDatabaseHelper> implements
		OnClickListener, OnItemClickListener, OnEPSGPickedHandler, OnAttributeChangeListener {
	
	private static final String TAG = "LayerEditorActivity";
	
	private static final boolean DEBUG = false;
	
	/**
	 * Intent extra holding the MapLayer id that fillFields loads in edit mode; onCreate passes -1
	 * when the extra is missing.
	 */
	public static final String LAYER_ID = "layerId";
	
	/**
	 * Intent extra that switches the form to editing an existing layer; when absent, a new layer
	 * is created.
	 */
	public static final String LAYER_EDIT_MODE_KEY = "layerEditModeKey";
	
	/**
	 * Key for the serialized LayerVectorType, used both in saved instance state and in the
	 * arguments handed to AttributeEditorDialog.
	 */
	public static final String LAYER_TYPE_KEY = "layerTypeKey";
	
	/**
	 * Saved-state key for the full attribute list currently shown in the table.
	 */
	private static final String ATTRIBUTE_LIST_KEY = "attributeListKey";
	
	/**
	 * Saved-state key for the attributes that were loaded from the database, which the row action
	 * dialog must not offer to remove.
	 */
	private static final String ATTRIBUTE_LIST_KEY_UNDELETABLE = "attributeListKey_undeletable";

	public static final String ATTRIBUTE_EDIT_MODE_KEY = "attributeEditModeKey";
	
	/**
	 * Saved-state key for the adapter's list of positions of added or modified attributes.
	 */
	private static final String CHANGED_ATTRIBUTE_IDS_KEY = "newAttributeListKey";
	
	/**
	 * Saved-state key for the selected EPSG code, stored as a plain int.
	 */
	public static final String SRS_KEY = "srsKey";
	
	/**
	 * onEPSGPicked writes this prefix before the code on the EPSG button, and validateInputs
	 * treats a button text without it as "no code chosen".
	 */
	public static final String EPSG_PREFIX = "EPSG:";
	
	/**
	 * Row actions for a tapped attribute; the title resources double as action identifiers, since
	 * prepareActionItems drops the entry whose title is remove and showActionDialog dispatches on
	 * titleResource.
	 */
	private static final ActionItem[] actionItemsAttribute = new ActionItem[] {
			new ActionItem(R.drawable.common_pencil, R.string.edit),
			new ActionItem(R.drawable.ic_delete_grey, R.string.remove)
		};

	private EditText mLayerName;
	private EditText mLayerAlias;
	private InstantAutoComplete mLayerType;
	private InstantAutoComplete mLayerGroup;
	private Button mLayerEpsg;
	private ListView mAttrList;

	/**
	 * Suggestions for the group field; it starts empty and is filled when requestLayerGroups
	 * finishes its background query.
	 */
	private ArrayAdapter<String> mLayerGroupAdapter;
	/**
	 * Owns the attribute list shown in the table and tracks which positions were added or changed.
	 */
	private AttributeAdapter mAttrListAdapter;
	/**
	 * Read from the intent in onCreate; it decides which fields are enabled, how
	 * AttributeAdapter.modAttribute behaves, and which save task runs.
	 */
	private boolean layerEditMode = false;
	/**
	 * Fetched in onCreate and used on a background thread by requestLayerGroups.
	 */
	private Dao<LayerVector, Integer> layerVectorDao;
	/**
	 * MapLayer id set by fillFields and handed to AlterTableTask; it is only meaningful in edit
	 * mode.
	 */
	private int layerId;

	private LayerTypeAdapter mLayerTypeAdapter;
	private ImageButton mAddButton;

	/**
	 * Chosen geometry type, set by a dropdown click, by fillFields or by onRestoreInstanceState;
	 * for a new layer it stays null until the user picks one.
	 */
	private LayerTypeData mSelectedLayerType;
	/**
	 * Set by showAttributeEditor just before the dialog opens and read by onAttributeChange: true
	 * means the result replaces an existing row, false means it is added as a new one.
	 */
	private boolean attributeEditMode;
	
	/**
	 * Stays 0 until onEPSGPicked runs; it is the code passed to CreateTableTask for the geometry
	 * table.
	 */
	private int mSelectedEpsg = 0;
	
	/**
	 * The running save task; onRetainCustomNonConfigurationInstance hands it to the recreated
	 * activity so its result still reaches a live screen.
	 */
	private AsyncTaskConfigChange asyncTask = null;

	/**
	 * Attributes loaded from the database for an existing layer; onItemClick compares aliases
	 * against this list to hide the remove action.
	 */
	List<AttributeData> mAttributesUndeletable = new ArrayList<AttributeData>();
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with LocaleManager's resources before any layout or string is
		// loaded, so the whole screen uses the selected language.
		super.attachBaseContext(LocaleManager.updateResources(newBase));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		// Read before any view is set up, because setEditMode, the AttributeAdapter constructor
		// and the alias watcher all depend on it.
		layerEditMode = intent.getBooleanExtra(LAYER_EDIT_MODE_KEY, false);

		try {
			// Failing to get the DAO is treated as fatal, since the group query and the rest of
			// the form rely on it.
			layerVectorDao = getHelper().getDaoFor(LayerVector.class);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		
		setContentView(R.layout.activity_layer_editor);
		setTitle(R.string.edit_measurement_layer_title);
		
		mLayerName = findViewById(R.id.layer_editor_layer_name);
		mLayerName.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				//do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				//do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clears the error that validateInputs set once the user types a non-empty name.
				if (!s.toString().isEmpty()) {
					mLayerName.setError(null);
				}
				// For a new layer the alias follows the name through
				// StringUtils.normalizeStringForDb, so any change to the name overwrites a
				// hand-typed alias; in edit mode the alias is the stored table name and is left
				// alone.
				if (!layerEditMode) {
					mLayerAlias.setText(StringUtils.normalizeStringForDb(s.toString()));
				}
			}
		});
		mLayerAlias = findViewById(R.id.layer_editor_layer_alias);
		// Every edit to the alias goes through LowercaseInputFilter before it reaches the text.
		mLayerAlias.setFilters(new InputFilter[] {
			    new LowercaseInputFilter()
			});
		mLayerAlias.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				//do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				//do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clears the error that validateInputs set once the alias is non-empty; a later
				// save rechecks its validity.
				if (!s.toString().isEmpty()) {
					mLayerAlias.setError(null);
				}
			}
		});
		
		// The order of these three entries fixes the dropdown positions that onItemClick reads
		// back through getLayerTypeData.
		List<LayerTypeData> layerTypeList = new ArrayList<LayerTypeData>();
		layerTypeList.add(new LayerTypeData(LayerVectorType.POINT, getText(R.string.layer_editor_layer_type_point)));
		layerTypeList.add(new LayerTypeData(LayerVectorType.LINE, getText(R.string.layer_editor_layer_type_line)));
		layerTypeList.add(new LayerTypeData(LayerVectorType.POLYGON, getText(R.string.layer_editor_layer_type_polygon)));
		
		mLayerTypeAdapter = new LayerTypeAdapter();
		mLayerTypeAdapter.setLayerTypes(layerTypeList);
		
		mLayerType = findViewById(R.id.layer_editor_layer_type);
		mLayerType.setAdapter(mLayerTypeAdapter);
		// A dropdown pick reaches onItemClick's else branch, which stores the chosen
		// LayerTypeData.
		mLayerType.setOnItemClickListener(this);		
		mLayerType.addTextChangedListener(new EmptyTextWatcher(mLayerType, getString(R.string.empty_value_error)));
		
		mLayerGroupAdapter = new ArrayAdapter<String>(this, R.layout.autocomplete_dropdown_item, new ArrayList<String>());
		mLayerGroup = findViewById(R.id.layer_editor_layer_group);
		mLayerGroup.setAdapter(mLayerGroupAdapter);
		// The group list loads asynchronously; until onPostExecute fills the adapter, the field
		// offers no suggestions.
		requestLayerGroups();
				
		mLayerEpsg = findViewById(R.id.layer_editor_layer_epsg);
		mLayerEpsg.setOnClickListener(this);
		mLayerEpsg.setEnabled(isEpsgChangePossible());
				
		// Boolean.valueOf yields true only for the text "true" in any letter case, so any other
		// resource value hides the group row.
		Boolean isGroupEnabled = Boolean.valueOf(getString(R.string.layer_editor_activity_config_group_visible));
		if (!isGroupEnabled) {
			findViewById(R.id.layer_editor_layer_group_layout).setVisibility(View.GONE);
		}
		
		mAddButton = findViewById(R.id.layer_attribute_add_button);
		mAddButton.setOnClickListener(this);
		// The adapter receives the edit mode so that modAttribute can forbid alias changes on an
		// existing layer.
		mAttrListAdapter = new AttributeAdapter(layerEditMode);
		mAttrList = findViewById(R.id.layer_attribute_table);
		mAttrList.setAdapter(mAttrListAdapter);
		mAttrList.setOnItemClickListener(this);

		Button button;
		
		button = findViewById(R.id.cancel);
		button.setOnClickListener(this);

		button = findViewById(R.id.save);
		button.setOnClickListener(this);

		// Must run after all views are looked up, because it enables or disables the alias, type,
		// group and EPSG fields.
		setEditMode();

		if (layerEditMode) {
			fillFields(intent.getIntExtra(LAYER_ID, -1));
		}
		// Defaults are applied only on first creation of a new layer. On recreation,
		// onRestoreInstanceState puts back the saved EPSG instead.
		if (savedInstanceState == null && !layerEditMode) {
			setDefaultFormInputs();
		}
		
		// A save task retained from the previous instance is re-bound here, so its onPostExecute
		// dismisses the dialog and finishes this instance rather than the destroyed one.
		final Object lastConfig = getLastCustomNonConfigurationInstance();
		if (lastConfig != null) {
			asyncTask = (AsyncTaskConfigChange) lastConfig;
			asyncTask.setActivity(this);
		}
	}

	/**
	 * Takes the code from getLastPickedEPSGCode, falls back to the default_epsg resource only when
	 * that is null, and shows it through onEPSGPicked; a non-numeric code such as "abc" only logs
	 * a warning and leaves the button without the EPSG prefix, so validateInputs will then fail.
	 */
	private void setDefaultFormInputs() {
		String defaultCode = getLastPickedEPSGCode();
		
		if (defaultCode == null) {
			defaultCode = getString(R.string.default_epsg);
		}
		if (!StringUtils.isNullOrEmpty(defaultCode)) {

			try {
				final int epsg = Integer.valueOf(defaultCode);
				// Records the default as the map's last picked code before displaying it.
				EPSGLastChoicePersister.setLastPickedCodeForMap(this, defaultCode);
				this.onEPSGPicked(epsg);
			} catch (NumberFormatException e) {
				Log.w(TAG, "Default crs is wrong!");
			}
		}
    }

	/**
	 * Protected so a subclass can supply the default code from a different source than the project
	 * EPSG in AppProperties.
	 */
	protected String getLastPickedEPSGCode() {
		return String.valueOf(AppProperties.getInstance().getProjectEpsg());
    }
	
	private void setEditMode()
	{
		// AlterTableTask only writes the name and attributes, so for an existing layer the alias,
		// type, group and EPSG are shown read-only.
		boolean isDisabled = layerEditMode;
		mLayerAlias.setEnabled(!isDisabled);
		mLayerType.setEnabled(!isDisabled);
		mLayerGroup.setEnabled(!isDisabled);
		// The EPSG button is enabled only for a new layer and only when a subclass allows EPSG
		// changes.
		mLayerEpsg.setEnabled(!isDisabled && isEpsgChangePossible());
	}
	
	/**
	 * Loads the MapLayer by id, resolves its Layer into LayerVector data, converts each visible
	 * attribute with its dictionary values into AttributeData, and fills the form; a database
	 * error or an unreadable layer type shows a toast and closes the activity.
	 */
	private void fillFields(int layerId) {
		this.layerId = layerId;
		
		try {
			Dao<MapLayer, Integer> mapLayerDao = getHelper().getDaoFor(MapLayer.class);
			
			MapLayer mapLayer = mapLayerDao.queryForId(layerId);
			Layer layer = mapLayer.getLayer();
			// Populates the layer's data object, which must happen before getData is cast to
			// LayerVector below.
			QueryHelper.getLayerData(getHelper(), layer);
			LayerVector data = (LayerVector)layer.getData();
			// An unknown type string causes an IllegalArgumentException, which is caught at the
			// bottom of this method.
			LayerVectorType layerType = LayerVectorType.fromGeneralLayerType(data.getType());

			List<LayerVectorAttribute> attributes = new ArrayList<LayerVectorAttribute>(data.getAttributes());
			List<AttributeData> attributeDataList = new ArrayList<AttributeData>();
			for (LayerVectorAttribute attr : attributes) {
				
				// Attributes stored with visible set to false, which CreateTableTask derives from
				// the attribute type, are left out, so the user can neither edit them nor send
				// them back to AlterTableTask.
				if (!attr.isVisible()) {
					continue;//skip invisible columns
				}

				LayerVectorAttributeTypeData type = new LayerVectorAttributeTypeData(attr.getTypeEnum(), prepareAttributeTypeName(attr.getTypeEnum()));
				List<String> values = new ArrayList<String>();
				for (LayerVectorAttributeDict attributeDictionary : attr.getDictionary()) {
					values.add(attributeDictionary.getValue());
				}
				AttributeData attribute = new AttributeData(attr.getName(), attr.getColumnName(), type, attr.getLength(), values, attr.isRequired());
				attributeDataList.add(attribute);
			}
			
			mLayerName.setText(layer.getName());
			mLayerAlias.setText(data.getDataTableName());
			// Rebuilds the localized label for the stored geometry type; onRestoreInstanceState
			// repeats the same mapping.
			switch (layerType) {
			case LINE:
				mSelectedLayerType = new LayerTypeData(LayerVectorType.LINE, getText(R.string.layer_editor_layer_type_line));
				break;
			case POLYGON:
				mSelectedLayerType = new LayerTypeData(LayerVectorType.POLYGON, getText(R.string.layer_editor_layer_type_polygon));
				break;
			case POINT:
				mSelectedLayerType = new LayerTypeData(LayerVectorType.POINT, getText(R.string.layer_editor_layer_type_point));
			}
			mLayerType.setText(mSelectedLayerType.name);
			mLayerGroup.setText(data.getMeasureGroup());
			// Reuses the picker callback so the button text and mSelectedEpsg both take the stored
			// CRS.
			onEPSGPicked(data.getCrs());
			// attributes already stored in the layer cannot be removed
			mAttributesUndeletable = new ArrayList<>();
			// A separate list holding the same AttributeData objects, so deleting a row from the
			// adapter's list does not shrink this one.
			mAttributesUndeletable.addAll(attributeDataList);
			mAttrListAdapter.setAttributes(attributeDataList);
			
		} catch (SQLException e) {
			Log.e(TAG, "Unable to load layer: " + e.getMessage());
			Toast.makeText(this, R.string.error_loading_style_to_edit, Toast.LENGTH_SHORT).show();
			finish();
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Unable to read layer type: " + e.getMessage());
			Toast.makeText(this, R.string.error_loading_style_to_edit, Toast.LENGTH_SHORT).show();
			finish();
		}

	}
	/**
	 * Maps each attribute type to its localized label for the table and the editor; any type
	 * without a case here, such as the geometry types, falls back to the enum's defaultName.
	 */
	private String prepareAttributeTypeName(LayerVectorAttributeType attributeType) {
		final String attributeString;
		switch (attributeType) {
			case STRING:
				attributeString = getString(R.string.layer_editor_attribute_type_string);
				break;
			case QRBARCODE:
				attributeString = getString(R.string.layer_editor_attribute_type_qrbarcode);
				break;
			case INTEGER:
				attributeString = getString(R.string.layer_editor_attribute_type_integer);
				break;
			case DOUBLE:
				attributeString = getString(R.string.layer_editor_attribute_type_double);
				break;
			case DATE:
				attributeString = getString(R.string.layer_editor_attribute_type_date);
				break;
			case TIME:
				attributeString = getString(R.string.layer_editor_attribute_type_time);
				break;
			case PHOTO:
				attributeString = getString(R.string.layer_editor_attribute_type_photo);
				break;
			case MOVIE:
				attributeString = getString(R.string.layer_editor_attribute_type_movie);
				break;
			case RECORD:
				attributeString = getString(R.string.layer_editor_attribute_type_record);
				break;
			case DICTIONARY:
				attributeString = getString(R.string.layer_editor_attribute_type_dictionary);
				break;
			case HEIGHT_ABOVE_SEA_LEVEL:
				attributeString = getString(R.string.layer_editor_attribute_type_height_above_sea_level);
				break;
			case HEIGHT_OF_GEOID:
				attributeString = getString(R.string.layer_editor_attribute_type_height_of_geoid);
				break;
			case X_PROJECT:
				attributeString = getString(R.string.layer_editor_attribute_type_x_project);
				break;
			case Y_PROJECT:
				attributeString = getString(R.string.layer_editor_attribute_type_y_project);
				break;
			case LONGITUDE:
				attributeString = getString(R.string.layer_editor_attribute_type_longitude);
				break;
			case LATITUDE:
				attributeString = getString(R.string.layer_editor_attribute_type_latitude);
				break;
			case PDOP:
				attributeString = getString(R.string.layer_editor_attribute_type_pdop);
				break;
			case HRMS:
				attributeString = getString(R.string.layer_editor_attribute_type_hrms);
				break;
			case VRMS:
				attributeString = getString(R.string.layer_editor_attribute_type_vrms);
				break;
			case FIXED_SATS:
				attributeString = getString(R.string.layer_editor_attribute_type_fixed_sats);
				break;
			default:
				attributeString = attributeType.defaultName;
		}
		return  attributeString;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The casts assume the lists are ArrayList instances, which is what fillFields, the
		// adapter and addGeneralAttributes create.
		if (mAttributesUndeletable != null) {
			outState.putParcelableArrayList(ATTRIBUTE_LIST_KEY_UNDELETABLE, (ArrayList<? extends Parcelable>) mAttributesUndeletable);
		}
		if (mAttrListAdapter.getAttributes() != null){
			outState.putParcelableArrayList(ATTRIBUTE_LIST_KEY, (ArrayList<? extends Parcelable>) mAttrListAdapter.getAttributes());
		}
		if (mAttrListAdapter.getChangedIds() != null) {
			outState.putIntegerArrayList(CHANGED_ATTRIBUTE_IDS_KEY, mAttrListAdapter.getChangedIds());
		}
		// Always saved, even when still 0, and restored through onEPSGPicked in
		// onRestoreInstanceState.
		outState.putInt(SRS_KEY, mSelectedEpsg);
		
		if (mSelectedLayerType != null) {
			// Only the enum is stored; the label is rebuilt from resources on restore so it
			// follows the current language.
			outState.putSerializable(LAYER_TYPE_KEY, mSelectedLayerType.type);
		}
		outState.putBoolean(ATTRIBUTE_EDIT_MODE_KEY, layerEditMode);
		outState.putBoolean(ATTRIBUTE_EDIT_MODE_KEY, attributeEditMode);
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Runs after onCreate, so the values restored here replace what fillFields or
	 * setDefaultFormInputs put into the form.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		if (state.containsKey(ATTRIBUTE_LIST_KEY_UNDELETABLE)) {
			mAttributesUndeletable = (List<AttributeData>) state.getSerializable(ATTRIBUTE_LIST_KEY_UNDELETABLE);
		}
		if (state.containsKey(ATTRIBUTE_LIST_KEY)) {
			mAttrListAdapter.setAttributes((List<AttributeData>)state.getSerializable(ATTRIBUTE_LIST_KEY));
		}
		if (state.containsKey(CHANGED_ATTRIBUTE_IDS_KEY)) {
			mAttrListAdapter.setChangedIds(state.getIntegerArrayList(CHANGED_ATTRIBUTE_IDS_KEY));
		}
		if (state.containsKey(LAYER_EDIT_MODE_KEY)) {
			layerEditMode = state.getBoolean(LAYER_EDIT_MODE_KEY);
		}
		if (state.containsKey(ATTRIBUTE_EDIT_MODE_KEY)) {
			attributeEditMode = state.getBoolean(ATTRIBUTE_EDIT_MODE_KEY);
		}
		if (state.containsKey(LAYER_TYPE_KEY)) {
			LayerVectorType type = (LayerVectorType)state.getSerializable(LAYER_TYPE_KEY);
			switch (type) {
			case LINE:
				mSelectedLayerType = new LayerTypeData(LayerVectorType.LINE, getText(R.string.layer_editor_layer_type_line));
				break;
			case POLYGON:
				mSelectedLayerType = new LayerTypeData(LayerVectorType.POLYGON, getText(R.string.layer_editor_layer_type_polygon));
				break;
			case POINT:
				mSelectedLayerType = new LayerTypeData(LayerVectorType.POINT, getText(R.string.layer_editor_layer_type_point));
			}
		}
		// Goes through onEPSGPicked so the button text and mSelectedEpsg stay consistent.
		onEPSGPicked(state.getInt(SRS_KEY));

		super.onRestoreInstanceState(state);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public Object onRetainCustomNonConfigurationInstance() {
		return asyncTask;
	}
	
	@Override
	public void onClick(View v) {
		
		// The activity is the single click listener for the EPSG button, the add button, cancel
		// and save, so it dispatches on the view id.
		int id = v.getId();
		if (id == R.id.layer_editor_layer_epsg)
		{
			// Open map EPSG code picker
			MapEPSGPickerDialog pickerDialog = new MapEPSGPickerDialog();
			// Optional, to set specific file name
			final String defaultCodesFileName = getString(R.string.vector_import_epsg_file);
			// The "epsgFileName" argument is set only when the resource is non-empty; otherwise
			// the picker is shown with no arguments.
			if (!TextUtils.isEmpty(defaultCodesFileName)) {
				Bundle codesFileNameBundle = new Bundle(1);
				codesFileNameBundle.putString("epsgFileName", defaultCodesFileName);
				pickerDialog.setArguments(codesFileNameBundle);
			}
			pickerDialog.show(getSupportFragmentManager(), "MapEPSGPickerDialog");

		} else if (id == R.id.layer_attribute_add_button)
		{
			// With no data and edit mode off, the dialog opens blank and its result goes to
			// AttributeAdapter.addAttribute.
			showAttributeEditor(null, false, false);

		} else if (id == R.id.cancel) {
			finish();

		} else if (id == R.id.save) {
			saveDefinition();

		}			
	}

	/**
	 * A new layer is saved with the user's attributes plus the general and geometry attributes
	 * from addGeneralAttributes; an existing layer sends only the attributes that the adapter
	 * marks as added or modified. The task is stored before execute so a rotation during the run
	 * still retains it.
	 */
	private void saveDefinition() {
		if (validateInputs()) {

			if (!layerEditMode) {
				
				//user create new layer
				CreateTableTask task = new CreateTableTask(this);
				asyncTask = (AsyncTaskConfigChange) task;
				task.execute(new LayerDef(mLayerName.getText().toString(), mLayerAlias.getText().toString(), mLayerGroup.getText().toString(), mSelectedEpsg,
						addGeneralAttributes(mAttrListAdapter.getAttributes()), mSelectedLayerType.type));
			} else {
				//user modif old layer

				AlterTableTask task = new AlterTableTask(this);
				asyncTask = (AsyncTaskConfigChange) task;
				task.execute(new AlterDefParams(layerId, mLayerName.getText().toString(), 
						mAttrListAdapter.getNewAttributes()));

			}
		}
	}
	

	/**
	 * An existing attribute is passed together with the dictionary-only flag and the layer type; a
	 * new one gets only the layer type, and only if one is chosen. The mode flag is stored before
	 * the dialog shows because onAttributeChange reads it when the dialog returns.
	 */
	private void showAttributeEditor(AttributeData data, boolean editMode, boolean modDictOnly) {

		AttributeEditorDialog dialog = new AttributeEditorDialog();
		if (data != null) {
			Bundle arguments = new Bundle();
			arguments.putParcelable("attributeValuesKey", data);
			arguments.putBoolean("dictOnlyModeKey", modDictOnly);
			arguments.putSerializable(LAYER_TYPE_KEY, mSelectedLayerType.type);
			dialog.setArguments(arguments);
		}
		else if (mSelectedLayerType != null) {
			Bundle arguments = new Bundle();
			arguments.putSerializable(LAYER_TYPE_KEY, mSelectedLayerType.type);
			dialog.setArguments(arguments);
		}
		attributeEditMode = editMode;
		dialog.show(getSupportFragmentManager(), "AttributeEditorDialog");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Handles the dictionary file picked from AttributeDictionaryDialog; when the permission
		// check returns false, reading continues in onRequestPermissionsResult after the user
		// grants access.
		if (requestCode == AttributeDictionaryDialog.ATTR_DIC_FILE_RESULT_KEY) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				if (FilePickerHelper.checkFileAccessPermissionAndAskForItIfRequired(this, data.getData(),
						AttributeDictionaryDialog.ATTR_DIC_FILE_RESULT_KEY)) {
					readAttrDictFile(data.getData());
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// A single denied permission aborts with a toast; when all are granted, the persisted file
		// URI is read and then cleared.
		if (AttributeDictionaryDialog.ATTR_DIC_FILE_RESULT_KEY == requestCode) {
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, R.string.pick_file_permission_denied, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			readAttrDictFile(getPersistedFileUri());
			clearPersistedFileUri();
		}
	}

	/**
	 * Reads the file line by line in the measurement charset, skips empty lines (so "a", "", "b"
	 * gives [a, b]), and hands the values to the open dictionary dialog; a false result means some
	 * value was too long and shows a warning. A missing dialog or an I/O error throws
	 * IllegalStateException.
	 */
	private void readAttrDictFile(Uri filePath) {

		AttributeDictionaryDialog dictionaryDialog = (AttributeDictionaryDialog) getSupportFragmentManager().findFragmentByTag("AttributeDictionaryDialog");
		ArrayList<String> layerDictionaryValueList = new ArrayList<String>();

		if (dictionaryDialog != null) {
			BufferedReader br = null;

			try {
				
				InputStream attrDictStream = getContentResolver().openInputStream(filePath);
				// The charset comes from AppProperties rather than the platform default, so
				// dictionary files must use the configured measurement encoding.
				br = new BufferedReader(new InputStreamReader(attrDictStream, Charset.forName(AppProperties.getInstance().getMeasurementCharset())));

				String line;
				while ((line = br.readLine()) != null) {
					if (!line.isEmpty()) {
						layerDictionaryValueList.add(line);
					}
				}
				
				boolean correct = dictionaryDialog.addDictionaryEntryFromFile(layerDictionaryValueList);
				if (!correct) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
					dialogBuilder.setTitle(getString(R.string.warning));
					dialogBuilder.setMessage(getString(R.string.too_long_values_in_file)).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					dialogBuilder.show();
				}
			} catch (IOException e) {

				e.printStackTrace();
				throw new IllegalStateException("Failed to retrieve dictionary data");

			} finally {

				// The reader is closed even when reading or the dialog call fails.
				try {
					if (br != null) {
						br.close();
					}
				} catch (IOException e) {

					e.printStackTrace();
					throw new IllegalStateException("Failed to retrieve dictionary data");
				}
			}
		} else {
			throw new IllegalStateException("Failed to retrieve dictionary data");
		}
	}
	
	/**
	 * Copies the list, so the adapter's list is left unchanged, then appends every general
	 * attribute type as a required column with its default length, followed by one geometry column
	 * matching the layer type with length 0. For example, two user attributes on a LINE layer
	 * become those two, then the general ones, then MULTILINESTRING.
	 */
	private ArrayList<AttributeData> addGeneralAttributes(List<AttributeData> attributes) {
		
		ArrayList<AttributeData> attrList = null;
		if (attributes == null) {
			attrList = new ArrayList<AttributeData>();
		} else {
			attrList = new ArrayList<AttributeData>(attributes);
		}
		
		for (LayerVectorAttributeType general : LayerVectorAttributeType.getGeneralAttributes()) {
			attrList.add(new AttributeData(general.defaultName, general.defaultName, 
					new LayerVectorAttributeTypeData(general, general.defaultName), 
					LayerVectorAttributeValue.getAttributeDefaultLength(general), null, true));
		}
		
		// mSelectedLayerType must be set here; saveDefinition dereferences it as well.
		switch (mSelectedLayerType.type) {
			case POINT:
				attrList.add(new AttributeData(LayerVectorAttributeType.POINT.defaultName, LayerVectorAttributeType.POINT.defaultName, 
						new LayerVectorAttributeTypeData(LayerVectorAttributeType.POINT, LayerVectorAttributeType.POINT.defaultName), 
						0, null, true));
				break;
			case POLYGON:
				attrList.add(new AttributeData(LayerVectorAttributeType.MULTIPOLYGON.defaultName, LayerVectorAttributeType.MULTIPOLYGON.defaultName, 
						new LayerVectorAttributeTypeData(LayerVectorAttributeType.MULTIPOLYGON, LayerVectorAttributeType.MULTIPOLYGON.defaultName), 
						0, null, true));
				break;
			case LINE:
				attrList.add(new AttributeData(LayerVectorAttributeType.MULTILINESTRING.defaultName, LayerVectorAttributeType.MULTILINESTRING.defaultName, 
						new LayerVectorAttributeTypeData(LayerVectorAttributeType.MULTILINESTRING, LayerVectorAttributeType.MULTILINESTRING.defaultName), 
						0, null, true));
				break;
		}
		return attrList;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The attribute table and the layer type dropdown share this listener, so the parent id
		// tells them apart.
		if (parent.getId() == R.id.layer_attribute_table) {
			// A row cannot be removed when it is an unchanged string or dictionary attribute, or
			// when its alias matches an attribute loaded from the database, whether or not it was
			// since modified.
			boolean undeletable = !mAttrListAdapter.isNewItem(position) && mAttrListAdapter.isStringAttribute(position);
			for (AttributeData attributeData : mAttributesUndeletable) {
				if (((AttributeData) mAttrListAdapter.getItem(position)).alias.toString().equals(attributeData.alias)) {
					undeletable = true;
				}
			}
			ActionItem[] items = prepareActionItems(undeletable);
			showActionDialog(items, position);
		} else {
			// The position refers to the three-entry type list built in onCreate, since the type
			// adapter's filter never narrows it.
			mSelectedLayerType = mLayerTypeAdapter.getLayerTypeData(position);
		}
	}
	
	/**
	 * For undeletable rows, returns a copy of the actions without the remove entry, leaving only
	 * edit; otherwise it returns the shared array itself.
	 */
	private ActionItem[] prepareActionItems(boolean undeletable) {
		
		if (undeletable) {
			ArrayList<ActionItem> list = new ArrayList<ActionItem>();
			for (ActionItem item : actionItemsAttribute) {
				if (item.titleResource != R.string.remove) {
					list.add(item);
				}
			}
			ActionItem[] items = new ActionItem[list.size()];
			return list.toArray(items);
		} else {
			return actionItemsAttribute;
		}
	}
	
	private boolean isValidName(String string) {
		return StringUtils.isStringEligibleForDb(string);
	}

	/**
	 * Checks every field instead of stopping at the first failure, so all invalid fields show
	 * their errors together; the EPSG button gets an empty error string, which flags it without
	 * any message text.
	 */
	private boolean validateInputs() {
		boolean error = false;
		
		if (mLayerName.getText().toString().isEmpty()) {
			mLayerName.setError(getString(R.string.empty_value_error));
			error = true;
		}
		
		if (mLayerAlias.getText().toString().isEmpty()) {
			mLayerAlias.setError(getString(R.string.empty_value_error));
			error = true;
		}
		else if (isValidName(mLayerAlias.getText().toString())) {
			mLayerAlias.setError(null);
		}
		else {
			mLayerAlias.setError(getString(R.string.invalid_layer_name_value));
			error = true;
		}

		if (mLayerType.getText().toString().isEmpty()) {
			mLayerType.setError(getString(R.string.empty_value_error));
			error = true;
		}
		else {
			mLayerType.setError(null);
		}
		
		if (!mLayerEpsg.getText().toString().startsWith(EPSG_PREFIX))
		{
			mLayerEpsg.setError("");
			error = true;
		}
		
		// point-only attributes are not allowed on line and polygon layers
		if (mSelectedLayerType != null && !LayerVectorType.POINT.equals(mSelectedLayerType.type)) {
			final StringBuilder geometryColumns = new StringBuilder();
			for (AttributeData attrData : mAttrListAdapter.getAttributes()) {
				if (LayerVectorAttributeType.isPointAttribute(attrData.type.layerVectorAttributeType)) {
					geometryColumns.append(attrData.name).append(", ");
				}
			}
			if (geometryColumns.length() > 0) {
				// Drops the trailing ", " left by the loop, so "x, y, " becomes "x, y".
				geometryColumns.setLength(geometryColumns.length() - 2);

				error = true;
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(String.format(getString(R.string.layer_editor_attribute_type_illegal), mSelectedLayerType.name,
						geometryColumns.toString()));
				dialog.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// For attributes [a, p1, b, p2], where p1 and p2 are point-only, indexes
						// becomes [1, 3]; deleting 3 and then 1 leaves [a, b], while deleting 1
						// first would shift p2 to position 2.
						final List<Integer> indexes = new ArrayList<Integer>();
						int index = 0;
						for (AttributeData attrData : mAttrListAdapter.getAttributes()) {
							if (LayerVectorAttributeType.isPointAttribute(attrData.type.layerVectorAttributeType)) {
								indexes.add(index);
							}
							index++;
						}

						// remove from the end so that earlier positions stay valid
						for (int i = indexes.size() - 1; i >= 0; i--) {
							mAttrListAdapter.deleteItem(indexes.get(i));
						}
						saveDefinition();
					}
				});
				dialog.setNegativeButton(R.string.cancel, null);
				AlertDialog dialogCreated = dialog.create();
				dialogCreated.setCanceledOnTouchOutside(true);
				dialogCreated.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogCreated.show();
			}
		}
		
		return !error;
	}
	
	/**
	 * Outcome shared by both save tasks; in this code FAILED and NO_CHANGES are produced only by
	 * AlterTableTask, while CreateTableTask returns SUCCESS or TABLE_ALREADY_EXISTS, or throws.
	 */
	private static enum CreateTableResult {
		SUCCESS,
		TABLE_ALREADY_EXISTS,
		FAILED, 
		NO_CHANGES
	}

	/**
	 * Queries each distinct measure_group that is neither null nor empty, in ascending order, and
	 * puts each one into the group suggestions; every raw row is a one-column array, so index 0
	 * holds the group name.
	 */
	public void requestLayerGroups() {
		new AsyncTask<Void, Void, List<String[]>>() {

			@Override
			protected List<String[]> doInBackground(Void... params) {
				
				try {
					return layerVectorDao.queryBuilder().selectColumns("measure_group")
													 .orderBy("measure_group", true)
													 .groupBy("measure_group")
													 .where().isNotNull("measure_group")
															 .and().ne("measure_group", "")
															 .queryRaw().getResults();
				} 
				catch (SQLException e) {
					// A query failure is rethrown on the worker thread instead of leaving the
					// suggestions empty.
					throw new RuntimeException("Database query error", e);
				}
			}
			@Override
			protected void onPostExecute(List<String[]> results) {
				
				// Cleared first so that a repeated call does not duplicate entries.
				mLayerGroupAdapter.clear();
				if (results != null) {
					for (int i = 0; i < results.size(); ++i) {
						mLayerGroupAdapter.add(results.get(i)[0]);
					}
				}
				
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
	
	/**
	 * The actions and position are captured when the dialog is built; edit reopens the attribute
	 * editor in edit mode with the dictionary-only flag equal to layerEditMode, and remove asks
	 * for confirmation before deleting that row.
	 */
	private void showActionDialog(final ActionItem[] actionItems, final int position) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setAdapter(new ActionItemAdapter(this, Arrays.asList(actionItems), R.dimen.map_button_size_forced_small, null), 
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (actionItems[which].titleResource == R.string.edit) {
							showAttributeEditor(mAttrListAdapter.getAttributeData(position), true, layerEditMode);
						} else if (actionItems[which].titleResource == R.string.remove) {
							new AlertDialog.Builder(LayerEditorActivity.this)
							.setIcon(R.drawable.ic_action_warning)
							.setTitle(R.string.common_warning)
							.setMessage(R.string.layer_editor_attribute_remove_message)
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {  
								    public void onClick(DialogInterface dialog, int whichButton) {  
								    	mAttrListAdapter.deleteItem(position);
								    }})
								 .setNegativeButton(R.string.no, null).show();
						}
					}
			
		});
		AlertDialog dialogCreated = dialog.create();
		dialogCreated.setCanceledOnTouchOutside(true);
		dialogCreated.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogCreated.show();
	}
	
	/**
	 * Snapshot of the form taken on the UI thread, so CreateTableTask never reads views from its
	 * worker thread.
	 */
	private class LayerDef {
		public final String layerName;
		public final String dataTableName;
		public final String groupName;
		public final Integer mSelectedEpsg;
		public final List<AttributeData> attributesData;
		public final LayerVectorType layerType;
		
		public LayerDef(String layerName, String dataTableName, 
					    String groupName, Integer selectedEpsg, 
					    final List<AttributeData> attributesData, 
					    final LayerVectorType layerType) {
			this.layerName = layerName;
			this.dataTableName = dataTableName;
			this.groupName = groupName;
			this.mSelectedEpsg = selectedEpsg;
			this.attributesData = attributesData;
			this.layerType = layerType;
		}
	}
	
	/**
	 * Input for AlterTableTask: the MapLayer id, the possibly new display name, and only the added
	 * or modified attributes.
	 */
	private class AlterDefParams {
		public final int layerId;
		public final List<AttributeData> newAttributes;
		public final String layerName;
		public AlterDefParams(int layerId, String layerName, 
			    final List<AttributeData> attributesData) {
			this.layerId = layerId;
			this.newAttributes = attributesData;
			this.layerName = layerName;
		}
	}

	/**
	 * Static nested task, so it holds only the activity set through setActivity, which lets a
	 * recreated activity take over the result. It refuses to create a layer whose table name is
	 * already in use, then creates all rows and tables in one ORMLite batch.
	 */
	private static class CreateTableTask extends AsyncTask<LayerDef, Void, CreateTableResult> implements AsyncTaskConfigChange {
		
		private TaxusCompatOrmLiteActivity<MetaDatabaseHelper> activity;

		public CreateTableTask(TaxusCompatOrmLiteActivity<MetaDatabaseHelper> activity) {
			this.activity = activity;
		}
		
		@Override
		public void setActivity(TaxusCompatOrmLiteActivity<MetaDatabaseHelper> activity) {
			this.activity = activity;
		}
		
		@Override
		protected CreateTableResult doInBackground(final LayerDef... params) {
			final LayerDef layerDef = params[0];
			// Orientation is locked for the duration of the work and unlocked in onPostExecute.
			ScreenOrientationHelper.lockScreenOrientation(activity);
			
			try {
				
				final Dao<LayerVector, Integer> layerVectorDao = activity.getHelper().getDaoFor(LayerVector.class);
				final Dao<LayerVectorAttribute, Integer> layerVectorAttrDao = activity.getHelper().getDaoFor(LayerVectorAttribute.class);
				final Dao<MapLayer, Integer> mapLayerDao = activity.getHelper().getDaoFor(MapLayer.class);
				
				// If data table doesn't exist.
				if ((layerVectorDao.queryBuilder().where().eq("data_table_name", layerDef.dataTableName).queryForFirst() == null)
						&& !AMLDatabase.getInstance().table_exists(layerDef.dataTableName + "_meta")) {
					
					// All metadata creates run inside one callBatchTasks call on the MapLayer DAO,
					// and any exception from the callable surfaces through it.
					mapLayerDao.callBatchTasks(new Callable<Boolean>() {
						
						@Override
						public Boolean call() throws Exception {
							try {
								LayerVector layerVector = new LayerVector();
								layerVector.setDataTableName(layerDef.dataTableName);
								layerVector.setEditable(true);
								layerVector.setMeasureGroup(layerDef.groupName);
								layerVector.setCrs(layerDef.mSelectedEpsg);
									
								switch (layerDef.layerType) {
								case LINE:
									layerVector.setType(LayerVectorType.LINE.toString());
									break;
								case POLYGON:
									layerVector.setType(LayerVectorType.POLYGON.toString());
									break;
								case POINT:
									layerVector.setType(LayerVectorType.POINT.toString());
									break;
								}
								
								// The LayerVector row is created first so it has an id for the
								// attributes' foreign keys and for createCorespondingLayer.
								layerVectorDao.create(layerVector);
								
								Layer layer = layerVector.createCorespondingLayer(activity.getHelper(), layerDef.layerName);
								
								if (layerDef.attributesData != null && layerDef.attributesData.size() > 0) {
									// Order keys follow list order starting at 1, so the general
									// and geometry attributes that addGeneralAttributes appended
									// come after the user's attributes.
									int orderKey = 1;
									for (AttributeData attrData : layerDef.attributesData) {
										String name = attrData.name.toString();
										String columnName = attrData.alias.toString();
										
										LayerVectorAttribute layerVectorAttribute = new LayerVectorAttribute();
										
										layerVectorAttribute.setLayerVector(layerVector);
										layerVectorAttribute.setName(name);

										// Types with a constant default take their default length;
										// others use the length from the editor.
										if (attrData.type.layerVectorAttributeType.hasConstansDefaultType()) {
											int defaultLength = LayerVectorAttributeValue.getAttributeDefaultLength(attrData.type.layerVectorAttributeType);
											layerVectorAttribute.setLength(defaultLength);
										} else {
											layerVectorAttribute.setLength(attrData.length);
										}

										layerVectorAttribute.setColumnName(columnName);
										layerVectorAttribute.setType(attrData.type.layerVectorAttributeType.toString());
										layerVectorAttribute.setOrderKey(orderKey++);
										layerVectorAttribute.setRequired(attrData.required);

										// Visibility comes from the attribute type; fillFields
										// later skips attributes stored as invisible.
										layerVectorAttribute.setVisible(attrData.type.layerVectorAttributeType.visible);
										
										// String and dictionary attributes keep the editor's
										// length and are created before their dictionary, because
										// the foreign collection is assigned to an attribute that
										// already exists; dictionary order keys start at 1 in list
										// order.
										if (attrData.type.layerVectorAttributeType == LayerVectorAttributeType.STRING || attrData.type.layerVectorAttributeType == LayerVectorAttributeType.DICTIONARY) {
											layerVectorAttribute.setLength(attrData.length);
											layerVectorAttrDao.create(layerVectorAttribute);
											if (attrData.values != null && attrData.values.size() > 0) {
												// After assignEmptyForeignCollection, each add on
												// the dictionary collection inserts a
												// LayerVectorAttributeDict row.
												layerVectorAttrDao.assignEmptyForeignCollection(layerVectorAttribute, "dictionary");

												ForeignCollection<LayerVectorAttributeDict> dic = layerVectorAttribute.getDictionary();
												int order = 1;
												for (String value : attrData.values) {
													LayerVectorAttributeDict dictValue = new LayerVectorAttributeDict();
													dictValue.setLayerVectorAttribute(layerVectorAttribute);
													dictValue.setValue(value);
													dictValue.setOrderKey(order++);
													dic.add(dictValue);
												}
											}
										} else { 
											layerVectorAttrDao.create(layerVectorAttribute);
										}
									}
								}
								
								Style style = SldHelper.createSimpleStyleForLayer(layerDef.layerType, activity.getHelper());
								MapLayer mapLayer = new MapLayer();
								mapLayer.setLayer(layer);
								mapLayer.setName(layerDef.layerName);
								mapLayer.setStyle(style);
								mapLayer.setVisible(true);
								// Called before the new map layer is stored with order key 1.
								QueryHelper.prepareFirstOrderKeyForMeasurements(activity.getHelper());
								mapLayer.setOrderKey(1);
								mapLayerDao.create(mapLayer);
								
								AMLDatabase db = AMLDatabase.getInstance();
								
								// The data tables are created last, from the full attribute list
								// including the general and geometry attributes, and use the
								// selected EPSG.
								db.createGeometryTable(layerDef.dataTableName, layerDef.mSelectedEpsg, layerDef.attributesData);
								db.createSurveyMetaTable(layerDef.dataTableName);
								
							} 
							catch (SQLException e) {
								// Rethrown so that callBatchTasks fails and the outer catch turns
								// it into a RuntimeException rather than a FAILED result.
								throw new RuntimeException("Database query error", e);
							} 

							return true;
						}
					});
				}
				else {
					return CreateTableResult.TABLE_ALREADY_EXISTS;
				}
			}
			catch (Exception e) {
				throw new RuntimeException("Callable call error", e);
			}
			
			
			return CreateTableResult.SUCCESS;
		}
	
		/**
		 * Removes the progress dialog, unlocks orientation, and either finishes with RESULT_OK or
		 * shows a toast and keeps the form open so the user can change the alias.
		 */
		@Override
		protected void onPostExecute(CreateTableResult result) {
			
			//remove dialog
			FragmentManager fm = activity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			DialogFragment prev = (DialogFragment) fm.findFragmentByTag(ProgressInfoDialogFragment.TAG);
			if (prev != null) {
				ft.remove(prev);
			}
			// Committed with state loss allowed, since the task can finish after the activity has
			// saved its state.
			ft.commitAllowingStateLoss();
			
			ScreenOrientationHelper.unlockScreenOrientation(activity);
			
			if (CreateTableResult.SUCCESS.equals(result)) {
				//inform about success and finish activity with result ok.

				activity.setResult(RESULT_OK);
				activity.finish();
			}
			else {
				if (CreateTableResult.TABLE_ALREADY_EXISTS.equals(result)) {
					Toast.makeText(activity, R.string.layer_editor_create_layer_name_duplicate, Toast.LENGTH_LONG).show();
				}
				else if (CreateTableResult.FAILED.equals(result)) {
					Toast.makeText(activity, R.string.layer_editor_create_layer_failed, Toast.LENGTH_LONG).show();
				}
			}
			
			super.onPostExecute(result);
		}
		
		/**
		 * Replaces any leftover progress dialog with a new non-cancelable one under the shared tag
		 * that onPostExecute looks up.
		 */
		@Override
		protected void onPreExecute() {
			final ProgressInfoDialogFragment progressDialog = new ProgressInfoDialogFragment();
			progressDialog.setCancelable(false);
			
			progressDialog.setProgressInfo(activity.getString(R.string.layer_editor_create_layer_in_progress));
			
			FragmentManager fm = activity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG);
			if (prev != null) {
			    ft.remove(prev);
			}
			ft.add(progressDialog, ProgressInfoDialogFragment.TAG);
			ft.commitAllowingStateLoss();
			
			super.onPreExecute();
		}
	}
	
	/**
	 * Static nested task that renames the layer and rewrites the marked attributes: each attribute
	 * whose column name already exists is deleted along with its dictionary and recreated with the
	 * same order key, new ones are appended after the highest key, and missing data columns are
	 * added.
	 */
	private static class AlterTableTask extends AsyncTask<AlterDefParams, Void, CreateTableResult> implements AsyncTaskConfigChange {
		
		private TaxusCompatOrmLiteActivity<MetaDatabaseHelper> activity;

		public AlterTableTask(TaxusCompatOrmLiteActivity<MetaDatabaseHelper> activity) {
			this.activity = activity;
		}
		
		@Override
		public void setActivity(TaxusCompatOrmLiteActivity<MetaDatabaseHelper> activity) {
			this.activity = activity;
		}
		
		@Override
		protected CreateTableResult doInBackground(final AlterDefParams... params) {
			final AlterDefParams alterParams = params[0];
			ScreenOrientationHelper.lockScreenOrientation(activity);
			try {
				final Dao<LayerVectorAttribute, Integer> layerVectorAttrDao = activity.getHelper().getDaoFor(LayerVectorAttribute.class);
				final Dao<MapLayer, Integer> mapLayerDao = activity.getHelper().getDaoFor(MapLayer.class);
				
				MapLayer mapLayer = mapLayerDao.queryForId(alterParams.layerId);
				// The stored name is compared with the submitted one; both the map_layer row and
				// its underlying layer row are renamed, each by its own id.
				if (!mapLayer.getName().equals(alterParams.layerName)) {
					mapLayerDao.updateRaw("UPDATE map_layer SET name = ? WHERE id = ?", alterParams.layerName, String.valueOf(alterParams.layerId));
					mapLayerDao.updateRaw("UPDATE layer SET name = ? WHERE id = ?", alterParams.layerName, String.valueOf(mapLayer.getLayer().getId()));
				}
				
				// The mapLayer object still holds the name read before the update, so with no
				// attributes a changed name gives SUCCESS and an unchanged name gives NO_CHANGES.
				if (alterParams.newAttributes == null || alterParams.newAttributes.size() == 0 ) {
					if (mapLayer.getName().equals(alterParams.layerName)) {
						return CreateTableResult.NO_CHANGES;
					}
					return CreateTableResult.SUCCESS;
				}
				
				Layer layer = mapLayer.getLayer();
				QueryHelper.getLayerData(activity.getHelper(), layer);

				final LayerVector layerVector = (LayerVector) layer.getData();

				// Starts from the highest existing order key of this layer's attributes so that
				// newly added attributes go after all existing ones.
				LayerVectorAttribute lastAttribute = layerVectorAttrDao.queryBuilder().orderBy("order_key", false).where().eq("layer_vector_id", layerVector.getId()).queryForFirst();
				int newOrderKey =  lastAttribute.getOrderKey();
				
				for (AttributeData newAttr : alterParams.newAttributes) {
					
					// A raw query is used because the column name must match case-insensitively;
					// the mapper reads fields by position in the order of the SELECT list.
					GenericRawResults<LayerVectorAttribute> found = layerVectorAttrDao.queryRaw("SELECT id, layer_vector_id, name, column_name, type, "
							+ "length, order_key, visible, required, searchable FROM layer_vector_attribute WHERE layer_vector_id =? "
							+ "AND column_name =? COLLATE NOCASE", new RawRowMapper<LayerVectorAttribute>() {
								
								@Override
								public LayerVectorAttribute mapRow(String[] columnNames, String[] resultColumns) {
									LayerVectorAttribute attr = new LayerVectorAttribute();
									//id, layer_vector_id, name, column_name, type, length, order_key, visible, required, searchable
									attr.setId(ParseHelper.parseInt(resultColumns[0]));
									attr.setLayerVector(layerVector);
									attr.setName(resultColumns[2]);
									attr.setColumnName(resultColumns[3]);
									attr.setType(resultColumns[4]);
									attr.setLength(ParseHelper.parseInt(resultColumns[5]));
									attr.setOrderKey(ParseHelper.parseInt(resultColumns[6]));
									attr.setVisible(ParseHelper.parseBoolean(resultColumns[7]));
									attr.setRequired(ParseHelper.parseBoolean(resultColumns[8]));
									attr.setSearchable(ParseHelper.parseBoolean(resultColumns[9]));
									
									return attr;
								}
							}, String.valueOf(layerVector.getId()), newAttr.alias.toString());
					LayerVectorAttribute oldAttribute = found.getFirstResult();
					int orderKey = -1;
					// An existing attribute with the same column name is replaced: its dictionary
					// rows and then the attribute row are deleted, and its order key is carried
					// over to the new row.
					if (oldAttribute != null) {
						orderKey = oldAttribute.getOrderKey();
						//remove dictionary
						Dao<LayerVectorAttributeDict, Integer> dictDao = activity.getHelper().getDaoFor(LayerVectorAttributeDict.class);
						List<LayerVectorAttributeDict> dicts = dictDao.queryBuilder().where().eq("layer_vector_attribute_id", oldAttribute.getId()).query();
						if (dicts != null) {
							dictDao.delete(dicts);
						}
						
						layerVectorAttrDao.delete(oldAttribute);
					}

					LayerVectorAttribute layerVectorAttribute = new LayerVectorAttribute();
					
					layerVectorAttribute.setLayerVector(layerVector);
					layerVectorAttribute.setName(newAttr.name.toString());

					layerVectorAttribute.setColumnName(newAttr.alias.toString());
					layerVectorAttribute.setType(newAttr.type.layerVectorAttributeType.toString());
					layerVectorAttribute.setRequired(newAttr.required);
					
					// With a highest key of 7, two brand-new attributes get keys 8 and 9, while a
					// replaced attribute keeps its own key, for example 4.
					if (orderKey == -1) {
						orderKey = ++newOrderKey;
					}
					layerVectorAttribute.setOrderKey(orderKey);
					layerVectorAttribute.setVisible(true);
					
					// The data column is added only when it is missing, so a replaced attribute
					// keeps its existing column and values, and the column's database type is not
					// changed.
					if (!AMLDatabase.getInstance().column_exists_in_table(layerVector.getDataTableName(), layerVectorAttribute.getColumnName())) {
						AMLDatabase.getInstance().add_column_to_table(layerVector.getDataTableName(), layerVectorAttribute.getColumnName(), 
								LayerVectorAttributeValue.getAttributeDbType(newAttr.type.layerVectorAttributeType, false));
					}
					
					if (newAttr.type.layerVectorAttributeType.hasConstansDefaultType()) {
						int defaultLength = LayerVectorAttributeValue.getAttributeDefaultLength(newAttr.type.layerVectorAttributeType);
						layerVectorAttribute.setLength(defaultLength);
					} else {
						layerVectorAttribute.setLength(newAttr.length);
					}
					
					// As in CreateTableTask, the attribute row must exist before its dictionary
					// collection is assigned and filled; dictionary order keys start at 1.
					if (newAttr.type.layerVectorAttributeType == LayerVectorAttributeType.STRING || newAttr.type.layerVectorAttributeType == LayerVectorAttributeType.DICTIONARY) {
						layerVectorAttrDao.create(layerVectorAttribute);
						if (newAttr.values != null && newAttr.values.size() > 0) {
							layerVectorAttrDao.assignEmptyForeignCollection(layerVectorAttribute, "dictionary");
							ForeignCollection<LayerVectorAttributeDict> dic = layerVectorAttribute.getDictionary();
							int order = 1;
							for (String value : newAttr.values) {
								LayerVectorAttributeDict dictValue = new LayerVectorAttributeDict();
								dictValue.setLayerVectorAttribute(layerVectorAttribute);
								dictValue.setValue(value);
								dictValue.setOrderKey(order++);
								dic.add(dictValue);
							}
						}
					} else {
						layerVectorAttrDao.create(layerVectorAttribute);
					}
				}
			}
			catch (SQLException e) {
				e.printStackTrace();
				// Either caught failure returns FAILED, which onPostExecute reports in an alert
				// while leaving the form open.
				return CreateTableResult.FAILED;
			} catch (dorvoza.Exception e) {
				e.printStackTrace();
				return CreateTableResult.FAILED;
			} 
			return CreateTableResult.SUCCESS;
		}
	
		/**
		 * Unlike CreateTableTask, NO_CHANGES also finishes with RESULT_OK after a short toast,
		 * while FAILED keeps the activity open behind a warning dialog.
		 */
		@Override
		protected void onPostExecute(CreateTableResult result) {
			
			//remove dialog
			FragmentManager fm = activity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG);
			if (prev != null) {
				ft.remove(prev);
			}
			ft.commitAllowingStateLoss();
			
			ScreenOrientationHelper.unlockScreenOrientation(activity);
			
			if (CreateTableResult.SUCCESS.equals(result)) {
				//inform about success and finish activity with result ok.
				activity.setResult(RESULT_OK);
				activity.finish();
			}
			else {
				if (CreateTableResult.FAILED.equals(result)) {
					new AlertDialog.Builder(activity)
							.setTitle(R.string.common_warning)
							.setIcon(R.drawable.ic_action_warning)
							.setMessage(activity.getString(R.string.layer_editor_create_layer_failed))
							.setNeutralButton(android.R.string.ok, null)
							.show();
				} else if (CreateTableResult.NO_CHANGES.equals(result)) {
					Toast.makeText(activity, R.string.layer_editor_alter_layer_no_changes, Toast.LENGTH_SHORT).show();
					activity.setResult(RESULT_OK);
					activity.finish();
				}
			}
			
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			final ProgressInfoDialogFragment progressDialog = new ProgressInfoDialogFragment();
			progressDialog.setCancelable(false);
			
			progressDialog.setProgressInfo(activity.getString(R.string.layer_editor_update_layer_in_progress));
			
			FragmentManager fm = activity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG);
			if (prev != null) {
			    ft.remove(prev);
			}
			ft.add(progressDialog, ProgressInfoDialogFragment.TAG);
			ft.commitAllowingStateLoss();
			
			super.onPreExecute();
		}
	}

	/**
	 * Holds the attribute rows plus changedAttributes, the list positions of rows added or
	 * modified in this session; getNewAttributes maps those positions to rows for AlterTableTask,
	 * so every list removal must shift the stored positions.
	 */
	private class AttributeAdapter extends BaseAdapter {
		
		private List<AttributeData> mAttributes = new ArrayList<AttributeData>();
		private ArrayList<Integer> changedAttributes = new ArrayList<Integer>();
		private LayoutInflater mInflater;
		private final boolean editMode;
		
		public AttributeAdapter(boolean editMode) {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.editMode = editMode;
		}
		
		public List<AttributeData> getAttributes() {
			return mAttributes;
		}
		
		private List<AttributeData> getNewAttributes() {
			final List<AttributeData> list = new ArrayList<AttributeData>();
			for (Integer i : changedAttributes) {
				list.add(mAttributes.get(i));
			}
			return list;
		}
		
		/**
		 * Returns positions of attributes added or modified in the editor.
		 */
		public ArrayList<Integer> getChangedIds() {
			return changedAttributes;
		}
		
		/**
		 * Example: with changed positions [1, 3, 4], deleting row 3 removes the value 3, because
		 * Integer.valueOf selects remove(Object) rather than remove(int), giving [1, 4]; positions
		 * above 3 then shift down, giving [1, 3].
		 */
		public void deleteItem(int position) {
			mAttributes.remove(position);
			changedAttributes.remove(Integer.valueOf(position));
			for (int i = 0; i < changedAttributes.size(); i++) {
				int j = changedAttributes.get(i);
				if (j > position) {
					changedAttributes.set(i, j - 1);
				}
			}
			notifyDataSetChanged();
		}
		
		public void setAttributes(List<AttributeData> attributes) {
			// Keeps the given list itself, so later adds and deletes change the caller's list as
			// well.
			mAttributes = attributes;
			notifyDataSetChanged();
		}
		
		public void setChangedIds(List<Integer> ids) {
			// Appends to the positions already held rather than replacing them.
			changedAttributes.addAll(ids);
			notifyDataSetChanged();
		}
		
		/**
		 * Rejects an alias that equals an existing one ignoring case, so "Depth" is refused when
		 * "depth" is present; an accepted row is added at the end and its position is recorded as
		 * changed.
		 */
		public boolean addAttribute(AttributeData newAttribute) {
			String newAlias = newAttribute.alias.toString();
			int countSameName = 0;
			for (int i = 0; i < mAttributes.size(); i++) {
				if (mAttributes.get(i).alias.toString().equalsIgnoreCase(newAlias)) {
					countSameName++;
				}
			}
			
			if (countSameName == 0) {
				mAttributes.add(newAttribute);
				changedAttributes.add(mAttributes.size() - 1);
				notifyDataSetChanged();
				return true;
			}
			
			return false;
		}
		
		/**
		 * Finds the last index whose alias matches the old alias and the last index matching the
		 * new alias, ignoring case, with -1 when absent. On an existing layer, only a
		 * dictionary-only change that keeps the alias is accepted; on a new layer, the alias may
		 * stay the same or move to an unused one. With rows [a, b], renaming b to c is accepted
		 * (indexes 1 and -1), but renaming b to a is rejected (indexes 1 and 0).
		 */
		public boolean modAttribute(AttributeData oldAttribute, AttributeData attributeData, boolean modDictOnly) {
			String oldAlias = oldAttribute.alias.toString();
			String newAlias = attributeData.alias.toString();
			
			int countSameNameOldAlias = -1;
			int countSameNameNewAlias = -1;
			for (int i = 0; i < mAttributes.size(); i++) {
				if (mAttributes.get(i).alias.toString().equalsIgnoreCase(oldAlias)) {
					countSameNameOldAlias = i;
				}
				if (mAttributes.get(i).alias.toString().equalsIgnoreCase(newAlias)) {
					countSameNameNewAlias = i;
				}
			}

			if (editMode) {
				if (countSameNameOldAlias == countSameNameNewAlias && modDictOnly) {
					mAttributes.remove(countSameNameOldAlias);
					mAttributes.add(countSameNameOldAlias, attributeData);
					changedAttributes.add(countSameNameOldAlias);
				}
				else {
					return false;
				}
			} else {
				if (countSameNameOldAlias == countSameNameNewAlias
						|| (countSameNameOldAlias != -1 && countSameNameNewAlias == -1)) {
					mAttributes.remove(countSameNameOldAlias);
					mAttributes.add(countSameNameOldAlias, attributeData);
					changedAttributes.add(countSameNameOldAlias);
				}
				else {
					return false;
				}
			}

			notifyDataSetChanged();
			return true;
		}
		
		@Override
		public int getCount() {
			return mAttributes.size();
		}

		public AttributeData getAttributeData(int position) {
			return (AttributeData)getItem(position);
		}

		@Override
		public Object getItem(int position) {
			return mAttributes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * True for any position recorded in changedAttributes, so a loaded attribute that was
		 * modified also counts as new.
		 */
		public boolean isNewItem(int position) {
			for (Integer i : changedAttributes) {
				if (position == i.intValue()) {
					return true;
				}
			}
			return false;
		}
		
		public boolean isStringAttribute(int position) {
			return LayerVectorAttributeType.STRING.equals(getAttributeData(position).type.layerVectorAttributeType) || 
					LayerVectorAttributeType.DICTIONARY.equals(getAttributeData(position).type.layerVectorAttributeType);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AttributeViewHolder holder;
			View rowView = convertView;

			if (convertView == null) {
				holder = new AttributeViewHolder();
				rowView = mInflater.inflate(R.layout.activity_layer_editor_attributes_row, null);
				holder.name = rowView.findViewById(R.id.layer_editor_attribute_name);
				holder.alias = rowView.findViewById(R.id.layer_editor_attribute_alias);
				holder.type = rowView.findViewById(R.id.layer_editor_attribute_type);
				holder.length = rowView.findViewById(R.id.layer_editor_attribute_length);
				holder.required = rowView.findViewById(R.id.layer_editor_attribute_required);
				holder.values = rowView.findViewById(R.id.layer_editor_attribute_values);
				rowView.setTag(holder);
			} else {
				holder = (AttributeViewHolder) convertView.getTag();
			}
			AttributeData attribute = getAttributeData(position);
			StringBuilder builder = new StringBuilder();
			if (attribute.values != null) {
				int maxValues = 100;
				int max = attribute.values.size();
				if (max > maxValues) {
					max = maxValues;
				}
				for (int i = 0; i < max; i++) {
					builder.append(attribute.values.get(i));
					if (i < max - 1) {
						builder.append(", ");
					}
				}
			}
			
			holder.name.setText(attribute.name);
			holder.alias.setText(attribute.alias);
			holder.type.setText(attribute.type.name);
			holder.length.setText(attribute.length != 0 ? String.valueOf(attribute.length) : null);
			holder.required.setText(attribute.required ? getString(R.string.yes) : getString(R.string.no));
			holder.values.setText(builder.toString());

			return rowView;
		}
	}
	
	/**
	 * Pairs the geometry enum with its label; toString returns the label, which the autocomplete
	 * field uses as the text of a picked entry.
	 */
	private class LayerTypeData implements Serializable {
		public LayerVectorType type;
		public CharSequence name;

		public LayerTypeData(LayerVectorType type, CharSequence name) {
			this.type = type;
			this.name = name;
		}

		@Override
		public String toString() {
			return name.toString();
		}
	}
	
	/**
	 * The filter never narrows: performFiltering returns null and publishResults only refreshes,
	 * so all three types stay listed whatever is typed.
	 */
	private class LayerTypeAdapter extends BaseAdapter implements Filterable {

		private List<LayerTypeData> mLayerTypes = null;
		private LayoutInflater mInflater;
		
		public LayerTypeAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void setLayerTypes(List<LayerTypeData> layerTypes)
		{
			mLayerTypes = layerTypes;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mLayerTypes == null ? 0 : mLayerTypes.size();
		}

		public LayerTypeData getLayerTypeData(int position) {
			return (LayerTypeData)getItem(position);
		}
		
		@Override
		public Object getItem(int position) {
			return mLayerTypes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayerTypeViewHolder holder;
			View rowView = convertView;

			if (convertView == null)
			{
				holder = new LayerTypeViewHolder();
				rowView = mInflater.inflate(R.layout.autocomplete_dropdown_item, null);
				holder.title = (TextView)rowView; 
				rowView.setTag(holder);
			}
			else
			{
				holder = (LayerTypeViewHolder)convertView.getTag();
			}

			LayerTypeData layerType = getLayerTypeData(position);

			holder.title.setText(layerType.name);

			return rowView;
		}

		@Override
		public Filter getFilter() {
			return new Filter() {

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					return null;
				}
			};
		}
	}
	
	/**
	 * Caches the single text view of a type dropdown row, which is the inflated view itself.
	 */
	public static class LayerTypeViewHolder {
		public TextView title;
	}
	
	/**
	 * Caches the text views of an attribute row so getView does not look them up again on reuse.
	 */
	private static class AttributeViewHolder {
		public TextView name;
		public TextView alias;
		public MarqueeTextView type;
		public TextView length;
		public TextView required; 
		public MarqueeTextView values;
	}
	
	/**
	 * Lets a retained save task be pointed at the recreated activity, so its UI callbacks use a
	 * live instance.
	 */
	public interface AsyncTaskConfigChange {
		void setActivity(TaxusCompatOrmLiteActivity<MetaDatabaseHelper> activity);
	}

	/**
	 * Subclass may override this method and return true.
	 * In such case this activity will allow user to change EPSG number.
	 *
	 * @return true if EPSG change possible, false otherwise.
	 */
	protected boolean isEpsgChangePossible() {
		return false;
	}

	@Override
	public void onEPSGPicked(int code) {
		mLayerEpsg.setText(EPSG_PREFIX + String.valueOf(code));
		mSelectedEpsg = code;
	}

	@Override
	public void onAttributeChange(AttributeData newAttribute,
			AttributeData oldAttribute, boolean modDictOnly) {
		
		if (attributeEditMode) {
			if (!mAttrListAdapter.modAttribute(oldAttribute, newAttribute, modDictOnly)) {
				Toast.makeText(this, R.string.layer_editor_attribute_duplicate_message,
						Toast.LENGTH_LONG).show();
				showAttributeEditor(newAttribute, attributeEditMode, false);
			}
		}
		else {
			if (!mAttrListAdapter.addAttribute(newAttribute)) {
				Toast.makeText(this, R.string.layer_editor_attribute_duplicate_message,
						Toast.LENGTH_LONG).show();
				showAttributeEditor(newAttribute, attributeEditMode, false);
			}
		}
	}
}
