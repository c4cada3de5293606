/*
 * Renames a map layer stored in the database. It reads the layer id, loads the layer through the
 * ORMLite DAO of the host activity's MetaDatabaseHelper, fills the field with the current name,
 * and on OK writes the new name back and tells the host. The host activity must implement
 * OnLayerNameChangeListener; that reference is held only between onAttach and onDetach, and both
 * onCreateDialog and onClick use it. The id is saved under the same key it is read from, so it
 * survives re-creation.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;

public class ChangeMapLayerNameDialog extends ChangeLayerNameDialog {
	
	/**
	 * Implemented by the host activity, which supplies the database helper and gets a callback
	 * after a successful rename.
	 */
	public static interface OnLayerNameChangeListener {
		MetaDatabaseHelper getHelper();
		void onLayerNameChanged();
	}

	/**
	 * Marks a missing id, since the bundle lookup returns it when the key is absent.
	 */
	private static final int INVALID_MAP_ID = -1;
	public static final String MAP_LAYER_ID_PARAM = "mapLayerId";
	
	private OnLayerNameChangeListener activity;
	private int mapLayerId;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = (OnLayerNameChangeListener) activity;
        } catch (ClassCastException e) {
        	// Turns a failed cast into an IllegalStateException that names the interface the host
        	// must implement.
        	throw new IllegalStateException(TAG + " must be attached to " + OnLayerNameChangeListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        // Drops the reference so the fragment does not keep the activity after it detaches.
        this.activity = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Saved state comes before arguments, the reverse of the order in
    	// AttributeDictionaryDialog; both use the MAP_LAYER_ID_PARAM key.
    	Bundle bundle = savedInstanceState == null ? getArguments() : savedInstanceState;
    	mapLayerId = bundle.getInt(MAP_LAYER_ID_PARAM, INVALID_MAP_ID);
    	if (INVALID_MAP_ID == mapLayerId) {
    		// Without an id, the dialog closes and no dialog is returned.
    		dismiss();
    		return null;
    	}
    	
        View v = createContentView();
        
        try {
			MapLayer layer = activity.getHelper().getDaoFor(MapLayer.class).queryForId(mapLayerId);
			layerNameEdit.setText(layer.getName());
			// Puts the cursor after the last character; for example, for "Roads" the selection is
			// 5.
			layerNameEdit.setSelection(layer.getName().length());
		} catch (SQLException e) {
			Log.e(TAG, "Error loading map layer: " + mapLayerId);
			// After a load error the dialog is still built below, even though dismiss was
			// requested.
			dismiss();
		}

        // Repeats the base class's builder instead of calling super, because that would run
        // createContentView again and lose the filled-in field.
        return new AlertDialog.Builder(getActivity())
            .setView(v)
            .setTitle(R.string.edit_layer_name_title)
            .setPositiveButton(R.string.ok, this)
            .setNegativeButton(R.string.cancel, this)
            .create();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	outState.putInt(MAP_LAYER_ID_PARAM, mapLayerId);
    	super.onSaveInstanceState(outState);
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(AlertDialog.BUTTON_POSITIVE == which) {
			// The layer is loaded again here, not reused from onCreateDialog, and the typed text
			// is stored as it is, with no trimming or empty-value check.
			try {
				@SuppressWarnings("unchecked")
				Dao<MapLayer, Integer> mapLayerDao = activity.getHelper().getDaoFor(MapLayer.class);
				MapLayer layer = mapLayerDao.queryForId(mapLayerId);
				layer.setName(layerNameEdit.getText().toString());
				mapLayerDao.update(layer);
				activity.onLayerNameChanged();
			} catch (SQLException e) {
				// On failure only a log is written: the host is not notified, and the dialog still
				// closes.
				Log.e(TAG, "Error updating map layer name");
			}
			
			dismiss();
		} else {
			dismiss();
		}
	}
}
