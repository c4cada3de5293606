package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * manages the configuration of the CLSI editing setting
 */
class CodabarSettings$CLSISystemSetting extends ReadOnlySetting<Boolean>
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
