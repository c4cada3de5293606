/*
 * Registers the device's FCM token with the note sync server on the IntentService worker thread.
 * Each intent must carry a token and either a licence key or a cookie name and value. A licence
 * key triggers a login whose session cookies become request headers, while a cookie name and value
 * are used directly as one header. The token is then posted as JSON, and registerResponse records
 * the outcome through NoteSettingsPersister. A partial wake lock taken in onHandleIntent is
 * released only in onDestroy, which keeps the CPU awake across the blocking HTTP calls.
 */
package pl.com.jalrovia.sync.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicHeader;

import pl.com.jalrovia.R;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.jalrovia.sync.commons.NoteSynchronizationHelper;
import pl.com.jalrovia.sync.models.FcmRegistrationModel;
import pl.com.jalrovia.sync.models.UserPublicKey;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class FcmTokenRegistrationService extends IntentService {

	public static final String TOKEN = "token";
	public static final String LICENCE_KEY = "licenceKey";
	public static final String COOKIE_NAME = "cookieNameKey";
	public static final String COOKIE_VALUE = "cookieValueKey";

	private static final String CONTENT_TYPE_JSON = "application/json";
	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * Shared by every instance of the service; prepareHttpClient reconfigures it for each intent.
	 */
	private static SyncHttpClient httpClient = new SyncHttpClient();
	private static final int TIMEOUT = 30000;

	private PowerManager.WakeLock wakeLock;
	private Header[] cookieHeader = null;

	public FcmTokenRegistrationService() {
		super("FcmTokenRegistrationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		acquireWakeLock();

		String token = intent.getStringExtra(TOKEN);
		String licenceKey = intent.getStringExtra(LICENCE_KEY);
		String cookieName = intent.getStringExtra(COOKIE_NAME);
		String cookieValue = intent.getStringExtra(COOKIE_VALUE);

		// Returns before any network call when the token is missing, or when there is no licence
		// key and the cookie name or value is missing. The wake lock stays held until onDestroy.
		if (StringUtils.isNullOrEmpty(token) ||
				(StringUtils.isNullOrEmpty(licenceKey) && (StringUtils.isNullOrEmpty(cookieName) || StringUtils.isNullOrEmpty(cookieValue)))) {
			return;
		}

		BasicCookieStore cookieStore = new BasicCookieStore();
		SyncHttpClient httpClient = prepareHttpClient(cookieStore);

		if (!StringUtils.isNullOrEmpty(licenceKey)) {
			//login
			performLogin(httpClient, licenceKey);
			try {
				// Runs only after performLogin has returned, and because the login is synchronous,
				// the session cookies are already in cookieStore when the header is built.
				cookieHeader = NoteSynchronizationHelper.prepareCookieHeader(cookieStore, getServerAddress());
			} catch (URISyntaxException e) {
				e.printStackTrace();
				cookieHeader = null;
			}
		} else {
			// The check at the top ensures both cookie values are non-empty when no licence key is
			// given, so this branch always builds the single header.
			if (!StringUtils.isNullOrEmpty(cookieName) && !StringUtils.isNullOrEmpty(cookieValue)) {
				cookieHeader = new Header[1];
				cookieHeader[0] = new BasicHeader(cookieName, cookieValue);
			}
		}

		if (cookieHeader != null && cookieHeader.length > 0) {
			try {
				FcmRegistrationModel model = new FcmRegistrationModel();
				model.setFcmToken(token);
				// Synchronous mode runs the handler's callbacks on this worker thread before post
				// returns, so the FCM state is stored before the intent finishes.
				registerResponse.setUseSynchronousMode(true);
				ObjectMapper objectMapper = new ObjectMapper();
				ByteArrayEntity entity = new ByteArrayEntity(objectMapper.writeValueAsString(model).getBytes(DEFAULT_CHARSET));
				entity.setContentType(CONTENT_TYPE_JSON);
				httpClient.post(this, getServerAddress() + getString(R.string.note_sync_path_update_fcm), cookieHeader, entity, CONTENT_TYPE_JSON, registerResponse);
			} catch (UnsupportedEncodingException | JsonProcessingException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onDestroy() {
		releaseWakeLock();
		super.onDestroy();
	}

	private void acquireWakeLock() {
		// Keeps one lock per instance: later intents handled by the same instance reuse it, and
		// onDestroy releases it once.
		if (wakeLock != null) {
			return;
		}
		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FcmTokenRegistrationServiceWakelockTag");
		wakeLock.acquire();
	}

	private void releaseWakeLock() {
		wakeLock.release();
	}

	private AsyncHttpResponseHandler loginResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			try {
				if (responseBody != null && responseBody.length > 0) {
					ObjectMapper objectMapper = new ObjectMapper();
					UserPublicKey userPublicKey = objectMapper.readValue(new String(responseBody), UserPublicKey.class);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			//do nothing
		}
	};

	/**
	 * A success with status 200 stores the FCM state as true, and any failure stores false. Other
	 * success codes leave the state unchanged.
	 */
	AsyncHttpResponseHandler registerResponse = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (statusCode == 200) {
				NoteSettingsPersister.setFcmState(FcmTokenRegistrationService.this, true);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			NoteSettingsPersister.setFcmState(FcmTokenRegistrationService.this, false);
		}
	};

	private void performLogin(SyncHttpClient httpClient, String licenceKey) {
		try {
			loginResponseHandler.setUseSynchronousMode(true);
			ByteArrayEntity entity;
			// The licence key string is sent unchanged, encoded as UTF-8, with a JSON content
			// type.
			entity = new ByteArrayEntity(licenceKey.getBytes(DEFAULT_CHARSET));
			entity.setContentType(CONTENT_TYPE_JSON);
			httpClient.post(this, getServerAddress() + getString(R.string.note_sync_path_login), entity, CONTENT_TYPE_JSON, loginResponseHandler);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private SyncHttpClient prepareHttpClient(CookieStore cookieStore) {
		// Giving the shared client a new cookie store for each intent drops cookies from earlier
		// intents. All three timeouts are 30000 ms, which is 30 seconds.
		httpClient.setEnableRedirects(true, true);
		httpClient.setResponseTimeout(TIMEOUT);
		httpClient.setTimeout(TIMEOUT);
		httpClient.setConnectTimeout(TIMEOUT);
		httpClient.setCookieStore(cookieStore);
		return httpClient;
	}

	private String getServerAddress() {
		return getString(R.string.note_sync_server_address);
	}
}
