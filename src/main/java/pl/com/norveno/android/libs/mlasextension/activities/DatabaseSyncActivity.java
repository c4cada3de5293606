/*
 * Runs a project sync screen. It reads a VIEW intent, optionally logs in through the shared HTTP
 * client, and downloads the project archive (plus a layers permissions file when a permissions URI
 * is given) with DownloadManager. When the downloads complete, downloadFinishedReceiver records
 * the local files and starts DatabaseSyncService. The service's local broadcasts reach
 * SyncStatusReceiver, which moves syncState and updates the UI; a reported conflict waits for the
 * user's OK, which restarts the service in its "realDeal" mode. syncState, currentMessage and the
 * project fields are saved and restored so a recreated activity shows the same step.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.sync.DatabaseSyncService;
import pl.com.norveno.android.libs.mlasextension.sync.DeviceIdPersister;
import pl.com.norveno.android.libs.mlasextension.sync.SyncUtils;
import pl.com.norveno.android.libs.properties.AppProperties;

public class DatabaseSyncActivity extends Activity implements View.OnClickListener {
	private static final String TAG = DatabaseSyncActivity.class.getSimpleName();
	public static final String LOGIN_BEFORE_DOWNLOAD_PARAM = "loginBeforeDownload";
	public static final String OPEN_PROJECT_AFTER_SYNCING_PARAM = "openAfterSyncing";
	public static final String SYNC_MEASUREMENTS_PERMISSIONS_URI = "syncMeasurementPermissionsUri";
	private static final String PROJECT_FILE_PARAM = "projectFile";
	private static final String PROJECT_NAME_PARAM = "projectName";
	private static final String DOWNLOAD_ID_PARAM = "downloadId";
	private static final String SYNC_URI_DEVICE_ID_PARAM = "device_id";
	private static final String SYNC_STATE_PARAM = "syncState";
	private static final String PROJECT_URL_PARAM = "projectUrl";
	private static final String SYNC_MSG_PARAM = "syncMessage";
	private static final String AUTH_COOKIE_NAME = "jsessionid";
	private static final String PROJECT_NAME = "project1";
	/**
	 * Static, so every instance shares one client; the cookie store and disabled URL encoding set
	 * in loginBeforeDownload stay in effect for any later request made through it.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	private SyncStatusReceiver syncStatusReceiver;
	private TextView conflictingLayers;
	private TextView conflictingLayersHead;
	private TextView syncStatusMsg;
	private View progressView;
	private View okButton;
	private View cancelButton;
	private String currentMessage;

	/**
	 * -1 means nothing has been enqueued yet; download-complete broadcasts are matched against
	 * this id and layersDownloadId.
	 */
	private Long projectDownloadId = -1L;
	/**
	 * Assigned only when a permissions URI was supplied, so otherwise it stays -1 and no
	 * completion broadcast matches it.
	 */
	private Long layersDownloadId = -1L;
	private String projectName;
	private File projectFile;
	private File layersFile;
	private boolean openAfterSyncing;
	/**
	 * When true, sync waits until both the project archive and the layers permissions file have
	 * been downloaded.
	 */
	private boolean syncMeasurePermissions;

	private String projectFileUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_database_sync);

		conflictingLayersHead = findViewById(R.id.conflicting_layers_head);
		conflictingLayers = findViewById(R.id.conflicting_layers);
		syncStatusMsg = findViewById(R.id.sync_status_msg);
		progressView = findViewById(R.id.sync_progress);
		okButton = findViewById(R.id.ok);
		cancelButton = findViewById(R.id.cancel);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Defaults for a fresh start; the restore branch below overrides them when there is saved
		// state.
		currentMessage = getString(R.string.sync_downloading);
		syncStatusMsg.setText(currentMessage);
		syncState = SyncState.DOWNLOADING;
		syncStatusReceiver = new SyncStatusReceiver();
		// Registered in onCreate and removed in onDestroy, so service broadcasts still arrive
		// while the activity is stopped but not yet destroyed.
		registerSyncBroadcastReceiver();

		if (savedInstanceState != null) {
			// The string was written with syncState.toString() in onSaveInstanceState, so valueOf
			// maps it back to the same constant.
			syncState = SyncState.valueOf(savedInstanceState.getString(SYNC_STATE_PARAM));
			projectFileUrl = savedInstanceState.getString(PROJECT_URL_PARAM);
			currentMessage = savedInstanceState.getString(SYNC_MSG_PARAM);
			projectDownloadId = savedInstanceState.getLong(DOWNLOAD_ID_PARAM);
			projectName = savedInstanceState.getString(PROJECT_NAME_PARAM);
			openAfterSyncing = savedInstanceState.getBoolean(OPEN_PROJECT_AFTER_SYNCING_PARAM, false);
			syncMeasurePermissions = savedInstanceState.getBoolean(SYNC_MEASUREMENTS_PERMISSIONS_URI, false);
			String projectFilePath = savedInstanceState.getString(PROJECT_FILE_PARAM, null);
			if (projectFilePath != null) {
				projectFile = new File(projectFilePath);
			}
			// In CONFLICT_QUERY, currentMessage holds the comma-joined layer names, so it goes
			// into the conflict list rather than the status line.
			if (syncState == SyncState.CONFLICT_QUERY) {
				conflictingLayers.setText(currentMessage);
				conflictingLayers.setVisibility(View.VISIBLE);
				conflictingLayersHead.setVisibility(View.VISIBLE);
				okButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				syncStatusMsg.setVisibility(View.GONE);
				progressView.setVisibility(View.GONE);
			} else if (SyncState.AFTER_SYNC == syncState) {
				progressView.setVisibility(View.GONE);
				okButton.setVisibility(View.VISIBLE);
				syncStatusMsg.setText(currentMessage);
			} else {
				syncStatusMsg.setText(currentMessage);
			}
		} else {
			Intent intent = getIntent();
			// Work starts only from an ACTION_VIEW intent that has a data URI; otherwise nothing
			// is enqueued and the screen keeps the downloading text.
			if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
				Log.e(TAG, "Invalid intent action");
			} else {
				openAfterSyncing = intent.getBooleanExtra(OPEN_PROJECT_AFTER_SYNCING_PARAM, false);
				// Permission syncing is on whenever the extra is present and non-empty; the same
				// string is parsed into a URI just below.
				syncMeasurePermissions = !StringUtils.isNullOrEmpty(intent.getStringExtra
						(SYNC_MEASUREMENTS_PERMISSIONS_URI));
				Uri uri = intent.getData();
				Uri measurePermissionsUri = null;
				String measurePermissionsUriString = intent.getStringExtra(SYNC_MEASUREMENTS_PERMISSIONS_URI);
				if (!StringUtils.isNullOrEmpty(measurePermissionsUriString)) {
					measurePermissionsUri = Uri.parse(measurePermissionsUriString);
				}
				if (uri != null) {
					projectFileUrl = uri.toString();
					// With the login flag, the download is deferred until the login request
					// succeeds.
					if (intent.getBooleanExtra(LOGIN_BEFORE_DOWNLOAD_PARAM, false)) {
						loginBeforeDownload(uri, measurePermissionsUri);
					} else {
						startArchiveDownload(uri, measurePermissionsUri);
					}
				} else {
					Log.e(TAG, "No data to open");
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (syncStatusReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(syncStatusReceiver);
			syncStatusReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Installs a persistent cookie store so the session cookie from the login response is kept;
	 * downloadRequest later reads cookies from a new PersistentCookieStore on the same application
	 * context. The download starts only on success; a failure shows the credentials error and
	 * moves to AFTER_SYNC.
	 */
	private void loginBeforeDownload(final Uri uri, final Uri measurePermissionsUri) {
		PersistentCookieStore persistentCookieStore = new PersistentCookieStore(getApplicationContext());
		client.setCookieStore(persistentCookieStore);
		String loginUrl = SyncUtils.prepareLoginUrl(getApplicationContext());
		// The login URL is already encoded; the client's own encoding would decode it again.
		client.setURLEncodingEnabled(false);

		client.get(loginUrl, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				startArchiveDownload(uri, measurePermissionsUri);
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				showError(getString(R.string.invalid_credentials));
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the service is merging, so the user can only leave once sync has
		// stopped or is waiting for an answer.
		if (syncState != SyncState.DURING_SYNC) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written under the same keys that onCreate reads back when it restores state.
		outState.putString(SYNC_STATE_PARAM, syncState.toString());
		outState.putString(PROJECT_URL_PARAM, projectFileUrl);
		outState.putLong(DOWNLOAD_ID_PARAM, projectDownloadId);
		outState.putString(PROJECT_NAME_PARAM, projectName);
		outState.putBoolean(OPEN_PROJECT_AFTER_SYNCING_PARAM, openAfterSyncing);
		outState.putBoolean(SYNC_MEASUREMENTS_PERMISSIONS_URI, syncMeasurePermissions);
		if (projectFile != null) {
			outState.putString(PROJECT_FILE_PARAM, projectFile.getAbsolutePath());
		}
		outState.putString(SYNC_MSG_PARAM, currentMessage);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Protected, so a subclass can override it to name a different main activity.
	 */
	protected Class<?> getMainActivityClass() {
		return MLasMainActivity.class;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.cancel) {
			finish();
		} else if (view.getId() == R.id.ok) {
			// After a sync or error, OK relaunches the app through its launch intent. If the
			// synced project is the one currently open, the map is flagged for reload first.
			if (SyncState.AFTER_SYNC == syncState) {
				Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
				String currentProjectName = AppProperties.getInstance().getCurrentProjectName();
				if (currentProjectName != null && currentProjectName.equals(projectName)) {
					AppProperties.getInstance().setMapNeedsReload(true);
				}
				startActivity(intent);
				finish();
			} else {
				// In any other state, OK is the user's confirmation after a conflict query.
				continueSync();
			}
		}
	}

	/**
	 * Hides the conflict prompt, shows progress and the merging message, then restarts the service
	 * in realDeal mode.
	 */
	private void continueSync() {
		okButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		currentMessage = getString(R.string.sync_merging);
		syncStatusMsg.setText(currentMessage);
		conflictingLayers.setVisibility(View.GONE);
		conflictingLayersHead.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		syncStatusMsg.setVisibility(View.VISIBLE);
		syncState = SyncState.DURING_SYNC;
		startSync(true);
	}

	/**
	 * Normal flow: DOWNLOADING, then DURING_SYNC once the service starts, CONFLICT_QUERY if it
	 * reports conflicting layers, DURING_SYNC again after OK, and AFTER_SYNC on success or error.
	 */
	private enum SyncState {DOWNLOADING, DURING_SYNC, CONFLICT_QUERY, AFTER_SYNC}

	private SyncState syncState;

	/**
	 * One receiver instance is registered for all six service actions; SyncStatusReceiver tells
	 * them apart by intent action.
	 */
	private void registerSyncBroadcastReceiver() {
		IntentFilter filter = new IntentFilter("syncService:errorInSync");

		IntentFilter filterSYNCEDKey = new IntentFilter("syncService:synchronized");
		LocalBroadcastManager.getInstance(this).registerReceiver(syncStatusReceiver, filter);
		LocalBroadcastManager.getInstance(this).registerReceiver(syncStatusReceiver, filterSYNCEDKey);

		IntentFilter filterCONFLICTKey = new IntentFilter("syncService:conflict");
		IntentFilter filterCompatibilityKey = new IntentFilter("syncService:checkingCompatibility");
		IntentFilter filterCompatibleKey = new IntentFilter("syncService:compatible");
		IntentFilter filterExtractingKey = new IntentFilter("syncService:extracting");
		LocalBroadcastManager.getInstance(this).registerReceiver(syncStatusReceiver, filterCompatibilityKey);
		LocalBroadcastManager.getInstance(this).registerReceiver(syncStatusReceiver, filterCONFLICTKey);
		LocalBroadcastManager.getInstance(this).registerReceiver(syncStatusReceiver, filterCompatibleKey);
		LocalBroadcastManager.getInstance(this).registerReceiver(syncStatusReceiver, filterExtractingKey);
	}

	/**
	 * Called with false after the downloads finish and with true after conflict confirmation; only
	 * the true call sets the "realDeal" action. projectFile must already be set, since its path is
	 * read unconditionally.
	 */
	private void startSync(boolean realDeal) {
		Intent intent = new Intent(this, DatabaseSyncService.class);
		if (realDeal) {
			intent.setAction("realDeal");
		}
		intent.putExtra("projectUrl", projectFileUrl);
		intent.putExtra("sourceProjectPackageFile", projectFile.getAbsolutePath());
		// the layers permissions file is only downloaded when measurement permissions are synced
		intent.putExtra("sourceLayersPermissionsFile", layersFile != null ? layersFile.getAbsolutePath() : null);
		intent.putExtra("projectName", projectName);
		syncState = SyncState.DURING_SYNC;
		startService(intent);
	}

	/**
	 * Only the project URI gets the device id; for example, a URI ending in /p.zip becomes
	 * /p.zip?device_id=X when a non-empty id X is persisted. The permissions URI is enqueued
	 * unchanged.
	 */
	private void startArchiveDownload(Uri uri, Uri syncUri) {
		String deviceId = DeviceIdPersister.getDeviceId(this);
		if (deviceId != null && !deviceId.isEmpty()) {
			uri = uri.buildUpon().appendQueryParameter(SYNC_URI_DEVICE_ID_PARAM, deviceId).build();
		}
		Log.i(TAG, "Attempting to download: " + uri.toString());
		projectDownloadId = downloadRequest(uri);
		if(syncUri != null) {
			layersDownloadId = downloadRequest(syncUri);
		}
	}

	/**
	 * Enqueues one download and returns its DownloadManager id. A stored session cookie is added
	 * as a Cookie header only when its name matches case-insensitively and its domain matches the
	 * URI host. A null destination leaves the file at DownloadManager's default location.
	 */
	private long downloadRequest(Uri uri) {
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setDescription(getString(R.string.download_desc));
		request.setTitle(getString(R.string.download_name));
		List<Cookie> cookies = new PersistentCookieStore(getApplicationContext()).getCookies();
		for (Cookie cookie : cookies) {
			if (AUTH_COOKIE_NAME.equalsIgnoreCase(cookie.getName()) && cookieMatchesHost(cookie, uri.getHost())) {
				Log.i(TAG, "Setting auth cookie: " + cookie.getName());
				request.addRequestHeader("Cookie", cookie.getName() + "=" + cookie.getValue());
			}
		}
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		request.setDestinationUri(null);
		DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		return dm.enqueue(request);
	}

	/**
	 * Host suffix match: a domain of ".example.com" becomes "example.com", which matches
	 * "example.com" and "api.example.com" but not "badexample.com", because a dot must precede the
	 * domain. A null domain or host never matches.
	 */
	private static boolean cookieMatchesHost(Cookie cookie, String host) {
		String domain = cookie.getDomain();
		if (domain == null || host == null) {
			return false;
		}
		if (domain.startsWith(".")) {
			domain = domain.substring(1);
		}
		domain = domain.toLowerCase(Locale.US);
		host = host.toLowerCase(Locale.US);
		return host.equals(domain) || host.endsWith("." + domain);
	}

	/**
	 * Joins the names, so ["roads", "rivers"] becomes "roads, rivers". The result is stored in
	 * currentMessage so that onCreate can restore the conflict list after recreation.
	 */
	private void showConflictingLayers(final String[] layers) {
		runOnUiThread(new Runnable() {
							  @Override
							  public void run() {
								  conflictingLayersHead.setVisibility(View.VISIBLE);
								  conflictingLayers.setVisibility(View.VISIBLE);
								  StringBuilder layerNames = new StringBuilder();
								  for (String layerName : layers) {
									  if (layerNames.length() > 0) {
										  layerNames.append(", ");
									  }
									  layerNames.append(layerName);
								  }
								  currentMessage = layerNames.toString();
								  conflictingLayers.setText(currentMessage);
								  okButton.setVisibility(View.VISIBLE);
								  cancelButton.setVisibility(View.VISIBLE);
								  progressView.setVisibility(View.GONE);
								  syncStatusMsg.setVisibility(View.GONE);
								  syncState = SyncState.CONFLICT_QUERY;
							  }
						  }
		);
	}

	/**
	 * Maps each service action to a UI update; actions not listed are ignored.
	 */
	private class SyncStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {

			if ("syncService:errorInSync".equals(intent.getAction())) {
				// Reuses showError, so a failure during sync ends in AFTER_SYNC with the OK button
				// shown, like a download failure.
				showError(intent.getStringExtra("errorMsg"));

			} else if ("syncService:conflict".equals(intent.getAction())) {
				String[] layers = intent.getStringArrayExtra("conflictingLayers");
				showConflictingLayers(layers);

			} else if ("syncService:checkingCompatibility".equals(intent.getAction())) {
				showCheckingCompatibility();

			} else if ("syncService:synchronized".equals(intent.getAction())) {
				showSyncedSuccessfully();

			} else if ("syncService:compatible".equals(intent.getAction())) {
				showCompatible();
			} else if ("syncService:extracting".equals(intent.getAction())) {
				showExtracting();
			}
		}

	}

	/**
	 * Each show method posts its view changes to the UI thread and records the shown text in
	 * currentMessage for saving.
	 */
	private void showCheckingCompatibility() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentMessage = getString(R.string.sync_checking_compatibility);
				syncStatusMsg.setText(currentMessage);
				syncStatusMsg.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Also used for login and download failures; AFTER_SYNC makes OK relaunch the app instead of
	 * continuing sync.
	 */
	private void showError(final String message) {
		runOnUiThread(new Runnable() {
						  @Override
						  public void run() {
							  syncState = SyncState.AFTER_SYNC;
							  currentMessage = message;
							  syncStatusMsg.setText(currentMessage);
							  syncStatusMsg.setVisibility(View.VISIBLE);
							  progressView.setVisibility(View.GONE);
							  okButton.setVisibility(View.VISIBLE);
						  }
					  }
		);
	}

	private void showSyncedSuccessfully() {
		// Marks the project synced, and opens it if requested, before the UI update is posted.
		MapProjectManager.setProjectSynced(this, projectName);
		if (openAfterSyncing) {
			MapProjectManager.openProject(projectName, this);
		}
		runOnUiThread(new Runnable() {
						  @Override
						  public void run() {
							  syncState = SyncState.AFTER_SYNC;
							  currentMessage = getString(R.string.sync_succeeded);
							  syncStatusMsg.setText(currentMessage);
							  syncStatusMsg.setVisibility(View.VISIBLE);
							  progressView.setVisibility(View.GONE);
							  okButton.setVisibility(View.VISIBLE);
						  }
					  }
		);
	}

	private void showCompatible() {
		runOnUiThread(new Runnable() {
						  @Override
						  public void run() {
							  currentMessage = getString(R.string.sync_merging);
							  syncStatusMsg.setText(currentMessage);
							  syncStatusMsg.setVisibility(View.VISIBLE);
						  }
					  }

		);
	}

	private void showExtracting() {
		runOnUiThread(new Runnable() {
						  @Override
						  public void run() {
							  currentMessage = getString(R.string.sync_extracting);
							  syncStatusMsg.setText(currentMessage);
							  syncStatusMsg.setVisibility(View.VISIBLE);
						  }
					  }

		);
	}


	/**
	 * Handles DownloadManager completion broadcasts and ignores ids other than the two this
	 * activity enqueued. A missing id extra reads as 0.
	 */
	private BroadcastReceiver downloadFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			if (id == projectDownloadId || id == layersDownloadId) {
				DownloadManager downloader = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				final DownloadManager.Query q = new DownloadManager.Query();
				q.setFilterById(id);
				Cursor cursor = downloader.query(q);
				// An id with no row leaves the screen in its current state.
				if (!cursor.moveToFirst()) {
					Log.e(TAG, "Empty row");
					cursor.close();
					return;
				}
				int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
				// Any status other than successful, such as failed, ends the flow with the
				// download error.
				if (DownloadManager.STATUS_SUCCESSFUL != cursor.getInt(statusIdx)) {
					Log.w(TAG, "Download Failed");
					cursor.close();
					showError(getString(R.string.sync_download_error));
					return;
				}
				int filenameIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
				if (id == projectDownloadId) {
					projectFile = new File(cursor.getString(filenameIdx));
				} else if (id == layersDownloadId) {
					layersFile = new File(cursor.getString(filenameIdx));
				}

				// The project name is always the fixed PROJECT_NAME constant, whatever URL was
				// downloaded.
				projectName = PROJECT_NAME;
				cursor.close();
				// With permissions syncing, whichever of the two downloads finishes second starts
				// the sync, because only then do both files exist.
				if (syncMeasurePermissions) {
					// both the project and the layers permissions file must be downloaded
					if (projectFile != null && projectFile.exists() &&
							layersFile != null && layersFile.exists()) {
						startSync(false);
					}
				} else {
					startSync(false);
				}
			}
		}
	};


	/**
	 * The completion receiver is registered only while the activity is started, so completions
	 * that happen while it is stopped are not seen here.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(downloadFinishedReceiver, intentFilter);
	}

	@Override
	protected void onStop() {
		unregisterReceiver(downloadFinishedReceiver);
		super.onStop();
	}

	/**
	 * Removes one trailing hyphen-and-digits group: "forest-12" becomes "forest" and "a-1-2"
	 * becomes "a-1".
	 */
	private static String stripRedundancySuffix(String projectName) {
		String suffixRegExp = "\\-\\d+$";
		return projectName.replaceAll(suffixRegExp, "");
	}
}
