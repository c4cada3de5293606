package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * Represents the settings Enable and TransmitCheckDigit
 * for the Planet symbology. 
 *
 */
public class PlanetSettings {

	/**
	 * The enable key is held in PLANET_ENABLE, while the transmit setting below uses KEY.
	 */
	static class EnableSetting extends ReadOnlySetting<Boolean>{
		public static final String PLANET_ENABLE = "planet_enable";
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
	 * Planet has a transmit check digit setting but no verify check digit or read-lengths setting.
	 * The value is Boolean.
	 */
	static class TransmitCheckDigitSetting extends ReadOnlySetting<Boolean>{
		public static final String KEY = "planet_transmit_xdigit";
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
		
		/**
		 * Unlike the other set methods, this one takes a parameter named state, but it still sets
		 * the transmit check digit.
		 */
		public int set(Boolean state) {
			throw new RuntimeException("stub");
		}
	}

	/**
	 * Callers use the static methods below, each tied to one nested setting.
	 */
	public PlanetSettings() {
		throw new RuntimeException("stub");
	}

	/**
	 * Returns the key used to get the enablement state of PLANET.
	 * @return The key as a string.
	 */
	public static String getEnableKey(){
		throw new RuntimeException("stub");
	}
	
	/**
	 * Returns the enablement state of PLANET.
	 * @return The state.
	 */
	public static int getEnabled(){
		// The state is returned as an int although enable takes a boolean.
		throw new RuntimeException("stub");
	}
	
	/**
	 * Configures the host to enable/disable PLANET barcode symbology.
	 * 
	 * @param state Boolean describing enablement.
	 */
	public static int enable(boolean state) {
		throw new RuntimeException("stub");
	}
	
	/**
	 * Returns the key used to transmit the planet check digit.
	 * @return The key as a string.
	 */
	public static String getTransmitCheckDigitKey(){
		throw new RuntimeException("stub");
	}
	
	/**
	 * Get the transmit PLANET check digit.
	 * 
	 * @return the transmit PLANET check digit.
	 */
	public static int getTransmitCheckDigit() {		
		// The value is returned as an int even though the setting is Boolean and its setter takes
		// a boolean.
		throw new RuntimeException("stub");
	}

	/**
	 * Sets the transmit PLANET check digit.
	 */
	public static int setTransmitCheckDigit(boolean transmitDigit) {
		throw new RuntimeException("stub");
	}
}
