package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * This class contains the settings used to configure the POSTNET barcode symbology.
 */
public class PostnetSettings
{
	/**
	 * Every constructor and method in this class throws RuntimeException when called.
	 */
	public PostnetSettings()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * <p>Get the key of the setting to enable POSTNET or to get the current enable value.</p>
	 * @return POSTNET Enable key.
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
	 * <p>Enable and disable the POSTNET symbology for reading.</p>
	 * @param enable true to enable and false to disable
	 */
	public static int enable(boolean enable)
	{
		throw new RuntimeException("stub");
	}

	/**
	 * <p>Setting used to enable/disable the transmission of the check digit</p>
	 * @return The key for this setting.
	 */
	public static String getTransmitCheckDigitKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * <p>Get if the check digit should be transmitted.</p>
	 */
	public static int getTransmitCheckDigit()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * <p>Enable or disable the transmitting of the check digit</p>
	 * @param transmitCheckDigit True to enable or false to disable the transmitting of the check digit.
	 */
	public static int setTransmitCheckDigit(boolean transmitCheckDigit)
	{
		throw new RuntimeException("stub");
	}

	////////////////////////////////////////
	// Inner Classes for Individual Settings
	////////////////////////////////////////
	static class EnableSetting extends ReadOnlySetting<Boolean>
	{
		/**
		 * Key string for POSTNET enable; EnableSetting uses it to address the setting.
		 */
		public static final String POSTNET_ENABLE = "postnet_enable";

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
		 * Only EnableSetting overrides isDefaultValue in this file.
		 */
		@Override
		public boolean isDefaultValue()
		{
			throw new RuntimeException("stub");
		}
	}

	static class TransmitCheckDigitSetting extends ReadOnlySetting<Boolean>
	{
		/**
		 * Uses the same "xdigit" key form as the other symbologies' check-digit settings.
		 */
		public static final String KEY = "postnet_transmit_xdigit";

		@Override
		public String getKey()
		{
			throw new RuntimeException("stub");
		}

		@Override
		public int set(Boolean value)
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
	}
}
