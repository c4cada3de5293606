package com.welvavex.mcs.barcode.v1.settings.symbologies;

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
}
