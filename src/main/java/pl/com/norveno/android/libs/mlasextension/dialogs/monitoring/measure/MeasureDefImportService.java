/*
 * Logs in to the monitoring server on request and hands the resulting session cookie to the app by
 * local broadcast. onHandleIntent calls login only when the intent's login flag is true. login
 * builds a synchronous client backed by a persistent cookie store, checks that the server address,
 * login and password are stored, and sends a GET to the stored login URL. The response handler
 * then picks a cookie for the server's host and broadcasts it as name=value, or an empty string
 * when the request failed or no cookie matched. login sets the cookieJar field before the request,
 * and onSuccess reads it.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.SyncHttpClient;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MonitoringLoginCredentialsPersister;

public class MeasureDefImportService extends IntentService {
	private static final String TAG = "MeasureDefImportService";
	public static final String MEASURE_IMPORT_SERVICE_RESULT_KEY = "MeasureDefImportServiceResult";
	public static final String MEASURE_IMPORT_SERVICE_BROADCAST_KEY = "MeasureDefImportServiceBroadcast";
	public static final String SERVICE_LOGIN_RESULT_COOKIE_KEY = "serviceLoginResultCookieKey";
	public static final String SERVICE_LOGIN_KEY = "serviceLoginKey";
	private static final int SERVICE_LOGIN_TIMEOUT = 30000;
	private SyncHttpClient httpClient;
	private CookieStore cookieJar;

	public static final String MEASURE_DEF_NAME = "measures.def";

	public MeasureDefImportService() {
		super("MeasureDefImportService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// Without the flag, the intent is accepted and nothing is done or broadcast.
		boolean requestServiceLogin = extras.getBoolean(SERVICE_LOGIN_KEY, false);
		if (requestServiceLogin) {
			login();
		}
	}

	private AsyncHttpResponseHandler httpResponse = new AsyncHttpResponseHandler() {
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// This sends the same empty value that onSuccess sends when no cookie matches, so
			// receivers see both cases alike.
			Intent intent = new Intent(MEASURE_IMPORT_SERVICE_BROADCAST_KEY);
			intent.putExtra(SERVICE_LOGIN_RESULT_COOKIE_KEY, "");
			LocalBroadcastManager.getInstance(MeasureDefImportService.this).sendBroadcast(intent);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			Cookie sessionCookie = null;
			for (Cookie c : cookieJar.getCookies()) {
				try {
					// The server address is read and parsed again for every cookie; a parse
					// failure only skips that cookie.
					URI serverAddressUri = new URI(MonitoringLoginCredentialsPersister.getServerAddress(getApplicationContext()));
					String serverHost = serverAddressUri.getHost().toLowerCase();

					// Prefix test against the lower-cased host. A cookie with domain example.org
					// matches host example.org and also host example.org.pl, and the first match
					// in store order wins.
					if (serverHost.startsWith(c.getDomain())) {
						sessionCookie = c;
						break;
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}

			Intent intent = new Intent(MEASURE_IMPORT_SERVICE_BROADCAST_KEY);
			if (sessionCookie == null) {
				intent.putExtra(SERVICE_LOGIN_RESULT_COOKIE_KEY, "");
			} else {
				// Formatted as a cookie header pair: a cookie named sid with value abc becomes
				// sid=abc.
				intent.putExtra(SERVICE_LOGIN_RESULT_COOKIE_KEY, sessionCookie.getName() + "=" + sessionCookie.getValue());
			}
			LocalBroadcastManager.getInstance(MeasureDefImportService.this).sendBroadcast(intent);
		}
	};

	private void login() {
		// The store keeps cookies across runs in app storage, so the match in onSuccess may also
		// find a cookie from an earlier session.
		cookieJar = new PersistentCookieStore(getApplicationContext());

		httpClient = new SyncHttpClient();
		httpClient.setCookieStore(cookieJar);
		// 30000 milliseconds.
		httpClient.setTimeout(SERVICE_LOGIN_TIMEOUT);
		// The login URL is already encoded; the client's own encoding would decode it again.
		httpClient.setURLEncodingEnabled(false);
		// Runs the callbacks on the calling worker thread, so the broadcast is sent before
		// onHandleIntent returns.
		httpResponse.setUseSynchronousMode(true);

		httpClient.get(getLoginUrl(), httpResponse);
	}

	private String getLoginUrl() {
		// Throws IllegalStateException when the login, password or server address string is null
		// or empty. The exception leaves onHandleIntent before any request is made.
		if (!checkLoginCredentials()) {
			throw new IllegalStateException("Importing data should not even begin without login credentials");
		}
		return MonitoringLoginCredentialsPersister.getLoginUrl(this);
	}

	private boolean checkLoginCredentials() {
		return (!StringUtils.isNullOrEmpty(MonitoringLoginCredentialsPersister.getServerLoginString(this))
				&& !StringUtils.isNullOrEmpty(MonitoringLoginCredentialsPersister.getServerPassString(this)) && !StringUtils
					.isNullOrEmpty(MonitoringLoginCredentialsPersister.getServerAddressString(this)));
	}
}
