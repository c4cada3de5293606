package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * This class contains the settings used to configure the Sweden Post barcode symbology.
 */
public class SwedenPostSettings
{
	/**
	 * Every constructor and method in this class throws RuntimeException when called.
	 */
	public SwedenPostSettings()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * <p>Get the key of the setting to enable SwedenPost or to get the current enable value.</p>
	 * @return SwedenPost Enable key.
	 */
	public static String getEnableKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * @return The current enabled value.
	 */
	public static int getEnabled()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * <p>Enable and disable the SwedenPost symbology for reading.</p>
	 * @param enable true to enable and false to disable
	 */
	public static int enable(boolean enable)
	{
		throw new RuntimeException("stub");
	}

	////////////////////////////////////////
	// Inner Classes for Individual Settings
	////////////////////////////////////////
	static class EnableSetting extends ReadOnlySetting<Boolean>
	{
		/**
		 * This key constant is null, unlike the enable keys of the other symbologies, which are
		 * non-null strings.
		 */
		public static final String ENABLE = null;

		@Override
		public String getKey()
		{
			throw new RuntimeException("stub");
		}

		@Override
		public int set(Boolean enable)
		{
			throw new RuntimeException("stub");
		}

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

		/**
		 * Only EnableSetting exists in this class, so isDefaultValue covers its only setting.
		 */
		@Override
		public boolean isDefaultValue()
		{
			throw new RuntimeException("stub");
		}
	}
}
