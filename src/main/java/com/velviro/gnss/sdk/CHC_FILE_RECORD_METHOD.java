/*
 * Enumerates three file-recording modes with native codes 0, 1 and 2. swigValue gives the code
 * sent to native code, and swigToEnum turns a returned code back into a constant.
 */
package com.velviro.gnss.sdk;

public enum CHC_FILE_RECORD_METHOD {
  CHC_FILE_RECORD_METHOD_AUTO(0),
  CHC_FILE_RECORD_METHOD_MANUAL(1),
  CHC_FILE_RECORD_METHOD_DISABLE(2);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Codes equal declaration positions, so the index check answers directly: 1 gives swigValues[1],
   * CHC_FILE_RECORD_METHOD_MANUAL. The loop and the exception only come into play for codes
   * outside 0 to 2.
   */
  public static CHC_FILE_RECORD_METHOD swigToEnum(int swigValue) {
    CHC_FILE_RECORD_METHOD[] swigValues = CHC_FILE_RECORD_METHOD.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CHC_FILE_RECORD_METHOD swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CHC_FILE_RECORD_METHOD.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private CHC_FILE_RECORD_METHOD() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private CHC_FILE_RECORD_METHOD(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private CHC_FILE_RECORD_METHOD(CHC_FILE_RECORD_METHOD swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
