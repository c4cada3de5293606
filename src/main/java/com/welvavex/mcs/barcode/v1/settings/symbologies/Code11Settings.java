package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

import java.util.List;

/**
 * Holds the Code 11 symbology settings as static methods, so callers use the class itself rather
 * than an instance.
 */
public class Code11Settings
{
	/**
	 * Every call to this constructor throws a RuntimeException, so no instance is ever created.
	 */
	public Code11Settings()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * Parameter to enable/disable the Code 11.
	 *
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE11_ENABLE_ON</code></b>: Enabled
	 *         <br><b><code>BarcodeApiCodes.CODE11_ENABLE_OFF</code></b>: Disabled
	 *         <br><b><code>BarcodeApiCodes.SETTING_FETCH_FAILED</code></b>: Fetch failed
	 */
	public static int getEnabled()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * Parameter to enable/disable the Code 11.
	 *
	 * @param enabled Pass either <b><code>true</code></b> for on or <b><code>false</code></b> for off.
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE11_ENABLE_ON</code></b>: Allow user to choose on/off
	 *         <br><b><code>BarcodeApiCodes.SETTING_SET_FAILED</code></b>: Set failed
	 *         <br><b><code>BarcodeApiCodes.INVALID_VALUE</code></b>: Invalid value
	 */
	public static int enable(boolean enabled)
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * @return the current value for the parameter to enable/disable Code 11.
	 * An empty string means that the current value does not match any of the recognized types.
	 */
	public static String getEnableKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * This parameter selects proper verification of check digit for Code 11 barcode.
	 *
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE11_VERIFY_CHECK_DIGIT_OFF</code></b>: Off
	 *         <br><b><code>BarcodeApiCodes.CODE11_VERIFY_CHECK_DIGIT_ONE</code></b>: One subset calculated and verified
	 *         <br><b><code>BarcodeApiCodes.CODE11_VERIFY_CHECK_DIGIT_TWO</code></b>: Two subsets calculated and verified
	 *         <br><b><code>BarcodeApiCodes.SETTING_FETCH_FAILED</code></b>: Fetch failed
	 */
	public static int getVerifyCheckDigit()
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * This parameter selects proper verification of check digit for Code 11 barcode.
	 *
	 * @param subsets one of:
	 *         <br><b><code>BarcodeApiCodes.CODE11_VERIFY_CHECK_DIGIT_OFF</code></b>
	 *         <br><b><code>BarcodeApiCodes.CODE11_VERIFY_CHECK_DIGIT_ONE</code></b>
	 *         <br><b><code>BarcodeApiCodes.CODE11_VERIFY_CHECK_DIGIT_TWO</code></b>
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE11_VERIFY_CHECK_DIGIT_OFF</code></b>: Allow choice when set to off
	 *         <br><b><code>BarcodeApiCodes.CODE11_VERIFY_CHECK_DIGIT_ONE</code></b>: Allow choice when set to one
	 *         <br><b><code>BarcodeApiCodes.CODE11_VERIFY_CHECK_DIGIT_TWO</code></b>: Allow choice when set to two
	 *         <br><b><code>BarcodeApiCodes.SETTING_SET_FAILED</code></b>: Set failed
	 *         <br><b><code>BarcodeApiCodes.INVALID_VALUE</code></b>: Invalid value
	 */
	public static int setVerifyCheckDigit(int subsets)
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * Get the current selected value of proper verification of check digit for Code 11 barcode.
	 *
	 * @return the current value. An empty string means that the current value does not match any of
	 * the recognized types. Possible values are:
	 * <br><b><code>Constants.CODE11_VERIFY_CHECK_DIGIT_OFF</code></b>
	 * <br><b><code>Constants.CODE11_VERIFY_CHECK_DIGIT_ONE</code></b>
	 * <br><b><code>Constants.CODE11_VERIFY_CHECK_DIGIT_TWO</code></b>
	 */
	public static String getVerifyCheckDigitKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * This parameter is used to select transmitting or not transmitting the check digit of Code 11.
	 *
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE11_TRANSMIT_CHECK_DIGIT_DO_NOT_TRANSMIT</code></b>: Do not transmit
	 *         <br><b><code>BarcodeApiCodes.CODE11_TRANSMIT_CHECK_DIGIT_TRANSMIT</code></b>: Transmit
	 *         <br><b><code>BarcodeApiCodes.SETTING_FETCH_FAILED</code></b>: Fetch failed
	 */
	public static int getTransmitCheckDigit()
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * This parameter is used to select transmitting or not transmitting the check digit of Code 11.
	 *
	 * @param transmit Pass either <b><code>true</code></b> for transmit or <b><code>false</code></b> for not transmit.
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE11_TRANSMIT_CHECK_DIGIT_DO_NOT_TRANSMIT</code></b>: Allow choice when do not transmit
	 *         <br><b><code>BarcodeApiCodes.CODE11_TRANSMIT_CHECK_DIGIT_TRANSMIT</code></b>: Allow choice when transmit
	 *         <br><b><code>BarcodeApiCodes.SETTING_SET_FAILED</code></b>: Set failed
	 *         <br><b><code>BarcodeApiCodes.INVALID_VALUE</code></b>: Invalid value
	 */
	public static int setTransmitCheckDigit(boolean transmit)
	{
	    throw new RuntimeException("stub");
    }


	/**
	 * This parameter is used to get the current selected value of transmitting or not transmitting the check digit of Code 11.
	 *
	 * @return the current value. An empty string means that the current value does not match any of
	 * the recognized types. Possible values are:
	 * <br><b><code>Constants.CODE11_TRANSMIT_CHECK_DIGIT_DO_NOT_TRANSMIT</code></b>
	 * <br><b><code>Constants.CODE11_TRANSMIT_CHECK_DIGIT_TRANSMIT</code></b>
	 */
	public static String getTransmitCheckDigitKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * Use this parameter to specify the allowable code lengths for Code 11 bar code.
	 * Code lengths are presented in order, shorter code lengths first.
	 *
	 * @return A List of read lengths or an empty List if an error occurred.
	 */
	public static List<Integer> getReadLengths()
	{
		throw new RuntimeException("stub");
	}


	/**
	 * Use this parameter to specify the allowable code lengths for Code 11 bar code.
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
	 * @return the current value for the parameter specifying the allowable code lengths for Code 11 bar code.
	 */
	public static String getReadLengthsKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * This class represents the key-value-pairs for a single code 11 settings.
	 */
	static class VerifyCheckDigitSetting extends ReadOnlySetting<Integer>
	{
		/**
		 * This exact string is the storage key; renaming it points the setting at a different
		 * entry.
		 */
		public static final String KEY = "code11_verify_xdigit";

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

		@Override
		public int set(Integer value)
		{
		    throw new RuntimeException("stub");
	    }

		@Override
		public String getKey()
		{
			throw new RuntimeException("stub");
		}
	}

	/**
	 * This class represents the key-value-pairs for a single transmit code 11 check digit settings.
	 */
	static class TransmitCheckDigitSetting extends ReadOnlySetting<Boolean>
	{
		public static final String KEY = "code11_transmit_xdigit";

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
	}

	/**
	 * This class represents the key-value-pairs for a single code 11 settings.
	 */
	static class EnableSetting extends ReadOnlySetting<Boolean>
	{
		/**
		 * This enable key is named CODE11_ENABLE instead of KEY, so code that looks keys up by the
		 * name KEY will not find it.
		 */
		public static final String CODE11_ENABLE = "code11_enable";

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

		/**
		 * Only the enable settings override isDefaultValue; the other setting classes here keep
		 * the inherited behaviour.
		 */
		@Override
		public boolean isDefaultValue()
		{
			throw new RuntimeException("stub");
		}
	}

	/**
	 * This class represents the key-value-pairs for the <code>code11_read_lengths</code> setting.
	 */
	static class ReadLengthsSetting extends ReadOnlySetting<List<Integer>>
	{
		/**
		 * Must stay in step with the key that ReadLengthsSetting in Code93Settings uses for its
		 * own symbology; the two differ only in prefix.
		 */
		public static final String KEY = "code11_read_lengths";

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
