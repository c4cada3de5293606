package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * Represents the settings Enable
 * for the Micropdf417 symbology. 
 *
 */
public class MicroPDF417Settings {
	/**
	 * MicroPDF417 has only an enable setting. Its key constant is MICROPDF_ENABLE rather than KEY.
	 */
	static class EnableSetting extends ReadOnlySetting<Boolean>{
		public static final String MICROPDF_ENABLE = "micropdf_enable";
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
	public MicroPDF417Settings() {
		throw new RuntimeException("stub");
	}

	/**
	 * Returns the key used to get the enablement state of micropdf417.
	 * @return The key as a string.
	 */
	public static String getEnableKey(){
		throw new RuntimeException("stub");
	}
	
	/**
	 * Returns the enablement state of micropdf417.
	 * @return The state.
	 */
	public static int getEnabled(){
		// The state is returned as an int although enable takes a boolean.
		throw new RuntimeException("stub");
	}
	
	/**
	 * Configures the host to enable/disable MICROPDF417 barcode symbology.
	 * 
	 * @param state Enablement state.
	 */
	public static int enable(boolean state) {
		// The return is an int, matching EnableSetting.set.
		throw new RuntimeException("stub");
	}
}
