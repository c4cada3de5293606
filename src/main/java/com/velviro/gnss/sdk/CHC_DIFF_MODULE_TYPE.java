/*
 * Names the four differential module types and maps each to its int for native calls. Constants
 * are numbered by declaration order: NONE is 0, RTK 1, SPP 2 and PPP 3.
 */
package com.velviro.gnss.sdk;

public enum CHC_DIFF_MODULE_TYPE {
  DIFF_MODULE_TYPE_NONE,
  DIFF_MODULE_TYPE_RTK,
  DIFF_MODULE_TYPE_SPP,
  DIFF_MODULE_TYPE_PPP;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * swigToEnum(2) passes the bounds check and the position check and returns DIFF_MODULE_TYPE_SPP.
   * swigToEnum(4) fails the bounds check, matches nothing in the scan, and throws
   * IllegalArgumentException.
   */
  public static CHC_DIFF_MODULE_TYPE swigToEnum(int swigValue) {
    CHC_DIFF_MODULE_TYPE[] swigValues = CHC_DIFF_MODULE_TYPE.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CHC_DIFF_MODULE_TYPE swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CHC_DIFF_MODULE_TYPE.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private CHC_DIFF_MODULE_TYPE() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private CHC_DIFF_MODULE_TYPE(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private CHC_DIFF_MODULE_TYPE(CHC_DIFF_MODULE_TYPE swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
