package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

import java.util.List;

/**
 * This class contains the settings used to configure the Plessey barcode symbology.
 */
public class PlesseySettings
{
	/**
	 * Every constructor and method in this class throws RuntimeException when called, so none of
	 * its settings can be read or changed through it.
	 */
	public PlesseySettings()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * <p>Get the key of the setting to enable Plessey or to get the current enable value.</p>
	 * @return Plessey Enable key.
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
	 * <p>Enable and disable the Plessey symbology for reading.</p>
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

	/**
	 * <p>Get the key for setting the Plessey readable length.</p>
	 * @return The key for this setting.
	 */
	public static String getReadLengthsKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * <p>Get the readable lengths of the Plessey symbology.</p>
	 */
	public static List<Integer> getReadLengths()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * <p>Specify the readable lengths to be used for variable length barcodes.</p>
	 * @param readLengths The lengths of barcodes of this type that can be read.
	 */
	public static int setReadLengths(List<Integer> readLengths)
	{
		throw new RuntimeException("stub");
	}

	////////////////////////////////////////
	// Inner Classes for Individual Settings
	////////////////////////////////////////
	static class EnableSetting extends ReadOnlySetting<Boolean>
	{
		/**
		 * This is the key string for this setting; changing it changes which setting is addressed.
		 */
		public static final String PLESSEY_ENABLE = "plessey_enable";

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
		 * Only EnableSetting overrides isDefaultValue; the other inner classes in this file do
		 * not.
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
		 * The key abbreviates check digit as "xdigit", and the other symbologies in this package
		 * follow the same pattern.
		 */
		public static final String KEY = "plessey_transmit_xdigit";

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

	static class ReadLengthsSetting extends ReadOnlySetting<List<Integer>>
	{
		/**
		 * Key for the list of readable lengths that ReadLengthsSetting uses.
		 */
		public static final String KEY = "plessey_read_lengths";

		@Override
		public String getKey()
		{
			throw new RuntimeException("stub");
		}

		@Override
		public int set(List<Integer> value)
		{
			throw new RuntimeException("stub");
		}

		@Override
		public List<Integer> get()
		{
			throw new RuntimeException("stub");
		}

		@Override
		public List<Integer> getDefault()
		{
			throw new RuntimeException("stub");
		}
	}
}
