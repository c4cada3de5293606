/*
 * Hosts the cloud layer picker fragment and turns a successful import into an OK result. onCreate
 * registers for the importer's finish broadcast. On first creation it builds the fragment's
 * arguments from the tcloud_* strings and from the shared map view settings: the canvas extent as
 * WKT and its reference system's SRID. The receiver only sets the result; it neither closes the
 * screen nor clears an earlier OK when a later import fails.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import pl.com.norveno.android.libs.mapdata.dataimport.ImporterServiceBase;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.fragments.TCloudServiceLayerSelectionFragment;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Cloud vector data for the part of the map shown on the map screen: the layer picker of the
 * cloud service ({@link TCloudServiceLayerSelectionFragment}) for that area, with the service's
 * addresses from the tcloud_* settings. RESULT_OK once an import of picked layers has succeeded, so
 * that the map is loaded again.
 */
public class TCloudMapPreviewActivity extends AppCompatActivity {

	private final BroadcastReceiver importReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing flag reads as false, so only a reported success changes the result.
			if (intent.getBooleanExtra(ImporterServiceBase.IMPORT_SUCCESSFUL_KEY, false)) {
				TCloudMapPreviewActivity.this.setResult(Activity.RESULT_OK);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.tcloud_activity_title);
		FrameLayout content = new FrameLayout(this);
		// The id makes this layout the fragment container and lets the FragmentManager put a
		// restored fragment back into it.
		content.setId(R.id.tcloud_content);
		setContentView(content);
		LocalBroadcastManager.getInstance(this).registerReceiver(importReceiver, new IntentFilter(ImporterServiceBase.IMPORT_FINISHED));

		// After recreation the FragmentManager restores the fragment with its arguments, so adding
		// it again would stack a second copy.
		if (savedInstanceState == null) {
			MapViewSettings settings = MapComponent.getInstance().getMapViewSettings();
			Bundle args = new Bundle();
			args.putString(TCloudServiceLayerSelectionFragment.SERVICE_NAME_PARAM, getString(R.string.tcloud_service_name));
			args.putString(TCloudServiceLayerSelectionFragment.LAYERS_LIST_URL_PARAM, getString(R.string.tcloud_layers_list_url));
			args.putString(TCloudServiceLayerSelectionFragment.DATA_DOWNLOAD_URL_PARAM, getString(R.string.tcloud_data_download_url));
			// The area is what the canvas shows when this screen opens; later map moves do not
			// change it.
			args.putString("geometryWkt", OfflineMapPreviewActivity.extentToWkt(settings.getMapExtentOfCanvas()));
			args.putInt("srid", settings.getMapReferenceSystem().getSRID());
			TCloudServiceLayerSelectionFragment fragment = new TCloudServiceLayerSelectionFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.tcloud_content, fragment).commit();
		}
	}

	@Override
	protected void onDestroy() {
		// Paired with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(importReceiver);
		super.onDestroy();
	}
}
