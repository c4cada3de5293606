package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

import java.util.List;

/**
 * Represents the settings Enable, ReadLengths, VerifyCheckDigit, 
 * and TransmitCheckDigit for the interleaved 2 of 5 symbology. 
 *
 */
public class Interleaved2Of5Settings {
	/**
	 * The enable setting holds its key in a constant named after the symbology, not in KEY as the
	 * other nested settings do. Code that looks keys up by the field name KEY will not find this
	 * one.
	 */
	static class EnableSetting extends ReadOnlySetting<Boolean>{
		public static final String INT_2OF5_ENABLE = "int_2of5_enable";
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
	 * The read lengths are held as a list of integers, one entry per code length the reader may
	 * accept.
	 */
	static class ReadLengthsSetting extends ReadOnlySetting<List<Integer>>{
		public static final String KEY = "int_2of5_read_lengths";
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
	 * Verify check digit is typed as Integer, not Boolean, so it can hold more than an on/off
	 * choice. setVerifyCheckDigit takes an int to match.
	 */
	static class VerifyCheckDigitSetting extends ReadOnlySetting<Integer>{
		public static final String KEY = "int_2of5_verify_xdigit";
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
	 * Transmit check digit is a Boolean setting, unlike verify check digit, which is an Integer.
	 */
	static class TransmitCheckDigitSetting extends ReadOnlySetting<Boolean>{
		public static final String KEY = "int_2of5_transmit_xdigit";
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
	 * The public API is the static methods below. Each getter, setter and key method pairs with
	 * one of the nested settings above.
	 */
	public Interleaved2Of5Settings() {
		throw new RuntimeException("stub");
	}
	
	/**
	 * Returns the key used to get the enablement state of i2of5.
	 * @return The key as a string.
	 */
	public static String getEnableKey(){
		throw new RuntimeException("stub");
	}
	
	/**
	 * Returns the enablement state of i2of5.
	 * @return The state.
	 */
	public static int getEnabled(){
		// The state is returned as an int, not a boolean, although enable takes a boolean.
		throw new RuntimeException("stub");
	}
	
	/**
	 * Configures the host to enable/disable i2of5 barcode symbology.
	 * 
	 * @param state Enablement state.
	 */
	public static int enable(boolean state) {
		// This returns an int, as every set method in the nested settings does.
		throw new RuntimeException("stub");
	}

	/**
	 * Returns the key used to get the read lengths of i2of5.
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
		// The list passed here feeds ReadLengthsSetting, whose set also takes a List of Integer.
		throw new RuntimeException("stub");
	}

	/**
	 * Returns the key used to verify the i2of5 check digit.
	 * @return The key as a string.
	 */
	public static String getVerifyCheckDigitKey(){
		throw new RuntimeException("stub");
	}
	
	/**
	 * Get the verify i2of5 check digit.
	 * 
	 * @return the verify i2of5 check digit.
	 */
	public static int getVerifyCheckDigit() {
		throw new RuntimeException("stub");
	}

	/**
	 * Sets the verify i2of5 check digit.
	 */
	public static int setVerifyCheckDigit(int digit) {
		// The digit argument is an int, matching the Integer type of VerifyCheckDigitSetting.
		throw new RuntimeException("stub");
	}
	
	/**
	 * Returns the key used to transmit the i2of5 check digit.
	 * @return The key as a string.
	 */
	public static String getTransmitCheckDigitKey(){
		throw new RuntimeException("stub");
	}
	
	/**
	 * Get the transmit i2of5 check digit.
	 * 
	 * @return the transmit i2of5 check digit.
	 */
	public static int getTransmitCheckDigit() {		
		throw new RuntimeException("stub");
	}

	/**
	 * Sets the transmit i2of5 check digit.
	 */
	public static int setTransmitCheckDigit(boolean transmitDigit) {
		throw new RuntimeException("stub");
	}
}
