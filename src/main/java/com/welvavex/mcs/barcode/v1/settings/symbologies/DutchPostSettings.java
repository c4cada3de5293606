package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * Holds the DutchPost settings as static methods; it has only the enable option.
 */
public class DutchPostSettings
{
	/**
	 * Every call to this constructor throws a RuntimeException, so no instance is ever created.
	 */
	public DutchPostSettings()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * Enable or disable DutchPost.
	 *
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.ENABLE_ON</code></b>: Enabled
	 *         <br><b><code>BarcodeApiCodes.ENABLE_OFF</code></b>: Disabled
	 *         <br><b><code>BarcodeApiCodes.SETTING_FETCH_FAILED</code></b>: Fetch failed
	 */
	public static int getEnabled()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * Enable or disable DutchPost.
	 *
	 * @param enabled Pass either <b><code>true</code></b> for on or <b><code>false</code></b> for off.
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.ENABLE_ON</code></b>: Allow user to choose on/off
	 *         <br><b><code>BarcodeApiCodes.SETTING_SET_FAILED</code></b>: Set failed
	 */
	public static int enable(boolean enabled)
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * @return the current value for the parameter to enable/disable DutchPost.
	 * An empty string means that the current value does not match any of the recognized types.
	 */
	public static String getEnableKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * This class represents the key-value-pairs for a single DutchPost settings.
	 */
	static class EnableSetting extends ReadOnlySetting<Boolean>
	{
		/**
		 * This enable key is named DUTCHPOST_ENABLE instead of KEY, so generic lookups by the name
		 * KEY will miss it.
		 */
		public static final String DUTCHPOST_ENABLE = "dutchpost_enable";

		@Override
		public Boolean get()
		{
			throw new RuntimeException("stub");
		}

		@Override
		public Boolean getDefault()
		{
			throw new RuntimeException("stub");
		}

		@Override
	    public int set(Boolean value)
	    {
	        throw new RuntimeException("stub");
        }

		@Override
		public String getKey()
		{
			throw new RuntimeException("stub");
		}

		@Override
		public boolean isDefaultValue()
		{
			throw new RuntimeException("stub");
		}
	}
}
