package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * Represents the settings Enable
 * for KoreanPost. 
 *
 */
public class KoreanPostSettings {
	/**
	 * The key constant is named KRPOST_ENABLE rather than KEY, following the enable-setting
	 * pattern of the other symbology classes.
	 */
	static class EnableSetting extends ReadOnlySetting<Boolean>{
		public static final String KRPOST_ENABLE = "krpost_enable";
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

	public KoreanPostSettings() {
		throw new RuntimeException("stub");
	}

	/**
	 * Returns the key used to get the enablement state of KRPOST.
	 * @return The key as a string.
	 */
	public static String getEnableKey(){
		throw new RuntimeException("stub");
	}
	
	/**
	 * Returns the enablement state of KRPOST.
	 * @return The state.
	 */
	public static int getEnabled(){
		// The state is returned as an int even though enable takes a boolean.
		throw new RuntimeException("stub");
	}
	
	/**
	 * Configures the host to enable/disable KOREA POST barcode symbology.
	 * 
	 * @param state Enablement state.
	 */
	public static int enable(boolean state) {
		throw new RuntimeException("stub");
	}
}
