/*
 * Pairs each firmware-updating status with a fixed integer code used across the native interface:
 * swigValue() reads a constant's code and swigToEnum() maps a code back, with the private
 * constructors recording each code as the constants are built.
 */
package com.velviro.gnss.sdk;

public enum CHC_FIRMWARE_UPDATEING_STATUS {
  CHC_FIRMWARE_UPDATING_NONE(0),
  CHC_FIRMWARE_UPDATING_SUCCESS(1),
  CHC_FIRMWARE_UPDATING_DOWNLOAD_FAILED(2),
  CHC_FIRMWARE_UPDATING_UPDATE_FAILED(3),
  CHC_FIRMWARE_UPDATING_NEW_VERSION(4),
  CHC_FIRMWARE_UPDATING_DOWNLOAD(5);

  public final int swigValue() {
    return swigValue;
  }

  public static CHC_FIRMWARE_UPDATEING_STATUS swigToEnum(int swigValue) {
    CHC_FIRMWARE_UPDATEING_STATUS[] swigValues = CHC_FIRMWARE_UPDATEING_STATUS.class.getEnumConstants();
    // Fast path for when codes match array positions, as 0 to 5 do here: swigToEnum(4) finds
    // swigValues[4] holding 4 and returns NEW_VERSION without scanning, while a code like 7 falls
    // through to the scan and then throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CHC_FIRMWARE_UPDATEING_STATUS swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CHC_FIRMWARE_UPDATEING_STATUS.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private CHC_FIRMWARE_UPDATEING_STATUS() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private CHC_FIRMWARE_UPDATEING_STATUS(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private CHC_FIRMWARE_UPDATEING_STATUS(CHC_FIRMWARE_UPDATEING_STATUS swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
