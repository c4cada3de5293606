package pl.com.norveno.android.libs.mlas.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import java.sql.SQLException;
import java.util.ArrayList;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.silp.SilpAreaTab;
import pl.com.norveno.android.amldata.silp.SilpDataTab;
import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.amldata.silp.SilpImportConfig;
import pl.com.norveno.android.libs.forestinfo.sketches.models.SilpConfiguration;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Import from the forest-management system with the connection "silpConfig": the forest
 * districts to take (area tab) and the kinds of data and years (data tab); the chosen package is
 * handed to {@link SilpDownloadService}, which downloads and imports it.
 */
public class SilpImportActivity extends TaxusCompatOrmLiteActivity<MetaDatabaseHelper> {

	private SilpConfiguration silpConfig;
	private SilpAreaTab areaTab;
	private SilpDataTab dataTab;
	private ViewPager pager;
	private ServiceConnection connection;
	private SilpDownloadService downloadService;
	private ArrayList<String> aviableForestries;
	private boolean isUpdate = false;
	private boolean isEnabledUpdateProject = false;

	public boolean isUpdate() {
		return isUpdate;
	}

	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
		areaTab.setForestryDataSet();
		invalidateOptionsMenu();
	}

	public void setEnabledUpdateProject(boolean isEnabledUpdateProject) {
		this.isEnabledUpdateProject = isEnabledUpdateProject;
		dataTab.setEnabledIsUpdate(isEnabledUpdateProject);
	}

	public boolean isEnabledUpdateProject() {
		return isEnabledUpdateProject;
	}

	public ArrayList<String> getAviableForestries() {
		return aviableForestries;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		silpConfig = getIntent().getParcelableExtra("silpConfig");
		aviableForestries = AMLDatabase.getInstance().getAviableForestries();

		pager = new ViewPager(this);
		pager.setId(R.id.silp_import_pager);
		PagerTabStrip tabs = new PagerTabStrip(this);
		ViewPager.LayoutParams tabsParams = new ViewPager.LayoutParams();
		tabsParams.isDecor = true;
		tabsParams.height = ViewPager.LayoutParams.WRAP_CONTENT;
		pager.addView(tabs, tabsParams);
		setContentView(pager);

		FragmentManager fragmentManager = getSupportFragmentManager();
		areaTab = (SilpAreaTab) fragmentManager.findFragmentByTag("android:switcher:" + R.id.silp_import_pager + ":0");
		if (areaTab == null) {
			areaTab = new SilpAreaTab();
		}
		dataTab = (SilpDataTab) fragmentManager.findFragmentByTag("android:switcher:" + R.id.silp_import_pager + ":1");
		if (dataTab == null) {
			dataTab = new SilpDataTab();
		}
		areaTab.setConfiguration(silpConfig);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return position == 0 ? areaTab : dataTab;
			}

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(position == 0 ? R.string.silp_area_tab_title : R.string.silp_data_tab_title);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				downloadService = ((SilpDownloadService.LocalBinder) binder).getService();
				if (downloadService.isImportInProgress()) {
					Toast.makeText(SilpImportActivity.this, R.string.silp_import_in_progress, Toast.LENGTH_LONG).show();
					finish();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				downloadService = null;
			}
		};
		// Started as well as bound, so the import goes on after this screen is left.
		startService(new Intent(this, SilpDownloadService.class));
		bindService(new Intent(this, SilpDownloadService.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (connection != null) {
			unbindService(connection);
			connection = null;
		}
	}

	@Override
	public void onBackPressed() {
		if (areaTab.isConnecting()) {
			areaTab.cancelConnecting();
		}
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.silp_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem generate = menu.findItem(R.id.silp_menu_silp_generate);
		if (generate != null) {
			generate.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			generate.setEnabled(!areaTab.isConnecting() && areaTab.getSelectedForestries() != null
					&& !areaTab.getSelectedForestries().isEmpty()
					&& (!dataTab.isUpdateChecked() || dataTab.getSelectedAndVisibleOptions().size() > 1));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.silp_menu_silp_generate) {
			startImport();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void startImport() {
		if (downloadService == null) {
			return;
		}
		SilpImportConfig config = dataTab.getDataRange();
		config.setSilpConfig(silpConfig);
		config.setForestries(areaTab.getSelectedForestries().toArray(new String[0]));
		try {
			config.setSelectedLayers(QueryHelper.getMLasVectorLayerNames(getHelper()));
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		downloadService.addTask(config);
		Toast.makeText(this, R.string.silp_import_started, Toast.LENGTH_LONG).show();
		finish();
	}
}
