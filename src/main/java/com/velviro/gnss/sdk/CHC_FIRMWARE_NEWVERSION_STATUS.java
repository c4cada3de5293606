/*
 * Names four firmware update-notice states with codes 0 to 3 and maps them to and from the native
 * int through swigValue and swigToEnum.
 */
package com.velviro.gnss.sdk;

public enum CHC_FIRMWARE_NEWVERSION_STATUS {
  CHC_FIRMWARE_NEWVERSION_STATUS_UP_TO_DATE(0),
  CHC_FIRMWARE_NEWVERSION_STATUS_CRITICAL(1),
  CHC_FIRMWARE_NEWVERSION_STATUS_NOTICE(2),
  CHC_SYSTEM_FIRMWARE_UPDATE_REMIND_NONE(3);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Each code equals its position, so 2 returns swigValues[2] straight away. Negative or larger
   * codes fall through the loop to IllegalArgumentException, which callers converting native
   * output must expect.
   */
  public static CHC_FIRMWARE_NEWVERSION_STATUS swigToEnum(int swigValue) {
    CHC_FIRMWARE_NEWVERSION_STATUS[] swigValues = CHC_FIRMWARE_NEWVERSION_STATUS.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CHC_FIRMWARE_NEWVERSION_STATUS swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CHC_FIRMWARE_NEWVERSION_STATUS.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private CHC_FIRMWARE_NEWVERSION_STATUS() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private CHC_FIRMWARE_NEWVERSION_STATUS(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private CHC_FIRMWARE_NEWVERSION_STATUS(CHC_FIRMWARE_NEWVERSION_STATUS swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * Enum constructors may not touch the enum's own mutable statics, so the next-code counter lives
   * in this nested class and starts at 0.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
