package com.welvavex.mcs.barcode.v1.settings.symbologies;

/**
 * Codablock F symbology; the only setting is enable, stored under codablock_f_enable.
 */
public class CodablockFSettings {


	/**
	 * Enabled for scanning and decoding
	 *
	 * @return API status
	 */
	public static int getEnabled() {
		// The result is a status code, not the flag.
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
		// Returns a status code; the stored value must be read back with getEnabled.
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
