package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * Holds the DataMatrix settings as static methods; callers never need an instance.
 */
public class DatamatrixSettings
{
	/**
	 * Every call to this constructor throws a RuntimeException, so no instance is ever created.
	 */
	public DatamatrixSettings()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * Enable or disable DataMatrix.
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
	 * Enable or disable DataMatrix.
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
	 * @return the current value for the parameter to enable/disable DataMatrix.
	 * An empty string means that the current value does not match any of the recognized types.
	 */
	public static String getEnableKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * To disable decoding of mirror image DataMatrix bar codes.
	 *
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.ENABLE_ON</code></b>: Allow user to choose on/off
	 *         <br><b><code>BarcodeApiCodes.INVALID_VALUE</code></b>: Invalid value exceeds maximum value
	 *         <br><b><code>BarcodeApiCodes.SETTING_SET_FAILED</code></b>: Set failed
	 */
	public static int getReadMirrored()
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * To disable decoding of mirror image DataMatrix bar codes.
	 *
	 * @param readMirrored Pass either <b><code>true</code></b> for on or <b><code>false</code></b> for off.
	 * @return one of:
	 *         <br><b><code>BarcodeApiCodes.ENABLE_ON</code></b>: Allow user to chose on/off
	 *         <br><b><code>BarcodeApiCodes.SETTING_SET_FAILED</code></b>: Set failed
	 *         <br><b><code>BarcodeApiCodes.INVALID_VALUE</code></b>: Invalid value
	 */
	public static int setReadMirrored(boolean readMirrored)
	{
	    throw new RuntimeException("stub");
    }

	/**
	 * @return the current value for the parameter to enable/disable reading of mirrored DataMatrix barcodes.
	 * An empty string means that the current value does not match any of the recognized types.
	 */
	public static String getReadMirroredKey()
	{
		throw new RuntimeException("stub");
	}

	/**
	 * This class represents the key-value-pairs for a single DataMatrix settings.
	 */
	static class EnableSetting extends ReadOnlySetting<Boolean>
	{
		/**
		 * This enable key is named DATAMATRIX_ENABLE instead of KEY, unlike ReadMirroredSetting
		 * below.
		 */
		public static final String DATAMATRIX_ENABLE = "datamatrix_enable";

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
	 * This class represents the key-value-pairs for a single mirror DataMatrix barcodes reading settings.
	 */
	static class ReadMirroredSetting extends ReadOnlySetting<Boolean>
	{
		/**
		 * Stored as a Boolean under the datamatrix_read_mirrored key.
		 */
		public static final String KEY = "datamatrix_read_mirrored";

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
