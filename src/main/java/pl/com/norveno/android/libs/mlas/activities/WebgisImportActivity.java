/*
 * Lets the user choose forestries and data options in two swipeable tabs, then queues a WebGIS
 * import on a background download service. onCreate builds the pager and two action bar tabs,
 * reads the "webgisConfig" extra, loads the available forestries and locks the screen orientation.
 * Each onResume starts and binds the download service. On connection it shows an in-progress
 * dialog, a no-config dialog, or creates the area and data tab fragments and their adapter. The
 * generate menu item checks storage permissions, then runs a background task that builds a
 * WebGisImportConfig from both tabs and the database and hands it to the service. The activity
 * finishes in onStop and whenever one of its dialogs is dismissed, so it never lingers in the
 * background.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.webgis.WebGisAreaTab;
import pl.com.norveno.android.amldata.webgis.WebGisDataTab;
import pl.com.norveno.android.amldata.webgis.WebGisDownloadService;
import pl.com.norveno.android.amldata.webgis.WebGisImportConfig;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.forestinfo.sketches.models.WebGisConfiguration;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Extends the ORM-backed base activity with MetaDatabaseHelper, whose helper from getHelper() is
 * passed to QueryHelper when the layer names are collected.
 */
public class WebgisImportActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> {

	private WebGisConfiguration webgisConfig;
	private CheckBox downloadNonLmnCheckbox;
	private WebGisAreaTab areaTab;
	private WebGisDataTab dataTab;
	private ViewPager pager;
	private PgAdapter mPagerAdapter;
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private final int PICKER_REQUEST_STORAGE_PERMISSION = 8858;
	/**
	 * Non-null only between bindToService and onPause, so onPause unbinds at most once per bind.
	 */
	private ServiceConnection mConnection = null;
	/**
	 * Set when the service connects and cleared on disconnect; every use checks it for null first.
	 */
	private WebGisDownloadService sDownloadService;
	/**
	 * Kept as a field so onStop can dismiss it if it is still showing.
	 */
	private AlertDialog importStartedDialog;
	/**
	 * Remembered when tapped so the permission callback can disable the same item before
	 * downloading.
	 */
	private MenuItem silpMenuSilpGenerate;
	ArrayList<String> aviableForestries;

	private boolean isUpdate = false;
	private boolean isEnabledUpdateProject = false;
	
	public boolean isUpdate() {
		return isUpdate;
	}

	/**
	 * Uses areaTab without a null check, so it must only be called after the service has connected
	 * and the tabs exist. invalidateOptionsMenu reruns onPrepareOptionsMenu so the generate item
	 * follows the new state.
	 */
	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
		areaTab.setForestryDataSet();
		invalidateOptionsMenu();
	}
	
	/**
	 * Like setUpdate, this needs dataTab to be created, which only happens once the service has
	 * connected with a config.
	 */
	public void setEnabledUpdateProject(boolean isEnabledUpdateProject) {
		this.isEnabledUpdateProject = isEnabledUpdateProject;
		dataTab.setEnabledIsUpdate(isEnabledUpdateProject);		
	}
	public boolean isEnabledUpdateProject() {
		return isEnabledUpdateProject;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webgis_import_dialog);

		pager = findViewById(R.id.viewpager);
		downloadNonLmnCheckbox = findViewById(R.id.import_non_lmn_checkbox);

		// May be null; that case is only acted on after the service connects, where it leads to
		// the no-config dialog.
		webgisConfig = getIntent().getParcelableExtra("webgisConfig");
		// Together with the tab listener below, this keeps the pager page and the selected action
		// bar tab in step in both directions.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				getSupportActionBar().setSelectedNavigationItem(position);
			}
		});

		ActionBar.TabListener mTabListener = new ActionBar.TabListener() {
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				pager.setCurrentItem(tab.getPosition());

			}

			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		getSupportActionBar().addTab(
				getSupportActionBar().newTab().setText(R.string.silp_area_tab_title).setTabListener(mTabListener));
		getSupportActionBar().addTab(
				getSupportActionBar().newTab().setText(R.string.silp_data_tab_title).setTabListener(mTabListener));
		
		// Loaded once per activity instance and exposed through getAviableForestries.
		aviableForestries = AMLDatabase.getInstance().getAviableForestries();
		
		ScreenOrientationHelper.lockScreenOrientation(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding here and unbinding in onPause means onServiceConnected runs again after every
		// resume, which is why it reuses existing tabs and the adapter.
		bindToService();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mConnection != null) {
			unbindService(mConnection);
			mConnection = null;
		}
	}

	@Override
	protected void onStop() {
		// A pending connection in the area tab is cancelled and reported with a toast before the
		// activity finishes.
		if (areaTab != null && areaTab.isConnecting()) {
			areaTab.cancelConnecting();
			Toast.makeText(WebgisImportActivity.this,
					R.string.silp_import_connection_cancel, Toast.LENGTH_LONG)
					.show();
		}
		if (importStartedDialog != null && importStartedDialog.isShowing()) {
			importStartedDialog.dismiss();
		}

		// Finishing on every stop means leaving the screen always closes it, so no later dialog or
		// task result lands on a stopped instance.
		finish();
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		if (areaTab != null && areaTab.isConnecting()) {
			areaTab.cancelConnecting();
		}
		finish();
		super.onBackPressed();
	}

	private void cancelImport() {
		if (sDownloadService != null) {
			sDownloadService.cancelImport(false);
		}
	}

	private void showImportInProgressDialog() {
		// Both buttons dismiss the dialog, and the dismiss listener finishes the activity, so it
		// closes whether or not the running import is cancelled.
		AlertDialog simpleAlert = new AlertDialog.Builder(this)
				.setTitle(R.string.webgis_config_dialog_webgis_title)
				.setIcon(R.drawable.ic_action_warning)
				.setMessage(
						R.string.webgis_config_dialog_import_in_progress)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								cancelImport();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).create();
		simpleAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		simpleAlert.show();
	}

	private void bindToService() {
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				sDownloadService = ((WebGisDownloadService.LocalBinder) binder)
						.getService();
				// An import already in progress takes precedence over a missing config; tabs are
				// only set up when neither applies.
				if (sDownloadService.isImportInProgress()) {
					showImportInProgressDialog();
				} else if (webgisConfig == null) {
					showNoConfigDialog();
				} else {
					// On a reconnect the fields still hold the tabs attached to the pager, so they are reused
					if (dataTab == null) {
						dataTab = (WebGisDataTab) Fragment.instantiate(WebgisImportActivity.this,
								WebGisDataTab.class.getName());
					}

					if (areaTab == null) {
						areaTab = (WebGisAreaTab) Fragment.instantiate(WebgisImportActivity.this,
								WebGisAreaTab.class.getName());
					}
					// Called on every connection, so reused tabs also receive the configuration.
					areaTab.setConfiguration(webgisConfig);
					// The adapter is created once; later reconnects keep the pager as it is.
					if (mPagerAdapter == null) {
						initTabs();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				sDownloadService = null;
			}
		};

		Intent serviceIntent = new Intent(this, WebGisDownloadService.class);
		// Starting the service as well as binding lets it keep running when onPause unbinds.
		startService(serviceIntent);

		bindService(new Intent(this, WebGisDownloadService.class), mConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void initTabs() {
		// Area tab first, data tab second, matching the action bar tab order and the titles in
		// PgAdapter.getPageTitle.
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(areaTab);
		fragments.add(dataTab);
		mPagerAdapter = new PgAdapter(getSupportFragmentManager(), fragments);

		pager.setAdapter(mPagerAdapter);
	}

	private void showNoConfigDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_error);
		builder.setIcon(R.drawable.ic_action_warning);
		builder.setMessage(R.string.webgis_config_dialog_no_conf);
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.silp_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.silp_menu_silp_generate) {
			silpMenuSilpGenerate = item;
			// Disabling the item blocks a second submission while the task runs. When permissions
			// are missing, a request is made and the download resumes in
			// onRequestPermissionsResult.
			if (isStoragePermissionGranted()) {
				item.setEnabled(false);
				downloadPackages();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean isStoragePermissionGranted() {
		// Below API 23 storage permissions are granted at install time, so no runtime check is
		// made.
		if (Build.VERSION.SDK_INT >= 23) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {

				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PICKER_REQUEST_STORAGE_PERMISSION);
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the write permission is checked here before the download starts;
		// silpMenuSilpGenerate was stored before the request was made.
		if (Build.VERSION.SDK_INT >= 23 && requestCode == PICKER_REQUEST_STORAGE_PERMISSION && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			silpMenuSilpGenerate.setEnabled(false);
			downloadPackages();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The generate action is taken to be the first menu item.
		if (menu == null || menu.size() == 0) {
			return false;
		}

		MenuItem item = menu.getItem(0);
		if (item == null) {
			return false;
		}

		// The item is always shown with text; only its enabled state changes. It stays disabled
		// until the tabs exist, while the area tab is connecting, or when the selection checks
		// fail.
		if (areaTab != null) {
			if (areaTab.isConnecting()
					|| !checkSelectedForestries() || !isDataSelectedOnUpdate()) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				item.setEnabled(false);
			} else {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				item.setEnabled(true);
			}
		}else{
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			item.setEnabled(false);
		}
		return true;
	}
	
	/**
	 * When update is checked, more than one selected and visible option is needed: with exactly
	 * one, this returns false and the generate item stays disabled.
	 */
	private boolean isDataSelectedOnUpdate() {
		return !dataTab.isUpdateChecked()
				|| dataTab.getSelectedAndVisibleOptions().size() > 1;
	}

	// True when any selected forestry matches one of the data set items
	private boolean checkSelectedForestries() {
		boolean isSelected = false;
		if (areaTab.getSelectedForestries() != null
				&& areaTab.getSelectedForestries().size() > 0) {
			for (String selectedForestry : areaTab.getSelectedForestries() ) {
				for (String itemAart : areaTab.getForestryDataSetItems()) {
					// This is a substring match: a selected forestry "05" matches an item "0512".
					// The break only leaves the inner loop, but once the flag is true it stays
					// true.
					if (itemAart.contains(selectedForestry)) {
						isSelected = true;
						break;
					}
				}
			}
		}
		return isSelected;
	}

	private void downloadPackages() {
		
		// onPreExecute and onPostExecute run on the UI thread, adding and then removing the
		// progress fragment by its TAG, while doInBackground only reads tab and checkbox state and
		// queries the database.
		new AsyncTask<Void,Void,WebGisImportConfig>() {
			@Override
			protected void onPreExecute() {
				ProgressInfoDialogFragment dialogFragment = new ProgressInfoDialogFragment();
				dialogFragment.setProgressInfo(getString(R.string.preparing_data));
				getSupportFragmentManager()
					.beginTransaction()
					.add(dialogFragment, ProgressInfoDialogFragment.TAG)
					.commit();
				super.onPreExecute();
			}
			@Override
			protected WebGisImportConfig doInBackground(Void... params) {
				// The data tab supplies the base config, and the area, checkbox and database
				// values are layered on top.
				WebGisImportConfig dataRange = dataTab.getDataRange();
				dataRange.setWebgisConfig(webgisConfig);
				dataRange.setForestries(areaTab.getSelectedForestries()
								.toArray(new String[areaTab.getSelectedForestries().size()]));

				dataRange.setDownloadNonLmnLayers(downloadNonLmnCheckbox.isChecked());
				try {
					dataRange.setSelectedLayers(QueryHelper
							.getMLasVectorLayerNames(getHelper()));
				} catch (SQLException e) {
					// A database failure here is logged and no config is returned, instead of
					// queuing a config without layers.
					Log.e("WebgisImportActivity", "Can not retrieve mLas layers", e);
					return null;
				}
				return dataRange;
			}
			
			@Override
			protected void onPostExecute(WebGisImportConfig result) {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				
				Fragment progressDialog = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG);
				if(progressDialog != null) {
					transaction.remove(progressDialog);
				}
				transaction.commit();
				// A null result means the layer query failed. invalidateOptionsMenu reruns
				// onPrepareOptionsMenu, so the generate item can become enabled again for a retry.
				if (sDownloadService != null && result != null) {
					sDownloadService.addTask(result);
					// Skips showing a new dialog on an activity that is already closing.
					if (!isFinishing()) {
						showCreatingProjectDialog();
					}
				} else if (result == null) {
					invalidateOptionsMenu();
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	private void showCreatingProjectDialog() {
		// Dismissing this dialog, including through its OK button, finishes the activity once the
		// task has been queued.
		importStartedDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.webgis_config_dialog_webgis_title)
				.setMessage(
						R.string.webgis_config_dialog_import_initialized)
				.setPositiveButton(R.string.ok, null)
				.create();
		importStartedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		importStartedDialog.show();
	}

	/**
	 * Serves a fixed list of fragments created by the activity. getItem returns those instances
	 * rather than building new ones.
	 */
	public class PgAdapter extends FragmentStatePagerAdapter {

		private List<Fragment> fragments;

		public PgAdapter(FragmentManager fragmentManager,
				List<Fragment> fragments) {
			super(fragmentManager);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Position 0 is the area tab; every other position gets the data tab title.
			if (position == 0) {
				return getString(R.string.silp_area_tab_title);
			} else {
				return getString(R.string.silp_data_tab_title);
			}
		}
	}

	public ArrayList<String> getAviableForestries() {
		return aviableForestries;
	}
}
