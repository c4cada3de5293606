/*
 * Runs the export of monitoring measurements from this screen: on a fresh start it runs
 * MeasureDefExportTask and then reacts to local broadcasts that report progress or deliver the
 * list of files and layer definitions to send. With a non-empty list it logs in by HTTP GET, then
 * posts the files one at a time, each upload's success handler sending the next existing file and
 * stamping a sync time for its layer. When the chain ends it either returns the session cookie to
 * the caller or starts MeasureDefRemoveService and finishes when that service's result broadcast
 * arrives. filesToUpload, fileIndex, filesAmount, cookieJar and httpClient are shared by the
 * receivers and both response handlers, and login must succeed before any upload starts.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.io.File;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.FileEntity;
import org.apache.http.message.BasicHeader;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefExportTask;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefLayer;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefRemoveService;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorSync;

/**
 * Handlers and receivers all run through the same instance fields, so an export in flight belongs
 * to this activity instance only.
 */
public class MeasureExportActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> {
	
	/**
	 * Intent extra read in onCreate; when it is absent the request code is 0.
	 */
	public static final String REQUEST_CODE_KEY = "requestCode";
	/**
	 * Passed to AsyncHttpClient.setTimeout, in milliseconds, so the login and each upload may take
	 * 30 seconds.
	 */
	private static final int SERVICE_LOGIN_TIMEOUT = 30000;
	/**
	 * Appended to an upload file's base name to match the file field of a MeasureDefLayer.
	 */
	private static final String SHP_FILE_EXT = ".shp";
	/**
	 * Bundle key under which the status text survives recreation of the activity.
	 */
	private static final String LAST_INFO_MESSAGE_KEY = "lastInfoMessageKey";
	private static final String DEFAULT_ENCODING = "UTF-8";
	/**
	 * Format of the sync time strings stored in LayerVectorSync rows.
	 */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private CookieStore cookieJar;
	private AsyncHttpClient httpClient;
	/**
	 * Progress position during upload; it advances for every skipped missing file as well as for
	 * every upload step, so it is not an index into filesToUpload.
	 */
	private int fileIndex = 0;
	private int filesAmount = 0;
	/**
	 * Upload queue; after missing files are skipped, the file being posted is always at position
	 * 0, which uploadResponse relies on when it looks up the layer and removes the head.
	 */
	private ArrayList<File> filesToUpload;
	private ExportResultReceiver exportResultReceiver;
	private RemoveResultReceiver removeReceiver;
	private ProgressBar progressBar;
	private TextView infoText;
	/**
	 * Layer definitions from the files broadcast, searched by getLayerNameByFile to find the layer
	 * of an uploaded file.
	 */
	private List<MeasureDefLayer> layers;
	private int requestCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent callingIntent = getIntent();
		// Decides in measurementsSent whether a successful upload returns the cookie or removes
		// the exported data.
		requestCode = callingIntent.getIntExtra(REQUEST_CODE_KEY, 0);
	
		setContentView(R.layout.activity_measure_import);
		
		progressBar = findViewById(R.id.activity_measure_import_progressBar);
		progressBar.setIndeterminate(false);
		// Starts as a determinate bar at 0 of 100 until the first broadcast reports progress.
		updateProgressBar(0, 100);
		
		infoText = findViewById(R.id.activity_measure_import_textView);
		
		super.onCreate(savedInstanceState);
		ScreenOrientationHelper.lockScreenOrientation(this);
		// When the stored user changed, only the warning dialog is shown and no export is started.
		if (MonitoringLoginCredentialsPersister.getUserChangeState(this)) {
			showUserChangedDialog();
		} else {
			if (savedInstanceState != null) {
				// A recreated activity restores the status text but does not start a second export
				// task.
				if (savedInstanceState.containsKey(LAST_INFO_MESSAGE_KEY)
						&& !StringUtils.isNullOrEmpty(savedInstanceState.getString(LAST_INFO_MESSAGE_KEY))) {
					showInfo(savedInstanceState.getString(LAST_INFO_MESSAGE_KEY));
				}

			} else {
				// Progress -1 turns the bar indeterminate while the task runs.
				updateProgressBar(-1, -1);
				showInfo(getString(R.string.measure_def_import_login));
				new MeasureDefExportTask(this).execute();
			}
		}
	}
	
	/**
	 * Receivers are registered once, on the first onResume, and unregistered in onDestroy, so
	 * broadcasts sent while paused are still delivered here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs again after every pause; this guard keeps each receiver registered once.
		if (exportResultReceiver != null) {
			return;
		}
		
		exportResultReceiver = new ExportResultReceiver();
		// Action string must match the one the export side broadcasts with, or no progress or file
		// list arrives.
		IntentFilter filter = new IntentFilter("MeasureExportServiceBroadcast");
		LocalBroadcastManager.getInstance(this).registerReceiver(exportResultReceiver, filter);
		
		removeReceiver = new RemoveResultReceiver();
		IntentFilter removeFilter = new IntentFilter("removeServiceBroadcastKey");

		LocalBroadcastManager.getInstance(this).registerReceiver(removeReceiver, removeFilter);
		
	}
	
	/**
	 * Handles three kinds of broadcast: a progress text with an optional value and total, the
	 * final file list with layer definitions, and anything else, which ends the activity as
	 * failed.
	 */
	private class ExportResultReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (!StringUtils.isNullOrEmpty(intent.getStringExtra("MeasureExportServiceProgress"))) {
					if (intent.hasExtra("MeasureExportServiceProgressValue")) {
						// A value without a total is shown against a maximum of 100.
						updateProgressBar(intent.getIntExtra("MeasureExportServiceProgressValue", 0), 
								intent.getIntExtra("MeasureExportServiceProgressTotalValue", 100));
					}
					showInfo(intent.getStringExtra("MeasureExportServiceProgress"));
				} else if (intent.hasExtra("MeasureExportServiceFilesToUpload")) {
					updateProgressBar(-1, 100);
					showInfo(getString(R.string.measure_def_import_login));
					// A null list is a failure; an empty one is handled below depending on the
					// request code.
					filesToUpload = (ArrayList<File>) intent.getSerializableExtra("MeasureExportServiceFilesToUpload");
					layers = intent.getParcelableArrayListExtra("MeasureExportServiceLayersDef");
					if(filesToUpload == null){
						Toast.makeText(getApplicationContext(), R.string.measure_def_export_failed, Toast.LENGTH_LONG).show();
						MeasureExportActivity.this.setResult(RESULT_CANCELED);
						finish();
					} else if (filesToUpload.size() == 0 && requestCode != MeasureImportActivity.EXPORT_FIRST_REQUEST) {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("MeasureExportServiceCookie",
								intent.getStringExtra("MeasureExportServiceCookie"));
						Toast.makeText(getApplicationContext(), R.string.measure_def_export_no_data_to_export, Toast.LENGTH_SHORT).show();
						MeasureExportActivity.this.setResult(RESULT_OK, returnIntent);
						finish();
					} else {
						// Resetting these here keeps a second files broadcast from reusing counts
						// from an earlier one.
						filesAmount = filesToUpload.size();
						fileIndex = 1;
						// Cookies set by the login response land in this store and are later sent
						// again as explicit headers on every upload.
						cookieJar = new PersistentCookieStore(getApplicationContext());
						httpClient = new AsyncHttpClient();
						httpClient.setCookieStore(cookieJar);
						httpClient.setTimeout(SERVICE_LOGIN_TIMEOUT);
						// The login URL is already encoded; the client's own encoding would decode it
						// again.
						httpClient.setURLEncodingEnabled(false);
						// A null URL, from an unreadable server address, is passed on to the HTTP call.
						httpClient.get(MonitoringLoginCredentialsPersister.getLoginUrl(MeasureExportActivity.this), loginResponse);
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.measure_def_export_failed, Toast.LENGTH_LONG).show();
					MeasureExportActivity.this.setResult(RESULT_CANCELED);
					finish();
				}
			}
		}
	}
	
	/**
	 * Receives MeasureDefRemoveService broadcasts: a progress percentage while removing, otherwise
	 * a final boolean result that ends the activity.
	 */
	private class RemoveResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (intent.hasExtra("removeServiceProgressKey")) {
					showInfo(getString(R.string.measure_def_removing_data));
					updateProgressBar(
							intent.getIntExtra(
									"removeServiceProgressKey",
									0),
							100);
				} else {
					// A broadcast without the result extra counts as a failed removal.
					if (intent.getBooleanExtra("removeServiceResultKey", false)) {
						Toast.makeText(getApplicationContext(), R.string.measure_def_export_success, Toast.LENGTH_SHORT).show();
						MeasureExportActivity.this.setResult(RESULT_OK);
						finish();
					} else {
						Toast.makeText(getApplicationContext(), R.string.measure_def_remove_failed, Toast.LENGTH_LONG).show();
						MeasureExportActivity.this.setResult(RESULT_CANCELED);
						finish();
					}
				}
			}
		}
	}

	/**
	 * Progress -1 makes the bar indeterminate and ignores amount; any other value shows progress
	 * out of amount, for example (0, 100) gives an empty bar with maximum 100.
	 */
	private void updateProgressBar(int progress, int amount) {
		if (progress == -1) {
			progressBar.setIndeterminate(true);
		} else {
			progressBar.setIndeterminate(false);
			progressBar.setProgress(progress);
			// The maximum is only changed when it differs, so repeated calls with the same total
			// leave it as is.
			if (progressBar.getMax() != amount) {
				progressBar.setMax(amount);
			}
		}
	}
	
	
	/**
	 * Finishing from the OK button sets no result, so the caller receives the Android default
	 * RESULT_CANCELED.
	 */
	private void showUserChangedDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.common_warning)
				.setIcon(R.drawable.ic_action_warning)
				.setMessage(R.string.measure_def_import_settings_cannot_export_user_changed)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
	}

	/**
	 * Keeps one LayerVectorSync row per layer, found by layer_vector_id: it creates the row on the
	 * first export and otherwise overwrites its time with the current local time.
	 */
	private void setSyncTime(LayerVector layerVector) throws SQLException {
		Dao<LayerVectorSync, Integer> layerVectorSyncDao = getHelper().getDaoFor(LayerVectorSync.class);
		LayerVectorSync syncObject = layerVectorSyncDao.queryBuilder().where().eq("layer_vector_id", layerVector.getId()).queryForFirst();
		if (syncObject == null) {
			LayerVectorSync lvs = new LayerVectorSync();
			lvs.setLayerVector(layerVector);
			// Locale.ENGLISH keeps the digits of the stored time ASCII whatever the device locale.
			lvs.setSyncTime(new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH).format(new Date()));
			layerVectorSyncDao.create(lvs);
		} else {
			syncObject.setLayerVector(layerVector);
			syncObject.setSyncTime(new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH).format(new Date()));
			layerVectorSyncDao.update(syncObject);
		}
	}
	
	@Override
	protected void onStop() {
		// Releases the orientation lock taken in onCreate.
		ScreenOrientationHelper.unlockScreenOrientation(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Receivers exist only once onResume has run, so an activity finished earlier has nothing
		// to unregister.
		if (exportResultReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(exportResultReceiver);
		}
		if (removeReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(removeReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate under the same key and shown when not empty.
		outState.putString(LAST_INFO_MESSAGE_KEY, infoText.getText().toString());
		super.onSaveInstanceState(outState);
	}

	private void showInfo(String info) {
		infoText.setText(info);
	}

	/**
	 * Returns the name of the first layer whose file field equals, ignoring case, the FileHelper
	 * base name of the given file plus ".shp"; returns null when none matches.
	 */
	private String getLayerNameByFile(File layerFile) {
		for (MeasureDefLayer layer : layers) {
			if (layer.file.equalsIgnoreCase(FileHelper.getFileWithoutExtension(layerFile).getName() + SHP_FILE_EXT)) {
				return layer.name;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first LayerVector whose data_table_name equals the given string, or null;
	 * uploadResponse passes the layer name found for the uploaded file.
	 */
	private LayerVector getLayerVector(String dataTableName) throws SQLException{
		MetaDatabaseHelper metaDbHelper = getHelper();
		Dao<LayerVector, Integer> layerVectorDao = metaDbHelper.getDaoFor(LayerVector.class);
		LayerVector layerVector = layerVectorDao.queryBuilder().where()
				.eq("data_table_name", dataTableName)
				.queryForFirst();
		return layerVector;
	}
	
	/**
	 * Builds one header per cookie, each holding name=value under the header name from resources;
	 * an empty list gives an empty array.
	 */
	private Header[] prepareCookie(List<Cookie> cookieList) {
		Header[] cookie = new Header[cookieList.size()];
		for (int i = 0; i < cookieList.size(); i++) {
			Cookie singleCookie = cookieList.get(i);
			cookie[i] = new BasicHeader(getString(R.string.synchronization_cookie_header_name),
					singleCookie.getName() + "=" + singleCookie.getValue());
		}
		return cookie;
	}

	/**
	 * Joins the stored server address and the upload query formatted with the default EPSG and
	 * UTF-8; when the address cannot be read the result is null.
	 */
	private String prepareUploadUrl() {
		StringBuilder url = new StringBuilder();
		String params = String.format(Locale.ENGLISH, getString(R.string.measure_shp_upload_url),
				getString(R.string.default_epsg), DEFAULT_ENCODING);
		try {
			url.append(MonitoringLoginCredentialsPersister.getServerAddress(this)).append(params);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		return url.toString();
	}

	/**
	 * The three outcomes: return the cookie and finish, start data removal and leave finishing to
	 * RemoveResultReceiver, or finish as failed.
	 */
	private void measurementsSent(boolean success) {
		Intent returnIntent = new Intent();
		// The request code EXPORT_FIRST_REQUEST returns the session cookie to the caller instead of deleting the
		// exported data. Only the first cookie in the store is passed back.
		if (success && requestCode == MeasureImportActivity.EXPORT_FIRST_REQUEST) {
			Toast.makeText(getApplicationContext(), R.string.measure_def_export_success, Toast.LENGTH_SHORT).show();
			Cookie cookie = cookieJar.getCookies().get(0);
			returnIntent.putExtra("MeasureExportServiceCookie", cookie.getName() + "=" + cookie.getValue());
			setResult(RESULT_OK, returnIntent);
			finish();
		} else if(success && requestCode != MeasureImportActivity.EXPORT_FIRST_REQUEST) {
			// The activity stays open until the removal service reports its result.
			removeData();
		} else {
			Toast.makeText(getApplicationContext(), R.string.measure_def_export_failed, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * Resets the bar to 0 of 100 because the removal service reports progress as a percentage.
	 */
	private void removeData() {
		showInfo(getString(R.string.measure_def_removing_data));
		updateProgressBar(0, 100);
		Intent intent = new Intent(this, MeasureDefRemoveService.class);
		// Asks the service to remove monitoring data only; its result comes back on the
		// removeServiceBroadcastKey action.
		intent.putExtra("removeServiceMonitoringOnlyKey", true);
		startService(intent);
	}
	
	/**
	 * Response to the login GET; on success it starts the upload chain, on failure it ends the
	 * export as failed.
	 */
	AsyncHttpResponseHandler loginResponse = new AsyncHttpResponseHandler() {

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			measurementsSent(false);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if(filesToUpload != null && filesToUpload.size() != 0){
				updateProgressBar(0, filesAmount);
				showInfo(getString(R.string.measure_def_uploading_progress));
				String url = prepareUploadUrl();
				fileIndex = 1;
				filesAmount = filesToUpload.size();
				File fileToUpload = null;
				ArrayList<File> emptyFiles = new ArrayList<File>();
				// Skips files that no longer exist, counting each in fileIndex; for [a missing, b,
				// c] fileIndex becomes 2 and b is posted.
				for(File file: filesToUpload){
					if(file.exists()){
						fileToUpload = file;
						break;
					} else {
						fileIndex++;
						emptyFiles.add(file);
					}
				}
				
				// Removal happens after the loop because removing inside a for-each over the same
				// list would throw ConcurrentModificationException.
				for(File fileToRemove : emptyFiles){
					filesToUpload.remove(fileToRemove);
				}
				// When no listed file exists, nothing is posted and the export counts as
				// successful.
				if (fileToUpload == null) {
					measurementsSent(true);
					return;
				}
				
				FileEntity entity = new FileEntity(fileToUpload, getString(R.string.synchronization_zip_mime_type));
				Header[] cookies = prepareCookie(cookieJar.getCookies());
				// The same handler is not used here; each upload's success handler posts the
				// following file, so uploads run one after another.
				httpClient.post(getApplicationContext(), url, cookies, entity, getString(R.string.synchronization_zip_mime_type),
						uploadResponse);
			}else {
				Toast.makeText(getApplicationContext(), R.string.measure_def_export_no_data_to_export, Toast.LENGTH_SHORT).show();
				measurementsSent(true);
			}	
		}
	};
	
	/**
	 * Success handler of each upload: it records the sync time for the sent file's layer, drops it
	 * from the queue and posts the next existing file, or ends the export when the queue is empty.
	 */
	AsyncHttpResponseHandler uploadResponse = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			fileIndex++;
			updateProgressBar(fileIndex, filesAmount);
			String layerName = getLayerNameByFile(filesToUpload.get(0));
			LayerVector layerVector;
			try {
				// Files without a matching layer are uploaded but get no sync time; a database
				// error is only logged and does not stop the chain.
				if(!StringUtils.isNullOrEmpty(layerName)){
					layerVector = getLayerVector(layerName);
					setSyncTime(layerVector);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// remove(Object) drops the first equal element, which is the head file just sent.
			filesToUpload.remove(filesToUpload.get(0));
			if(filesToUpload.size() != 0){
				File shpToUpload = null;
				ArrayList<File> filesToRemoveList = new ArrayList<File>();
				// Missing files are skipped and counted as in the login handler, so the file
				// posted next is again at position 0.
				for(File fileToUpload : filesToUpload){
					if(fileToUpload.exists()){
						shpToUpload = fileToUpload;
						break;
					} else {
						fileIndex++;
						filesToRemoveList.add(fileToUpload);
					}
				}
				for (File fileToOmmit : filesToRemoveList) {
					filesToUpload.remove(fileToOmmit);
				}
				// If only missing files remained, the export still counts as successful.
				if (shpToUpload == null) {
					measurementsSent(true);
					return;
				}
					
				fileIndex++;
				String url = prepareUploadUrl();
				FileEntity entity = new FileEntity(shpToUpload, getString(R.string.synchronization_zip_mime_type));
				Header[] cookies = prepareCookie(cookieJar.getCookies());

				httpClient.post(getApplicationContext(), url, cookies, entity, getString(R.string.synchronization_zip_mime_type),
						uploadResponse);
			} else {
				// The queue is empty, so every listed file was sent or skipped.
				measurementsSent(true);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// Any failed upload stops the chain; files still queued are not sent and the data is
			// not removed.
			measurementsSent(false);
		}
	};
}
