package pl.com.norveno.android.libs.mlas.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.receivers.SatMonitorDownloadReceiver;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.settings.SatMonitorPersister;

/**
 * Raster files (GeoPackages) the sat-monitoring server holds for the logged-in user: the list
 * comes as JSON objects with "name" and "url" from {@link #getFilesListUrl()}; a picked file is
 * downloaded by the system download manager and, when it is complete,
 * {@link SatMonitorDownloadReceiver} adds it to the map as a raster layer.
 */
public abstract class SatMonitorFilesViewerActivity extends TaxusCompatOrmLiteActivity<MetaDatabaseHelper> {

	private final List<JSONObject> files = new ArrayList<JSONObject>();
	private ArrayAdapter<String> adapter;
	private SatMonitorDownloadReceiver receiver;

	protected abstract String getFilesListUrl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				download(files.get(position));
			}
		});
		setContentView(list);

		receiver = new SatMonitorDownloadReceiver(getHelper(), null);
		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		loadFiles();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void loadFiles() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader(getString(R.string.satmonitor_header_login), SatMonitorPersister.getUsername(this));
		client.addHeader(getString(R.string.satmonitor_header_password), SatMonitorPersister.getPassword(this));
		client.get(getFilesListUrl(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				files.clear();
				adapter.clear();
				for (int i = 0; i < response.length(); i++) {
					JSONObject file = response.optJSONObject(i);
					if (file != null) {
						files.add(file);
						adapter.add(file.optString("name"));
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				showLoadError();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				showLoadError();
			}
		});
	}

	private void showLoadError() {
		Toast.makeText(this, R.string.fail_add_raster_to_map, Toast.LENGTH_LONG).show();
	}

	/**
	 * Downloaded into temp/ of the app folder; the receiver moves it beside and registers it.
	 */
	private void download(JSONObject file) {
		String name = file.optString("name");
		File target = new File(AppProperties.getInstance().getAppPath(), "temp/" + name + ".gpkg");
		target.getParentFile().mkdirs();
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(file.optString("url")))
				.addRequestHeader(getString(R.string.satmonitor_header_login), SatMonitorPersister.getUsername(this))
				.addRequestHeader(getString(R.string.satmonitor_header_password), SatMonitorPersister.getPassword(this))
				.setDestinationUri(Uri.fromFile(target));
		long id = ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
		SatMonitorDownloadReceiver.addFile(id, target.getAbsolutePath(), name);
		Toast.makeText(this, name, Toast.LENGTH_SHORT).show();
	}
}
