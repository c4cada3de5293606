package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

import java.util.List;

/**
 * Holds the Code 93 symbology settings as static methods; callers never need an instance.
 */
public class Code93Settings
{
	/**
	 * Every call to this constructor throws a RuntimeException, so no instance is ever created.
	 */
	public Code93Settings()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * Parameter to enable/disable the Code 93.
	 *
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE93_ENABLE_ON</code></b>: Enabled
	 *         <br><b><code>BarcodeApiCodes.CODE93_ENABLE_OFF</code></b>: Disabled
	 *         <br><b><code>BarcodeApiCodes.SETTING_FETCH_FAILED</code></b>: Fetch failed
	 */
	public static int getEnabled()
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * Parameter to enable/disable the Code 93.
	 *
	 * @param enabled Pass either <b><code>true</code></b> for on or <b><code>false</code></b> for off.
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE93_ENABLE_ON</code></b>: Allow user to choose on/off
	 *         <br><b><code>BarcodeApiCodes.SETTING_SET_FAILED</code></b>: Set failed
	 *         <br><b><code>BarcodeApiCodes.INVALID_VALUE</code></b>: Invalid value
	 */
	public static int enable(boolean enabled)
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * @return the current value for the parameter to enable/disable Code 93.
	 * An empty string means that the current value does not match any of the recognized types.
	 */
	public static String getEnableKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * Use this parameter to specify the allowable code lengths for Code 93 bar code.
	 * Code lengths are presented in order, shorter code lengths first.
	 *
	 * @return A List of read lengths or an empty List if an error occurred.
	 */
	public static List<Integer> getReadLengths()
	{
		throw new RuntimeException("stub");
	}


	/**
	 * Use this parameter to specify the allowable code lengths for Code 93 bar code.
	 * Code lengths are presented in order, shorter code lengths first.
	 *
	 * @param readLengths A List of read lengths. If a value is repeated, only follow the first occurrence.
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.ONE_DISCRETE_ALLOWED</code></b>: Only one discrete value allowed.
	 *         <br><b><code>BarcodeApiCodes.ILLEGAL_LENGTH_RANGE</code></b>: Illegal length in range.
	 *         <br><b><code>BarcodeApiCodes.SETTING_SET_FAILED</code></b>: Set failed
	 */
	public static int setReadLengths(List<Integer> readLengths)
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * @return the current value for the parameter to support multiple read length for code 93 barcode.
	 * An empty string means that the current value does not match any of the recognized types.
	 */
	public static String getReadLengthsKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * This class represents the key-value-pairs for a single code 93 settings.
	 */
	static class EnableSetting extends ReadOnlySetting<Boolean>
	{
		/**
		 * This enable key is named CODE93_ENABLE instead of KEY, unlike ReadLengthsSetting below.
		 */
		public static final String CODE93_ENABLE = "code93_enable";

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

	/**
	 * This class represents the key-value-pairs for the <code>code93_read_lengths</code> setting.
	 */
	static class ReadLengthsSetting extends ReadOnlySetting<List<Integer>>
	{
		/**
		 * The code93 prefix keeps this key apart from the Code 11 read lengths key.
		 */
		public static final String KEY = "code93_read_lengths";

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

		@Override
		public int set(List<Integer> value)
		{
			    throw new RuntimeException("stub");
		}

		@Override
		public String getKey()
		{
			throw new RuntimeException("stub");
		}
	}
}
