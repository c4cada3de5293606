package com.welvavex.mcs.barcode.v1.settings.symbologies;

/**
 * Static entry points for the Australian Post symbology; the setting is stored under
 * auspost_enable.
 */
public class AustralianPostSettings {
	/**
	 * Enabled for scanning and decoding
	 *
	 * @return API status
	 */
	public static int getEnabled() {
		// The result is an API status code, not the enabled flag itself.
		throw new RuntimeException("stub");
	}

	/**
	 * Enabled for scanning and decoding
	 *
	 * @param enable
	 *            true: enable, false: disable
	 * @return API status
	 */
	public static int enable(boolean enable) {
		throw new RuntimeException("stub");
	}

	/**
	 * Obtain the configuration key that can be used to perform ContentProvider
	 * settings queries.
	 *
	 * @return settings key
	 */
	public static String getEnableKey() {
		throw new RuntimeException("stub");
	}
}
