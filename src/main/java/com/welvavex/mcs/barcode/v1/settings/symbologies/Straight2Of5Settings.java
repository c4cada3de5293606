package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

import java.util.List;

/**
 * This class contains the settings used to configure the Straight2Of5
 * barcode symbology.
 */
public class Straight2Of5Settings
{
	/**
	 * Every constructor and method in this class throws RuntimeException when called.
	 */
	public Straight2Of5Settings()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * <p>Get the key of the setting to enable Straight2Of5 or to get the current enable value.</p>
	 * @return Straight2Of5 Enable key.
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
	 * <p>Enable and disable the Straight2Of5 symbology for reading.</p>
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
	 * <p>Get the key for setting the Straight2Of5 readable length.</p>
	 * @return The key for this setting.
	 */
	public static String getReadLengthsKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * <p>Get the readable lengths of the Straight2Of5 symbology.</p>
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

	/**
	 * <p>Get the key of the setting to set/get the check digit verification.</p>
	 * @return The key for this setting.
	 */
	public static String getVerifyCheckDigitKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * <p>Get the check digit verification option.</p>
	 */
	public static int getVerifyCheckDigit()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * <p>Set the option for verifying the check digit.</p>
	 * @param verifyCheckDigit The check digit verification option.
	 */
	public static int setVerifyCheckDigit(int verifyCheckDigit)
	{
		throw new RuntimeException("stub");
	}

	////////////////////////////////////////
	// Inner Classes for Individual Settings
	////////////////////////////////////////
	static class EnableSetting extends ReadOnlySetting<Boolean>
	{
		/**
		 * The key prefix is "strt25", not the class name; all four keys in this file share that
		 * prefix.
		 */
		public static final String STRT25_ENABLE = "strt25_enable";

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
		public static final String KEY = "strt25_transmit_xdigit";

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
		public static final String KEY = "strt25_read_lengths";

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

	/**
	 * This is the only Integer-valued setting in this file; the others are Boolean or List.
	 */
	static class VerifyCheckDigitSetting extends ReadOnlySetting<Integer>
	{
		/**
		 * Uses the same "xdigit" key form as transmit, but with "verify" in place of "transmit".
		 */
		public static final String KEY = "strt25_verify_xdigit";

		@Override
		public String getKey()
		{
			throw new RuntimeException("stub");
		}

		@Override
		public int set(Integer value)
		{
			throw new RuntimeException("stub");
		}

		@Override
		public Integer get()
		{
			throw new RuntimeException("stub");
		}

		@Override
		public Integer getDefault()
		{
			throw new RuntimeException("stub");
		}
	}
}
