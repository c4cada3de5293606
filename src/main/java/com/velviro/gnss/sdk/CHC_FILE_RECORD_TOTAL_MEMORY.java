/*
 * Names five memory-size options with codes 0 to 4 in declaration order, converted to and from
 * native ints by swigValue and swigToEnum.
 */
package com.velviro.gnss.sdk;

public enum CHC_FILE_RECORD_TOTAL_MEMORY {
  CHC_FILE_RECORD_TOTAL_MEMORY_64M(0),
  CHC_FILE_RECORD_TOTAL_MEMORY_4G(1),
  CHC_FILE_RECORD_TOTAL_MEMORY_8G(2),
  CHC_FILE_RECORD_TOTAL_MEMORY_16G(3),
  CHC_FILE_RECORD_TOTAL_MEMORY_32G(4);

  public final int swigValue() {
    return swigValue;
  }

  public static CHC_FILE_RECORD_TOTAL_MEMORY swigToEnum(int swigValue) {
    CHC_FILE_RECORD_TOTAL_MEMORY[] swigValues = CHC_FILE_RECORD_TOTAL_MEMORY.class.getEnumConstants();
    // A code from 0 to 4 matches its own index, so 3 returns CHC_FILE_RECORD_TOTAL_MEMORY_16G
    // after one comparison, without scanning.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CHC_FILE_RECORD_TOTAL_MEMORY swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CHC_FILE_RECORD_TOTAL_MEMORY.class + " with value " + swigValue);
  }

  /**
   * Numbers a constant one past the previous code by post-incrementing SwigNext.next; every
   * constant here passes an explicit code instead.
   */
  @SuppressWarnings("unused")
  private CHC_FILE_RECORD_TOTAL_MEMORY() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private CHC_FILE_RECORD_TOTAL_MEMORY(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private CHC_FILE_RECORD_TOTAL_MEMORY(CHC_FILE_RECORD_TOTAL_MEMORY swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
