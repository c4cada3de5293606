package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * manages the configuration of the enable setting
 */
class CodabarSettings$EnableSetting extends ReadOnlySetting<Boolean>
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
