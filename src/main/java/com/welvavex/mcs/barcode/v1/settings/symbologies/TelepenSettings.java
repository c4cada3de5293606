package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

import java.util.List;

/**
 * This class contains the settings used to configure the Telepen barcode symbology.
 */
public class TelepenSettings
{
	/**
	 * Every constructor and method in this class throws RuntimeException when called.
	 */
	public TelepenSettings()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * <p>Get the key of the setting to enable Telepen or to get the current enable value.</p>
	 * @return Telepen Enable key.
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
	 * <p>Enable and disable the Telepen symbology for reading.</p>
	 * @param enable true to enable and false to disable
	 */
	public static int enable(boolean enable)
	{
		throw new RuntimeException("stub");
	}

	/**
	 * <p>Get the key for setting the Telepen output format.</p>
	 * @return The key for this setting.
	 */
	public static String getFormatKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * <p>Get the format value for Telepen.</p>
	 */
	public static int getFormat()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * <p>Set the format for Telepen.</p>
	 * @param format The format to use.
	 */
	public static int setFormat(int format)
	{
		throw new RuntimeException("stub");
	}

	/**
	 * <p>Get the key for setting the Telepen readable length.</p>
	 * @return The key for this setting.
	 */
	public static String getReadLengthsKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * <p>Get the readable lengths of the Telepen symbology.</p>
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
		public static final String TELEPEN_ENABLE = "telepen_enable";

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

		@Override
		public boolean isDefaultValue()
		{
			throw new RuntimeException("stub");
		}
	}

	static class ReadLengthsSetting extends ReadOnlySetting<List<Integer>>
	{
		/**
		 * Key for the list of readable lengths that ReadLengthsSetting uses.
		 */
		public static final String KEY = "telepen_read_lengths";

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
	 * FormatSetting is the only Integer-valued setting in this file.
	 */
	static class FormatSetting extends ReadOnlySetting<Integer>
	{
		public static final String KEY = "telepen_format";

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
