package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

import java.util.List;

/**
 * Represents the settings Enable and ReadLengths
 * for matrix 2 of 5. 
 *
 */
public class Matrix2Of5Settings {
	/**
	 * The enable key is held in MATRIX_2OF5_ENABLE, while the read-lengths setting below uses KEY.
	 */
	static class EnableSetting extends ReadOnlySetting<Boolean>{
		public static final String MATRIX_2OF5_ENABLE = "matrix_2of5_enable";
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
	 * The read lengths are a list of integers, as in the interleaved 2 of 5 and MSI settings.
	 * Matrix 2 of 5 has no check-digit settings.
	 */
	static class ReadLengthsSetting extends ReadOnlySetting<List<Integer>>{
		public static final String KEY = "matrix_2of5_read_lengths";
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
	 * Only enable and read-lengths methods are offered for this symbology.
	 */
	public Matrix2Of5Settings() {
		throw new RuntimeException("stub");
	}
	
	/**
	 * Returns the key used to get the enablement state of M2OF5.
	 * @return The key as a string.
	 */
	public static String getEnableKey(){
		throw new RuntimeException("stub");
	}
	
	/**
	 * Returns the enablement state of M2OF5.
	 * @return The state.
	 */
	public static int getEnabled(){
		// The state is returned as an int while enable takes a boolean.
		throw new RuntimeException("stub");
	}
	
	/**
	 * Configures the host to enable/disable M2o5 barcode symbology.
	 * 
	 * @param state Enablement state.
	 */
	public static int enable(boolean state) {
		throw new RuntimeException("stub");
	}
	
	/**
	 * Returns the key used to get the read lengths of M2OF5.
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
		// The list argument matches ReadLengthsSetting's List of Integer type.
		throw new RuntimeException("stub");
	}
}
