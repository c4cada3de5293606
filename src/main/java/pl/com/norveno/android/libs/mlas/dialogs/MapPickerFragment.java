/*
 * Shows a dialog listing the non-private maps from the host activity's database and lets the user
 * pick one, remove an alterable one, or start creating a new one. onCreateDialog reads the
 * Add-button flag and the current map id from saved state or arguments, then loadMapList queries
 * the maps and fills MapsAdapter, which highlights the row whose id equals selectedMapId. Tapping
 * a row passes that map's id to the host activity as a MapPickerDialogListener and closes the
 * picker. A row's remove button asks for confirmation and runs RemoveMapTask, which reloads the
 * list when it finishes. The host activity must be an MLasMainActivity.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.LayerRemover;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MapPickerFragment extends AppCompatDialogFragment implements DialogInterface.OnClickListener {

	public static final String TAG = MapPickerFragment.class.getSimpleName();

	static final boolean DEBUG = false;
	public static final String SHOW_ADD_MAP_BTN_KEY = "showAddMapBtn";
	public static final String SELECTED_MAP_ID_KEY = "selectedMapId";

	/**
	 * Whether the Add button may be offered; the map picker feature must also be ENABLED for it to
	 * appear.
	 */
	private boolean showAddMapBtn;
	/**
	 * Id of the map to scroll to and highlight; -1 when the bundle read in onCreateDialog lacks
	 * the key.
	 */
	private int selectedMapId;
	private ListView lv;

	/**
	 * The host activity must implement this; it receives the id of the tapped map just before the
	 * picker dismisses itself.
	 */
	public interface MapPickerDialogListener {
		void onFinishMapPickerDialog(int selectedMapId);
	}

	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View contentView = inflater.inflate(R.layout.map_picker, null);

		lv = contentView.findViewById(R.id.listView1);
		lv.setOnItemClickListener(mapSelectionListener);

		showAddMapBtn = false;
		// Saved state written by onSaveInstanceState takes precedence, so the arguments are only
		// read for a fresh dialog. With neither bundle, selectedMapId keeps its current value.
		if (savedInstanceState == null)
			savedInstanceState = getArguments();
		if (savedInstanceState != null) {
			showAddMapBtn = savedInstanceState.getBoolean(SHOW_ADD_MAP_BTN_KEY, false);

			//restore selection in list
			selectedMapId = savedInstanceState.getInt(SELECTED_MAP_ID_KEY, -1);
		}

		// The Add button needs both the caller's flag and the map picker feature ENABLED;
		// otherwise only Close is shown.
		if (showAddMapBtn && AppFeatures.getInstance().stateOfMapPicker().equals(AppFeatureState.ENABLED)) {
			builder.setPositiveButton(R.string.add, this);
		}

		builder.setNeutralButton(R.string.close, this);

		// lv must already be assigned here, because loadMapList sets its adapter and selection.
		loadMapList();

		builder.setView(contentView);

		// When a subclass returns true, the project bar is shown with the current project name
		// formatted into the string resource.
		if (isProjectNameVisible()) {
			contentView.findViewById(R.id.map_picker_projectBar).setVisibility(View.VISIBLE);
			TextView projectTxt = contentView.findViewById(R.id.map_picker_projectText);

			String projectName = String.format(Locale.ENGLISH,
					this.getString(R.string.map_menu_mapPicker_project_name),
					AppProperties.getInstance().getCurrentProjectName());
			projectTxt.setText(projectName);
		}
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// These are the keys onCreateDialog reads, so a recreated picker restores both the flag
		// and the highlighted map.
		outState.putBoolean(SHOW_ADD_MAP_BTN_KEY, showAddMapBtn);
		outState.putInt(SELECTED_MAP_ID_KEY, selectedMapId);
		super.onSaveInstanceState(outState);
	};

	@Override
	public void onDetach() {

		lv.setAdapter(null);
		super.onDetach();
	}

	/**
	 * Queries maps whose private column is false, sorted ascending by order_key, and installs a
	 * new adapter on each call, so it also serves as the refresh after a removal. If the stored id
	 * is in the list, the list scrolls to it; for ids [4, 7, 9] and selectedMapId 7, selectedIndex
	 * becomes 1. A null helper leaves the list unchanged, and an SQLException is only logged.
	 */
	private void loadMapList() {
		try {
			if (getActivity() != null) {
				try {
					MLasMainActivity activity = (MLasMainActivity)getActivity();
					if(activity.getHelper() != null) {
						Dao<Map, Integer> maps = activity.getHelper().getDaoFor(Map.class);
						QueryBuilder<Map, Integer> qb = maps.queryBuilder();
						qb.where().eq("private", false);
						qb.orderBy("order_key", true);
						List<Map> mapsList = qb.query();
						MapsAdapter mapsAdapter = new MapsAdapter(getActivity(), mapsList);
						lv.setAdapter(mapsAdapter);

						int selectedIndex = -1;
						for(int i=0;i<mapsList.size();i++){
							if(mapsList.get(i).getId() == selectedMapId) {
								selectedIndex = i;
								break;
							}
						}
						if (selectedIndex != -1)
							lv.setSelection(selectedIndex);
					}
				} catch (ClassCastException e) {
					// A host that is not an MLasMainActivity is reported as an
					// IllegalStateException instead of a ClassCastException.
					throw new IllegalStateException("MapPicker must be attached to MLasMainActivity");
				}
			}
		} catch (SQLException e) {
			Log.e(TAG, "Cannot load map list: " + e.getMessage() );
		}
	}

	/**
	 * Assigned at construction, so it is ready when onCreateDialog registers it. The host activity
	 * must implement MapPickerDialogListener, or the cast fails on the first tap.
	 */
	private AdapterView.OnItemClickListener mapSelectionListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			((MapPickerDialogListener) getActivity()).onFinishMapPickerDialog(((Map) parent.getItemAtPosition(position)).getId());
			MapPickerFragment.this.dismiss();
		}
	};

	/**
	 * Binds each Map to list_item_map through a ViewHolder kept in the row's tag. Rows are
	 * recycled, so description visibility, background and remove-button visibility are set in both
	 * branches on every bind.
	 */
	private class MapsAdapter extends ArrayAdapter<Map> {

		public MapsAdapter(Context ctx, List<Map> maps) {
			super(ctx, R.layout.list_item_map);
			addAll(maps);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			ViewHolder holder;
			View row = convertView;
			if (row == null) {
                holder = new ViewHolder();
                row = LayoutInflater.from(getContext()).inflate(R.layout.list_item_map, parent, false);

                holder.title = row.findViewById(R.id.item_title);
                holder.description = row.findViewById(R.id.item_description);
                holder.removeBtn = row.findViewById(R.id.remove);

                row.setTag(holder);
            }
            else {
                holder = (ViewHolder) row.getTag();
            }

			Map map = this.getItem(position);
			holder.title.setText(map.getName());

			if(StringUtils.isNullOrEmpty(map.getDescription())) {
				holder.description.setVisibility(View.GONE);
			}
			else {
				holder.description.setVisibility(View.VISIBLE);
				holder.description.setText(map.getDescription());
			}

			//highlight current map
			if (map.getId() == selectedMapId) {
				// Uses the same selectedMapId that loadMapList uses for scrolling.
				row.setBackground(getResources().getDrawable(R.drawable.selected_background_colordrawable));
			}
			else {
				row.setBackground(null);
			}

			// Only alterable maps get a remove button, and only while the map picker feature is
			// ENABLED. A new listener is attached on each bind, so it holds the map now shown in
			// the recycled row.
			if (map.isAlterable() && AppFeatures.getInstance().stateOfMapPicker().equals(AppFeatureState.ENABLED)) {
                holder.removeBtn.setVisibility(View.VISIBLE);
                // A focusable child in a ListView row would keep row taps from reaching the item
                // click listener.
                holder.removeBtn.setFocusable(false);
                holder.removeBtn.setOnClickListener(new MapRemoverListener(map));

            } else {
                holder.removeBtn.setVisibility(View.GONE);
            }

			return row;
		}

	}

	private class MapRemoverListener implements View.OnClickListener {
		private Map map;

		public MapRemoverListener(Map m) {
			super();
			this.map = m;
		}

		@Override
		public void onClick(View v) {

			// Check if user can remove current map
			if (map.getId().equals(AppProperties.getInstance().getSelectedMapId())) {
				Toast.makeText(getActivity(), getActivity().getString(R.string.map_remove_current), Toast.LENGTH_SHORT).show();
			} else {

			// Map is not current. Remove ?
			String message = String.format(Locale.ENGLISH, MapPickerFragment.this.getString(R.string.map_remove_message), map.getName());
			new AlertDialog.Builder(getActivity())
				.setTitle(getActivity().getString(R.string.map_remove_title))
				.setMessage(Html.fromHtml(message))
				.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new RemoveMapTask().execute(map);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
			}
		}
	}
	
	/**
	 * Removes one map with LayerRemover, using the host activity's database helper. Screen
	 * orientation stays locked from the start until onPostExecute has hidden the progress dialog
	 * and reloaded the list. A failed removal still reaches onPostExecute, so the list is
	 * refreshed either way.
	 */
	private class RemoveMapTask extends AsyncTask<Map, Void, Void> {

		@Override
		protected Void doInBackground(Map... params) {
		    ScreenOrientationHelper.lockScreenOrientation(getActivity());
			String message = getActivity().getString(R.string.removing_map);
			ProgressInfoDialogFragment.showDialog((AppCompatActivity)getActivity(), String.format(Locale.getDefault(), message, params[0].getName()));

		    LayerRemover remover = new LayerRemover();
		    try {
		    	remover.removeMap(((MLasMainActivity)getActivity()).getHelper(), params[0]);
			} catch (SQLException e) {
				// This runs on a worker thread, which has no Looper for a Toast.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.error_removing_map), Toast.LENGTH_SHORT);
						toast.show();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			ProgressInfoDialogFragment.hideDialog((AppCompatActivity)getActivity());

			// Reloading rebuilds the adapter, so a removed map disappears from the picker.
			loadMapList();
			ScreenOrientationHelper.unlockScreenOrientation(getActivity());
		}

		
		
	}

	public static class ViewHolder {
		public TextView title;
		public TextView description;
		public ImageButton removeBtn;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (Dialog.BUTTON_NEUTRAL == which) {
			dismiss();
		} else if (Dialog.BUTTON_POSITIVE == which) {
			addNewMap();
		}
	}

	protected void addNewMap() {
		Intent intent = new Intent(getActivity(), MapLayerConfigActivity.class);
		// The extra marks the started MapLayerConfigActivity as a new-map request.
		intent.putExtra("newMapRequest", true);
		// NEW_MAP_REQUEST is how the host activity identifies this result in onActivityResult.
		// The picker is dismissed right after, so it does not wait for the result.
		getActivity().startActivityForResult(intent, MLasMainActivity.NEW_MAP_REQUEST);
		dismiss();
	}

	/**
	 * Returns false here, so the project bar stays hidden; subclasses can override it to show the
	 * current project name.
	 */
	protected boolean isProjectNameVisible() {
        return false;
    }
}
