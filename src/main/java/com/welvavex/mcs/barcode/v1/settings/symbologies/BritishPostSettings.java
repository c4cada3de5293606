package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * British Post symbology settings: the enable flag under bpo_enable and the transmit check digit
 * flag under bpo_transmit_xdigit.
 */
public class BritishPostSettings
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


	/** Transmit check digit */
	public static int getTransmitCheckDigit()
	{
		// Controls whether the check digit is kept in transmitted data; independent of enable.
		throw new RuntimeException("stub");
	}

	/** Transmit check digit */
	public static int setTransmitCheckDigit(boolean enable)
	{
		throw new RuntimeException("stub");
	}

	/** Obtain the configuration key that can be used to perform ContentProvider settings queries. */
	public static String getTransmitCheckDigitKey()
	{
		throw new RuntimeException("stub");
	}

	/** manages the configuration of the enable setting */
	static class EnableSetting extends ReadOnlySetting<Boolean>
	{
		/** User settings URI connection key */
		public static final String BPO_ENABLE = "bpo_enable";

		/** Sets the enable setting coresponding to the passed boolean value. */
		public int set(Boolean value)
		{
			// Persists bpo_enable and returns an API status.
			throw new RuntimeException("stub");
		}

		/** Gets the enable setting. */
		public Boolean get()
		{
			throw new RuntimeException("stub");
		}

		/** Determine if the setting matches it's default value. */
		public boolean isDefaultValue()
		{
			// Compares the user value with the default_ entry for the same key.
			throw new RuntimeException("stub");
		}

		/** Get the default enable setting */
		public Boolean getDefault()
		{
			// Read from the default settings URI.
			throw new RuntimeException("stub");
		}

		/** Obtain the configuration key that can be used to perform ContentProvider settings queries. */
		public String getKey()
		{
			throw new RuntimeException("stub");
		}
	}

	/**
	 * manages the configuration of the transmit check digit setting
	 */
	static class TransmitCheckDigitSetting extends ReadOnlySetting<Boolean>
	{
		/** URI connection key */
		public static final String KEY = "bpo_transmit_xdigit";

		/** Sets the enable setting coresponding to the passed boolean value. */
		public int set(Boolean value)
		{
			// Persists bpo_transmit_xdigit and returns an API status.
			throw new RuntimeException("stub");
		}

		/** Gets the enable setting. */
		public Boolean get()
		{
			throw new RuntimeException("stub");
		}

		/** Get the default enable setting */
		public Boolean getDefault()
		{
			// Default comes from the default_ prefixed key.
			throw new RuntimeException("stub");
		}

		/** Obtain the configuration key that can be used to perform ContentProvider settings queries. */
		public String getKey()
		{
			// Returns KEY for direct ContentProvider queries.
			throw new RuntimeException("stub");
		}
	}
}
