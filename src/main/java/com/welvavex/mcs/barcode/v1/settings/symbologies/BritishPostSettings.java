package com.welvavex.mcs.barcode.v1.settings.symbologies;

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

}
