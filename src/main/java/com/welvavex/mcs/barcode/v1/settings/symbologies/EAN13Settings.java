package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * Holds the EAN13 settings as static methods; callers never need an instance.
 */
public class EAN13Settings
{
	/**
	 * Every call to this constructor throws a RuntimeException, so no instance is ever created.
	 */
	public EAN13Settings()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * Enable or disable EAN13.
	 *
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.ENABLE_ON</code></b>: Enabled
	 *         <br><b><code>BarcodeApiCodes.ENABLE_OFF</code></b>: Disabled
	 *         <br><b><code>BarcodeApiCodes.SETTING_FETCH_FAILED</code></b>: Fetch failed
	 */
	public static int getEnabled()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * Enable or disable EAN13.
	 *
	 * @param enabled Pass either <b><code>true</code></b> for on or <b><code>false</code></b> for off.
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.ENABLE_ON</code></b>: Allow user to choose on/off
	 *         <br><b><code>BarcodeApiCodes.SETTING_SET_FAILED</code></b>: Set failed
	 */
	public static int enable(boolean enabled)
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * @return the current value for the parameter to enable/disable EAN13.
	 * An empty string means that the current value does not match any of the recognized types.
	 */
	public static String getEnableKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * This parameter is used to support the EAN13 check digit transmit control.
	 *
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.DO_NOT_TRANSMIT</code></b>: Do not transmit check digit
	 *         <br><b><code>BarcodeApiCodes.TRANSMIT</code></b>: Transmit check digit
	 *         <br><b><code>BarcodeApiCodes.SETTING_FETCH_FAILED</code></b>: Fetch failed
	 */
	public static int getTransmitCheckDigit()
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * This parameter is used to support the EAN13 check digit transmit control.
	 *
	 * @param transmit Pass either <b><code>true</code></b> for on or <b><code>false</code></b> for off.
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.DO_NOT_TRANSMIT</code></b>: Allow user to choose transmit/no transmit
	 *         <br><b><code>BarcodeApiCodes.TRANSMIT</code></b>: Allow user to choose transmit/no transmit
	 *         <br><b><code>BarcodeApiCodes.SETTING_SET_FAILED</code></b>: Set failed
	 */
	public static int setTransmitCheckDigit(boolean transmit)
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * @return the current value for the parameter to transmit or not transmit the EAN13 check digit.
	 * An empty string means that the current value does not match any of the recognized types.
	 */
	public static String getTransmitCheckDigitKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * This class represents the key-value-pairs for a single EAN13 settings.
	 */
	static class EnableSetting extends ReadOnlySetting<Boolean>
	{
		/**
		 * This enable key is named EAN13_ENABLE instead of KEY, unlike TransmitCheckDigitSetting
		 * below.
		 */
		public static final String EAN13_ENABLE = "ean13_enable";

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
	 * This class represents the key-value-pairs for a single check digit settings.
	 */
	static class TransmitCheckDigitSetting extends ReadOnlySetting<Boolean>
	{
		/**
		 * Stored as a Boolean under the ean13_transmit_xdigit key.
		 */
		public static final String KEY = "ean13_transmit_xdigit";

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
