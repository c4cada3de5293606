/*
 * Maps the eight file-recording channel constants to the int codes 1 through 8 used on the native
 * side, converting in both directions with swigValue and swigToEnum.
 */
package com.velviro.gnss.sdk;

public enum CHC_FILE_RECORD_CHANNEL_ID {
  CHC_FILE_RECORD_CHANNEL_ID_1(1),
  CHC_FILE_RECORD_CHANNEL_ID_2(2),
  CHC_FILE_RECORD_CHANNEL_ID_3(3),
  CHC_FILE_RECORD_CHANNEL_ID_4(4),
  CHC_FILE_RECORD_CHANNEL_ID_5(5),
  CHC_FILE_RECORD_CHANNEL_ID_6(6),
  CHC_FILE_RECORD_CHANNEL_ID_7(7),
  CHC_FILE_RECORD_CHANNEL_ID_8(8);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Codes start at 1, so the index shortcut misses: for 3, swigValues[3] holds code 4, and the
   * loop then finds CHC_FILE_RECORD_CHANNEL_ID_3; 0 or 9 match nothing and throw
   * IllegalArgumentException.
   */
  public static CHC_FILE_RECORD_CHANNEL_ID swigToEnum(int swigValue) {
    CHC_FILE_RECORD_CHANNEL_ID[] swigValues = CHC_FILE_RECORD_CHANNEL_ID.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CHC_FILE_RECORD_CHANNEL_ID swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CHC_FILE_RECORD_CHANNEL_ID.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private CHC_FILE_RECORD_CHANNEL_ID() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private CHC_FILE_RECORD_CHANNEL_ID(int swigValue) {
    this.swigValue = swigValue;
    // Keeps SwigNext.next one past the latest code so a constant declared without a value would
    // take the next number.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private CHC_FILE_RECORD_CHANNEL_ID(CHC_FILE_RECORD_CHANNEL_ID swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
