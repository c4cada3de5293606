package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * Holds the Code 128 symbology settings as static methods; callers never need an instance.
 */
public class Code128Settings
{
	/**
	 * Every call to this constructor throws a RuntimeException, so no instance is ever created.
	 */
	public Code128Settings()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * Parameter to enable/disable the Code 128.
	 *
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE128_ENABLE_ON</code></b>: Enabled
	 *         <br><b><code>BarcodeApiCodes.CODE128_ENABLE_OFF</code></b>: Disabled
	 *         <br><b><code>BarcodeApiCodes.SETTING_FETCH_FAILED</code></b>: Fetch failed
	 */
	public static int getEnabled()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * Parameter to enable/disable the Code 128.
	 *
	 * @param enabled Pass either <b><code>true</code></b> for on or <b><code>false</code></b> for off.
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE128_ENABLE_ON</code></b>: Allow user to choose on/off
	 *         <br><b><code>BarcodeApiCodes.SETTING_SET_FAILED</code></b>: Set failed
	 *         <br><b><code>BarcodeApiCodes.INVALID_VALUE</code></b>: Invalid value
	 */
	public static int enable(boolean enabled)
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * @return the current value for the parameter to enable/disable Code 128.
	 * An empty string means that the current value does not match any of the recognized types.
	 */
	public static String getEnableKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * This parameter is used to support FNC1 for Code 128 barcode.
	 *
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE128_FNC1_CHAR_OFF</code></b>: Off
	 *         <br><b><code>BarcodeApiCodes.CODE128_FNC1_CHAR_GS1</code></b>: GS1 support
	 *         <br><b><code>BarcodeApiCodes.SETTING_FETCH_FAILED</code></b>: Fetch failed
	 */
	public static int getFNC1Char()
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * This parameter is used to support FNC1 for Code 128 barcode.
	 *
	 * @param fnc1Char one of:
	 *         <br><b><code>BarcodeApiCodes.CODE128_FNC1_CHAR_OFF</code></b>
	 *         <br><b><code>BarcodeApiCodes.CODE128_FNC1_CHAR_GS1</code></b>
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE128_FNC1_CHAR_OFF</code></b>: Allow choice when off
	 *         <br><b><code>BarcodeApiCodes.CODE128_FNC1_CHAR_GS1</code></b>: Allow choice when GS1
	 *         <br><b><code>BarcodeApiCodes.SETTING_SET_FAILED</code></b>: Set failed
	 *         <br><b><code>BarcodeApiCodes.INVALID_VALUE</code></b>: Invalid value
	 */
	public static int setFNC1Char(int fnc1Char)
	{
	    throw new RuntimeException("stub");
    }
	/**
	 * This parameter returns the current value of FNC1.
	 *
	 * @return the current value for the parameter to support FNC1 for Code 128 barcode.
	 * An empty string means that the current value does not match any of the recognized types.
	 */
	public static String getFNC1CharKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * This parameter selects proper verification of check digit for Code 128 Barcode.
	 *
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE128_VERIFY_CHECK_DIGIT_OFF</code></b>: Off
	 *         <br><b><code>BarcodeApiCodes.CODE128_VERIFY_CHECK_DIGIT_ON</code></b>: On
	 *         <br><b><code>BarcodeApiCodes.SETTING_FETCH_FAILED</code></b>: Fetch failed
	 */
	public static int getVerifyCheckDigit()
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * This parameter selects proper verification of check digit for Code 128 Barcode.
	 *
	 * @param enabled one of:
	 *         <br><b><code>BarcodeApiCodes.CODE128_VERIFY_CHECK_DIGIT_OFF</code></b>
	 *         <br><b><code>BarcodeApiCodes.CODE128_VERIFY_CHECK_DIGIT_ON</code></b>
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.CODE128_VERIFY_CHECK_DIGIT_OFF</code></b>: Allow choice when set to off
	 *         <br><b><code>BarcodeApiCodes.CODE128_VERIFY_CHECK_DIGIT_ON</code></b>: Allow choice when set to on
	 *         <br><b><code>BarcodeApiCodes.SETTING_SET_FAILED</code></b>: Set failed
	 *         <br><b><code>BarcodeApiCodes.INVALID_VALUE</code></b>: Invalid value
	 */
	public static int setVerifyCheckDigit(int enabled)
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * @return the current value for the parameter to enable/disable proper verification of check digit of Code 128 barcode.
	 * An empty string means that the current value does not match any of the recognized types.
	 */
	public static String getVerifyCheckDigitKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * This class represents the key-value-pairs for a single code 128 settings.
	 */
	static class EnableSetting extends ReadOnlySetting<Boolean>
	{
		/**
		 * This enable key is named CODE128_ENABLE instead of KEY, unlike the other setting classes
		 * in this file.
		 */
		public static final String CODE128_ENABLE = "code128_enable";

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
	 * This class represents the key-value-pairs for a single code 128 FNC1 character setting.
	 */
	static class FNC1CharSetting extends ReadOnlySetting<Integer>
	{
		/**
		 * This exact string is the storage key for the FNC1 mode; changing it loses any value
		 * already stored.
		 */
		public static final String KEY = "code128_fnc1_char";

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
	 * This class represents the key-value-pairs for a single code 128 verify check digit settings.
	 */
	static class VerifyCheckDigitSetting extends ReadOnlySetting<Integer>
	{
		/**
		 * The code128 prefix keeps this key apart from the Code 11 and Code 39 check digit keys.
		 */
		public static final String KEY = "code128_verify_xdigit";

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
}
