package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * Codablock A symbology; the only setting is enable, stored under codablock_a_enable.
 */
public class CodablockASettings {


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

	/**
	 * Boolean setting for codablock_a_enable.
	 */
	static class EnableSetting extends ReadOnlySetting<Boolean> {
		/** URI connection key */
		public static final String CODABLOCK_A_ENABLE = "codablock_a_enable";

		/** Sets the enable setting coresponding to the passed boolean value. */
		@Override
		public int set(Boolean value) {
			// Persists codablock_a_enable and returns an API status.
			throw new RuntimeException("stub");
		}

		/** Gets the enable setting. */
		@Override
		public Boolean get() {
			throw new RuntimeException("stub");
		}

		/** Determine if the setting matches it's default value. */
		@Override
		public boolean isDefaultValue() {
			// Compares the user value with the default_ entry for the same key.
			throw new RuntimeException("stub");
		}

		/** Get the default enable setting */
		@Override
		public Boolean getDefault() {
			// Read from the default settings URI.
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
			throw new RuntimeException("stub");
		}
	}
}
