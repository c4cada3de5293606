package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

import java.util.List;

/**
 * Represents the settings Enable, ReadLengths, VerifyCheckDigit, 
 * and TransmitCheckDigit for the MSI symbology. 
 *
 */
public class MSISettings {	static class EnableSetting extends ReadOnlySetting<Boolean>{
		/**
		 * As in the other symbology classes, the enable key lives in a symbology-named constant,
		 * not in KEY.
		 */
		public static final String MSI_ENABLE = "msi_enable";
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
	 * The key prefix "msi_" matches the enable key, so all MSI settings share one naming scheme.
	 */
	static class ReadLengthsSetting extends ReadOnlySetting<List<Integer>>{
		public static final String KEY = "msi_read_lengths";
		@Override
		public List<Integer> get() {
			throw new RuntimeException("stub");
		}

		@Override
		public List<Integer> getDefault() {
			throw new RuntimeException("stub");
		}

		@Override
		public String getKey() {
			throw new RuntimeException("stub");
		}
		
		public int set(List<Integer> readlengths) {
			throw new RuntimeException("stub");
		}
	}
	
	/**
	 * Verify check digit is an Integer setting, not a Boolean, so it can take more than two
	 * values. setVerifyCheckDigit passes an int to it.
	 */
	static class VerifyCheckDigitSetting extends ReadOnlySetting<Integer>{
		public static final String KEY = "msi_verify_xdigit";
		@Override
		public Integer get() {
			throw new RuntimeException("stub");
		}

		@Override
		public Integer getDefault() {
			throw new RuntimeException("stub");
		}

		@Override
		public String getKey() {
			throw new RuntimeException("stub");
		}
		
		public int set(Integer verifyDigit) {
			throw new RuntimeException("stub");
		}
	}

	/**
	 * Transmit check digit is Boolean, unlike verify check digit. Keep the two types apart when
	 * changing either setter.
	 */
	static class TransmitCheckDigitSetting extends ReadOnlySetting<Boolean>{
		public static final String KEY = "msi_transmit_xdigit";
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
		
		public int set(Boolean transmitDigit) {
			throw new RuntimeException("stub");
		}
		
	}

	/**
	 * Callers use the static methods, each backed by one nested setting and its key constant.
	 */
	public MSISettings() {
		throw new RuntimeException("stub");
	}
	
	/**
	 * Returns the key used to get the enablement state of MSI.
	 * @return The key as a string.
	 */
	public static String getEnableKey(){
		throw new RuntimeException("stub");
	}
	
	/**
	 * Returns the enablement state of MSI.
	 * @return The state.
	 */
	public static int getEnabled(){
		// The state comes back as an int, while enable takes a boolean.
		throw new RuntimeException("stub");
	}
	
	/**
	 * Configures the host to enable/disable MSI barcode symbology.
	 * 
	 * @param state Enablement state.
	 */
	public static int enable(boolean state) {
		throw new RuntimeException("stub");
	}

	/**
	 * Returns the key used to get the read lengths of MSI.
	 * @return The key as a string.
	 */
	public static String getReadLengthsKey(){
		throw new RuntimeException("stub");
	}
	
	/**
	 * Gets possible lengths for the unknown number of characters.
	 */
	public static List<Integer> getReadLengths() {
		throw new RuntimeException("stub");
	}

	/**
	 * Sets possible lengths for the unknown number of characters.
	 * 
	 * @param readLengths List containing possible code lengths.
	 */
	public static int setReadLengths(List<Integer> readLengths) {
		// The list argument matches the List of Integer type of ReadLengthsSetting.
		throw new RuntimeException("stub");
	}

	/**
	 * Returns the key used to verify the MSI check digit.
	 * @return The key as a string.
	 */
	public static String getVerifyCheckDigitKey(){
		throw new RuntimeException("stub");
	}
	
	/**
	 * Get the verify MSI check digit.
	 * 
	 * @return the verify MSI check digit.
	 */
	public static int getVerifyCheckDigit() {
		throw new RuntimeException("stub");
	}

	/**
	 * Sets the verify MSI check digit.
	 */
	public static int setVerifyCheckDigit(int digit) {
		// The digit argument is an int, matching VerifyCheckDigitSetting's Integer type.
		throw new RuntimeException("stub");
	}
	
	/**
	 * Returns the key used to transmit the MSI check digit.
	 * @return The key as a string.
	 */
	public static String getTransmitCheckDigitKey(){
		throw new RuntimeException("stub");
	}
	
	/**
	 * Get the transmit MSI check digit.
	 * 
	 * @return the transmit MSI check digit.
	 */
	public static int getTransmitCheckDigit() {		
		throw new RuntimeException("stub");
	}

	/**
	 * Sets the transmit MSI check digit.
	 */
	public static int setTransmitCheckDigit(boolean transmitDigit) {
		throw new RuntimeException("stub");
	}
}
