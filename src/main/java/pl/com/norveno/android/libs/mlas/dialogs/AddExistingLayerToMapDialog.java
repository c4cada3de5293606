/*
 * Shows a dialog that lists existing layers of one layer type as ticked rows, so the user can pick
 * some and hand them to AddExistingMapLayersTask. onCreate reads the type from the arguments and
 * any ids saved across recreation. onCreateView starts LoadExistingLayersTask, which queries
 * matching layers in the background. When it finishes, it builds the adapter, reapplies the saved
 * ticks, and swaps the progress view for either the list or the empty notice. The adapter owns the
 * selected-id list, which onSaveInstanceState copies out and OK passes on; the host must be a
 * MapLayerConfigActivity, whose database helper the task uses.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Layer.LayerType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.dialogs.utils.AddExistingMapLayersTask;
import pl.com.norveno.android.libs.mlas.dialogs.utils.ExistingLayersParam;
import pl.com.norveno.android.libs.properties.AppProperties;

public class AddExistingLayerToMapDialog extends AppCompatDialogFragment implements OnClickListener {

	/**
	 * Bundle key under which the ticked layer ids survive recreation of the fragment.
	 */
	private static final String SELECTED_LAYERS_KEY = "selectedLayersKey";

	/**
	 * Argument key whose value must be the name of a LayerType constant, because onCreate passes
	 * it to valueOf, which throws on a missing or unknown name.
	 */
	public static final String LAYER_TYPE_PARAM = "layerType";
	private static final String TAG = AddExistingLayerToMapDialog.class.getSimpleName();

	/**
	 * Ids restored from saved state and held until the adapter exists; the load task applies them
	 * once and then sets this back to null.
	 */
	private List<Integer> tempSelectedLayersList = null;

	private ListView existingLayersList;
	private View noLayers;
	private View loadProgress;
	private View layersView;
	private Layer.LayerType layerType;
	private ExistingLayerAdapter layerAdapter;

	private MapLayerConfigActivity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layerType = Layer.LayerType.valueOf(getArguments().getString(LAYER_TYPE_PARAM));

		if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_LAYERS_KEY)) {
			tempSelectedLayersList = savedInstanceState.getIntegerArrayList(SELECTED_LAYERS_KEY);
		}

		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host of any other class fails the cast, which is rethrown as IllegalStateException
			// naming the required activity.
			this.activity = (MapLayerConfigActivity) activity;
		} catch (ClassCastException e) {
			throw new IllegalStateException(TAG + " must be attached to " + MapLayerConfigActivity.class.getSimpleName());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Before the list has loaded, or when it came back empty, there is no adapter and nothing
		// is saved; the copy turns the adapter's List into the ArrayList the Bundle method
		// requires.
		if(layerAdapter != null && layerAdapter.getLayerIds() != null) {
			savedInstanceState.putIntegerArrayList(SELECTED_LAYERS_KEY, new ArrayList<>(layerAdapter.getLayerIds()));
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View layout = inflater.inflate(R.layout.dialog_add_existing_layer_to_map, container, false);

		existingLayersList = layout.findViewById(R.id.existing_layers_list);
		noLayers = layout.findViewById(R.id.load_layers_empty);
		loadProgress = layout.findViewById(R.id.load_layers_progress);
		layersView = layout.findViewById(R.id.load_layers_list);

		layout.findViewById(R.id.ok).setOnClickListener(this);
		layout.findViewById(R.id.cancel).setOnClickListener(this);

		// Runs each time the view is created, including after recreation, so the list is always
		// queried afresh and the restored ticks are applied to the new adapter.
		new LoadExistingLayersTask().execute(layerType);

		return layout;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.ok) {
			// layerAdapter is only created once a non-empty list has loaded, so before that, or with
			// no layers, nothing is added.
			if (layerAdapter != null) {
				ExistingLayersParam layersParam = new ExistingLayersParam(layerAdapter.getLayerIds(), layerType);
				// Passes the adapter's own live id list together with the dialog's layer type; the
				// dialog is dismissed right after, whether or not anything was added.
				new AddExistingMapLayersTask(activity).execute(layersParam);
			}
			this.dismiss();
		} else if (view.getId() == R.id.cancel) {
			this.dismiss();
		}
	}

	/**
	 * Lists Layer items as name plus checkbox and also serves as the list's item-click listener.
	 * Ticks are tracked by layer id rather than by row, so they stay correct when rows are
	 * recycled.
	 */
	private class ExistingLayerAdapter extends ArrayAdapter<Layer> implements OnItemClickListener {

		/**
		 * Ids of ticked layers in the order they were ticked; this is the list that is saved and
		 * handed to the add task.
		 */
		private List<Integer> selectedLayerIds = new ArrayList<>();

		public ExistingLayerAdapter(Context context) {
			super(context, R.layout.list_item_existing_layer);
		}

		/**
		 * Replaces the whole selection and redraws, so visible checkboxes reflect the restored
		 * ids.
		 */
		public void setLayerIds(List<Integer> layerIds) {
			selectedLayerIds.clear();
			selectedLayerIds.addAll(layerIds);
			notifyDataSetChanged();
		}

		public List<Integer> getLayerIds() {
			return selectedLayerIds;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				// Requires the adapter's context to be an Activity; the load task builds the
				// adapter with getActivity().
				LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
				row = inflater.inflate(R.layout.list_item_existing_layer, parent, false);
			}

			ViewHolder holder = (ViewHolder) row.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.textView = row.findViewById(R.id.rowtext);
				holder.checkBox = row.findViewById(R.id.rowcheck);
				row.setTag(holder);
			}

			Layer layer = getItem(position);
			Integer layerId = layer.getId();
			holder.textView.setText(layer.getName());
			// The checkbox is set from the id list on every bind, so a recycled row never keeps
			// the tick of the layer it showed before.
			holder.checkBox.setChecked(selectedLayerIds.contains(layerId));

			return row;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Toggles the tapped row's checkbox and mirrors its new state into the id list.
			final ViewHolder holder = (ViewHolder) view.getTag();
			if (holder != null) {
				holder.checkBox.toggle();
				Integer layerId = getItem(position).getId();

				if (holder.checkBox.isChecked()) {
					selectedLayerIds.add(layerId);
				} else {
					// layerId is an Integer, so this calls remove(Object) and drops the matching
					// id rather than the element at that index.
					selectedLayerIds.remove(layerId);
				}
			}
		}

		private class ViewHolder {
			TextView textView;
			CheckBox checkBox;
		}
	}

	private class LoadExistingLayersTask extends AsyncTask<LayerType, Void, List<Layer>> {

		@Override
		protected void onPostExecute(final List<Layer> result) {
			// A null result, from an unsupported type or an SQL error, leaves the progress view
			// showing; a detached fragment (no activity) ignores the result.
			if (result != null && getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loadProgress.setVisibility(View.GONE);

						if (result.isEmpty()) {
							noLayers.setVisibility(View.VISIBLE);
						} else {
							layersView.setVisibility(View.VISIBLE);
							layerAdapter = new ExistingLayerAdapter(getActivity());
							layerAdapter.addAll(result);

							// Saved ticks are applied only once, to the first adapter built after
							// recreation.
							if (tempSelectedLayersList != null) {
								layerAdapter.setLayerIds(tempSelectedLayersList);
								tempSelectedLayersList = null;
							}

							existingLayersList.setAdapter(layerAdapter);
							existingLayersList.setOnItemClickListener(layerAdapter);
						}
					}
				});
			}
		}

		@Override
		protected List<Layer> doInBackground(LayerType... layerTypeParams) {

			// Only the first parameter is read; onCreateView passes exactly one.
			LayerType layerType = layerTypeParams[0];
			List<Object> layerDataIds;
			List<Object> gpRasterDataIds = new ArrayList<>();
			List<Layer> layers = null;
			// The selected map CRS filters the WMS and raster queries; the vector query does not
			// use it.
			Integer selectedCrsId = AppProperties.getInstance().getSelectedMapCrs();

			try {
				Dao<Layer, Integer> layerDao = activity.getHelper().getDaoFor(Layer.class);
				if (LayerType.VECTOR.equals(layerType)) {
					Dao<LayerVector, Integer> layerVectorsDao = activity.getHelper().getDaoFor(LayerVector.class);
					// For VECTOR, only non-editable LayerVector rows qualify, and only their id
					// column is loaded.
					List<LayerVector> layerVectors = layerVectorsDao.queryBuilder()
							.selectColumns("id")
							.where().eq("editable", false)
							.query();

					layerDataIds = new ArrayList<>(layerVectors.size());
					for (LayerVector lv : layerVectors) {
						layerDataIds.add(lv.getId());
					}

				} else if (LayerType.WMS.equals(layerType)) {
                    // WMS data ids come from QueryHelper, filtered by the selected CRS and the
                    // value from AMLDatabase.getRdlps().
                    layerDataIds = new ArrayList<>(QueryHelper.getWmsLayerIds(
							activity.getHelper(),
							selectedCrsId,
							AMLDatabase.getInstance().getRdlps()
					));
                } else if (LayerType.RASTER.equals(layerType)) {
					Dao<LayerRaster, Integer> layerRasterDao
							= activity.getHelper().getDaoFor(LayerRaster.class);
					// Rasters come from two tables, plain and GeoPackage, both restricted to the
					// selected CRS; their ids are kept apart in layerDataIds and gpRasterDataIds.
					List<LayerRaster> layersRaster = layerRasterDao.queryBuilder()
							.selectColumns("id")
							.where().eq("crs", selectedCrsId)
							.query();
					// Ids from each raster table go into their own list; each list is matched with
					// the type of its own table further down.
					layerDataIds = new ArrayList<>();
					for (LayerRaster layerRaster : layersRaster) {
						layerDataIds.add(layerRaster.getId());
					}
					Dao<LayerRasterGeoPackage, Integer> layerRasterGeoPackageDao
							= activity.getHelper().getDaoFor(LayerRasterGeoPackage.class);
					List<LayerRasterGeoPackage> layersRasterGeoPackage = layerRasterGeoPackageDao.queryBuilder()
							.selectColumns("id")
							.where().eq("crs", selectedCrsId)
							.query();
					for (LayerRasterGeoPackage layerRasterGeoPackage : layersRasterGeoPackage) {
						gpRasterDataIds.add(layerRasterGeoPackage.getId());
					}
				} else {
					// Any other layer type yields null, which onPostExecute ignores.
					Log.w(TAG, "Unsupported layer type: " + layerType.toString());
					return null;
				}

				// Results are sorted by name, ignoring case through SQLite's NOCASE collation.
				final Where<Layer, Integer> layerDataTypeWhere = layerDao.queryBuilder()
						.orderByRaw("name COLLATE NOCASE ASC")
						.where();

				// rasters also include GeoPackage rasters
				if(layerType.equals(LayerType.RASTER)) {
					// For RASTER each id list is matched only with the type of its own table.
					layerDataTypeWhere.or(
							layerDataTypeWhere.and(layerDataTypeWhere.in("layer_data_id", layerDataIds), layerDataTypeWhere.eq("type", layerType)),
							layerDataTypeWhere.and(layerDataTypeWhere.in("layer_data_id", gpRasterDataIds), layerDataTypeWhere.eq("type", LayerType.GP_RASTER)));
				} else {
					// Example: for VECTOR with data ids [3, 7], only layers with layer_data_id 3
					// or 7 and type VECTOR are returned.
					layerDataTypeWhere.in("layer_data_id", layerDataIds).and().eq("type", layerType);
				}

				layers = layerDataTypeWhere.query();

			} catch (SQLException e) {
				// On a database error the message is logged and layers stays null, so the task
				// returns null.
				Log.e(TAG, "Error while retrieving layer list: " + e.getMessage());
			}
			return layers;
		}
	}
}
