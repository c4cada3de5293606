/*
 * Lists the broadcast rates a data stream can use and maps each to the int exchanged with native
 * code. The no-argument constructor numbers constants by declaration position, so the 23 constants
 * take 0 to 22. CHC_DATA_FREQUENCY_2M is 19 even though it follows 10M. swigToEnum reverses the
 * mapping.
 */
package com.velviro.gnss.sdk;

/**
 * 
 * 数据播发频率
 *
 */
public enum CHC_DATA_FREQUENCY {
	/**
	 * 关闭
	 */
	CHC_DATA_FREQUENCY_OFF,
	/**
	 * 1次
	 */
	CHC_DATA_FREQUENCY_ONCE,
	/**
	 * 自动
	 */
	CHC_DATA_FREQUENCY_AUTO,
	/**
	 * 50Hz
	 */
	CHC_DATA_FREQUENCY_50HZ,
	/**
	 * 20Hz
	 */
	CHC_DATA_FREQUENCY_20HZ,
	/**
	 * 10Hz
	 */
	CHC_DATA_FREQUENCY_10HZ,
	/**
	 * 5Hz
	 */
	CHC_DATA_FREQUENCY_5HZ,
	/**
	 * 2Hz
	 */
	CHC_DATA_FREQUENCY_2HZ,
	/**
	 * 1Hz
	 */
	CHC_DATA_FREQUENCY_1HZ,
	/**
	 * 2S
	 */
	CHC_DATA_FREQUENCY_2S,
	/**
	 * 5S
	 */
	CHC_DATA_FREQUENCY_5S,
	/**
	 * 10S
	 */
	CHC_DATA_FREQUENCY_10S,
	/**
	 * 15S
	 */
	CHC_DATA_FREQUENCY_15S,
	/**
	 * 20S
	 */
	CHC_DATA_FREQUENCY_20S,
	/**
	 * 25S
	 */
	CHC_DATA_FREQUENCY_25S,
	/**
	 * 30S
	 */
	CHC_DATA_FREQUENCY_30S,
	/**
	 * 1M
	 */
	CHC_DATA_FREQUENCY_1M,
	/**
	 * 5M
	 */
	CHC_DATA_FREQUENCY_5M,
	/**
	 * 10M
	 */
	CHC_DATA_FREQUENCY_10M,
	/**
	 * 2M
	 */
	CHC_DATA_FREQUENCY_2M,
	/**
	 * 15M
	 */
	CHC_DATA_FREQUENCY_15M,
	/**
	 * 30M
	 */
	CHC_DATA_FREQUENCY_30M,
	/**
	 * 60M
	 */
	CHC_DATA_FREQUENCY_60M;

	public final int swigValue() {
		return swigValue;
	}

	/**
	 * Index lookup is tried first. For example, 3 reaches CHC_DATA_FREQUENCY_50HZ directly because
	 * its value matches its position. A value outside 0 to 22, such as 23 or -1, fails the bounds
	 * check, the scan finds no match, and IllegalArgumentException is thrown.
	 */
	public static CHC_DATA_FREQUENCY swigToEnum(int swigValue) {
		CHC_DATA_FREQUENCY[] swigValues = CHC_DATA_FREQUENCY.class.getEnumConstants();
		if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
			return swigValues[swigValue];
		for (CHC_DATA_FREQUENCY swigEnum : swigValues)
			if (swigEnum.swigValue == swigValue)
				return swigEnum;
		throw new IllegalArgumentException(
				"No enum " + CHC_DATA_FREQUENCY.class + " with value " + swigValue);
	}

	@SuppressWarnings("unused")
	private CHC_DATA_FREQUENCY() {
		// The counter lives in the nested class because an enum constructor may not read the
		// enum's own non-constant static fields. The nested class is initialised on first use,
		// starting at 0.
		this.swigValue = SwigNext.next++;
	}

	@SuppressWarnings("unused")
	private CHC_DATA_FREQUENCY(int swigValue) {
		this.swigValue = swigValue;
		// Resetting the counter to value+1 makes any later no-argument constant continue numbering
		// after this explicit value.
		SwigNext.next = swigValue + 1;
	}

	@SuppressWarnings("unused")
	private CHC_DATA_FREQUENCY(CHC_DATA_FREQUENCY swigEnum) {
		this.swigValue = swigEnum.swigValue;
		SwigNext.next = this.swigValue + 1;
	}

	private final int swigValue;

	private static class SwigNext {
		private static int next = 0;
	}
}
