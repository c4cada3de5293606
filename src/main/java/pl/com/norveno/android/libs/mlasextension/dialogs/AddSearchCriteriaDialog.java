/*
 * Lets the user choose a vector layer and then one of its attributes that is not yet searchable,
 * and on accept marks that attribute searchable in the meta database. A layer loader fills the
 * layer list and selects the first layer. That selection, or a layer the user picks, restarts the
 * attribute loader for that layer's data id, and the first attribute is preselected. Accept starts
 * a background task that updates the attribute's searchable column, tells a SearchCriteriaActivity
 * host to reload, and then closes the dialog. The host must be a TaxusOrmLiteActivity, and its
 * helper is passed to both loaders.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SearchCriteriaActivity;
import pl.com.norveno.android.libs.mlasextension.activities.utils.NonSearchableAttributesLoader;
import pl.com.norveno.android.libs.mlasextension.activities.utils.NonSearchableLayerVectorLoader;

public class AddSearchCriteriaDialog extends AppCompatDialogFragment implements View.OnClickListener {
	private static final String TAG = "AddSearchCriteriaDialog";
	
	/**
	 * The loader IDs only need to differ from each other within this fragment's LoaderManager.
	 */
	private static final int LAYER_LOADER = 45;
	private static final int ATTRIBUTE_LOADER = 46;
	
	private LayerAdapter layerAdapter;
	private DropDownInstantAutoComplete layerSelect;
	private AttributeAdapter attributeAdapter;
	private DropDownInstantAutoComplete attributeSelect;
	
	/**
	 * Layer data id that the attribute loader filters by; it stays null until a layer is loaded or
	 * picked.
	 */
	private Integer layerVectorId;
	/**
	 * Attribute that accept marks as searchable; it is set by preselection or by the user's pick.
	 */
	private Integer selectedAttributeId;
	
	private TaxusOrmLiteActivity<MetaDatabaseHelper> activity;
	
	private AdapterView.OnItemClickListener attributeSelectedListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LayerVectorAttribute attribute = attributeAdapter.getItem(position);
			selectedAttributeId = attribute.getId();
			attributeSelect.setText(attribute.getName());
		}
	};
	
	private AdapterView.OnItemClickListener layerSelectedListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Layer layer = layerAdapter.getItem(position);
			// Stores the layer's data id rather than its own id, because the attribute loader
			// filters by the data id.
			layerVectorId = layer.getLayerDataId();
			layerSelect.setText(layer.getName());
			// Load and set attributes for selected layer
			getLoaderManager().restartLoader(ATTRIBUTE_LOADER, null, attributeLoaderCallbacks);
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Only the raw class is checked at runtime; the MetaDatabaseHelper type argument is
			// not checked here.
			this.activity = (TaxusOrmLiteActivity<MetaDatabaseHelper>) activity;
		} catch (ClassCastException ex) {
			throw new RuntimeException("AddSearchCriteriaDialog must be attached to instance of TaxusOrmLiteActivity");
		}
	}
	
	@Override
	public void onDetach() {
		// Cleared so that SaveAndClose can tell, once it finishes, that the dialog has been
		// detached.
		activity = null;
		super.onDetach();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.dialog_add_search_criteria, container, false);
		layerSelect = root.findViewById(R.id.layer_select);
		attributeSelect = root.findViewById(R.id.attribute_select);
		
		layerAdapter = new LayerAdapter(activity);
		attributeAdapter = new AttributeAdapter(activity);
		
		layerSelect.setAdapter(layerAdapter);
		attributeSelect.setAdapter(attributeAdapter);
		
		layerSelect.setOnItemClickListener(layerSelectedListener);
		attributeSelect.setOnItemClickListener(attributeSelectedListener);	
		
		getLoaderManager().initLoader(LAYER_LOADER, null, layerVectorLoaderCallbacks);
		// The attribute loader first runs with layerVectorId still null, and it is restarted once
		// the layers arrive.
		getLoaderManager().initLoader(ATTRIBUTE_LOADER, null, attributeLoaderCallbacks);
		
		root.findViewById(R.id.accept).setOnClickListener(this);
		root.findViewById(R.id.cancel).setOnClickListener(this);
		
		getDialog().setTitle(R.string.new_criteria_title);
		
		return root;
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			dismiss();
		} else if (v.getId() == R.id.accept) {
			// Pressing accept with no attribute selected closes the dialog without saving.
			if (selectedAttributeId != null) {
				// Disable the accept button
				v.setEnabled(false);
				// The update runs off the UI thread, and the disabled button stops a second tap
				// from starting another save.
				new SaveAndClose(selectedAttributeId).execute();
			} else {
				dismiss();
			}
			
		}
	}
	
	private class SaveAndClose extends AsyncTask<Void, Void, Void> {
		
		private final int attributeId;
		// Taken on the UI thread, while the dialog is attached (activity is null once it is
		// detached, e.g. the screen turned before the save ran), and held until the save is done.
		private final MetaDatabaseHelper orm;
		
		public SaveAndClose(int attributeId) {
			this.attributeId = attributeId;
			this.orm = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Dao<LayerVectorAttribute, Integer> dao = orm.getDaoFor(LayerVectorAttribute.class);
				UpdateBuilder<LayerVectorAttribute, Integer> updateBuilder = dao.updateBuilder();
				// The update is limited to the one row whose id matches, and sets only its
				// searchable column to true.
				updateBuilder.where().eq("id", attributeId);
				updateBuilder.updateColumnValue("searchable", true);
				updateBuilder.update();
				
			} catch (SQLException e) {
				// A failure is only logged, and onPostExecute still reloads the list and closes
				// the dialog.
				Log.e(TAG, "Cannot update searchable attribute");
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Balances the getHelper call made in the constructor, so each save holds the helper
			// only for its own duration.
			OpenHelperManager.releaseHelper();
			// When the activity has been cleared by detach, instanceof is false, so no reload
			// happens.
			if (activity instanceof SearchCriteriaActivity) {
				((SearchCriteriaActivity)activity).reloadList();
			}
			
			// A detached dialog has nothing left to dismiss; the one made again in its place stays.
			if (activity != null) {
				dismiss();
			}
		}
		
	}
	
	private LoaderManager.LoaderCallbacks<List<LayerVectorAttribute>> attributeLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<LayerVectorAttribute>>() {

		@Override
		public Loader<List<LayerVectorAttribute>> onCreateLoader(int id,
				Bundle args) {
			// Loads the attributes of the layer whose data id is layerVectorId that are not yet
			// searchable.
			return new NonSearchableAttributesLoader(activity, activity.getHelper(), layerVectorId);
		}

		@Override
		public void onLoadFinished(
				Loader<List<LayerVectorAttribute>> loader,
				List<LayerVectorAttribute> data) {
			attributeAdapter.clear();
			// Preselects the first attribute so that accept works without a pick; an empty result
			// only clears the list.
			if (data != null && !data.isEmpty()) {
				attributeAdapter.addAll(data);
				selectedAttributeId = data.get(0).getId();
				attributeSelect.setText(data.get(0).getName());		
			}		
		}

		@Override
		public void onLoaderReset(Loader<List<LayerVectorAttribute>> loader) {
			attributeAdapter.clear();
		}
	};
	
	private LoaderManager.LoaderCallbacks<List<Layer>> layerVectorLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Layer>>() {

		@Override
		public Loader<List<Layer>> onCreateLoader(int id, Bundle args) {
			return new NonSearchableLayerVectorLoader(activity, activity.getHelper());
		}

		@Override
		public void onLoadFinished(Loader<List<Layer>> loader, List<Layer> data) {
			layerAdapter.clear();
			if (data != null && !data.isEmpty()) {
				layerAdapter.addAll(data);
				// Preselects the first layer and reloads the attributes for it, so both fields are
				// filled when the dialog opens.
				layerVectorId = data.get(0).getLayerDataId();
				layerSelect.setText(data.get(0).getName());
				getLoaderManager().restartLoader(ATTRIBUTE_LOADER, null, attributeLoaderCallbacks);			
			}
		}

		@Override
		public void onLoaderReset(Loader<List<Layer>> loader) {
			layerAdapter.clear();
		}
	};
	
	/**
	 * Caches the row's TextView in the view's tag, so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView textView;
	}
	
	/**
	 * Shows each attribute by its name in a plain one-line row.
	 */
	private static class AttributeAdapter extends ArrayAdapter<LayerVectorAttribute> {
		
		private LayoutInflater inflater;
		
		public AttributeAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1, android.R.id.text1);
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.textView = convertView.findViewById(android.R.id.text1);
				convertView.setTag(holder);
			}
			
			LayerVectorAttribute attribute = getItem(position);
			holder.textView.setText(attribute.getName());
			
			return convertView;
		}
		
	}
	
	/**
	 * Shows each layer by its name in a plain one-line row.
	 */
	private static class LayerAdapter extends ArrayAdapter<Layer> {

		private LayoutInflater inflater;
		
		public LayerAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1, android.R.id.text1);
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.textView = convertView.findViewById(android.R.id.text1);
				convertView.setTag(holder);
			}
			
			Layer layer = getItem(position);
			holder.textView.setText(layer.getName());
			
			return convertView;
		}
		
	}
}
