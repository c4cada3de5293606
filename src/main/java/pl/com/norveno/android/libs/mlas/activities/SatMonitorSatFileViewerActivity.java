package pl.com.norveno.android.libs.mlas.activities;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Satellite images of the sat-monitoring server, to be added to the map.
 */
public class SatMonitorSatFileViewerActivity extends SatMonitorFilesViewerActivity {

	@Override
	protected String getFilesListUrl() {
		return getString(R.string.satmonitor_url_sat_files);
	}
}
