package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * Static methods to set the Codabar Symbology
 */
public class CodabarSettings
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
		throw new RuntimeException("stub");
	}

	/** Transmit check digit */
	public static int setTransmitCheckDigit(boolean check)
	{
		// Separate from verification: this only controls whether the digit is transmitted.
		throw new RuntimeException("stub");
	}

	/** Obtain the configuration key that can be used to perform ContentProvider settings queries. */
	public static String getTransmitCheckDigitKey()
	{
		throw new RuntimeException("stub");
	}


	/** Verify check digit */
	public static int getVerifyCheckDigit()
	{
		throw new RuntimeException("stub");
	}

	/** Verify check digit */
	public static int setVerifyCheckDigit(int check)
	{
		// Unlike the boolean settings this one takes an int, because the verify check digit
		// setting is typed Integer.
		throw new RuntimeException("stub");
	}

	/** Obtain the configuration key that can be used to perform ContentProvider settings queries. */
	public static String getVerifyCheckDigitKey()
	{
		throw new RuntimeException("stub");
	}



	/** CLSI Editing */
	public static int getCLSISystem()
	{
		// CLSI editing flag stored under codabar_clsi_system.
		throw new RuntimeException("stub");
	}

	/** CLSI Editing */
	public static int setCLSISystem(boolean enable)
	{
		throw new RuntimeException("stub");
	}

	/** Obtain the configuration key that can be used to perform ContentProvider settings queries. */
	public static String getCLSISystemKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * manages the configuration of the CLSI editing setting
	 */
	static class CLSISystemSetting extends ReadOnlySetting<Boolean>
	{
		/** URI connection key */
		public static final String KEY = "codabar_clsi_system";

		/** Sets the enable setting coresponding to the passed boolean value. */
		public int set(Boolean value)
		{
			// Persists codabar_clsi_system and returns an API status.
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
			// Default is read from the default settings URI.
			throw new RuntimeException("stub");
		}

		/** Obtain the configuration key that can be used to perform ContentProvider settings queries. */
		public String getKey()
		{
			throw new RuntimeException("stub");
		}
	}

	/**
	 * manages the configuration of the enable setting
	 */
	static class EnableSetting extends ReadOnlySetting<Boolean>
	{
		/** URI connection key */
		public static final String CODABAR_ENABLE = "codabar_enable";

		/** Sets the enable setting coresponding to the passed boolean value. */
		public int set(Boolean value)
		{
			// Persists codabar_enable and returns an API status.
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
		public static final String KEY = "codabar_transmit_xdigit";

		/** Sets the enable setting coresponding to the passed boolean value. */
		public int set(Boolean value)
		{
			// Persists codabar_transmit_xdigit and returns an API status.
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

	/**
	 * manages the configuration of the verify check digit setting
	 */
	static class VerifyCheckDigitSetting extends ReadOnlySetting<Integer>
	{
		/** URI connection key */
		public static final String KEY = "codabar_verify_xdigit";

		/** Sets the setting coresponding to the passed integer value. */
		public int set(Integer value)
		{
			// Integer setting: persists codabar_verify_xdigit and returns an API status.
			throw new RuntimeException("stub");
		}

		/** Gets the setting. */
		public Integer get()
		{
			throw new RuntimeException("stub");
		}

		/** Get the default setting */
		public Integer getDefault()
		{
			// Default is read from the default settings under the same key.
			throw new RuntimeException("stub");
		}

		/** Obtain the configuration key that can be used to perform ContentProvider settings queries. */
		public String getKey()
		{
			throw new RuntimeException("stub");
		}
	}
}
