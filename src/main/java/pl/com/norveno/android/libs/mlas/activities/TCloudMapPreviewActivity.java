package pl.com.norveno.android.libs.mlas.activities;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.fragments.TCloudServiceLayerSelectionFragment;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Cloud vector data for the part of the map shown on the map screen: the layer picker of the
 * cloud service ({@link TCloudServiceLayerSelectionFragment}) for that area, with the service's
 * addresses from the tcloud_* settings.
 */
public class TCloudMapPreviewActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.tcloud_activity_title);
		FrameLayout content = new FrameLayout(this);
		content.setId(R.id.tcloud_content);
		setContentView(content);

		if (savedInstanceState == null) {
			MapViewSettings settings = MapComponent.getInstance().getMapViewSettings();
			Bundle args = new Bundle();
			args.putString(TCloudServiceLayerSelectionFragment.SERVICE_NAME_PARAM, getString(R.string.tcloud_service_name));
			args.putString(TCloudServiceLayerSelectionFragment.LAYERS_LIST_URL_PARAM, getString(R.string.tcloud_layers_list_url));
			args.putString(TCloudServiceLayerSelectionFragment.DATA_DOWNLOAD_URL_PARAM, getString(R.string.tcloud_data_download_url));
			args.putString("geometryWkt", OfflineMapPreviewActivity.extentToWkt(settings.getMapExtentOfCanvas()));
			args.putInt("srid", settings.getMapReferenceSystem().getSRID());
			TCloudServiceLayerSelectionFragment fragment = new TCloudServiceLayerSelectionFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.tcloud_content, fragment).commit();
		}
	}
}
