/*
 * Uploads a measurement file to the server in the background and reports the outcome.
 * onHandleIntent reads the file path from the intent, checks the stored credentials, then sends a
 * GET to the login URL. On success, the login handler posts the file as a zip entity with the
 * session cookies, and the upload handler sends a local broadcast of SUCCESS or FAILED. Each
 * failure the code checks for also broadcasts FAILED. The filePath and cookieJar fields carry
 * state from onHandleIntent into the login handler.
 */
package pl.com.norveno.android.libs.mlasextension.dataexport;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.FileEntity;
import org.apache.http.message.BasicHeader;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.sync.SyncUtils;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ExportMeasurementService extends IntentService
{
	public ExportMeasurementService()
	{
		super("ExportMeasurementService");
	}

	public static final String FILE_PATH_TAG = "filePathTag";
	public static final String BROADCAST_EXPORT_KEY = "broadcastExportKey";
	public static final String RESULT_STATE_KEY = "resultStateKey";
	private String filePath;
	private CookieStore cookieJar;
	private static final String TAG = "ExportMeasurementService";
	private static final boolean DEBUG = false;
	/**
	 * Twenty minutes in milliseconds (1000 * 60 * 20 = 1,200,000), applied to the shared client on
	 * every run.
	 */
	private static final int UPLOAD_TIMEOUT = 1000 * 60 * 20;
	/**
	 * Static, so every service instance shares one client; its settings are applied again in
	 * onHandleIntent.
	 */
	private static SyncHttpClient httpClient = new SyncHttpClient();

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Wraps the context with the resources LocaleManager returns, so the getString lookups
		// below use them.
		super.attachBaseContext(LocaleManager.updateResources(newBase));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		filePath = intent.getStringExtra(FILE_PATH_TAG);
		// A missing or empty path fails at once, before any network call.
		if (StringUtils.isNullOrEmpty(filePath))
		{
			broadcastResult(MeasurementExportResult.FAILED);
			return;
		}

		if (!hasLoginCredentials())
		{
			broadcastResult(MeasurementExportResult.FAILED);
			return;
		}

		String loginUrl = SyncUtils.prepareLoginUrl(getApplicationContext());
		// A new cookie store is made per request; the login response's cookies land here and are
		// later sent with the upload.
		cookieJar = new PersistentCookieStore(getApplicationContext());
		httpClient.setCookieStore(cookieJar);
		httpClient.setTimeout(UPLOAD_TIMEOUT);
		// The login URL is already encoded; the client's own encoding would decode it again.
		httpClient.setURLEncodingEnabled(false);
		// Synchronous mode makes the callbacks run on this worker thread inside the get and post
		// calls, so the login-then-upload chain finishes before onHandleIntent returns and the
		// service stops.
		loginResponse.setUseSynchronousMode(true);
		uploadResponse.setUseSynchronousMode(true);
		httpClient.get(loginUrl, loginResponse);
	}

	private boolean hasLoginCredentials()
	{
		// Both the login and the password values must be non-empty.
		if (StringUtils.isNullOrEmpty(AppProperties.getInstance().getMeasurementServerLoginCredentials()))
			return false;

        return !StringUtils.isNullOrEmpty(AppProperties.getInstance().getMeasurementServerPassCredentials());
    }

	private String prepareUploadUrl()
	{
		return getString(R.string.synchronization_url) + getString(R.string.synchronization_upload);
	}

	AsyncHttpResponseHandler loginResponse = new AsyncHttpResponseHandler()
	{
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
		{
			String uploadUrl = prepareUploadUrl();
			// The file is checked only after a successful login, so a missing file still costs one
			// login request.
			File providedFile = new File(filePath);
			if (!providedFile.exists())
			{
				broadcastResult(MeasurementExportResult.FAILED);
				return;
			}

			FileEntity entity = new FileEntity(providedFile, getString(R.string.synchronization_zip_mime_type));
			Header[] cookieHeader = prepareCookie(cookieJar.getCookies());
			httpClient.post(getApplicationContext(), uploadUrl, cookieHeader, entity, getString(R.string.synchronization_zip_mime_type), uploadResponse);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
		{
			broadcastResult(MeasurementExportResult.FAILED);
		}

		private Header[] prepareCookie(List<Cookie> cookieJar)
		{
			// One header per cookie, each written as "name=value"; two cookies give two separate
			// headers rather than one joined header.
			Header[] cookies = new Header[cookieJar.size()];
			for (int i = 0; i < cookieJar.size(); i++)
			{
				Cookie cookieItem = cookieJar.get(i);
				Header cookie = new BasicHeader(getString(R.string.synchronization_cookie_header_name), cookieItem.getName() + "=" + cookieItem.getValue());
				cookies[i] = cookie;
			}
			return cookies;
		}
	};

	AsyncHttpResponseHandler uploadResponse = new AsyncHttpResponseHandler()
	{
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
		{
			broadcastResult(MeasurementExportResult.SUCCESS);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
		{
			broadcastResult(MeasurementExportResult.FAILED);
		}
	};

	private void broadcastResult(MeasurementExportResult exportResult)
	{
		// Receivers listen for the BROADCAST_EXPORT_KEY action and read the enum value from
		// RESULT_STATE_KEY.
		Intent intent = new Intent(BROADCAST_EXPORT_KEY);
		intent.putExtra(RESULT_STATE_KEY, exportResult);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
