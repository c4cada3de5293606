package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * Represents the settings Enable
 * for the PDF417 symbology. 
 *
 */
public class PDF417Settings {
	/**
	 * PDF417 has only an enable setting. Its key constant is PDF417_ENABLE rather than KEY.
	 */
	static class EnableSetting extends ReadOnlySetting<Boolean>{
		public static final String PDF417_ENABLE = "pdf417_enable";
		@Override
		public Boolean get() {
			throw new RuntimeException("stub");
		}

		@Override
		public Boolean getDefault() {
			throw new RuntimeException("stub");
		}

		@Override
		public String getKey() {
			throw new RuntimeException("stub");
		}
		
		@Override
		public boolean isDefaultValue() {
			throw new RuntimeException("stub");
		}
		
		public int set(Boolean state) {
			throw new RuntimeException("stub");
		}
	}

	/**
	 * Callers use the static methods below, which pair with the enable setting.
	 */
	public PDF417Settings() {
		throw new RuntimeException("stub");
	}

	/**
	 * Returns the key used to get the enablement state of PDF417.
	 * @return The key as a string.
	 */
	public static String getEnableKey(){
		throw new RuntimeException("stub");
	}
	
	/**
	 * Returns the enablement state of PDF417.
	 * @return The state.
	 */
	public static int getEnabled(){
		// The state is returned as an int although enable takes a boolean.
		throw new RuntimeException("stub");
	}
	
	/**
	 * Configures the host to enable/disable PDF_417 barcode symbology.
	 * 
	 * @param state Enablement state.
	 */
	public static int enable(boolean state) {
		throw new RuntimeException("stub");
	}
}
