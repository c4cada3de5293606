package com.velviro.gnss.sdk;

/**
 * Stand-in for the GNSS receiver SDK's SWIG enum CHC_GNSS_IO_ID (the vendor SDK cannot be had); its value is
 * the constant's position.
 */
public enum CHC_GNSS_IO_ID {
  CHC_GNSS_IO_ID_NONE;

  public final int swigValue() {
    return ordinal();
  }

  public static CHC_GNSS_IO_ID swigToEnum(int swigValue) {
    CHC_GNSS_IO_ID[] values = values();
    if (swigValue >= 0 && swigValue < values.length) {
      return values[swigValue];
    }
    throw new IllegalArgumentException("No enum " + CHC_GNSS_IO_ID.class + " with value " + swigValue);
  }
}
