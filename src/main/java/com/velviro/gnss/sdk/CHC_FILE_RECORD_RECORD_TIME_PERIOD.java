/*
 * Lists nine recording time-period choices with codes 0 through 8 in declaration order. Java code
 * passes a choice to native code as an int and turns a native int back into a constant.
 */
package com.velviro.gnss.sdk;

public enum CHC_FILE_RECORD_RECORD_TIME_PERIOD {
  CHC_FILE_RECORD_RECORD_TIME_PERIOD_MANUAL(0),
  CHC_FILE_RECORD_RECORD_TIME_PERIOD_1HOUR(1),
  CHC_FILE_RECORD_RECORD_TIME_PERIOD_2HOUR(2),
  CHC_FILE_RECORD_RECORD_TIME_PERIOD_3HOUR(3),
  CHC_FILE_RECORD_RECORD_TIME_PERIOD_6HOUR(4),
  CHC_FILE_RECORD_RECORD_TIME_PERIOD_12HOUR(5),
  CHC_FILE_RECORD_RECORD_TIME_PERIOD_1DAY(6),
  CHC_FILE_RECORD_RECORD_TIME_PERIOD_2DAYS(7),
  CHC_FILE_RECORD_RECORD_TIME_PERIOD_1WEEK(8);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Because each code equals its position, valid codes resolve in one array read: 4 returns
   * CHC_FILE_RECORD_RECORD_TIME_PERIOD_6HOUR. A code of 9 fails the length check, finds no match
   * in the loop and throws IllegalArgumentException.
   */
  public static CHC_FILE_RECORD_RECORD_TIME_PERIOD swigToEnum(int swigValue) {
    CHC_FILE_RECORD_RECORD_TIME_PERIOD[] swigValues = CHC_FILE_RECORD_RECORD_TIME_PERIOD.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CHC_FILE_RECORD_RECORD_TIME_PERIOD swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CHC_FILE_RECORD_RECORD_TIME_PERIOD.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private CHC_FILE_RECORD_RECORD_TIME_PERIOD() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private CHC_FILE_RECORD_RECORD_TIME_PERIOD(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private CHC_FILE_RECORD_RECORD_TIME_PERIOD(CHC_FILE_RECORD_RECORD_TIME_PERIOD swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * Holds the running counter outside the enum because Java forbids enum constructors from reading
   * the enum's own non-constant static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
