package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * This class contains the settings used to configure the QRCode barcode symbology.
 */
public class QRCodeSettings
{
	/**
	 * Every constructor and method in this class throws RuntimeException when called.
	 */
	public QRCodeSettings()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * <p>Get the key of the setting to enable QRCode or to get the current enable value.</p>
	 * @return QRCode Enable key.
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
	 * <p>Enable and disable the QRCode symbology for reading.</p>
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
		 * The key prefix is "qr" rather than the full class name.
		 */
		public static final String QR_ENABLE = "qr_enable";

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
		 * isDefaultValue reports whether the current value matches getDefault.
		 */
		@Override
		public boolean isDefaultValue()
		{
			throw new RuntimeException("stub");
		}
	}
}
