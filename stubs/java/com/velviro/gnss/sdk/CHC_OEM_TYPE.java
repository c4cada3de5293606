package com.velviro.gnss.sdk;

/**
 * Stand-in for the GNSS receiver SDK's SWIG enum CHC_OEM_TYPE (the vendor SDK cannot be had); its value is
 * the constant's position.
 */
public enum CHC_OEM_TYPE {
  CHC_OEM_TYPE_AUTO;

  public final int swigValue() {
    return ordinal();
  }

  public static CHC_OEM_TYPE swigToEnum(int swigValue) {
    CHC_OEM_TYPE[] values = values();
    if (swigValue >= 0 && swigValue < values.length) {
      return values[swigValue];
    }
    throw new IllegalArgumentException("No enum " + CHC_OEM_TYPE.class + " with value " + swigValue);
  }
}
