package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.sql.SQLException;

import pl.com.norveno.android.libs.commons.filepicker.DownloadFileFromUriActivity;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.geopackage.AddGpkgActivity;
import pl.com.norveno.android.libs.mlas.dialogs.ChangeMapLayerNameDialog;
import pl.com.norveno.android.libs.mlas.dialogs.DeleteMapLayersDialog;
import pl.com.norveno.android.libs.mlas.dialogs.LayerOptionsDialogFragment;
import pl.com.norveno.android.libs.mlas.dialogs.utils.AddExistingMapLayersTask;
import pl.com.norveno.android.libs.mlas.fragments.MapLayerConfigTmsWmtsFragment;
import pl.com.norveno.android.libs.mlas.fragments.MapLayerConfigUnderlaysFragment;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Map layer configuration: hosts the raster, vector and online layer tabs of the current map.
 * Returns RESULT_OK when a layer was changed (so the caller reloads the map), or
 * {@link #RESULT_ZOOM_TO_LAYER} with the "zoomExtent" extra when the user asked to zoom to a layer.
 * Started with "newMapRequest" (the map picker's add button) it first asks for the new map's name and
 * coordinate system or base map, creates the map, selects it and then shows its layers.
 */
public class MapLayerConfigActivity extends TaxusCompatOrmLiteActivity<MetaDatabaseHelper>
		implements LayerOptionsDialogFragment.LayerListChangedListener, AddExistingMapLayersTask.AddExistingMapLayersHandler,
		MapLayerConfigTmsWmtsFragment.MapLayerConfigTmsSelectedListener, ChangeMapLayerNameDialog.OnLayerNameChangeListener,
		DeleteMapLayersDialog.DeleteVectorListener {

	public static final int RESULT_ZOOM_TO_LAYER = -44;
	public static final String ZOOM_EXTENT_KEY = "zoomExtent";

	private static final String FRAGMENT_TAG = "map_layer_config";
	private static final String NEW_MAP_FRAGMENT_TAG = "new_map";
	private static final String NEW_MAP_REQUEST_KEY = "newMapRequest";
	private static final String DIRTY_KEY = "dirty";
	private static final String WAITING_FOR_DATA_TYPE_KEY = "waiting_for_data_type";
	private static final String SELECTED_FILE_NAME = "selected_File_Name";
	private static final String SELECTED_FILE_URI = "selected_File_Uri";
	private static final int CONTENT_ID = R.id.map_layer_config_content;

	/**
	 * Which kind of layer the file picker result is for.
	 */
	public enum WaitingForDataType {RASTER, VECTOR}

	private WaitingForDataType waitingForDataType;
	private boolean dirty = false;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout content = new FrameLayout(this);
		content.setId(CONTENT_ID);
		setContentView(content);

		if (savedInstanceState == null && getIntent().getBooleanExtra(NEW_MAP_REQUEST_KEY, false)) {
			getSupportFragmentManager().beginTransaction()
					.add(CONTENT_ID, new MapLayerConfigTmsWmtsFragment(), NEW_MAP_FRAGMENT_TAG)
					.commit();
		} else if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(CONTENT_ID, new MapLayerConfigUnderlaysFragment(), FRAGMENT_TAG)
					.commit();
		} else {
			dirty = savedInstanceState.getBoolean(DIRTY_KEY, false);
			if (savedInstanceState.containsKey(WAITING_FOR_DATA_TYPE_KEY)) {
				waitingForDataType = WaitingForDataType.valueOf(savedInstanceState.getString(WAITING_FOR_DATA_TYPE_KEY));
			}
			if (dirty) {
				setResult(Activity.RESULT_OK);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(DIRTY_KEY, dirty);
		if (waitingForDataType != null) {
			outState.putString(WAITING_FOR_DATA_TYPE_KEY, waitingForDataType.toString());
		}
	}

	/**
	 * A layer of the map was changed: the caller has to reload the map.
	 */
	public void setDirty() {
		dirty = true;
		setResult(Activity.RESULT_OK);
	}

	public void setWaitingForDataType(WaitingForDataType waitingForDataType) {
		this.waitingForDataType = waitingForDataType;
	}

	@Override
	public void onLayerListUpdated(String layerType) {
		setDirty();
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (fragment != null) {
			// Detaching and attaching builds the fragment's view again, which reloads the layers.
			// two transactions: in one, the fragment manager drops a detach and attach of the same fragment
			getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
			getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
		}
	}

	@Override
	public void onLayerNameChanged() {
		onLayerListUpdated(null);
	}

	@Override
	public void onBeginDelete() {
		showProgress(getString(R.string.data_dialog_remove_in_progress));
	}

	@Override
	public void onDeleteUpdate(String status) {
		showProgress(status);
	}

	@Override
	public void onEndDelete(boolean success) {
		hideProgress();
		onLayerListUpdated(null);
	}

	@Override
	public void onNoTmsSelected(int srid, String mapName) {
		createMap(srid, mapName, null);
	}

	@Override
	public void onTmsOrWmtsSelected(Layer selectedItem, String mapName) {
		Integer crs = selectedItem.getData() instanceof LayerTms ? ((LayerTms) selectedItem.getData()).getCrs()
				: ((LayerWmts) selectedItem.getData()).getCrs();
		createMap(crs, mapName, selectedItem);
	}

	/**
	 * The new map (with the base map as its first layer, if one was picked) becomes the selected map, whose
	 * layers the screen then shows.
	 */
	private void createMap(int crs, String name, Layer baseMap) {
		try {
			Map map = new Map();
			map.setName(name);
			map.setCrs(crs);
			map.setAlterable(true);
			map.setOrderKey(QueryHelper.getNextMapOrderKey(getHelper()));
			getHelper().getDaoFor(Map.class).create(map);
			if (baseMap != null) {
				MapLayer mapLayer = new MapLayer();
				mapLayer.setMap(map);
				mapLayer.setLayer(baseMap);
				mapLayer.setName(baseMap.getName());
				mapLayer.setOrderKey(1);
				getHelper().getDaoFor(MapLayer.class).create(mapLayer);
			}
			AppProperties.getInstance().setSelectedMapId(map.getId());
			AppProperties.getInstance().setSelectedMapCrs(crs);
			setDirty();
			getSupportFragmentManager().beginTransaction()
					.replace(CONTENT_ID, new MapLayerConfigUnderlaysFragment(), FRAGMENT_TAG)
					.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.map_name_error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public Activity getContext() {
		return this;
	}

	@Override
	public void showProgress(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgress();
				progressDialog = ProgressDialog.show(MapLayerConfigActivity.this, null, message, true, false);
			}
		});
	}

	@Override
	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onZoomToLayer(MapExtent mapExtent) {
		Intent data = new Intent();
		data.putExtra(ZOOM_EXTENT_KEY, mapExtent);
		setResult(RESULT_ZOOM_TO_LAYER, data);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MapLayerConfigUnderlaysFragment.FILE_PICKER_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				onFilePicked(data);
			}
			waitingForDataType = null;
		} else if (requestCode == MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				// the map's vector tiles drawn so far lack the new layer
				new CacheManager.ClearVectorCacheTask().execute();
				setDirty();
			}
		} else {
			if (requestCode == MapLayerConfigUnderlaysFragment.ADD_LAYER_REQUEST && resultCode == Activity.RESULT_OK) {
				setDirty();
			}
			// The layer tabs start these screens through the activity, so their results are
			// handed on here.
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * A raster comes as the picked document (a GeoPackage); a vector as the file copied from it.
	 */
	private void onFilePicked(Intent data) {
		if (WaitingForDataType.RASTER.equals(waitingForDataType) && data.getData() != null) {
			Intent intent = new Intent(this, AddGpkgActivity.class);
			intent.putExtra(SELECTED_FILE_URI, data.getData());
			startActivityForResult(intent, MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST);
		} else if (WaitingForDataType.VECTOR.equals(waitingForDataType)
				&& data.hasExtra(DownloadFileFromUriActivity.DOWNLOADED_FILE_RESULT_KEY)) {
			File file = (File) data.getSerializableExtra(DownloadFileFromUriActivity.DOWNLOADED_FILE_RESULT_KEY);
			Intent intent = new Intent(this, AddVectorFromFileActivity.class);
			intent.putExtra(SELECTED_FILE_NAME, file.getAbsolutePath());
			startActivityForResult(intent, MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST);
		}
	}
}
