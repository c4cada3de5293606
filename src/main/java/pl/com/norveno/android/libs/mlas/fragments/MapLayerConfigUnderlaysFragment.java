/*
 * Lists the active map's layers in three tabs (raster, vector and online services) and lets the
 * user add, show or hide, configure, edit and remove them. On every resume, LoadMapLayersTask
 * queries the database in the background, then sorts each MapLayer into one of three lists on the
 * UI thread; those lists back the adapters and DynamicListViews. AppFeatures flags decide which
 * tabs, add buttons, popup items and menu items exist. The host must be MapLayerConfigActivity,
 * which supplies the database helper, a dirty flag and the pending data type for file-picker
 * results. A vector delete mode, kept in selectedToDelete and saved across recreation, drives the
 * Save button label, the vector adapter and the options menu.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddWMSActivity;
import pl.com.norveno.android.libs.mlas.activities.AttributeTableActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.activities.OfflineMapPreviewActivity;
import pl.com.norveno.android.libs.mlas.activities.SatMonitorDroneFilesViewerActivity;
import pl.com.norveno.android.libs.mlas.activities.SatMonitorSatFileViewerActivity;
import pl.com.norveno.android.libs.mlas.activities.TCloudMapPreviewActivity;
import pl.com.norveno.android.libs.mlas.dialogs.AddExistingLayerToMapDialog;
import pl.com.norveno.android.libs.mlas.dialogs.DeleteMapLayersDialog;
import pl.com.norveno.android.libs.mlas.dialogs.LayerOptionsDialogFragment;
import pl.com.norveno.android.libs.mlas.fragments.utils.LastLayerTabPersister;
import pl.com.norveno.android.libs.mlas.fragments.utils.MapLayerListAdapter;
import pl.com.norveno.android.libs.mlas.fragments.utils.OnlineLayerListAdaper;
import pl.com.norveno.android.libs.mlas.fragments.utils.RasterLayerListAdapter;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.settings.SatMonitorPersister;

/**
 * A single instance serves as the click listener for every button, the row callback target for all
 * three adapters, and the TabHost listener.
 */
public class MapLayerConfigUnderlaysFragment extends Fragment implements View.OnClickListener,
		MapLayerListAdapter.MapLayerListEventListener, TabHost.OnTabChangeListener {

	private static final String TAG = MapLayerConfigUnderlaysFragment.class.getSimpleName();
	private static final String SHP_FILE_EXT = "shp";
	private static final String TIF_FILE_EXT = "tif";
	private static final String TIFF_FILE_EXT = "tiff";
	private static final String GPKG_FILE_EXT = "gpkg";
	private static final String DIALOG_TAG = "dialog";

	/**
	 * Request codes for screens launched through the host activity's startActivityForResult rather
	 * than the fragment's own.
	 */
	public static final int ADD_LAYER_REQUEST = 1337;
	public static final int ADD_VECTOR_LAYER_REQUEST = 1339;

	/**
	 * Tab tags are compared in onCreateOptionsMenu and onTabChanged; KEY_CURRENT_TAB stores a tab
	 * index, not a tag.
	 */
	private static final String KEY_CURRENT_TAB = "currentTab";
	private static final String VECTOR_TAB_ID = "vectorsTab";
	private static final String ONLINE_TAB_ID = "onlineTab";
	private static final String RASTER_TAB_ID = "rastersTab";
	/**
	 * Raster and vector file picking share this code; the kind of file expected is recorded
	 * separately with setWaitingForDataType.
	 */
	public static final int FILE_PICKER_REQUEST_CODE = 9926;
	/**
	 * Key for the parcelable list of vector layers marked for deletion, used both in saved state
	 * and in DeleteMapLayersDialog arguments.
	 */
	private static final String SELECTED_ITEMS = "selectedItems";
	private static final String RESTORE_AFTER_SAVE_INSTANTE_STATE = "selectedToDelete";
	private static final String SELECTED_TO_DELETE = "selectedToDelete";
	private static final String DXF_FILE_EXT = "dxf";

	/**
	 * Set in onDestroy so that a load finishing late does not touch adapters or views.
	 */
	private boolean isDestroyed = false;
	private MapLayerConfigActivity activity;
	/**
	 * The load currently running, or null; replaced by onResume and reloadLayers, and cleared by
	 * onPostExecute.
	 */
	private LoadMapLayersTask loadLayersTask = null;
	private MapLayerListAdapter onlineAdapter;
	private MapLayerListAdapter vectorAdapter;
	private MapLayerListAdapter rasterAdapter;
	private TextView epsgInfoView;
	private TabHost tabHost;

	/**
	 * These lists are shared by reference with the adapters and the DynamicListViews.
	 * onPostExecute clears and refills them in place, so reassigning a field would leave the views
	 * showing the old list.
	 */
	ArrayList<MapLayer> mapRasterLayers = new ArrayList<>();
	ArrayList<MapLayer> mapVectorLayers = new ArrayList<>();
	ArrayList<MapLayer> mapOsmLayers = new ArrayList<>();
	DynamicListView onlineListView;
	/**
	 * True while a delete mode restored from saved state must survive the tab changes made during
	 * view setup; onTabChanged clears it the first time the vector tab is selected.
	 */
	boolean restoreAfterSaveInstance = false;
	DynamicListView vectorListView;
	DynamicListView rasterListView;
	Button save;

	/**
	 * Entering or leaving delete mode always drops the current selection, redraws the vector list
	 * and rebuilds the menu. It sets the Save label to close for either value of the flag.
	 */
	public void setSelectedToDelete(boolean selectedToDelete) {
		this.selectedToDelete = selectedToDelete;
		vectorAdapter.setSelectedItems(new ArrayList<MapLayer>());
		vectorAdapter.setSelectToDeleteMode(selectedToDelete);
		vectorAdapter.notifyDataSetChanged();
		getActivity().invalidateOptionsMenu();
		save.setText(R.string.close);
	}

	/**
	 * While true, the vector add buttons show a toast instead of acting, and the delete_visible
	 * menu item appears only if something is selected.
	 */
	boolean selectedToDelete = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			this.activity = (MapLayerConfigActivity) activity;
		} catch (ClassCastException e) {
			throw new IllegalStateException(TAG + " may only be attached to MapLayerConfigActivity");
		}
	}

	@Override
	public void onDetach() {
		activity = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map_layer_config_underlays, container, false);

		save = view.findViewById(R.id.save);
		save.setOnClickListener(this);

		rasterAdapter = new RasterLayerListAdapter(getActivity(), this, mapRasterLayers);
		rasterListView = view.findViewById(R.id.rastersList);
		rasterListView.setMapLayerList(mapRasterLayers);
		rasterListView.setAdapter(rasterAdapter);
		rasterListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		if (AppFeatures.getInstance().stateOfRasterLayers().equals(AppFeatureState.ENABLED) ||
			AppFeatures.getInstance().stateOfRasterLayers().equals(AppFeatureState.READ_ONLY)) {
			view.findViewById(R.id.rastersAdd).setOnClickListener(this);
			view.findViewById(R.id.rastersAddExisting).setOnClickListener(this);
		} else {
			view.findViewById(R.id.rastersAdd).setVisibility(View.GONE);
			view.findViewById(R.id.rastersAddExisting).setVisibility(View.GONE);
		}

		vectorAdapter = new MapLayerListAdapter(getActivity(), this, true, mapVectorLayers, false);
		vectorListView = view.findViewById(R.id.vectorsList);

		vectorListView.setMapLayerList(mapVectorLayers);
		vectorListView.setAdapter(vectorAdapter);
		vectorListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		if (AppFeatures.getInstance().stateOfVectorLayers().equals(AppFeatureState.ENABLED)) {
			view.findViewById(R.id.vectorsAdd).setOnClickListener(this);
			view.findViewById(R.id.vectorsAddExisting).setOnClickListener(this);
		} else {
			view.findViewById(R.id.vectorsAdd).setVisibility(View.GONE);
			view.findViewById(R.id.vectorsAddExisting).setVisibility(View.GONE);
		}

		// Delete mode is restored before the tabs are created, because tab setup triggers
		// onTabChanged, which reads selectedToDelete and restoreAfterSaveInstance.
		if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_TO_DELETE)) {
			selectedToDelete = true;
			vectorAdapter.setSelectToDeleteMode(true);
			vectorAdapter.setSelectedItems(savedInstanceState.<MapLayer>getParcelableArrayList(SELECTED_ITEMS));
			save.setText(getString(R.string.cancel));
			restoreAfterSaveInstance = savedInstanceState.getBoolean(RESTORE_AFTER_SAVE_INSTANTE_STATE);
		}

		onlineAdapter = new OnlineLayerListAdaper(getActivity(), this, mapOsmLayers);
		onlineListView = view.findViewById(R.id.onlineList);
		onlineListView.setMapLayerList(mapOsmLayers);
		onlineListView.setAdapter(onlineAdapter);
		onlineListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		if (AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.ENABLED)) {
			view.findViewById(R.id.onlineAdd).setOnClickListener(this);
			view.findViewById(R.id.onlineAddExisting).setOnClickListener(this);
		} else if (AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.READ_ONLY)) {
			view.findViewById(R.id.onlineAdd).setOnClickListener(this);
			view.findViewById(R.id.onlineAddExisting).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.onlineAdd).setVisibility(View.GONE);
			view.findViewById(R.id.onlineAddExisting).setVisibility(View.GONE);
		}

		// The listener is set before any tab is added, so the tab selections made by addTab and
		// setCurrentTab also reach onTabChanged; setup must run before addTab.
		tabHost = view.findViewById(android.R.id.tabhost);
		tabHost.setOnTabChangedListener(this);
		tabHost.setup();

		// Tabs are added in the order raster, vector, online, skipping disabled ones, so saved
		// indexes depend on the flags. For example, with rasters disabled the vector tab is index
		// 0 and online is index 1.
		if (AppFeatures.getInstance().stateOfRasterLayers().equals(AppFeatureState.DISABLED)) {
			view.findViewById(R.id.rastersTab).setVisibility(View.GONE);
		} else {
			TabHost.TabSpec rasters = tabHost.newTabSpec(RASTER_TAB_ID);
			rasters.setIndicator(getString(R.string.map_menu_rasters));
			rasters.setContent(R.id.rastersTab);
			tabHost.addTab(rasters);
		}

		TabHost.TabSpec vectors = tabHost.newTabSpec(VECTOR_TAB_ID);
		vectors.setIndicator(getString(R.string.map_menu_vectors));
		vectors.setContent(R.id.vectorsTab);
		tabHost.addTab(vectors);

		if (AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.DISABLED)) {
			view.findViewById(R.id.onlineTab).setVisibility(View.GONE);
		} else {
			TabHost.TabSpec online = tabHost.newTabSpec(ONLINE_TAB_ID);
			online.setIndicator(getString(R.string.map_menu_online));
			online.setContent(R.id.onlineTab);
			tabHost.addTab(online);
		}

		// A saved instance index takes priority over the last tab persisted in onStop.
		if (savedInstanceState != null) {
			tabHost.setCurrentTab(savedInstanceState.getInt(KEY_CURRENT_TAB));
		} else {
			tabHost.setCurrentTab(LastLayerTabPersister.getLastTab(getActivity()));
		}
		epsgInfoView = view.findViewById(R.id.map_tms_layer);
		// Hides any soft keyboard left open for this window when the view is created.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		return view;
	}

	@Override
	public void onDestroy() {
		if (loadLayersTask != null) {
			loadLayersTask.cancel(true);
		}

		isDestroyed = true;

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (tabHost != null) {
			outState.putInt(KEY_CURRENT_TAB, tabHost.getCurrentTab());
			if (selectedToDelete) {

				outState.putBoolean(SELECTED_TO_DELETE, selectedToDelete);
				outState.putParcelableArrayList(SELECTED_ITEMS, vectorAdapter.getSelectedItems());
				outState.putBoolean(RESTORE_AFTER_SAVE_INSTANTE_STATE, true);
			}
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Shows the raster add menu. The three import items hidden here are the same three that
	 * require map CRS 2180 in the click handler.
	 */
	private void showRasterPopup(View view) {

		final PopupMenu popup = new PopupMenu(getActivity(), view);
		popup.getMenuInflater().inflate(R.menu.add_raster, popup.getMenu());

		if (!AppFeatures.getInstance().stateOfGeoportalRasters().equals(AppFeatureState.ENABLED)) {
			popup.getMenu().findItem(R.id.raster_menu_add_from_geoportal_orto).setVisible(false);
			popup.getMenu().findItem(R.id.raster_menu_add_from_geoportal_nmt).setVisible(false);
			popup.getMenu().findItem(R.id.raster_menu_add_from_geoportal_topo).setVisible(false);
		}

		// Force the popup menu to show item icons
		try {
			Field[] fields = popup.getClass().getDeclaredFields();
			for (Field field : fields) {
				if ("mPopup".equals(field.getName())) {
					field.setAccessible(true);
					Object menuPopupHelper = field.get(popup);
					Class<?> classPopupHelper = Class.forName(menuPopupHelper
							.getClass().getName());
					Method setForceIcons = classPopupHelper.getMethod(
							"setForceShowIcon", boolean.class);
					setForceIcons.invoke(menuPopupHelper, true);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Bundle bundle = new Bundle(2);
				String[] fileExtensions;
				if (!AppFeatures.getInstance().stateOfGeoPackage().equals(AppFeatureState.ENABLED)) {
					fileExtensions = new String[] {TIF_FILE_EXT, TIFF_FILE_EXT};
				} else {
					fileExtensions = new String[] {TIF_FILE_EXT, TIFF_FILE_EXT, GPKG_FILE_EXT};
				}

				// Opens the picker for any file type under the shared request code, then marks
				// RASTER as the pending type so the host can route the returned file.
				if (item.getItemId() == R.id.raster_menu_add_from_file) {
					FilePickerHelper.selectFileToDownload(
							getActivity(),
							FilePickerTypes.ALL,
							FILE_PICKER_REQUEST_CODE);
					activity.setWaitingForDataType(MapLayerConfigActivity.WaitingForDataType.RASTER);
					popup.dismiss();
				} else if (item.getItemId() == R.id.raster_menu_add_drone_from_sat_monitor) {

					// requireNonNull throws if the fragment has no context. When the user is not
					// logged in, only an OK dialog appears; it can be cancelled with back but not
					// by touching outside it, and the popup is left open.
					if (SatMonitorPersister.isUserLoggedIn(Objects.requireNonNull(getContext()))) {
						activity.setDirty();
						Intent intent = new Intent(getActivity(),
								SatMonitorDroneFilesViewerActivity.class);
						activity.startActivity(intent);
						popup.dismiss();
					} else {
						AlertDialog dialog = new AlertDialog.Builder(getContext())
								.setTitle(R.string.sat_monitor_setting_dialog)
								.setMessage(getString(R.string.sat_monitor_login_required))

								.setCancelable(true)
								.setPositiveButton(
										getString(R.string.ok),
										null)
								.create();
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
					}
				} else if (item.getItemId() == R.id.raster_menu_add_sat_from_sat_monitor) {

					if (SatMonitorPersister.isUserLoggedIn(Objects.requireNonNull(getContext()))) {
						activity.setDirty();
						Intent intent = new Intent(getActivity(),
								SatMonitorSatFileViewerActivity.class);
						activity.startActivity(intent);
						popup.dismiss();
					} else {
						AlertDialog dialog = new AlertDialog.Builder(getContext())
								.setTitle(R.string.sat_monitor_setting_dialog)
								.setMessage(getString(R.string.sat_monitor_login_required))

								.setCancelable(true)
								.setPositiveButton(
										getString(R.string.ok),
										null)
								.create();
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
					}
				} else if (item.getItemId() == R.id.raster_menu_add_from_geoportal_orto) {
					// Each of these three items runs only when the selected map CRS is 2180. It
					// marks the host dirty and opens OfflineMapPreviewActivity with a CREATE_TEMP
					// extra specific to the item; any other CRS gets a toast.
					if (AppProperties.getInstance().getSelectedMapCrs() == 2180) {
						activity.setDirty();
						Intent intent = new Intent(getActivity(),
								OfflineMapPreviewActivity.class);
						intent.putExtra("CREATE_TEMP","orto");
						activity.startActivity(intent);
						popup.dismiss();
					} else {
						Toast.makeText(activity, R.string.import_from_geoportal_2180only, Toast.LENGTH_LONG).show();
					}
				} else if (item.getItemId() == R.id.raster_menu_add_from_geoportal_nmt) {
					if (AppProperties.getInstance().getSelectedMapCrs() == 2180) {
						activity.setDirty();
						Intent intent = new Intent(getActivity(),
								OfflineMapPreviewActivity.class);
						intent.putExtra("CREATE_TEMP","wysoko");
						activity.startActivity(intent);
						popup.dismiss();
					} else {
						Toast.makeText(activity, R.string.import_from_geoportal_2180only, Toast.LENGTH_LONG).show();
					}
				} else if (item.getItemId() == R.id.raster_menu_add_from_geoportal_topo) {
					if (AppProperties.getInstance().getSelectedMapCrs() == 2180) {
						activity.setDirty();
						Intent intent = new Intent(getActivity(),
								OfflineMapPreviewActivity.class);
						intent.putExtra("CREATE_TEMP","topograficznych");
						activity.startActivity(intent);
						popup.dismiss();
					} else {
						Toast.makeText(activity, R.string.import_from_geoportal_2180only, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.import_option_not_available),
							Toast.LENGTH_LONG).show();
				}
				// Every branch returns false; the successful branches dismiss the popup
				// themselves.
				return false;
			}
		});

		popup.show();
	}

	/**
	 * Only ENABLED counts; READ_ONLY or DISABLED yields false.
	 */
	protected boolean isImportGroupOfRastersAviable() {
		return AppFeatures.getInstance().stateOfGroupRasterImport()
				.equals(AppFeatureState.ENABLED);
	}

	protected boolean isImportDXFAvailable(){
		return AppFeatures.getInstance()
				.stateOfDXFImport()
				.equals(AppFeatureState.ENABLED);
	}

	/**
	 * Shows the vector add menu; the cloud item is visible only when its feature state is ENABLED.
	 */
	void showVectorImportPopup(View view) {
		final PopupMenu popup = new PopupMenu(getActivity(), view);
		popup.getMenuInflater().inflate(R.menu.add_vector, popup.getMenu());

		MenuItem refreshItem = popup.getMenu().findItem(R.id.vector_menu_add_from_cloud);
		refreshItem.setVisible(
				AppFeatures.getInstance().stateOfTCloudAccess().equals(AppFeatureState.ENABLED)
		);

		// Force the popup menu to show item icons
		try {
			Field[] fields = popup.getClass().getDeclaredFields();
			for (Field field : fields) {
				if ("mPopup".equals(field.getName())) {
					field.setAccessible(true);
					Object menuPopupHelper = field.get(popup);
					Class<?> classPopupHelper = Class.forName(menuPopupHelper
							.getClass().getName());
					Method setForceIcons = classPopupHelper.getMethod(
							"setForceShowIcon", boolean.class);
					setForceIcons.invoke(menuPopupHelper, true);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				// Here the pending VECTOR type is recorded before the ZIP picker opens under the
				// shared request code.
				if (item.getItemId() == R.id.vector_menu_add_from_file) {
					activity.setWaitingForDataType(MapLayerConfigActivity.WaitingForDataType.VECTOR);
					FilePickerHelper.selectFileToAutoDownload(
							getActivity(),
							FilePickerTypes.ZIP,
							FILE_PICKER_REQUEST_CODE);
					popup.dismiss();
				} else if (item.getItemId() == R.id.vector_menu_add_from_cloud) {
					// The result comes back to the host activity under ADD_VECTOR_LAYER_REQUEST.
					Intent intent = new Intent(getActivity(), TCloudMapPreviewActivity.class);
					getActivity().startActivityForResult(intent, ADD_VECTOR_LAYER_REQUEST);
					popup.dismiss();
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.import_option_not_available),
							Toast.LENGTH_LONG).show();
				}
				return false;
			}
		});
		popup.show();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rastersAdd) {
			int selectedSrid = AppProperties.getInstance().getSelectedMapCrs();
			if (selectedSrid != 3857 &&
			    selectedSrid != 2180 &&
			    selectedSrid != 4326) {
				Toast.makeText(
						getActivity(),
						getString(R.string.add_raster_in_3857_and_2180),
						Toast.LENGTH_LONG).show();
			} else {
				showRasterPopup(v);
			}
		} else if (v.getId() == R.id.rastersAddExisting) {
			AddExistingLayerToMapDialog dialog = new AddExistingLayerToMapDialog();
			Bundle args = new Bundle();
			args.putString("layerType", Layer.LayerType.RASTER.toString());
			dialog.setArguments(args);
			dialog.show(getFragmentManager(), DIALOG_TAG);

		} else if (v.getId() == R.id.vectorsAdd && !selectedToDelete) {
			showVectorImportPopup(v);
		} else if (v.getId() == R.id.vectorsAddExisting && !selectedToDelete) {
			AddExistingLayerToMapDialog dialog = new AddExistingLayerToMapDialog();
			Bundle args = new Bundle();
			args.putString("layerType", Layer.LayerType.VECTOR.toString());
			dialog.setArguments(args);
			dialog.show(getFragmentManager(), DIALOG_TAG);
		} else if (v.getId() == R.id.onlineAdd) {
			Intent serviceSelector = new Intent(getActivity(), AddWMSActivity.class);
			getActivity().startActivityForResult(serviceSelector, ADD_LAYER_REQUEST);
		} else if (v.getId() == R.id.onlineAddExisting) {
			AddExistingLayerToMapDialog dialog = new AddExistingLayerToMapDialog();
			Bundle args = new Bundle();
			args.putString("layerType", Layer.LayerType.WMS.toString());
			dialog.setArguments(args);
			dialog.show(getFragmentManager(), DIALOG_TAG);
		} else if (v.getId() == R.id.save) {
			getActivity().onBackPressed();
		} else if (selectedToDelete && (v.getId() == R.id.vectorsAdd || v.getId() == R.id.vectorsAddExisting)) {
			Toast.makeText(getActivity(), getString(R.string.option_unaviable_on_remote_mode), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		loadLayersTask = new LoadMapLayersTask();
		loadLayersTask.execute();
	}

	@Override
	public void onStop() {
		if (tabHost != null && getActivity() != null) {
			LastLayerTabPersister.saveLastTab(getActivity(), tabHost.getCurrentTab());
		}

		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ADD_LAYER_REQUEST && resultCode == Activity.RESULT_OK) {
			Log.i(TAG, "Added layer");
		} else if (requestCode == 10258) {
			// Attribute table returned with a request to zoom to a layer extent
			if (resultCode == MapLayerConfigActivity.RESULT_ZOOM_TO_LAYER) {
				final MapExtent zoomExtent = data.getParcelableExtra("zoomExtent");
				if (zoomExtent != null) {
					activity.onZoomToLayer(zoomExtent);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		if(selectedToDelete && !restoreAfterSaveInstance) {
			setSelectedToDelete(false);
		}
		if(tabId.equals(VECTOR_TAB_ID)) {
			restoreAfterSaveInstance = false;
		}
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Fetches the active map's layers off the UI thread and distributes them into the three
	 * backing lists on it.
	 */
	private class LoadMapLayersTask extends AsyncTask<Void, Void, List<MapLayer>> {

		@Override
		protected void onPostExecute(List<MapLayer> mapLayers) {
			// A null result (a failed query) or a destroyed fragment leaves the lists and views
			// untouched; loadLayersTask is still reset.
			if (!isDestroyed && mapLayers != null) {
				rasterAdapter.clear();
				vectorAdapter.clear();
				onlineAdapter.clear();

				mapRasterLayers.clear();
				mapVectorLayers.clear();
				mapOsmLayers.clear();

				for (MapLayer layer : mapLayers) {
					try {
						// A layer whose data cannot be loaded is logged and left out of every
						// list.
						QueryHelper.getLayerData(activity.getHelper(), layer.getLayer());
					} catch (SQLException e) {
						Log.w(TAG, "Cannot retrieve layer data for " + layer.getName() + ": " +
								e.getMessage() + ", skipping");
						continue;
					}

					// RASTER and GP_RASTER go to the raster tab. VECTOR goes to the vector tab
					// only if not editable, which relies on the data loaded above being a
					// LayerVector. WMS, TMS and WMTS go to the online tab, and any other type is
					// dropped.
					if (Layer.LayerType.RASTER.toString().equals(layer.getLayer().getType()) ||
						Layer.LayerType.GP_RASTER.toString().equals(layer.getLayer().getType())) {
						mapRasterLayers.add(layer);
					} else if (Layer.LayerType.VECTOR.toString().equals(layer.getLayer().getType())) {
						if (!((LayerVector) layer.getLayer().getData()).isEditable()) {
							mapVectorLayers.add(layer);
						}
					} else if (Layer.LayerType.WMS.toString().equals(layer.getLayer().getType())) {
						mapOsmLayers.add(layer);
					} else if (Layer.LayerType.TMS.toString().equals(layer.getLayer().getType())) {
						mapOsmLayers.add(layer);
					} else if (Layer.LayerType.WMTS.toString().equals(layer.getLayer().getType())) {
						mapOsmLayers.add(layer);
					}
				}
				// Menus depend on list contents (the online menu needs a visible layer), so the
				// menu is rebuilt before the adapters are notified.
				getActivity().invalidateOptionsMenu();
				rasterAdapter.notifyDataSetChanged();
				vectorAdapter.notifyDataSetChanged();
				onlineAdapter.notifyDataSetChanged();
				rasterListView.updateMovingState();
				vectorListView.updateMovingState();
				onlineListView.updateMovingState();

				// Shows the selected CRS number after a prefix string.
				final int selectedCRS = AppProperties.getInstance().getSelectedMapCrs();
				epsgInfoView.setText((getString(R.string.current_epsg_prefix)) + " " + selectedCRS);

			}

			loadLayersTask = null;
		}

		/**
		 * Reads a boolean from a string resource. When it is false, or the CRS equals the WGS84
		 * srid, the raster buttons are disabled and the list is replaced by a notice; the notice
		 * text is set only when the resource is false.
		 */
		private void showUnsupportedRastersInfo(int selectedCRS) {
			final boolean rasterUnsupported = Boolean.valueOf(getString(R.string.raster_tab_enabled));
			if (!rasterUnsupported || (rasterUnsupported && (selectedCRS == SpatialReferenceSystem.WGS84.srid))) {
				getView().findViewById(R.id.rastersAdd).setEnabled(false);
				getView().findViewById(R.id.rastersAddExisting).setEnabled(false);
				getView().findViewById(R.id.rastersList).setVisibility(View.GONE);
				getView().findViewById(R.id.rastersUnsupported).setVisibility(View.VISIBLE);
			}
			if (!rasterUnsupported) {
				((TextView)getView().findViewById(R.id.rastersUnsupported_msg_textView)).setText(R.string.rasters_unsupported_in_this_app_version);
			}
		}

		@Override
		protected List<MapLayer> doInBackground(Void... params) {
			try {
				int activeMap = AppProperties.getInstance().getSelectedMapId();
				return QueryHelper.getAllMapLayersWithLayers(
						((MapLayerConfigActivity) getActivity()).getHelper(),
						AMLDatabase.getInstance().getRdlps(),
						activeMap
				);

			} catch (SQLException e) {
				Log.e(TAG, "Cannot retrieve map layer list for current map");

				return null;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
	}

	/**
	 * Cancels any load still running before starting a new one, so an older result does not
	 * overwrite a newer one.
	 */
	public void reloadLayers() {
		if (loadLayersTask != null) {
			loadLayersTask.cancel(true);
		}

		loadLayersTask = new LoadMapLayersTask();
		loadLayersTask.execute();
	}

	@Override
	public void onMapLayerVisibilityChanged(MapLayer layer, Layer.LayerType type) {
		getActivity().invalidateOptionsMenu();
		layer.setVisible(!layer.isVisible());
		try {
			activity.getHelper().getDaoFor(MapLayer.class).update(layer);
		} catch (SQLException e) {
			Log.e(TAG, "Cannot update layer " + layer.getName() + ": " + e.getMessage());
		}

		if (Layer.LayerType.VECTOR.equals(type)) {
			new CacheManager.ClearVectorCacheTask().execute();
		}

		((MapLayerConfigActivity)getActivity()).setDirty();
	}

	@Override
	public void onMapLayerOptionsClicked(MapLayer mapLayer) {
		final Bundle arguments = new Bundle();
		arguments.putInt("mapLayerId", mapLayer.getId());
		AppCompatDialogFragment dialogFragment = new LayerOptionsDialogFragment();
		dialogFragment.setArguments(arguments);

		dialogFragment.show(getFragmentManager(), DIALOG_TAG);
	}

	@Override
	public void onMapLayerEditClicked(MapLayer mapLayer) {
		Intent intent = new Intent(getActivity(), AttributeTableActivity.class);
		intent.putExtra("attr_table_title", mapLayer.getName());
		intent.putExtra("attr_table_name", ((LayerVector) mapLayer.getLayer().getData()).getDataTableName());
		getActivity().startActivityForResult(intent, 10258);
	}

	@Override
	public void onSelectedToDelateChanged() {
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (ONLINE_TAB_ID.equals(tabHost.getCurrentTabTag()) &&
			AppFeatures.getInstance().stateOfCacheDownload().equals(AppFeatureState.ENABLED) &&
			    getVisibleNonVectorNonRasterLayers()) {
			inflater.inflate(R.menu.online_config_menu, menu);
		} else if(RASTER_TAB_ID.equals(tabHost.getCurrentTabTag()) && AppFeatures.getInstance().stateOfGroupRasterImport().equals(AppFeatureState.ENABLED)) {
			inflater.inflate(R.menu.raster_config_menu, menu);
		}  else if (VECTOR_TAB_ID.equals(tabHost.getCurrentTabTag()) && (AppFeatures.getInstance().stateOfVectorLayers().equals(AppFeatureState.ENABLED))) {
			inflater.inflate(R.menu.vector_config_menu, menu);
			MenuItem item = menu.findItem(R.id.delete_visible);
			if(selectedToDelete) {
				if(vectorAdapter.getSelectedItems().size() > 0) {
					item.setVisible(true);
				} else {
					item.setVisible(false);
				}
			} else {
				item.setVisible(true);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (R.id.download_online == item.getItemId()) {
			Intent intent = new Intent(getActivity(), OfflineMapPreviewActivity.class);
			activity.startActivity(intent);
			return true;
		}
		if(R.id.remove_rasters == item.getItemId()) {
			removeAllSelectedRasters();
			return true;
		}
		if (R.id.delete_visible == item.getItemId()) {
			save.setText(R.string.cancel);
			selectedToDelete = true;
			vectorAdapter.setSelectToDeleteMode(true);
			vectorAdapter.notifyDataSetChanged();
			if (vectorAdapter.getSelectedItems().size() > 0) {
				DeleteMapLayersDialog dialog = new DeleteMapLayersDialog();
				Bundle arguments = new Bundle(1);
				arguments.putParcelableArrayList(SELECTED_ITEMS,
						vectorAdapter.getSelectedItems());
				dialog.setArguments(arguments);
				dialog.show(getFragmentManager(), DIALOG_TAG);
			}
			getActivity().invalidateOptionsMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks whether any raster in the adapter is visible. The dialog then receives only the
	 * RASTER type under allVisibleType rather than a list, and is shown with the support fragment
	 * manager.
	 */
	private void removeAllSelectedRasters() {
		boolean anyVisible = false;
		for(int i = 0; i < rasterAdapter.getCount(); i++) {
			if(rasterAdapter.getItem(i).isVisible()) {
				anyVisible = true;
				break;
			}
		}
		if(anyVisible) {
			Bundle extras = new Bundle(1);
			extras.putString("allVisibleType", Layer.LayerType.RASTER.toString());
			DeleteMapLayersDialog dialog = new DeleteMapLayersDialog();
			dialog.setArguments(extras);
			dialog.show(getActivity().getSupportFragmentManager(), DIALOG_TAG);
		} else {
			Toast.makeText(getActivity(),
					R.string.delete_all_selected_raster_layers_no_selected_layers,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns true as soon as any online layer is visible, and false for an empty list.
	 */
	private boolean getVisibleNonVectorNonRasterLayers() {
		if(mapOsmLayers.size() > 0) {
			for (MapLayer mapL : mapOsmLayers) {
				if (mapL.isVisible()) {
					return true;
				}
			}
		}
		return false;
	}
}
