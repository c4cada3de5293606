/*
 * Names three recording states with codes 0, 1 and 2 and converts between those codes and
 * constants for the native bridge.
 */
package com.velviro.gnss.sdk;

public enum CHC_FILE_RECORD_STATUS {
  CHC_FILE_RECORD_STATUS_ON(0),
  CHC_FILE_RECORD_STATUS_OFF(1),
  CHC_FILE_RECORD_STATUS_ERR(2);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * getEnumConstants returns the constants in declaration order, so a code from 0 to 2 is found at
   * its own index. Any other code, such as -1, skips to the loop, matches nothing and throws
   * IllegalArgumentException.
   */
  public static CHC_FILE_RECORD_STATUS swigToEnum(int swigValue) {
    CHC_FILE_RECORD_STATUS[] swigValues = CHC_FILE_RECORD_STATUS.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CHC_FILE_RECORD_STATUS swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CHC_FILE_RECORD_STATUS.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private CHC_FILE_RECORD_STATUS() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private CHC_FILE_RECORD_STATUS(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private CHC_FILE_RECORD_STATUS(CHC_FILE_RECORD_STATUS swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
