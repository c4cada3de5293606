package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/** Manages the configuration of the runes enabled setting */
class AztecSettings$RunesEnabledSetting extends ReadOnlySetting<Boolean>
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
