/*
 * Dialog fragment that asks for a description, either for a new goto object or for an existing one
 * being renamed, and saves it through the map's GotoObjectMapComponent. Callers configure it
 * before showing with setupAddNewPoint, setupAddNewObject, setupAddNewObjectFromDb or
 * setUpdateParams, and a null updatedPointId selects the add path. onCreateDialog builds the
 * layout, restores what onSaveInstanceState wrote and fills in a numbered default description for
 * new objects. Save is enabled only while the text is non-empty, and a successful save broadcasts
 * goto:refreshGotoList locally before dismissing.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotoobjects;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

public class GotoObjectEditDescriptionDialog extends AppCompatDialogFragment {

	static final boolean DEBUG = false;
	public static final String TAG = "GotoObjectEditDescriptionDialog";
	
	public static interface OnSaveClickListener {
		boolean onSaveClick(GotoObjectEditDescriptionDialog dialog);
	}

	private static final String UPDATED_POINT_ID_KEY = "UPDATED_POINT_ID_KEY";
	private static final String UPDATED_POINT_TYPE_KEY = "UPDATED_POINT_TYPE_KEY";
	public static final String NEW_POINT_KEY = "NEW_POINT_KEY";
	public static final String NEW_GEOMETRY_KEY = "NEW_GEOMETRY_KEY";
	public static final String NEW_OBJECT_TABLE_KEY = "NEW_OBJECT_TABLE_KEY";
	public static final String NEW_OBJECT_PKUID_KEY = "NEW_OBJECT_PKUID_KEY";
	public static final String NEW_OBJECT_TYPE_KEY = "NEW_OBJECT_TYPE_KEY";
	public static final String NEW_POINT_SRID_KEY = "NEW_POINT_SRID_KEY";

    /**
     * Set only by setupAddNewObject; it controls whether the select checkbox is shown and is not
     * written to instance state.
     */
    private boolean showSelectCheckbox = false;

	public static final String SELECT_NEW_OBJECT_KEY = "SELECT_NEW_OBJECT_KEY";
	/**
	 * Key for the new point's SRID, stored separately because the saved MapPoint is built from X
	 * and Y alone.
	 */
	private static final String POINT_SRID_KEY = "pointSrid";

	private AlertDialog dialog;

	private MLasGotoObjectType updatedPointType;
	/**
	 * Null means the dialog adds a new object; non-null means it renames the existing object with
	 * this id and updatedPointType.
	 */
	private Integer updatedPointId;

	/**
	 * addNewObject uses newPoint if set, else newGeometry, else newObjectTableName with
	 * newObjectPkUid.
	 */
	private Point newPoint = null;
	private Geometry newGeometry = null;
    private String newObjectTableName;
    private long newObjectPkUid;
	private MLasGotoObjectType newObjectType;
    private boolean selectNewPoint = false;

	/**
	 * Preset by the setup calls; for new objects onCreateDialog replaces it with the numbered
	 * default, which addNewObject then compares with the edited text.
	 */
	private String description;

	private EditText descriptionEditText;

    private CheckBox selectCheckBox;

	private GotoObjectMapComponent gotoComponent = null;
	
	/**
	 * One above the component's highest object number; passed on save only if the user kept the
	 * default description.
	 */
	private int tempPointNumber = 0; 

	public GotoObjectEditDescriptionDialog() {
		updatedPointId = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The map component is looked up first because numbering below and both save paths depend
		// on it.
		gotoComponent = MapComponent.getInstance().getMapViewComponents().getComponent(GotoObjectMapComponent.class);
		// Get the layout inflater
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View view = inflater.inflate(R.layout.goto_point_edit_description_dialog, null);
        selectCheckBox = view.findViewById(R.id.goto_point_select);
        // The select checkbox is visible only when setupAddNewObject asked for it; otherwise its
        // unchecked state is still read when a geometry is saved.
        selectCheckBox.setVisibility(showSelectCheckbox ? View.VISIBLE : View.GONE);

		descriptionEditText = view.findViewById(R.id.goto_point_edit_dialog_description);
		descriptionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		// The keyboard is hidden before save or dismiss, while descriptionEditText still has its
		// window token.
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideSoftKeyboard();
				onSaveButtonClick();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideSoftKeyboard();
				dismiss();
			}
		});

		// Restore mirrors onSaveInstanceState: the update id and type come back together, then one
		// new-object source is chosen in the order point, geometry, database table.
		if (savedInstanceState != null) {

			if(savedInstanceState.containsKey(UPDATED_POINT_ID_KEY)) {
				this.updatedPointId = savedInstanceState.getInt(UPDATED_POINT_ID_KEY);
				this.updatedPointType = (MLasGotoObjectType) savedInstanceState.getSerializable(UPDATED_POINT_TYPE_KEY);
			} else
				updatedPointId = null;

			if (savedInstanceState.containsKey(NEW_POINT_KEY)) {
				this.newPoint = JtsGeometryHelper.createPoint((MapPoint) savedInstanceState.getParcelable(NEW_POINT_KEY));
				// The SRID falls back to the currently selected map CRS when its key is missing.
				newPoint.setSRID(savedInstanceState.getInt(POINT_SRID_KEY, AppProperties
						.getInstance().getSelectedMapCrs()));
			} else if (savedInstanceState.containsKey(NEW_GEOMETRY_KEY)) {
				this.newGeometry = (Geometry) savedInstanceState
						.getSerializable(NEW_GEOMETRY_KEY);
                this.newObjectType = (MLasGotoObjectType) savedInstanceState.getSerializable(NEW_OBJECT_TYPE_KEY);
			} else if(savedInstanceState.containsKey(NEW_OBJECT_TABLE_KEY)) {
                this.newObjectTableName = savedInstanceState.getString(NEW_OBJECT_TABLE_KEY);
                this.newObjectType = (MLasGotoObjectType) savedInstanceState.getSerializable(NEW_OBJECT_TYPE_KEY);
                this.newObjectPkUid = savedInstanceState.getLong(NEW_OBJECT_PKUID_KEY);
            } else {
				newPoint = null;
				newGeometry = null;
			}
			if (savedInstanceState.containsKey(SELECT_NEW_OBJECT_KEY)) {
				selectNewPoint = savedInstanceState.getBoolean(SELECT_NEW_OBJECT_KEY);
			}
		}
		// In add mode the default description is rebuilt on every creation, including after
		// restore, from the current highest number: a maximum of 7 gives tempPointNumber 8, which
		// fills the format string.
		if(updatedPointId == null) {
			tempPointNumber = gotoComponent.getMaxObjectNumber() + 1;
			this.description = String.format(getString(R.string.goto_point_description_format), tempPointNumber);
			updateDescriptionEditText();
		}

		// On first creation in rename mode this fills the field with the description from
		// setUpdateParams; in add mode it repeats the fill just above.
		if(savedInstanceState==null)
			updateDescriptionEditText();

		builder.setTitle(R.string.goto_point_edit_dialog_title);
		builder.setView(view);
		dialog = builder.create();
		// Touching outside does not cancel, so only the two buttons close the dialog.
		dialog.setCanceledOnTouchOutside(false);
		// The positive button exists only once the dialog is shown, so the watcher and the first
		// button check are attached here; text set earlier by updateDescriptionEditText would
		// otherwise reach updateSaveButton with no button.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				descriptionEditText.addTextChangedListener(descriptionTextWatcher);
				updateSaveButton();
			}
		});

		return dialog;
	}

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(descriptionEditText.getWindowToken(), 0);
    }

    @Override
	public void onDestroyView() {
		// Detaches the watcher added in onShow so text changes no longer reach updateSaveButton
		// once the view is gone.
		if (descriptionEditText != null) {
			descriptionEditText.removeTextChangedListener(descriptionTextWatcher);
		}
		super.onDestroyView();
	}
 
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Each non-null source is written under its own keys; NEW_OBJECT_TYPE_KEY is shared by the
		// geometry and table cases.
		if (updatedPointId != null) {
			outState.putInt(UPDATED_POINT_ID_KEY, updatedPointId);
			outState.putSerializable(UPDATED_POINT_TYPE_KEY, updatedPointType);
		}
		if (newPoint != null) {
			outState.putParcelable(NEW_POINT_KEY, new MapPoint(
					newPoint.getX(), newPoint.getY()));
			outState.putInt(POINT_SRID_KEY, newPoint.getSRID());
		}
		if(newGeometry != null) {
			outState.putSerializable(NEW_GEOMETRY_KEY, newGeometry);
            outState.putSerializable(NEW_OBJECT_TYPE_KEY, newObjectType);
		}
        if(!StringUtils.isNullOrEmpty(newObjectTableName)) {
            outState.putString(NEW_OBJECT_TABLE_KEY, newObjectTableName);
            outState.putLong(NEW_OBJECT_PKUID_KEY, newObjectPkUid);
            outState.putSerializable(NEW_OBJECT_TYPE_KEY, newObjectType);
        }
		// The selection flag is always written, so it is restored whenever any state was saved.
		outState.putBoolean(SELECT_NEW_OBJECT_KEY, selectNewPoint);
	}
	
	/**
	 * Returns the edited text, or null before onCreateDialog has created the field.
	 */
	private String getDescription() {
		if (descriptionEditText != null)
			return descriptionEditText.getEditableText().toString();
		else
			return null;
	}

	/**
	 * Prepares add mode for a bare point: the MapPoint becomes a JTS Point carrying the given
	 * SRID, and any update id is cleared.
	 */
	public void setupAddNewPoint(MapPoint newPoint, int pointSrid, boolean selectPoint) {
		final Point point = JtsGeometryHelper.createPoint(newPoint);
		point.setSRID(pointSrid);
		this.newPoint = point;
		this.updatedPointId = null;
		// force load static description
		this.description = null;
		this.selectNewPoint = selectPoint;
	}

    /**
     * Prepares add mode for an object identified by its table name and newObjectPkUid; newPoint
     * and newGeometry are not cleared here.
     */
    public void setupAddNewObjectFromDb(MLasGotoObjectType type, String tableName, long pkUid, boolean selectPoint) {
        this.newObjectType = type;
        this.newObjectTableName = tableName;
        this.newObjectPkUid = pkUid;
        this.updatedPointId = null;
        // force load static description
        this.description = null;
        this.selectNewPoint = selectPoint;
    }

	/**
	 * Prepares add mode for a geometry; on save the checkbox state, not selectPoint, decides
	 * selection for this case.
	 */
	public void setupAddNewObject(MLasGotoObjectType type, Geometry newGeometry, boolean selectPoint, boolean showSelectCheckbox) {
        this.newObjectType = type;
		this.newGeometry = newGeometry;
		this.updatedPointId = null;
		// force load static description
		this.description = null;
		this.selectNewPoint = selectPoint;
        this.showSelectCheckbox = showSelectCheckbox;
	}

	/**
	 * Switches to rename mode for the object with this type and id, prefilled with the given
	 * description and with selection turned off.
	 */
	public void setUpdateParams(MLasGotoObjectType type, int pointId,
			String description) {
		this.newPoint = null;

		this.updatedPointType = type;
		this.updatedPointId = pointId;
		this.description = description;
		this.selectNewPoint = false;
	}

	/**
	 * Replaces the whole field content with description, leaving the field empty when description
	 * is null or empty.
	 */
	private void updateDescriptionEditText() {
		Editable editable = descriptionEditText.getText();
		editable.clear();
		if (!StringUtils.isNullOrEmpty(description)) {
			editable.append(description);
		}		
	}

	/**
	 * dialog must already be shown, since the positive button is looked up on every call.
	 */
	private void updateSaveButton() {
		boolean enabled = false;
		if (descriptionEditText != null) {
			final String alias = descriptionEditText.getText().toString();
			enabled = !StringUtils.isNullOrEmpty(alias);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
	}

	/**
	 * Routes by updatedPointId, null adding and otherwise renaming; dismiss is called only when
	 * the chosen action returns true.
	 */
	private void onSaveButtonClick() {
		if (updatedPointId == null) {
			if (addNewObject()) {
				dismiss();
			}
		} else {
			if (updatePointDescription() ) {
				dismiss();
			}
		}
	}

	/**
	 * Writes the edited text onto the existing object, then broadcasts goto:refreshGotoList; an
	 * IllegalStateException is logged and returned as false, while other exceptions propagate.
	 */
	private boolean updatePointDescription() {
		try {
			gotoComponent.setObjectDescription(updatedPointType, updatedPointId, getDescription());
			MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("goto:refreshGotoList"));
			return true;
		} 
		catch (IllegalStateException e) {
			Log.e(TAG, "updateObjectDescription - IllegalStateException: " + e.getLocalizedMessage());
			e.printStackTrace();
			return false;
		}
	}

	private boolean addNewObject() {
		try {
			// True when the user kept the default text; only then is tempPointNumber passed,
			// otherwise null. With a default built from 8, leaving it gives 8, and editing it
			// gives null.
			final boolean shouldConstructDescription = StringUtils.equals(description, getDescription());

			if (newPoint != null) {
				gotoComponent.addGotoPoint(newPoint, getDescription(),
						(shouldConstructDescription) ? tempPointNumber : null, selectNewPoint);
			} else if(newGeometry != null) {
				// For geometry objects the checkbox state is passed as both trailing flags, and
				// selectNewPoint is not used.
				gotoComponent.addGotoObject(newObjectType, newGeometry, getDescription(),	(shouldConstructDescription) ? tempPointNumber : null, selectCheckBox.isChecked(), selectCheckBox.isChecked());
			} else {
                gotoComponent.addGotoObjectFromDb(newObjectType, newObjectTableName, newObjectPkUid, getDescription(),  (shouldConstructDescription) ? tempPointNumber : null, selectNewPoint);
            }
			// The list refresh broadcast is sent only after the component call returned without an
			// IllegalStateException.
			MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("goto:refreshGotoList"));
			return true;
		} 
		catch (IllegalStateException e) {
			Log.e(TAG, "addNewObject - IllegalStateException: " + e.getLocalizedMessage());
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Only afterTextChanged acts, re-checking the save button after each edit so empty text
	 * disables it at once.
	 */
	private final TextWatcher descriptionTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			updateSaveButton();
		}
	};


}
