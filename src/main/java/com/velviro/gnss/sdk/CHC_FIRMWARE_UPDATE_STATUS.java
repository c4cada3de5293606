/*
 * Gives each firmware-update status a fixed integer code for the native interface, converted one
 * way by swigValue() and back by swigToEnum().
 */
package com.velviro.gnss.sdk;

public enum CHC_FIRMWARE_UPDATE_STATUS {
  CHC_FIRMWARE_UPDATE_STATUS_UPDATING(0),
  CHC_FIRMWARE_UPDATE_STATUS_NOTICE(1),
  CHC_FIRMWARE_UPDATE_STATUS_IGNORE(2),
  CHC_FIRMWARE_UPDATE_STATUS_CANCEL(3);

  public final int swigValue() {
    return swigValue;
  }

  public static CHC_FIRMWARE_UPDATE_STATUS swigToEnum(int swigValue) {
    CHC_FIRMWARE_UPDATE_STATUS[] swigValues = CHC_FIRMWARE_UPDATE_STATUS.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CHC_FIRMWARE_UPDATE_STATUS swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Reached only when no constant carries the code, e.g. -1 or 4 here, so callers passing raw
    // native values must expect IllegalArgumentException.
    throw new IllegalArgumentException("No enum " + CHC_FIRMWARE_UPDATE_STATUS.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private CHC_FIRMWARE_UPDATE_STATUS() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private CHC_FIRMWARE_UPDATE_STATUS(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private CHC_FIRMWARE_UPDATE_STATUS(CHC_FIRMWARE_UPDATE_STATUS swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * The counter sits in a nested class because an enum's own constructors may not read its
   * non-constant static fields; each constructor leaves it one past the last code.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
