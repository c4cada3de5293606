package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * Holds the Code 39 symbology settings as static methods; callers never need an instance.
 */
public class Code39Settings
{
	/**
	 * Every call to this constructor throws a RuntimeException, so no instance is ever created.
	 */
	public Code39Settings()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * Parameter to enable/disable the Code 39.
	 *
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE39_ENABLE_ON</code></b>: Enabled
	 *         <br><b><code>BarcodeApiCodes.CODE39_ENABLE_OFF</code></b>: Disabled
	 *         <br><b><code>BarcodeApiCodes.SETTING_FETCH_FAILED</code></b>: Fetch failed
	 */
	public static int getEnabled()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * Parameter to enable/disable the Code 39.
	 *
	 * @param enabled Pass either <b><code>true</code></b> for on or <b><code>false</code></b> for off.
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE39_ENABLE_ON</code></b>: Allow user to choose on/off
	 *         <br><b><code>BarcodeApiCodes.SETTING_SET_FAILED</code></b>: Set failed
	 *         <br><b><code>BarcodeApiCodes.INVALID_VALUE</code></b>: Invalid value
	 */
	public static int enable(boolean enabled)
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * @return the current value for the parameter to enable/disable Code 39.
	 * An empty string means that the current value does not match any of the recognized types.
	 */
	public static String getEnableKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * This parameter sets or clears the check digit mode for Code 39 Barcode.
	 *
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE39_VERIFY_CHECK_DIGIT_OFF</code></b>: Off
	 *         <br><b><code>BarcodeApiCodes.CODE39_VERIFY_CHECK_DIGIT_ON</code></b>: On
	 *         <br><b><code>BarcodeApiCodes.SETTING_FETCH_FAILED</code></b>: Fetch failed
	 */
	public static int getVerifyCheckDigit()
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * This parameter sets or clears the check digit mode for Code 39 Barcode.
	 *
	 * @param enabled Values of the parameter represent the following cases:
	 *                0) Off, do not verify check digits
	 *                1) On, remove check digit from data
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE39_VERIFY_CHECK_DIGIT_OFF</code></b>: Allow choice when set to off
	 *         <br><b><code>BarcodeApiCodes.CODE39_VERIFY_CHECK_DIGIT_ON</code></b>: Allow choice when set to on
	 *         <br><b><code>BarcodeApiCodes.SETTING_SET_FAILED</code></b>: Set failed
	 *         <br><b><code>BarcodeApiCodes.INVALID_VALUE</code></b>: Invalid value
	 */
	public static int setVerifyCheckDigit(int enabled)
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * @return the current value for the parameter to enable/disable proper verification of check digit of Code 39 barcode.
	 * An empty string means that the current value does not match any of the recognized types.
	 */
	public static String getVerifyCheckDigitKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * This class represents the key-value-pairs for a single code 39 settings.
	 */
	static class EnableSetting extends ReadOnlySetting<Boolean>
	{
		/**
		 * This enable key is named CODE39_ENABLE instead of KEY, unlike the other setting classes
		 * in this file.
		 */
		public static final String CODE39_ENABLE = "code39_enable";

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
	 * This class represents the key-value-pairs for a single verify check digit settings.
	 */
    static class VerifyCheckDigitSetting extends ReadOnlySetting<Integer>
	{
		public static final String KEY = "code39_verify_xdigit";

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
	 * This parameter is used to get the proper transmittion or not transmittion of check digit for Code 39 barcode.
	 *
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE39_ENABLE_ON</code></b>: Allow user to choose on/off
	 *         <br><b><code>BarcodeApiCodes.SETTING_SET_FAILED</code></b>: Set failed
	 *         <br><b><code>BarcodeApiCodes.INVALID_VALUE</code></b>: Invalid value
	 */
	public static int getTransmitCheckDigit()
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * This parameter is used to set the proper transmittion or not transmittion of check digit for Code 39 barcode.
	 *
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE39_ENABLE_ON</code></b>: Allow user to choose on/off
	 *         <br><b><code>BarcodeApiCodes.SETTING_SET_FAILED</code></b>: Set failed
	 *         <br><b><code>BarcodeApiCodes.INVALID_VALUE</code></b>: Invalid value
	 */
	public static int setTransmitCheckDigit(boolean transmit)
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * @return the current value for the parameter to transmit or not transmit the check digit of Code 39 barcode.
	 * An empty string means that the current value does not match any of the recognized types.
	 */
	public static String getTransmitCheckDigitKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * This class represents the key-value-pairs for a single transmit check digit settings.
	 */
	static class TransmitCheckDigitSetting extends ReadOnlySetting<Boolean>
	{
		public static final String KEY = "code39_transmit_xdigit";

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
	 * Full ASCII mode for 39 Code
	 *         Values of the parameter represent the following cases:
	 *         0) Disable, do not perform full ASCII mode
	 *         1) Enable, perform  full ASCII mode
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE39_FULL_ASCII_MODE</code></b>: Disable
	 *         <br><b><code>BarcodeApiCodes.SETTING_SET_FAILED</code></b>: Set failed
	 *         <br><b><code>BarcodeApiCodes.INVALID_VALUE</code></b>: Invalid value
	 */
	public static int getFullASCIIMode()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * Full ASCII mode for 39 Code
	 *
	 * @param enabled Enable or not enable
	 *         Values of the parameter represent the following cases:
	 *         0) Disable, do not perform full ASCII mode
	 *         1) Enable, perform  full ASCII mode
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE39_FULL_ASCII_MODE</code></b>: Disable
	 *         <br><b><code>BarcodeApiCodes.SETTING_SET_FAILED</code></b>: Set failed
	 *         <br><b><code>BarcodeApiCodes.INVALID_VALUE</code></b>: Invalid value
	 */
	public static int setFullASCIIMode(boolean enabled)
	{
		throw new RuntimeException("stub");
	}

	/**
	 * Get the current selected value of Full ASCII mode for 39 code.
	 *
	 * @return the current value. An empty string means that the current value does not match any of
	 * the recognized types. Possible values are:
	 * <br><b><code>BarcodeApiCodes.CODE39_FULL_ASCII_MODE</code></b> Disable, do not perform full ASCII mode
	 * <br><b><code>Constants.CODE39_FULL_ASCII_MODE_ENABLE</code></b> Enable, perform  full ASCII mode
	 * <br> Following Error signals may be returned instead:
	 * <br><b><code>BarcodeApiCodes.SETTING_FETCH_FAILED</code></b>: An Error has occurred
	 */
	public static String getFullASCIIModeKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * This class represents the key-value-pairs for a single fullASCII mode settings.
	 */
	static class FullASCIIModeSetting extends ReadOnlySetting<Boolean>
	{
		/**
		 * The storage key is code39_ascii_mode, which differs from the method names that say
		 * FullASCIIMode.
		 */
		public static final String KEY = "code39_ascii_mode";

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
}
