package com.velviro.gnss.sdk;

/**
 * Stand-in for the GNSS receiver SDK's SWIG enum CHC_RECEIVER_TYPE (the vendor SDK cannot be had); its value is
 * the constant's position.
 */
public enum CHC_RECEIVER_TYPE {
  CHC_RECEIVER_TYPE_SMART_GNSS;

  public final int swigValue() {
    return ordinal();
  }

  public static CHC_RECEIVER_TYPE swigToEnum(int swigValue) {
    CHC_RECEIVER_TYPE[] values = values();
    if (swigValue >= 0 && swigValue < values.length) {
      return values[swigValue];
    }
    throw new IllegalArgumentException("No enum " + CHC_RECEIVER_TYPE.class + " with value " + swigValue);
  }
}
