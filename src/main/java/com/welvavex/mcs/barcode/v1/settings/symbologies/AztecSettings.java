package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * Aztec symbology settings: an enable flag and a runes enable flag, each with its own key.
 */
public class AztecSettings
{
	/** Enabled for scanning and decoding */
	public static int getEnabled()
	{
		// The result is a status code, not the flag.
		throw new RuntimeException("stub");
	}

	/** Enabled for scanning and decoding */
	public static int enable(boolean enable)
	{
		throw new RuntimeException("stub");
	}

	/** Obtain the configuration key that can be used to perform ContentProvider settings queries. */
	public static String getEnableKey()
	{
		throw new RuntimeException("stub");
	}


	/** Aztec Runes Enabled */
	public static int getRunesEnabled()
	{
		// The runes flag is stored separately from the main enable flag under aztec_runes_enabled.
		throw new RuntimeException("stub");
	}

	/** set Aztec Runes Enabled */
	public static int setRunesEnabled(boolean enable)
	{
		throw new RuntimeException("stub");
	}

	/** Obtain the configuration key that can be used to perform ContentProvider settings queries. */
	public static String getRunesEnabledKey()
	{
		throw new RuntimeException("stub");
	}

	/** Manages the configuration of the enable setting */
	static class EnableSetting extends ReadOnlySetting<Boolean> {
		/** User settings URI enable connection key */
		public static final String AZTEC_ENABLE = "aztec_enable";

		/** Sets the enable setting coresponding to the passed boolean value. */
		public int set(Boolean enable) {
			// Persists aztec_enable and returns an API status.
			throw new RuntimeException("stub");
		}

		/** Gets the enable setting. */
		public Boolean get() {
			throw new RuntimeException("stub");
		}

		/** Determine if the setting matches it's default value. */
		public boolean isDefaultValue() {
			// Compares the user value with the value under the default_ URI prefix.
			throw new RuntimeException("stub");
		}

		/** Get the default enable setting */
		public Boolean getDefault() {
			// Read from the default settings URI.
			throw new RuntimeException("stub");
		}

		/** Obtain the configuration key that can be used to perform ContentProvider settings queries. */
		public String getKey() {
			throw new RuntimeException("stub");
		}
	}

	/** Manages the configuration of the runes enabled setting */
	static class RunesEnabledSetting extends ReadOnlySetting<Boolean>
	{
		/** User settings URI runes enable connection key */
		public static final String KEY = "aztec_runes_enabled";

		/** Sets the runes enable setting coresponding to the passed boolean value. */
		public int set(Boolean enable)
		{
			// Persists aztec_runes_enabled and returns an API status.
			throw new RuntimeException("stub");
		}

		/** Gets the runes enable setting. */
		public Boolean get()
		{
			throw new RuntimeException("stub");
		}

		/** Get the default runes enable setting */
		public Boolean getDefault()
		{
			// Comes from the default settings under the same key.
			throw new RuntimeException("stub");
		}

		/** Obtain the configuration key that can be used to perform ContentProvider settings queries. */
		public String getKey()
		{
			// Returns KEY, aztec_runes_enabled.
			throw new RuntimeException("stub");
		}
	}
}
