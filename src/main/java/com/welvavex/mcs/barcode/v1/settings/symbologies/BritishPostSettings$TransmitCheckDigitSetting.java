package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * manages the configuration of the transmit check digit setting
 */
class BritishPostSettings$TransmitCheckDigitSetting extends ReadOnlySetting<Boolean>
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
