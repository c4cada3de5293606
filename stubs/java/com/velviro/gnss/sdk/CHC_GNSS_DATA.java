package com.velviro.gnss.sdk;

/**
 * Stand-in for the GNSS receiver SDK's SWIG enum CHC_GNSS_DATA (the vendor SDK cannot be had); its value is
 * the constant's position.
 */
public enum CHC_GNSS_DATA {
  CHC_GNSS_DATA_NONE;

  public final int swigValue() {
    return ordinal();
  }

  public static CHC_GNSS_DATA swigToEnum(int swigValue) {
    CHC_GNSS_DATA[] values = values();
    if (swigValue >= 0 && swigValue < values.length) {
      return values[swigValue];
    }
    throw new IllegalArgumentException("No enum " + CHC_GNSS_DATA.class + " with value " + swigValue);
  }
}
