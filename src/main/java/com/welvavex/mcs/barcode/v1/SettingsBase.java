package com.welvavex.mcs.barcode.v1;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import com.fenrozo.android.scanning.IScanService;

import java.util.List;

/**
 * Static shared state and typed accessors for the scan service settings content provider.
 */
public class SettingsBase {
	/** The URI base to access settings */
	public static final String SETTINGS_URI_BASE = "content://com.fenrozo.android.scanservice.settings/";

	/** The URI base to access default settings */
	public static final String DEFAULT_SETTINGS_URI_BASE = SETTINGS_URI_BASE + "default_";

	/** The default URI to access settings */
	public static final Uri SETTINGS_URI = null;
	/**
	 * Log tag for this settings layer.
	 */
	public static final String TAG = "ScanServiceSettings";
	public static final String[] DEFAULT_PROJECTION = null;
	/**
	 * Column and sort names used when querying the settings provider by key and value.
	 */
	public static final String NO_SORT = "no_sort";
	public static final String KEY = "key";
	public static final String VALUE = "value";

	/**
	 * true string formatted for content providers
	 */
	protected static final String TRUE = "true";

	/**
	 * false string formatted for content providers
	 */
	protected static final String FALSE = "false";

	/** Usable application context assigned in init */
	public static Context mContext;

	/** Usable content provider client assigned in init */
	protected static ContentProviderClient mProviderClient;

	/** Bound ScanService assigned in internal ServiceConnection object */
	public static IScanService mScanService;

	/** performs a quick {@link IScanService} test for null */
	public static final void checkScanServiceWithException() {
		// Checks that mScanService is bound before a call that needs the ScanService.
		throw new RuntimeException("stub");
	}

	/** performs a quick {@link ContentProviderClient} test for null */
	protected static final void checkContentProviderClientWithException(ContentResolver resolver) {
		// Checks the provider client obtained through the given resolver, reporting its absence by
		// exception.
		throw new RuntimeException("stub");
	}

	/** performs a quick {@link ContentProviderClient} test for null */
	protected static final void checkContentProviderClient(ContentResolver resolver) {
		// Same provider client check as the exception variant, for callers that do not want an
		// exception.
		throw new RuntimeException("stub");
	}

	/**
	 * Initialize the barcode library
	 * 
	 * @param context
	 *            The {@link Context} used to bind to the ScanService and access
	 *            the content provider
	 * @param statusCallback
	 *            The initialization callback
	 * @return initialization status {@link BarcodeStatusCallback}
	 */
	public static int init(Context context, final BarcodeStatusCallback statusCallback) {
		// Binds to the ScanService and opens the content provider; mContext, mProviderClient and
		// mScanService are meant to be set from here and from the service connection, so call this
		// before any getter. The returned status matches the codes used by BarcodeStatusCallback.
		throw new RuntimeException("stub");
	}

	/** Call if you do not need to access the ScanService */
	public static void deinit() {
		// Call when the ScanService is no longer needed, as the counterpart to init.
		throw new RuntimeException("stub");
	}

	/**
	 * Boolean value setting get method.
	 * 
	 * @param key
	 *            The settings key to query.
	 * @param defaultValue
	 *            The default value to return if the query fails in some way.
	 * @return The key query result value or the defaultValue if no valid result
	 *         is found.
	 */
	public static final Boolean getBoolean(final ContentResolver resolver, final String key, final Boolean defaultValue) {
		// Booleans are carried as the TRUE and FALSE strings because content provider values are
		// text.
		throw new RuntimeException("stub");
	}

	/**
	 * Note: This method is for internal use only.
	 */
	public static final String getDefaultString(final ContentResolver resolver, final String key) {
		// Reads the value stored under DEFAULT_SETTINGS_URI_BASE, the "default_" prefix, rather
		// than the user value.
		throw new RuntimeException("stub");
	}

	/**
	 * Note: This method is for internal use only.
	 */
	public static final Boolean getDefaultBoolean(final ContentResolver resolver, final String key) {
		throw new RuntimeException("stub");
	}

	/**
	 * Note: This method is for internal use only.
	 */
	public static Integer getDefaultInteger(ContentResolver resolver, String key) {
		throw new RuntimeException("stub");
	}

	/**
	 * Note: This method is for internal use only.
	 */
	public static List<Integer> getDefaultIntegerList(ContentResolver resolver, String key) {
		// Default list form of a key, read from the default settings URI.
		throw new RuntimeException("stub");
	}

	/**
	 * Integer list setting get method.
	 * 
	 * @param key
	 *            The settings key to query.
	 * @param defaultValue
	 *            The default value to return if the query fails in some way.
	 * @return The key query result value or the defaultValue if no valid result
	 *         is found.
	 */
	public static final List<Integer> getIntegerList(final ContentResolver resolver, final String key, final List<Integer> defaultValue) {
		// Returns defaultValue when the key is missing or its value cannot be read as a list of
		// integers.
		throw new RuntimeException("stub");
	}

	/**
	 * Integer value setting get method.
	 * 
	 * @param key
	 *            The settings key to query.
	 * @param defaultValue
	 *            The default value to return if the query fails in some way.
	 * @return The key query result value or the defaultValue if no valid result
	 *         is found.
	 */
	public static final Integer getInteger(final ContentResolver resolver, final String key, final Integer defaultValue) {
		// Returns defaultValue when the stored value is missing or not an integer.
		throw new RuntimeException("stub");
	}

	/**
	 * String value setting get method.
	 * 
	 * @param key
	 *            The settings key to query.
	 * @param defaultValue
	 *            The default value to return if the query fails in some way.
	 * @return The key query result value or the defaultValue if no valid result
	 *         is found.
	 */
	public static final String getString(final ContentResolver resolver, final String key, final String defaultValue) {
		throw new RuntimeException("stub");
	}

	/**
	 * Service connection used by init; it sets SettingsBase.mScanService when the ScanService binds
	 * and is meant to clear it when the service drops.
	 */
	static final class ScanServiceConnection implements ServiceConnection {
		/**
		 * Called when the service is connected.
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Receives the binder for the ScanService.
			throw new RuntimeException("stub");
		}

		/**
		 * Called when the service is disconnected.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// After a disconnect the service must be bound again before scanner calls.
			throw new RuntimeException("stub");
		}
	}
}
