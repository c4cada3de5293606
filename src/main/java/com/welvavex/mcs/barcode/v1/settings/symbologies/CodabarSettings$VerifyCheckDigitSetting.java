package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * manages the configuration of the verify check digit setting
 */
class CodabarSettings$VerifyCheckDigitSetting extends ReadOnlySetting<Integer>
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
