package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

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

	/** manages the configuration of the enable setting */
	static class EnableSetting extends ReadOnlySetting<Boolean> {
		/** User settings URI connection key */
		public static final String AUSPOST_ENABLE = "auspost_enable";

		/**
		 * Sets the enable setting corresponding to the passed boolean value.
		 *
		 * @param value the enabled status
		 *
		 * @return API status
		 */
		@Override
		public int set(Boolean value) {
			// Writes auspost_enable through the settings provider and returns an API status.
			throw new RuntimeException("stub");
		}

		/**
		 * Gets the enable setting.
		 *
		 * @return the enabled setting
		 */
		@Override
		public Boolean get() {
			// Reads auspost_enable from the user settings.
			throw new RuntimeException("stub");
		}

		/** Determine if the setting matches it's default value. */
		@Override
		public boolean isDefaultValue() {
			// Compares the user value with the value stored under the default settings URI.
			throw new RuntimeException("stub");
		}

		/**
		 * Get the default enabled setting
		 *
		 * @return the default enabled setting
		 */
		@Override
		public Boolean getDefault() {
			// Read from the default settings URI, not the user settings.
			throw new RuntimeException("stub");
		}

		/**
		 * Obtain the configuration key that can be used to perform ContentProvider
		 * settings queries.
		 *
		 * @return settings key
		 */
		@Override
		public String getKey() {
			// Returns AUSPOST_ENABLE so callers can query the ContentProvider directly.
			throw new RuntimeException("stub");
		}
	}
}
