/*
 * Starts the package import once, then mirrors the importer's local broadcasts on screen. onCreate
 * registers a receiver for the finish and info actions. Unless the saved state says the service
 * was already started, it forwards the caller's download address, area, SRID and layer names to
 * the service. Info broadcasts replace the text with the layer being imported; the finish
 * broadcast shows a toast, sets the result from the success flag and closes. The receiver stays
 * registered from onCreate to onDestroy.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import pl.com.norveno.android.libs.mapdata.dataimport.ImporterServiceBase;
import pl.com.norveno.android.libs.mapdata.osm.ImportOSMDataService;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Imports the cloud vector layers picked for an area: hands the download address, the area
 * ("geometryWkt", "srid") and the layer names ("layersList") to {@link ImportOSMDataService} and
 * shows its progress until it reports the end; RESULT_OK after a successful import.
 */
public class TCloudImportActivity extends AppCompatActivity {

	/**
	 * Saved-state flag telling a recreated activity that the import service has already been
	 * started.
	 */
	private static final String STARTED_KEY = "started";

	private TextView message;

	/**
	 * Only the two actions in the filter reach it; an info broadcast without the layer key changes
	 * nothing.
	 */
	private final BroadcastReceiver importReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ImporterServiceBase.IMPORT_FINISHED.equals(intent.getAction())) {
				// A missing success flag counts as failure and gives RESULT_CANCELED.
				boolean successful = intent.getBooleanExtra(ImporterServiceBase.IMPORT_SUCCESSFUL_KEY, false);
				Toast.makeText(TCloudImportActivity.this, successful ? R.string.tcloud_import_successful : R.string.tcloud_import_error, Toast.LENGTH_LONG).show();
				TCloudImportActivity.this.setResult(successful ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
				finish();
			} else if (intent.hasExtra(ImporterServiceBase.IMPORTING_LAYER_KEY)) {
				message.setText(intent.getStringExtra(ImporterServiceBase.IMPORTING_LAYER_KEY));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.tcloud_activity_title);
		message = new TextView(this);
		message.setText(R.string.tcloud_preparing_package);
		setContentView(message);

		IntentFilter filter = new IntentFilter(ImporterServiceBase.IMPORT_FINISHED);
		filter.addAction(ImporterServiceBase.IMPORT_INFO);
		LocalBroadcastManager.getInstance(this).registerReceiver(importReceiver, filter);

		// Checked so that a configuration change or restore does not start a second import of the
		// same package.
		if (savedInstanceState == null || !savedInstanceState.getBoolean(STARTED_KEY)) {
			Intent intent = new Intent(this, ImportOSMDataService.class);
			intent.setAction(ImportOSMDataService.IMPORT_OSM_PACKAGE_ACTION);
			intent.putExtra(ImportOSMDataService.OSM_DATA_DOWNLOAD_URL, getIntent().getStringExtra(ImportOSMDataService.OSM_DATA_DOWNLOAD_URL));
			intent.putExtra(ImportOSMDataService.OSM_GEOMETRY_EXTENT_WKT, getIntent().getStringExtra(ImportOSMDataService.OSM_GEOMETRY_EXTENT_WKT));
			// -1 is passed on when the caller gave no SRID.
			intent.putExtra(ImportOSMDataService.OSM_GEOMETRY_SRID, getIntent().getIntExtra(ImportOSMDataService.OSM_GEOMETRY_SRID, -1));
			intent.putExtra(ImportOSMDataService.OSM_LAYERS_LIST, getIntent().getStringArrayExtra(ImportOSMDataService.OSM_LAYERS_LIST));
			startService(intent);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Always true: by the time state is saved, onCreate has either started the service or
		// found it already started.
		outState.putBoolean(STARTED_KEY, true);
	}

	@Override
	protected void onDestroy() {
		// Paired with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(importReceiver);
		super.onDestroy();
	}
}
