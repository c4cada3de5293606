package pl.com.norveno.android.libs.mlas.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Picks the area of an offline map: the part of the map shown on the map screen. The area goes as
 * "geometryWkt" and "srid" to {@link OfflineMapDownloadActivity}, with the kind of map to create
 * (given as "CREATE_TEMP") handed on.
 */
public class OfflineMapPreviewActivity extends AppCompatActivity {

	/**
	 * The key under which the layer tabs give the kind of map.
	 */
	private static final String CREATE_TEMP_KEY = "CREATE_TEMP";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			startActivity(prepareDownloadIntent());
		}
		finish();
	}

	private Intent prepareDownloadIntent() {
		MapViewSettings settings = MapComponent.getInstance().getMapViewSettings();
		Intent intent = new Intent(this, OfflineMapDownloadActivity.class);
		intent.putExtra("geometryWkt", extentToWkt(settings.getMapExtentOfCanvas()));
		intent.putExtra("srid", settings.getMapReferenceSystem().getSRID());
		if (getIntent().hasExtra(CREATE_TEMP_KEY)) {
			intent.putExtra(OfflineMapDownloadActivity.CREATE_TEMP, getIntent().getStringExtra(CREATE_TEMP_KEY));
		}
		return intent;
	}

	static String extentToWkt(MapExtent extent) {
		return String.format(Locale.ENGLISH, "POLYGON((%f %f, %f %f, %f %f, %f %f, %f %f))",
				extent.getMinX(), extent.getMinY(), extent.getMaxX(), extent.getMinY(),
				extent.getMaxX(), extent.getMaxY(), extent.getMinX(), extent.getMaxY(),
				extent.getMinX(), extent.getMinY());
	}
}
