/*
 * Names five survey-method choices with codes 0 to 4 and converts between each constant and the
 * int the native layer stores.
 */
package com.velviro.gnss.sdk;

public enum CHC_FILE_RECORD_SURVEY_METHOD {
  CHC_FILE_RECORD_SURVEY_METHOD_BOTTOM(0),
  CHC_FILE_RECORD_SURVEY_METHOD_TOP(1),
  CHC_FILE_RECORD_SURVEY_METHOD_PHASE_CENTER(2),
  CHC_FILE_RECORD_SURVEY_METHOD_VERTICAL(3),
  CHC_FILE_RECORD_SURVEY_METHOD_SLANT(4);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Short-circuit evaluation reads swigValues[swigValue] only after the bounds checks pass. A code
   * of 5 or -1 therefore reaches the loop instead of raising ArrayIndexOutOfBoundsException, and
   * then throws IllegalArgumentException.
   */
  public static CHC_FILE_RECORD_SURVEY_METHOD swigToEnum(int swigValue) {
    CHC_FILE_RECORD_SURVEY_METHOD[] swigValues = CHC_FILE_RECORD_SURVEY_METHOD.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CHC_FILE_RECORD_SURVEY_METHOD swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CHC_FILE_RECORD_SURVEY_METHOD.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private CHC_FILE_RECORD_SURVEY_METHOD() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private CHC_FILE_RECORD_SURVEY_METHOD(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private CHC_FILE_RECORD_SURVEY_METHOD(CHC_FILE_RECORD_SURVEY_METHOD swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  /**
   * Fixed per constant at construction; swigValue returns it unchanged.
   */
  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
