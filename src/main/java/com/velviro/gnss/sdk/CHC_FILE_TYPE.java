/*
 * Names three file-type choices with codes 0, 1 and 2 and converts between those codes and
 * constants for the native bridge.
 */
package com.velviro.gnss.sdk;

public enum CHC_FILE_TYPE {
  CHC_FILE_TYPE_ALL(0),
  CHC_FILE_TYPE_FILE_ONLY(1),
  CHC_FILE_TYPE_FILE_FORDER_ONLY(2);

  public final int swigValue() {
    return swigValue;
  }

  public static CHC_FILE_TYPE swigToEnum(int swigValue) {
    CHC_FILE_TYPE[] swigValues = CHC_FILE_TYPE.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CHC_FILE_TYPE swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Reached only when no constant carries the code, for example 3; the message includes the
    // class and the rejected value.
    throw new IllegalArgumentException("No enum " + CHC_FILE_TYPE.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private CHC_FILE_TYPE() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private CHC_FILE_TYPE(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  /**
   * Copies another constant's code and moves the counter past it, so later implicitly numbered
   * constants continue from there.
   */
  @SuppressWarnings("unused")
  private CHC_FILE_TYPE(CHC_FILE_TYPE swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
