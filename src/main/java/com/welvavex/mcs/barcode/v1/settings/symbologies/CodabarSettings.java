package com.welvavex.mcs.barcode.v1.settings.symbologies;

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

}
